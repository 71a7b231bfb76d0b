/*
 * Persistable link between a push player id string and a boxed customer id.
 */
package com.selnenix.core.model;

public class OneSignalCredentials extends Persistable {
    private String playerID;
    /**
     * This is boxed, so it is null when unset. It is an id only and is not checked against any
     * Customer.
     */
    private Integer customerID;

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }
}
