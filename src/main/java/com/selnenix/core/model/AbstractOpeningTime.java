/*
 * Abstract persistable base that holds one order-type string, which subclasses inherit together
 * with its getter and setter.
 */
package com.selnenix.core.model;

public abstract class AbstractOpeningTime extends Persistable {
    private String orderType;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }
}
