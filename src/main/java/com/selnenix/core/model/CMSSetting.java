/*
 * Groups a collection of CMSConfigurations under a company id, together with a settings type, page
 * and client application, all held as free strings. Equality and hashing rest only on the
 * inherited id, not on any of these fields.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class CMSSetting extends Persistable {
  private Collection<CMSConfiguration> cmsConfigurations;
  private String cmsSettingsType;
  private String page;
  /**
   * Plain string, not tied to ApplicationVersionType or Channel.
   */
  private String clientApplication;
  /**
   * Refers to the company by its id, not by an object.
   */
  private Integer companyId;


  public Integer getCompanyId() {
    return companyId;
  }

  public void setCompanyId(Integer companyId) {
    this.companyId = companyId;
  }

  public String getClientApplication() {
    return clientApplication;
  }

  public void setClientApplication(String clientApplication) {
    this.clientApplication = clientApplication;
  }

  public String getCmsSettingsType() {
    return cmsSettingsType;
  }

  public void setCmsSettingsType(String cmsSettingsType) {
    this.cmsSettingsType = cmsSettingsType;
  }

  public String getPage() {
    return page;
  }

  public void setPage(String page) {
    this.page = page;
  }

  public Collection<CMSConfiguration> getCmsConfigurations() {
    return cmsConfigurations;
  }

  public void setCmsConfigurations(Collection<CMSConfiguration> cmsConfigurations) {
    this.cmsConfigurations = cmsConfigurations;
  }

  @Override
  public boolean equals(Object other) {
    // An instance with a null id is never equal to any object. Otherwise only the ids are
    // compared.
    return (other instanceof CMSSetting && getId() != null) && getId().equals(((CMSSetting) other).getId());
  }

  @Override
  public int hashCode() {
    // Class hash plus id hash when the id is set. When the id is null, it falls back to the
    // superclass's hashCode.
    return getId() != null ? getClass().hashCode() + getId().hashCode() : super.hashCode();
  }

}
