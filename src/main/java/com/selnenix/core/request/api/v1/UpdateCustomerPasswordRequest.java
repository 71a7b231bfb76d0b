/*
 * Write-only: the old password, new password and customer id can be set but have no getters, and
 * nothing here checks that the passwords differ.
 */
package com.selnenix.core.request.api.v1;

public class UpdateCustomerPasswordRequest {

	private String oldPassword;
	private String newPassword;
	private Integer customerId;

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}
}
