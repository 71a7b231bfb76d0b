/*
 * Empty class with no fields or methods, so its instances carry no state.
 */
package com.selnenix.core.rule.transaction;

public class OrderDiscountRuleTransaction {
}
