/*
 * Fixed set of six charging methods. BillingProcessor stores its type as a String, not as this
 * enum.
 */
package com.selnenix.core.model;

public enum BillingType {
    ACH, DIRECT_DEBIT, SEPA, CHAPS, CARD, PAYPAL
}
