/*
 * Looks up and creates user records on the stripeuser path through the inherited RestTemplate and
 * returns the server's StripeUser.
 */
package com.selnenix.core.paymentgateway.stripe.service;

import com.selnenix.core.paymentgateway.stripe.model.StripeUser;
import com.selnenix.core.util.GenericRestTemplate;

public class StripeUserService extends GenericRestTemplate {

    /**
     * A null customerID is appended as "null", so the lookup is still sent.
     */
    public StripeUser findStripeUserByCustomerID(Integer customerID) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/stripeuser/");
        url.append(customerID);
        return getRestTemplate().getForObject(url.toString(), StripeUser.class);
    }

    public StripeUser createStripeUser(StripeUser stripeUser) throws Exception{
        return getRestTemplate().postForObject("https://live.shopfront.example/api/v2/stripeuser", stripeUser, StripeUser.class);
    }
}
