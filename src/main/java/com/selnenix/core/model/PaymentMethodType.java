package com.selnenix.core.model;

/**
 * Payment kinds; the paymentType string field of PaymentMethod holds these same names.
 */
public enum PaymentMethodType {
	CASH, CARD_ONLINE, CARD_OFFLINE, PAYPAL
}
