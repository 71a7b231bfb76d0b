/*
 * A tax setting for a branch and order type: a rule string saying what it applies to, a display
 * label, a rate and an integer charge mode. Equality and hashing use the persisted id only.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class Tax extends Persistable {
	private String orderType; // ALL, COLLECTION, DELIVERY, CURBSIDE, CATERING
	private String taxRule; // applyOnSubTotal, applyOnFood,
							// applyOnFoodAndDeliveryFee,
							// applyOnFoodAndCardFee
	private String taxLabel;
	/**
	 * Stored as given; nothing here fixes whether it is a fraction or a percentage.
	 */
	private BigDecimal rate;
	/**
	 * An integer code with no range checked here.
	 */
	private int chargeMode;
	private Integer branchId;

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getTaxRule() {
		return this.taxRule;
	}

	public void setTaxRule(String taxRule) {
		this.taxRule = taxRule;
	}

	public String getTaxLabel() {
		return this.taxLabel;
	}

	public void setTaxLabel(String taxLabel) {
		this.taxLabel = taxLabel;
	}

	public BigDecimal getRate() {
		return this.rate;
	}

	public void setRate(BigDecimal rate) {
		this.rate = rate;
	}

	public int getChargeMode() {
		return chargeMode;
	}

	public void setChargeMode(int chargeMode) {
		this.chargeMode = chargeMode;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Tax == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		Tax other = (Tax) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
