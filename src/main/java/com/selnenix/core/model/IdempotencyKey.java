/*
 * Stores an idempotency key String with an Integer customer id, a charge id and two creation
 * timestamps kept as Strings, one labelled customer and one labelled system. Nothing here
 * generates, parses or checks any of these values.
 */
package com.selnenix.core.model;

public class IdempotencyKey extends Persistable {
    private Integer customerID;
    private String idempotencyKey;
    private String chargeID;
    private String customerDateCreated;
    private String systemDateCreated;

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public void setIdempotencyKey(String idempotencyKey) {
        this.idempotencyKey = idempotencyKey;
    }

    public String getChargeID() {
        return chargeID;
    }

    public void setChargeID(String chargeID) {
        this.chargeID = chargeID;
    }

    public String getCustomerDateCreated() {
        return customerDateCreated;
    }

    public void setCustomerDateCreated(String customerDateCreated) {
        this.customerDateCreated = customerDateCreated;
    }

    public String getSystemDateCreated() {
        return systemDateCreated;
    }

    public void setSystemDateCreated(String systemDateCreated) {
        this.systemDateCreated = systemDateCreated;
    }

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }

    /**
     * Once an id is set, hashes by the class's hash plus the id's hash; before that it falls back
     * to Persistable's hashCode, so the result depends on when it is called.
     */
    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
