package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.CustomerPasswordResetToken;

/**
 * Wrapper holding one CustomerPasswordResetToken; nothing in this class checks that the field is
 * set.
 */
public class UpdateCustomerPasswordResetTokenRequest {
	
	private CustomerPasswordResetToken customerPasswordResetToken;

	public CustomerPasswordResetToken getCustomerPasswordResetToken() {
		return customerPasswordResetToken;
	}

	public void setCustomerPasswordResetToken(CustomerPasswordResetToken customerPasswordResetToken) {
		this.customerPasswordResetToken = customerPasswordResetToken;
	}

}
