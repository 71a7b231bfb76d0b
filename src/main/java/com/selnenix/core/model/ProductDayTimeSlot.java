package com.selnenix.core.model;

/**
 * A time slot belonging to a ProductDayTime, linked back through productDayTimeId; the rest of its
 * slot data is inherited from AbstractTimeSlot. Equality and hashing go by the persisted id.
 */
public class ProductDayTimeSlot extends AbstractTimeSlot {
	private Integer productDayTimeId;

	public ProductDayTimeSlot() {
	}

	public Integer getProductDayTimeId() {
		return this.productDayTimeId;
	}

	public void setProductDayTimeId(Integer productDayTimeId) {
		this.productDayTimeId = productDayTimeId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ProductDayTimeSlot == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		ProductDayTimeSlot other = (ProductDayTimeSlot) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
