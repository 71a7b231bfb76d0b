/*
 * Write-only: password and customer id have setters but no getters, so they can be read only
 * through field access.
 */
package com.selnenix.core.request.api.v1;

public class DeleteCustomerRequest {

	private String password;
	private Integer customerId;

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}
}
