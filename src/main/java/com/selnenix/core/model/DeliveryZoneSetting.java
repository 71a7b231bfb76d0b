/*
 * Ties a Channel and an Integer company id to a collection of DeliveryZoneSettingParam values. The
 * class only stores these references and compares instances by inherited id.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class DeliveryZoneSetting extends Persistable {
    private Channel channel;
    private Integer companyId;
    private Collection<DeliveryZoneSettingParam> deliveryZoneSettingParams;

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
    
    public Collection<DeliveryZoneSettingParam> getDeliveryZoneSettingParams() {
	return deliveryZoneSettingParams;
    }

    public void setDeliveryZoneSettingParams(Collection<DeliveryZoneSettingParam> deliveryZoneSettingParams) {
	this.deliveryZoneSettingParams = deliveryZoneSettingParams;
    }
        
    /**
     * Two settings for the same channel and company but with different ids are not equal, and a
     * setting without an id equals nothing, itself included.
     */
    @Override
    public boolean equals(Object other) {
        return !((!(other instanceof DeliveryZoneSetting)) || getId() == null || (!getId().equals(((DeliveryZoneSetting) other).getId())));
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }    
}
