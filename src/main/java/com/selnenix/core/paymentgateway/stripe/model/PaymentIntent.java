/*
 * Mutable payment intent holding amount, date, internal payment method, customer and order ids,
 * the Stripe customer and payment method ids, and a client secret. Every field except clientSecret
 * has a setter; clientSecret has none, so the class itself never assigns it.
 */
package com.selnenix.core.paymentgateway.stripe.model;

public class PaymentIntent {
    /**
     * The amount is a String here, unlike the BigDecimal in Charge, and nothing parses or
     * validates it.
     */
    private String amount;
    private String date;
    private Integer paymentMethodID;
    private Integer customerID;
    /**
     * The order id is a String, while customerID and paymentMethodID are Integers.
     */
    private String customerOrderID;
    private String stripeCustomerID;
    private String stripePaymentMethod;
    private String clientSecret;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getPaymentMethodID() {
        return paymentMethodID;
    }

    public void setPaymentMethodID(Integer paymentMethodID) {
        this.paymentMethodID = paymentMethodID;
    }

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }

    public String getCustomerOrderID() {
        return customerOrderID;
    }

    public void setCustomerOrderID(String customerOrderID) {
        this.customerOrderID = customerOrderID;
    }

    public String getStripeCustomerID() {
        return stripeCustomerID;
    }

    public void setStripeCustomerID(String stripeCustomerID) {
        this.stripeCustomerID = stripeCustomerID;
    }

    public String getStripePaymentMethod() {
        return stripePaymentMethod;
    }

    public void setStripePaymentMethod(String stripePaymentMethod) {
        this.stripePaymentMethod = stripePaymentMethod;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
