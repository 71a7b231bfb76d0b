/*
 * Fetches the idempotency keys recorded for one customer from the v2 endpoint and returns them as
 * a collection.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class IdempotencyKeyService extends GenericRestTemplate {

    public Collection<IdempotencyKey> findIdempotencyKeys(Integer customerID) {

        String url = "https://api.backend.example/api/v2/idempotencykeys";
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        // The id is always added, so a null customerID is sent as "customerID=null".
        queryParams.add("customerID", String.valueOf(customerID));
        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();

        IdempotencyKey[] response = getRestTemplate().getForObject(CommonUtil.getDecodeUrl(builder.toUri()), IdempotencyKey[].class);


        // Unlike the other list lookups, a null array, which getForObject returns for an empty
        // body, becomes an empty LinkedList. A non-null array is wrapped as a fixed-size list.
        return response == null ? new LinkedList<>() : Arrays.asList(response);
    }
}
