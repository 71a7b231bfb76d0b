/*
 * Read-only card record holding id, card BIN, payment token, last digits and card type, all as
 * strings. No constructor or setter assigns them, so they stay null unless filled by field access.
 */
package com.selnenix.core.paymentgateway.fenretia.model;

public class Card {
    private String id;
    private String cardBin;
    private String paymentToken;
    private String lastDigits;
    private String cardType;

    public String getId() {
        return id;
    }

    public String getCardBin() {
        return cardBin;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public String getCardType() {
        return cardType;
    }
}
