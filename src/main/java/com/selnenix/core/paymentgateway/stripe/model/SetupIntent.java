/*
 * paymentMethodID can be set and read, while clientSecret has only a getter, so nothing in the
 * class assigns it.
 */
package com.selnenix.core.paymentgateway.stripe.model;

public class SetupIntent {
    private Integer paymentMethodID;
    private String clientSecret;

    public Integer getPaymentMethodID() {
        return paymentMethodID;
    }

    public void setPaymentMethodID(Integer paymentMethodID) {
        this.paymentMethodID = paymentMethodID;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
