/*
 * Value object for a recipient's address, name and phone. Unlike the persisted models, equality
 * covers all three fields, each compared null-safely, and hashCode is derived from the same
 * fields.
 */
package com.selnenix.core.model;

public final class ShippingDetails {
	protected Address address;
	protected String name;
	protected String phone;

	public ShippingDetails() {
	}

	public Address getAddress() {
		return this.address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Compares exact runtime classes rather than using instanceof.
		if (o == null || this.getClass() != o.getClass())
			return false;

		ShippingDetails details = (ShippingDetails) o;

		if (this.address != null ? !this.address.equals(details.address) : details.address != null)
			return false;
		if (this.name != null ? !this.name.equals(details.name) : details.name != null)
			return false;
		return this.phone != null ? this.phone.equals(details.phone) : details.phone == null;
	}

	@Override
	public int hashCode() {
		// Folds in each field with the usual multiplier of 31, with null counting as 0. For
		// example, all three fields null gives 0, and only the phone set gives the phone's hash.
		int result = this.address != null ? this.address.hashCode() : 0;
		result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
		result = 31 * result + (this.phone != null ? this.phone.hashCode() : 0);
		return result;
	}
}
