/*
 * Payment charge filled by setters alone with amount, payment method and customer ids, order id,
 * date, time zone, idempotency key, nonce, currency and device data. The class has no getters, so
 * its values can be read only through field access, such as a serializer working on fields.
 */
package com.selnenix.core.paymentgateway.paypal.model;

import java.math.BigDecimal;

public class Charge {
    private BigDecimal amount;
    private Integer paymentMethodID;
    private Integer customerID;
    /**
     * The customer order id is a String, while the other two ids are Integers.
     */
    private String customerOrderID;
    private String date;
    private String timeZone;
    private String idempotencyKey;
    private String paymentMethodNonce;
    private String currency;
    private String deviceData;

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setPaymentMethodID(Integer paymentMethodID) {
        this.paymentMethodID = paymentMethodID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }

    public void setCustomerOrderID(String customerOrderID) {
        this.customerOrderID = customerOrderID;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setIdempotencyKey(String idempotencyKey) {
        this.idempotencyKey = idempotencyKey;
    }

    public void setPaymentMethodNonce(String paymentMethodNonce) {
        this.paymentMethodNonce = paymentMethodNonce;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }
}
