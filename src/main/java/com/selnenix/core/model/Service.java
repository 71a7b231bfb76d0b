package com.selnenix.core.model;

/**
 * Settings for one order type at a branch: preparation time, minutes before closing, and flags for
 * active, serving now, pre-ordering and ordering for now. Equality and hashing use the persisted
 * id only.
 */
public class Service extends Persistable {
	private String orderType;
	/**
	 * orderTime and minsBeforeClose are plain ints with no unit or range checked here.
	 */
	private int orderTime;
	private int minsBeforeClose;
	private boolean active;
	private boolean servingNow;
	private boolean hasPreOrdering;
	private boolean orderForNow;
	private boolean hasPreOrderSettings;
	private Integer branchId;

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public int getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(int orderTime) {
		this.orderTime = orderTime;
	}

	public int getMinsBeforeClose() {
		return minsBeforeClose;
	}

	public void setMinsBeforeClose(int minsBeforeClose) {
		this.minsBeforeClose = minsBeforeClose;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isServingNow() {
		return servingNow;
	}

	public void setServingNow(boolean servingNow) {
		this.servingNow = servingNow;
	}

	/**
	 * Boolean getters named get plus Has or For give JavaBeans properties hasPreOrdering,
	 * orderForNow and hasPreOrderSettings. The is getters above give active and servingNow
	 * instead.
	 */
	public boolean getHasPreOrdering() {
		return hasPreOrdering;
	}

	public void setHasPreOrdering(boolean hasPreOrdering) {
		this.hasPreOrdering = hasPreOrdering;
	}

	public boolean getOrderForNow() {
		return orderForNow;
	}

	public void setOrderForNow(boolean orderForNow) {
		this.orderForNow = orderForNow;
	}

	public boolean getHasPreOrderSettings() {
		return hasPreOrderSettings;
	}

	public void setHasPreOrderSettings(boolean hasPreOrderSettings) {
		this.hasPreOrderSettings = hasPreOrderSettings;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Service == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		Service other = (Service) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}

}
