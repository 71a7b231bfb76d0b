/*
 * Reads and creates payment methods through the v2 payment method endpoint, using the inherited
 * rest template. The lookup turns its optional filters into a query string and returns the JSON
 * array as a list. Creation wraps the method in a request object and posts it to the same URL,
 * reading back a PaymentMethod.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.request.api.v1.CreatePaymentMethodRequest;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PaymentMethodService extends GenericRestTemplate {

    public Collection<PaymentMethod> findPaymentMethods(Integer branchID,String channel,String orderType,String paymentType) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/paymentmethods");
        // LinkedMultiValueMap keeps insertion order, so the filters appear in the query in this
        // order, and a filter that is not given is left out rather than sent empty.
        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        if(branchID!=null){
            multiValueMap.add("branchID",String.valueOf(branchID));
        }
        // hasText skips null, empty and whitespace-only values, so a channel of " " adds nothing
        // to the query.
        if(StringUtils.hasText(channel)){
            multiValueMap.add("channel",channel);
        }
        if(StringUtils.hasText(orderType)){
            multiValueMap.add("orderType",orderType);
        }
        if(StringUtils.hasText(paymentType)){
            multiValueMap.add("paymentType",paymentType);
        }
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString()).queryParams(multiValueMap).build();
        // The built URI is passed through CommonUtil.getDecodeUrl before the GET, and
        // Arrays.asList wraps the array reply in a fixed-size list that callers cannot add to or
        // remove from.
        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), PaymentMethod[].class));
    }

    public PaymentMethod createPaymentMethod(PaymentMethod paymentMethod) {
        CreatePaymentMethodRequest request = new CreatePaymentMethodRequest();
        request.setPaymentMethod(paymentMethod);
        return getRestTemplate().postForObject("https://api.shopfront.example/api/v2/paymentmethods", request, PaymentMethod.class);
    }
}
