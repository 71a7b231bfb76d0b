/*
 * Records one tax line applied to a customer order: an order type, a rule and a label as Strings,
 * a rate, a tax amount, an int charge mode and the owning order's Integer id. This class does not
 * derive taxAmount from rate; both are stored exactly as set. Equality and hashing use only the
 * inherited id.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class CustomerOrderTax extends Persistable {
    private String orderType;
    private String taxRule;
    private String taxLabel;
    private BigDecimal rate;
    private BigDecimal taxAmount;
    /**
     * A primitive int, so it reads as 0 when never set; no meaning or range is defined in this
     * class.
     */
    private int chargeMode;
    private Integer customerOrderId;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public String getTaxLabel() {
        return taxLabel;
    }

    public void setTaxLabel(String taxLabel) {
        this.taxLabel = taxLabel;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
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

    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }
        
    /**
     * Two tax lines with the same label, rate and amount but different or null ids are not equal.
     */
    @Override
    public boolean equals(Object other) {
        return !((!(other instanceof CustomerOrderTax)) || getId() == null || (!getId().equals(((CustomerOrderTax) other).getId())));
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
