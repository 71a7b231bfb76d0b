/*
 * Mutable pair linking an Integer customer id to a Stripe customer id string; both start null and
 * are set independently.
 */
package com.selnenix.core.paymentgateway.stripe.model;

public class StripeUser {
    private Integer customerId;
    private String stripeCustomerId;

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public void setStripeCustomerId(String stripeCustomerId) {
        this.stripeCustomerId = stripeCustomerId;
    }
}
