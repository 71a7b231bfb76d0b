/*
 * Fixed set of eight payment provider names. BillingProcessor keeps its name as a free String
 * rather than one of these constants.
 */
package com.selnenix.core.model;

public enum BillingProcessorName {
    PAYPAL, PAYMENTSENSE, GOCARDLESS, STRIPE, NOCHEX, BRAINTREE, SAGEPAY, CURRENCYCLOUD
}
