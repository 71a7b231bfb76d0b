package com.selnenix.core.service;

import com.selnenix.core.dto.ChargeSurchargeDTO;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.util.GenericRestTemplate;

public class PaymentMethodRuleService extends GenericRestTemplate {
    
    /**
     * The endpoint takes a single body, so the order and payment method travel together in one
     * ChargeSurchargeDTO. RestTemplate errors reach the caller.
     */
    public CustomerOrder chargeSurcharge(CustomerOrder customerOrder, PaymentMethod paymentMethod) {   
        ChargeSurchargeDTO chargeSurchargeDTO = new ChargeSurchargeDTO();
        chargeSurchargeDTO.setCustomerOrder(customerOrder);
        chargeSurchargeDTO.setPaymentMethod(paymentMethod);
        CustomerOrder newCustomerOrder = getRestTemplate().postForObject("https://api.shop.example/api/v2/paymentmethodrules/charge-surcharge", chargeSurchargeDTO, CustomerOrder.class);
        return newCustomerOrder;
    }

}
