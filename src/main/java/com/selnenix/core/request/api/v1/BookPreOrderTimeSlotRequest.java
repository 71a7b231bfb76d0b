package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.PreOrderTimeSlot;

/**
 * Request body pairing a customer id with the pre-order time slot; either field may be null.
 */
public class BookPreOrderTimeSlotRequest {
	
	private Integer customerId;
	
	private PreOrderTimeSlot preOrderTimeSlot;

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public PreOrderTimeSlot getPreOrderTimeSlot() {
		return preOrderTimeSlot;
	}

	public void setPreOrderTimeSlot(PreOrderTimeSlot preOrderTimeSlot) {
		this.preOrderTimeSlot = preOrderTimeSlot;
	}

}
