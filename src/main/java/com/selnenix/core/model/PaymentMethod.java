package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * Persistable record of one payment option for a branch. It holds payment and order type as
 * strings, a status, a charge with minimum and free amounts, and integer codes for charge mode,
 * form and channel. It also links to a processor integration and a branch integration. Identity
 * rests only on the persisted id: equals compares ids, and hashCode adds the class hash to the id
 * hash.
 */
public class PaymentMethod extends Persistable {
	private String orderType; // ALL, COLLECTION, DELIVERY, CURBSIDE, CATERING
	private String status;
	private String paymentType; // CASH, CARD_ONLINE, CARD_OFFLINE, PAYPAL
	private String info;
	/**
	 * charge, minimumAmount and freeAmount are stored exactly as set; nothing in this class
	 * applies or checks them.
	 */
	private BigDecimal charge;
	private BigDecimal minimumAmount;
	private BigDecimal freeAmount;
	/**
	 * chargeMode, paymentForm and channel are raw integer codes; this class gives them no meaning
	 * and enforces no range.
	 */
	private int chargeMode;
	private int paymentForm;
	private int channel;
	private Integer branchId;
	private PaymentMethodIntegration paymentMethodIntegration;
	private BranchIntegration branchIntegration;

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public BigDecimal getCharge() {
		return charge;
	}

	public void setCharge(BigDecimal charge) {
		this.charge = charge;
	}

	public BigDecimal getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(BigDecimal minimumAmount) {
		this.minimumAmount = minimumAmount;
	}
	
	

	public BigDecimal getFreeAmount() {
		return freeAmount;
	}

	public void setFreeAmount(BigDecimal freeAmount) {
		this.freeAmount = freeAmount;
	}

	public int getChargeMode() {
		return chargeMode;
	}

	public void setChargeMode(int chargeMode) {
		this.chargeMode = chargeMode;
	}

	public int getPaymentForm() {
		return paymentForm;
	}

	public void setPaymentForm(int paymentForm) {
		this.paymentForm = paymentForm;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public BranchIntegration getBranchIntegration() {
		return branchIntegration;
	}

	public void setBranchIntegration(BranchIntegration branchIntegration) {
		this.branchIntegration = branchIntegration;
	}

	public PaymentMethodIntegration getPaymentMethodIntegration() {
		return paymentMethodIntegration;
	}

	public void setPaymentMethodIntegration(PaymentMethodIntegration paymentMethodIntegration) {
		this.paymentMethodIntegration = paymentMethodIntegration;
	}
	
	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	@Override
	public boolean equals(Object obj) {
		// An instance whose id is still null equals nothing, not even itself. Two instances with
		// the same id are equal even when every other field differs.
		if (obj instanceof PaymentMethod == false)
			return false;
		if (this.getId() == null || obj == null)
			return false;
		PaymentMethod other = (PaymentMethod) obj;
		return this.getId().equals(other.getId());
	}

	/**
	 * Consistent with equals once an id exists, since equal ids give the same class-plus-id sum.
	 * Without an id it falls back to the inherited hashCode.
	 */
	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}

}
