/*
 * Links a branch, by its id, to an integration described by a Channel, a vendor name, an
 * IntegrationType and a collection of BranchIntegrationParams. Equality and hashing depend only on
 * the inherited id, so two integrations with the same id match even when their channel or
 * parameters differ.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class BranchIntegration extends Persistable {
  private Integer branchId;
  /**
   * Channel includes ALL next to WEB, IOS and ANDROID.
   */
  private Channel channel;
  /**
   * A free string, so no fixed list of vendors applies here.
   */
  private String vendorName;
  private IntegrationType integrationType;
  private Collection<BranchIntegrationParam> branchIntegrationParams;

  public IntegrationType getIntegrationType() {
    return integrationType;
  }

  public void setIntegrationType(IntegrationType integrationType) {
    this.integrationType = integrationType;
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

  public Collection<BranchIntegrationParam> getBranchIntegrationParams() {
    return branchIntegrationParams;
  }

  public void setBranchIntegrationParams(Collection<BranchIntegrationParam> branchIntegrationParams) {
    this.branchIntegrationParams = branchIntegrationParams;
  }

  @Override
  public boolean equals(Object other) {
    // An instance with a null id is never equal to any object. Otherwise only the ids are
    // compared.
    return (other instanceof BranchIntegration && getId() != null) && getId().equals(((BranchIntegration) other).getId());
  }

  @Override
  public int hashCode() {
    // Class hash plus id hash when the id is set, which keeps it consistent with equals. When the
    // id is null, it falls back to the superclass's hashCode.
    return getId() != null ? getClass().hashCode() + getId().hashCode() : super.hashCode();
  }

}
