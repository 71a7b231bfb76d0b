/*
 * One day of a product's availability schedule, with the time slots that apply on that day.
 * Equality and hashing use the persisted id only.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class ProductDayTime extends Persistable {
	/**
	 * An Integer, so it may be null; no range is checked here.
	 */
	private Integer day;
	private Collection<ProductDayTimeSlot> productDayTimeSlots;

	public Integer getDay() {
		return day;
	}

	public void setDay(Integer day) {
		this.day = day;
	}

	public Collection<ProductDayTimeSlot> getProductDayTimeSlots() {
		return productDayTimeSlots;
	}

	public void setProductDayTimeSlots(Collection<ProductDayTimeSlot> productDayTimeSlots) {
		this.productDayTimeSlots = productDayTimeSlots;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProductDayTime == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		ProductDayTime other = (ProductDayTime) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
