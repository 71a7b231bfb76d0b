/*
 * Payment method whose id and card have only getters, plus a paymentMethodID that can be set.
 */
package com.selnenix.core.paymentgateway.stripe.model;

public class PaymentMethod {
    private String id;
    private Card card;
    private Integer paymentMethodID;

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }

    public Integer getPaymentMethodID() {
        return paymentMethodID;
    }

    public void setPaymentMethodID(Integer paymentMethodID) {
        this.paymentMethodID = paymentMethodID;
    }

    /**
     * Nested read-only card with last four digits and brand, neither of which is assigned in this
     * class.
     */
    public static class Card {
        private String last4;
        private String brand;

        public String getLast4() {
            return last4;
        }

        public String getBrand() {
            return brand;
        }
    }
}
