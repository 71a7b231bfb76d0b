package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.DeliveryZone;

/**
 * Same shape as CreateDeliveryZoneRequest: one DeliveryZone, null until set.
 */
public class UpdateDeliveryZoneRequest {

	private DeliveryZone deliveryZone;

	public DeliveryZone getDeliveryZone() {
		return deliveryZone;
	}

	public void setDeliveryZone(DeliveryZone deliveryZone) {
		this.deliveryZone = deliveryZone;
	}

}
