/*
 * Retrieves order discount rules from the remote API with a single GET, filtered by whichever of
 * branch, order type, active flag and archive flag the caller supplies. Null arguments are left
 * out of the query string, so passing all nulls sends the bare collection URL. The response array
 * is returned as a list.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class OrderDiscountRuleService {

    private RestTemplate restTemplate;

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public Collection<OrderDiscountRule> findOrderDiscountRules(String orderType, Integer branchID, Integer active, Integer archive){
        String url = "https://live.mealhub.example/api/v1/orderdiscountrules";
        UriComponents uriComponents;
        StringBuilder stringBuilder = new StringBuilder(url);

        // LinkedMultiValueMap keeps insertion order, so branchID 3, orderType "PICKUP", active 1
        // and archive null give ?branchID=3&ordertype=PICKUP&active=1.
        MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap();
        if(branchID != null){
            multiValueMap.add("branchID", String.valueOf(branchID));
        }
        if(orderType != null){
            multiValueMap.add("ordertype", orderType);
        }
        if(active != null){
            multiValueMap.add("active", String.valueOf(active));
        }
        if(archive != null){
            multiValueMap.add("archive", String.valueOf(archive));
        }
        uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString())
                .queryParams(multiValueMap).build();

        OrderDiscountRule[] orderDiscountRules = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), OrderDiscountRule[].class);

        // The returned list is fixed-size and backed by the deserialized array.
        return Arrays.asList(orderDiscountRules);
    }
}
