/*
 * Wraps a single PaymentMethod from the core model package, not the Stripe one, behind a getter
 * and setter.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.PaymentMethod;

public class CreatePaymentMethodRequest {

	private PaymentMethod paymentMethod;

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
}
