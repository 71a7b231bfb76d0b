/*
 * Links a branch to an outside vendor service of one ThirdPartyIntegrationType over a Channel,
 * with key/value parameters. Equality and hashing use the persisted id only.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class ThirdPartyIntegration extends Persistable {

	private Integer branchId;
	private String vendorName;
	private Channel channel;
	private ThirdPartyIntegrationType thirdPartyIntegrationType;
	
	
	
	
	public ThirdPartyIntegrationType getThirdPartyIntegrationType() {
		return thirdPartyIntegrationType;
	}

	public void setThirdPartyIntegrationType(ThirdPartyIntegrationType thirdPartyIntegrationType) {
		this.thirdPartyIntegrationType = thirdPartyIntegrationType;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}
	
	/**
	 * Parameter entries for this integration, held as whatever collection was set; nothing here
	 * copies it or checks it for null.
	 */
	private Collection<ThirdPartyIntegrationParam> thirdPartyIntegrationParams;

	public Collection<ThirdPartyIntegrationParam> getThirdPartyIntegrationParams() {
		return thirdPartyIntegrationParams;
	}

	public void setThirdPartyIntegrationParams(
			Collection<ThirdPartyIntegrationParam> thirdPartyIntegrationParams) {
		this.thirdPartyIntegrationParams = thirdPartyIntegrationParams;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ThirdPartyIntegration == false)
			return false;
		// An integration with a null id equals nothing, itself included.
		if (this.getId() == null || obj == null)
			return false;
		ThirdPartyIntegration other = (ThirdPartyIntegration) obj;
		return this.getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		if (this.getId() != null)
			return this.getClass().hashCode() + this.getId().hashCode();
		return super.hashCode();
	}
}
