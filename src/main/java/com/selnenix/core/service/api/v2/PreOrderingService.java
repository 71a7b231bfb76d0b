/*
 * Fetches pre-order sessions for a branch and books or confirms a time slot for a customer, all
 * through the v2 pre-ordering endpoints. The lookup builds a query string from whichever optional
 * arguments are given. Booking and confirmation each wrap the customer ID and slot in their own
 * request object, post it, and read back a Boolean reply.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.PreOrderSession;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.request.api.v1.BookPreOrderTimeSlotRequest;
import com.selnenix.core.request.api.v1.ConfirmPreOrderTimeSlotRequest;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PreOrderingService extends GenericRestTemplate {

    public Collection<PreOrderSession> getPreOrderingTimes(Integer branchId,String language,String orderType) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/preorderings");
        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        // The argument is called branchId here, but it is sent under the query name branchID, the
        // same name the other services use.
        if(branchId!=null){
            multiValueMap.add("branchID",String.valueOf(branchId));
        }
        // Only null is skipped here, unlike the hasText checks in other services, so an empty
        // language is still sent as language=.
        if(language!=null){
            multiValueMap.add("language",language);
        }
        if(orderType!=null){
            multiValueMap.add("orderType",orderType);
        }
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString()).queryParams(multiValueMap).build();
        // The URI is passed through CommonUtil.getDecodeUrl before the GET, and the
        // PreOrderSession array reply is returned as a fixed-size list.
        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), PreOrderSession[].class));
    }

    public Boolean bookPreOrderTimeSlot(Integer customerId,PreOrderTimeSlot preOrderTimeSlot) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/preorderings/bookpreordertimeslot");
        BookPreOrderTimeSlotRequest request = new BookPreOrderTimeSlotRequest();
        request.setCustomerId(customerId);
        request.setPreOrderTimeSlot(preOrderTimeSlot);
        // The reply is a boxed Boolean, and postForObject gives null when the response has no
        // body, so callers should not unbox it without a check.
        return getRestTemplate().postForObject(stringBuilder.toString(), request, Boolean.class);
    }

    public Boolean confirmPreOrderTimeSlot(Integer customerId, PreOrderTimeSlot preOrderTimeSlot) throws Exception {
        StringBuilder stringBuilder = new StringBuilder("https://api.shopfront.example/api/v2/preorderings/confirmpreordertimeslot");
        ConfirmPreOrderTimeSlotRequest request = new ConfirmPreOrderTimeSlotRequest();
        request.setCustomerId(customerId);
        request.setPreOrderTimeSlot(preOrderTimeSlot);
        return getRestTemplate().postForObject(stringBuilder.toString(), request, Boolean.class);
    }
}
