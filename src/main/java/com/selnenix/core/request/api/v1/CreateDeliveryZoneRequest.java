package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.DeliveryZone;

/**
 * Same shape as UpdateDeliveryZoneRequest: one DeliveryZone, null until set.
 */
public class CreateDeliveryZoneRequest {
	
	private DeliveryZone deliveryZone;

	public DeliveryZone getDeliveryZone() {
		return deliveryZone;
	}

	public void setDeliveryZone(DeliveryZone deliveryZone) {
		this.deliveryZone = deliveryZone;
	}

}
