/*
 * Mutable login payload of user name, password and company id; the getter returns the password
 * exactly as it was set.
 */
package com.selnenix.core.request.api.v1;

public class AuthenticateCustomerRequest {

	private String userName;
	private String password;
	private Integer companyId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}
}
