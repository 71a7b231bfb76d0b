/*
 * Holds a customer order and a payment method together in one mutable bean, so both can travel as
 * a single value. Each field starts null and changes only through its setter.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;

public class ChargeSurchargeDTO {
    private CustomerOrder customerOrder;
    private PaymentMethod paymentMethod;

    public CustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
