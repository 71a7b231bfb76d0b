package com.selnenix.core.service;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.util.GenericRestTemplate;
import com.google.gson.Gson;

import timber.log.Timber;

public class OrderDiscountRuleService extends GenericRestTemplate{

    /**
     * Posts the order to the discount endpoint and returns the order sent back, which is null for
     * an empty body.
     */
    public CustomerOrder calculateDiscounts(Branch branch, CustomerOrder customerOrder) {

      Gson gson = new Gson();
        Timber.tag("ololo").d(  gson.toJson( customerOrder ));

            CustomerOrder newCustomerOrder = getRestTemplate().postForObject("https://api.shop.example/api/v2/discounts/calculate-order-discount", customerOrder, CustomerOrder.class);
            return newCustomerOrder;

    }

}
