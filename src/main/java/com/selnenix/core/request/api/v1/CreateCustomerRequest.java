/*
 * Mutable sign-up payload holding branch and company ids, email, first and last name, password,
 * phone, two promotion opt-in flags, customer type, country, language and IP address. It only
 * holds values: nothing here validates, trims or hashes them, and the password getter returns it
 * as given.
 */
package com.selnenix.core.request.api.v1;

public class CreateCustomerRequest {

	/**
	 * Both ids are Integers and stay null when unset.
	 */
	private Integer branchId;
	private Integer companyId;
	private String email;
	private String firstName;
	private String lastName;
	private String password;
	private String phone;
	/**
	 * The opt-in flags are primitives, so an unset flag reads false; their getters use the get
	 * prefix.
	 */
	private boolean promotionEmail;
	private boolean promotionSms;
	/**
	 * Customer type, country and language are free strings with no fixed set of values here.
	 */
	private String customerType;
	private String country;
	private String language;
	/**
	 * The IP address has no format check, so IPv4 and IPv6 forms both fit.
	 */
	private String ipAddress;

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean getPromotionEmail() {
		return promotionEmail;
	}

	public void setPromotionEmail(boolean promotionEmail) {
		this.promotionEmail = promotionEmail;
	}

	public boolean getPromotionSms() {
		return promotionSms;
	}

	public void setPromotionSms(boolean promotionSms) {
		this.promotionSms = promotionSms;
	}

	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
