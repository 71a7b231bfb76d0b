/*
 * Ties a Channel and a company id to a collection of workflow setting parameters, with equality
 * and hashing based on the inherited id.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class WorkFlowSetting extends Persistable {
    
    private Channel channel;
    /**
     * Held as a raw id, not as a Company reference the way Website holds it.
     */
    private Integer companyId;
    private Collection<WorkFlowSettingParam> workFlowSettingParams;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    /**
     * Returns the stored collection itself, so changes made through it alter this setting.
     */
    public Collection<WorkFlowSettingParam> getWorkFlowSettingParams() {
        return workFlowSettingParams;
    }

    public void setWorkFlowSettingParams(Collection<WorkFlowSettingParam> workFlowSettingParam) {
        this.workFlowSettingParams = workFlowSettingParam;
    }

    @Override
    public boolean equals(Object other){
        return (other instanceof WorkFlowSetting) && (getId() != null)
                && getId().equals(((WorkFlowSetting) other).getId());
    }

    @Override
    public int hashCode(){
        // With no id, falls back to Persistable's hash.
        return (getId() != null)
                ? (getClass().hashCode() + getId().hashCode())
                : super.hashCode();
    }
}
