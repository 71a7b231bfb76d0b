package com.selnenix.core.request.api.v1;

import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;

/**
 * Wraps one PromoCodeDiscountRuleTransaction. Its type comes from the rule.transaction package,
 * not the model package, and it is null until set.
 */
public class CreatePromoCodeDiscountRuleTransactionRequest {

	private PromoCodeDiscountRuleTransaction promoCodeDiscountRuleTransaction;

	public PromoCodeDiscountRuleTransaction getPromoCodeDiscountRuleTransaction() {
		return promoCodeDiscountRuleTransaction;
	}

	public void setPromoCodeDiscountRuleTransaction(PromoCodeDiscountRuleTransaction promoCodeDiscountRuleTransaction) {
		this.promoCodeDiscountRuleTransaction = promoCodeDiscountRuleTransaction;
	}

}
