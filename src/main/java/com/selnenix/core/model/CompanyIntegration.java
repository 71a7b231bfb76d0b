/*
 * Describes one integration configured for a company: its type, channel, vendor name, trigger, an
 * active flag and a collection of parameters. It is tied to its company by a numeric companyId
 * rather than an object reference. All accessors read or write one field without checks, and
 * identity follows the inherited id.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class CompanyIntegration extends Persistable {

    private IntegrationType integrationType;
    private Channel channel;
    private String vendorName;
    private String serviceRequestTrigger;
    private boolean active;
    /**
     * A plain id; nothing here checks that it matches the id of the Company whose
     * companyIntegrations collection holds this object.
     */
    private Integer companyId;
    private Collection<CompanyIntegrationParam> companyIntegrationParams;


    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public Channel getChannel()
    {
        return channel;
    }

    public void setChannel(Channel channel)
    {
        this.channel = channel;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getServiceRequestTrigger() {
        return serviceRequestTrigger;
    }

    public void setServiceRequestTrigger(String serviceRequestTrigger) {
        this.serviceRequestTrigger = serviceRequestTrigger;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Collection<CompanyIntegrationParam> getCompanyIntegrationParams() {
        return companyIntegrationParams;
    }

    public void setCompanyIntegrationParams(Collection<CompanyIntegrationParam> companyIntegrationParams) {
        this.companyIntegrationParams = companyIntegrationParams;
    }

    /**
     * False for null, for other types, and whenever this object's id is null; otherwise the two
     * ids are compared with equals.
     */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof CompanyIntegration && getId() != null && getId().equals(((CompanyIntegration)other).getId());
    }

    // Same business semantics as equals: two CompanyIntegration objects are equal if they have the same id.
    @Override
    public int hashCode()
    {
        // The value changes once an id is assigned, so give the object its id before storing it in
        // a hash-based collection.
        return (getId() != null) ? (this.getClass().hashCode() + getId().hashCode()) : (super.hashCode());
    }



}
