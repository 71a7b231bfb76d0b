/*
 * Lists promo code discount rule transactions from the v2 endpoint, optionally narrowed to one
 * rule, one customer, or both. The filters go into an ordered query map that becomes the query
 * string. The URI is then passed through CommonUtil.getDecodeUrl, and the array reply is returned
 * as a fixed-size list.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PromoCodeDiscountRuleTransactionService extends GenericRestTemplate {

    public Collection<PromoCodeDiscountRuleTransaction> findPromoCodeDiscountRuleTransactions(Integer promoCodeDiscountRuleID,Integer customerID) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/promocodediscountruletransactions");
        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        if(promoCodeDiscountRuleID!=null){
            multiValueMap.add("promoCodeDiscountRuleID",String.valueOf(promoCodeDiscountRuleID));
        }
        if(customerID != null){
            multiValueMap.add("customerID",String.valueOf(customerID));
        }
        // With both IDs null, no query is added and the request asks for the unfiltered list. With
        // rule 5 and customer 9, the query is promoCodeDiscountRuleID=5&customerID=9.
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString()).queryParams(multiValueMap).build();
        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), PromoCodeDiscountRuleTransaction[].class));
    }
}
