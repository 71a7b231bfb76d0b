package com.selnenix.core.request.api.v1;

import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;

/**
 * Wraps one OrderDiscountRuleTransaction. Its type comes from the rule.transaction package, not
 * the model package the other requests use.
 */
public class CreateOrderDiscountRuleTransactionRequest {

	private OrderDiscountRuleTransaction orderDiscountRuleTransaction;

	public OrderDiscountRuleTransaction getOrderDiscountRuleTransaction() {
		return orderDiscountRuleTransaction;
	}

	public void setOrderDiscountRuleTransaction(OrderDiscountRuleTransaction orderDiscountRuleTransaction) {
		this.orderDiscountRuleTransaction = orderDiscountRuleTransaction;
	}

}
