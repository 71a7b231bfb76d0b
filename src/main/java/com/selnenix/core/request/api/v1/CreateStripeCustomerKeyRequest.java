package com.selnenix.core.request.api.v1;

/**
 * Getters end in ID, not Id, so bean-based mapping sees the properties as stripeCustomerID and
 * branchID.
 */
public class CreateStripeCustomerKeyRequest {

	private String apiVersion;

	private String stripeCustomerID;

	private Integer branchID;

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getStripeCustomerID() {
		return stripeCustomerID;
	}

	public void setStripeCustomerID(String stripeCustomerID) {
		this.stripeCustomerID = stripeCustomerID;
	}

	public Integer getBranchID() {
		return branchID;
	}

	public void setBranchID(Integer branchID) {
		this.branchID = branchID;
	}

}
