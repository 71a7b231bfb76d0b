/*
 * Kinds of order; the orderType string fields of PaymentMethod and Tax hold these same names.
 */
package com.selnenix.core.model;

public enum OrderType {
	ALL, COLLECTION, DELIVERY, CURBSIDE, CATERING
}
