package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * An account that gets billed based on what's defined in the BillingProcessor.
 * This should have all the required info to charge the account. The user of this class should know how to pay for accounts.
 *
 */
public class BillingAccount extends Persistable {
    /**
     * This is a primitive int, so an account never given a mode reads 0.
     */
    private int chargeMode;
    private Integer billingCompanyId;
    private Integer billingProcessorId;
    private String external_ref;
    private Integer branchId;
    /**
     * The fees and threshold are BigDecimal objects that may be null. Nothing here defaults or
     * validates them.
     */
    private BigDecimal percentageFee;
    private BigDecimal fixedFee;
    private BigDecimal minimumFee;
    private BigDecimal threshold;
    /**
     * This should come from a fixed list.
     * The user of this object should know what this value means.
     */
    private String period;

    /**
     * These accessors expose the external_ref field as the bean property externalRef.
     */
    public String getExternalRef() {
        return external_ref;
    }

    public void setExternalRef(String external_ref) {
        this.external_ref = external_ref;
    }

    public BigDecimal getThreshold() {
        return threshold;
    }

    public void setThreshold(BigDecimal threshold) {
        this.threshold = threshold;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public BigDecimal getPercentageFee() {
        return percentageFee;
    }

    public void setPercentageFee(BigDecimal percentageFee) {
        this.percentageFee = percentageFee;
    }

    public BigDecimal getFixedFee() {
        return fixedFee;
    }

    public void setFixedFee(BigDecimal fixedFee) {
        this.fixedFee = fixedFee;
    }

    public BigDecimal getMinimumFee() {
        return minimumFee;
    }

    public void setMinimumFee(BigDecimal minimumFee) {
        this.minimumFee = minimumFee;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Integer getBillingCompanyId() {
        return billingCompanyId;
    }

    public void setBillingCompanyId(Integer billingCompanyId) {
        this.billingCompanyId = billingCompanyId;
    }

    public Integer getBillingProcessorId() {
        return billingProcessorId;
    }

    public void setBillingProcessorId(Integer billingProcessorId) {
        this.billingProcessorId = billingProcessorId;
    }

    /**
     * Equality rests on the id alone, so while the id is null this returns false.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof BillingAccount && getId() != null) && getId().equals(((BillingAccount) other).getId());
    }

    /**
     * The hash changes once the id is assigned. Adding the class hash separates equal ids of
     * different entity types.
     */
    @Override
    public int hashCode() {
        return getId() != null ? getClass().hashCode() + getId().hashCode() : super.hashCode();
    }
}
