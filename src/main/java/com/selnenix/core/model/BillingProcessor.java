/*
 * Describes a payment processor: a charging method, a name, a collection of
 * BillingProcessorParameters, and the id of a billing company. BillingCompany keeps a collection
 * of these objects. As with the other Persistable models here, equality and hashing rest only on
 * the inherited id.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class BillingProcessor extends Persistable {
    /**
     * The way of charging, e.g. CHAPS, SEPA, direct debit, card
     */
    private String billingType;
    /**
     * A free string, not checked against the BillingProcessorName enum.
     */
    private String billingProcessorName;
    private Collection<BillingProcessorParameter> billingProcessorParameters;
    /**
     * Refers to the company by its id instead of holding a BillingCompany object.
     */
    private Integer billingCompanyId;

    public String getBillingType() {
        return billingType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public String getBillingProcessorName() {
        return billingProcessorName;
    }

    public void setBillingProcessorName(String billingProcessorName) {
        this.billingProcessorName = billingProcessorName;
    }

    public Collection<BillingProcessorParameter> getBillingProcessorParameters() {
        return billingProcessorParameters;
    }

    public void setBillingProcessorParameters(Collection<BillingProcessorParameter> billingProcessorParameters) {
        this.billingProcessorParameters = billingProcessorParameters;
    }

    public Integer getBillingCompanyId() {
        return billingCompanyId;
    }

    public void setBillingCompanyId(Integer billingCompanyId) {
        this.billingCompanyId = billingCompanyId;
    }

    @Override
    public boolean equals(Object other) {
        // An instance with a null id never equals anything. Otherwise two BillingProcessor objects
        // match when their ids match, even if their names or parameters differ.
        return (other instanceof BillingProcessor && getId() != null) && getId().equals(((BillingProcessor) other).getId());
    }

    @Override
    public int hashCode() {
        // The class hash plus the id hash, so objects with equal ids hash alike. When the id is
        // null, it falls back to the superclass's hashCode.
        return getId() != null ? getClass().hashCode() + getId().hashCode() : super.hashCode();
    }
}
