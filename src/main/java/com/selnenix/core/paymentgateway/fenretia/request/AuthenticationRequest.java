/*
 * Immutable authentication request made of amount and currency strings, a card and a device
 * fingerprinting id, all fixed by the constructor and read through getters. The nested Card is
 * built either from a card number with an expiry or from a payment token, never both.
 */
package com.selnenix.core.paymentgateway.fenretia.request;

public class AuthenticationRequest {
    private String amount;
    private String currency;
    private Card card;
    private String deviceFingerprintingId;

    public AuthenticationRequest(String amount, String currency, Card card, String deviceFingerprintingId) {
        this.amount = amount;
        this.currency = currency;
        this.card = card;
        this.deviceFingerprintingId = deviceFingerprintingId;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public Card getCard() {
        return card;
    }

    public String getDeviceFingerprintingId() {
        return deviceFingerprintingId;
    }

    public static class Card {
        private String cardNumber;
        private CardExpiry cardExpiry;
        private String paymentToken;

        /**
         * Raw card form, in which paymentToken stays null.
         */
        public Card(String cardNumber, CardExpiry cardExpiry) {
            this.cardNumber = cardNumber;
            this.cardExpiry = cardExpiry;
        }

        /**
         * Token form, in which cardNumber and cardExpiry stay null, so readers must check which
         * form they hold.
         */
        public Card(String paymentToken) {
            this.paymentToken = paymentToken;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public CardExpiry getCardExpiry() {
            return cardExpiry;
        }

        public String getPaymentToken() {
            return paymentToken;
        }
    }

    /**
     * Month and year are stored as given with no range check, so a month of 13 or a two-digit year
     * pass through unchanged.
     */
    public static class CardExpiry {
        private int month;
        private int year;

        public CardExpiry(int month, int year) {
            this.month = month;
            this.year = year;
        }

        public int getMonth() {
            return month;
        }

        public int getYear() {
            return year;
        }
    }
}
