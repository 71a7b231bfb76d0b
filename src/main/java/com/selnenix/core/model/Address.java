/*
 * Address record made of a collection of AddressFields, archive and default flags, and a customer
 * id. Identity comes only from the id inherited from Persistable, so two addresses with different
 * fields but the same id count as equal.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Address extends Persistable {
  private boolean archive;
  private Collection<AddressField> addressFields;
  private boolean isDefault;
  private Integer customerId;

  public Collection<AddressField> getAddressFields() {
    return addressFields;
  }

  public void setAddressFields(Collection<AddressField> addressFields) {
    this.addressFields = addressFields;
  }

  public boolean getIsDefault() {
    return isDefault;
  }

  public void setIsDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public boolean isArchive() {
    return archive;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }

  public Integer getCustomerId() {
    return customerId;
  }

  public void setCustomerId(Integer customerId) {
    this.customerId = customerId;
  }

  @Override
  public boolean equals(Object other) {
    // The id check comes before the cast and the comparison, so an address with a null id is never
    // equal to any object. For example, two addresses that both have id 5 are equal, whatever
    // their fields hold.
    return (other instanceof Address && getId() != null) && getId().equals(((Address) other).getId());
  }

  @Override
  public int hashCode() {
    // With an id, the result is the class hash plus the id hash, which keeps equal ids on equal
    // hashes. Without an id, it falls back to the superclass's hashCode.
    return getId() != null ? getClass().hashCode() + getId().hashCode() : super.hashCode();
  }


}
