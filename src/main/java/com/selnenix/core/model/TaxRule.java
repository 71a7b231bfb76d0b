package com.selnenix.core.model;

/**
 * Tax application rules; the Tax.taxRule field stores these as camelCase strings such as
 * applyOnFood, not as these constant names.
 */
public enum TaxRule {
	APPLY_ON_SUBTOTAL, APPLY_ON_FOOD, APPLY_ON_FOOD_AND_DELIVERY_FEE, APPLY_ON_FOOD_AND_CARD_FEE
}
