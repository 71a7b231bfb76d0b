package com.selnenix.core.model;

import java.util.Collection;

/**
 * A billing company the platform integrates with
 */
public class BillingCompany extends Persistable {
    /**
     * Name of the billing company
     */
    private String name;
    /**
     * The list of possible ways an account can be charged
     */
    private Collection<BillingProcessor> billingProcessors;
    /**
     * Contains details on how to charge each account
     */
    private Collection<BillingAccount> billingAccounts;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the held collection itself, so changes made by callers alter this company's list.
     */
    public Collection<BillingProcessor> getBillingProcessors() {
        return billingProcessors;
    }

    public void setBillingProcessors(Collection<BillingProcessor> billingProcessors) {
        this.billingProcessors = billingProcessors;
    }

    public Collection<BillingAccount> getBillingAccounts() {
        return billingAccounts;
    }

    public void setBillingAccounts(Collection<BillingAccount> billingAccounts) {
        this.billingAccounts = billingAccounts;
    }

    /**
     * Equality rests on the id alone, so a company with a null id equals nothing.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof BillingCompany && getId() != null) && getId().equals(((BillingCompany) other).getId());
    }

    /**
     * The hash changes once the id is assigned, so hash-based collections must not hold it across
     * that change.
     */
    @Override
    public int hashCode() {
        return getId() != null ? getClass().hashCode() + getId().hashCode() : super.hashCode();
    }
}
