/*
 * Groups the address fields recorded for one customer order and points back to that order by an
 * Integer id rather than an object reference. Equality and hashing follow the same id-only rule as
 * CustomerOrder.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class CustomerOrderAddress extends Persistable {
    private Collection<CustomerOrderAddressField> customerOrderAddressFields;
    private Integer customerOrderId;
    
    public Collection<CustomerOrderAddressField> getCustomerOrderAddressFields() {
        return customerOrderAddressFields;
    }

    public void setCustomerOrderAddressFields(Collection<CustomerOrderAddressField> customerOrderAddressFields) {
        this.customerOrderAddressFields = customerOrderAddressFields;
    }

    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }
            
    /**
     * Equal only to another CustomerOrderAddress with the same non-null id; the field collection
     * and order id are not compared.
     */
    @Override
    public boolean equals(Object other) {
        return !((!(other instanceof CustomerOrderAddress)) || getId() == null || (!getId().equals(((CustomerOrderAddress) other).getId())));
    }

    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }

}
