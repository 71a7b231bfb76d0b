package com.selnenix.core.service;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.util.GenericRestTemplate;
import com.google.gson.Gson;

public class PromoCodeDiscountRuleService extends GenericRestTemplate{

    /**
     * Posts the order to the promo-code discount endpoint and returns the order from the response.
     * RestTemplate errors reach the caller.
     */
    public CustomerOrder calculatePromoCodeDiscounts(Branch branch, CustomerOrder customerOrder) {
        Gson gson = new Gson();
        String json = gson.toJson( customerOrder );
        System.out.println( json);

            CustomerOrder newCustomerOrder = getRestTemplate().postForObject("https://api.shop.example/api/v2/discounts/calculate-promocode-discount", customerOrder, CustomerOrder.class);
            return newCustomerOrder;
        }

}
