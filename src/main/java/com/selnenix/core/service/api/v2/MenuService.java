/*
 * Reads menus from the v2 endpoint, either one by id or as a filtered, paged list. Query
 * parameters are added only for non-null arguments. active=1 is sent unconditionally for single
 * lookups and conditionally for lists.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Menu;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class MenuService extends GenericRestTemplate {

    /**
     * excludeFields and archive are optional, while "active=1" is added on every call whatever the
     * arguments. excludeFields is checked only for null, so "" is sent as an empty value.
     */
    public Menu findMenuByID(Integer menuID, String excludeFields, Integer archive) throws Exception {

        String url = "https://api.backend.example/api/v2/menus/" + menuID;
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        if (excludeFields != null)
            queryParams.add("excludeFields", excludeFields);
        if (archive != null)
            queryParams.add("archive", String.valueOf(archive));
        queryParams.add("active", "1");
        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();

        return getRestTemplate().getForObject(CommonUtil.getDecodeUrl(builder.toUri()), Menu.class);
    }

    /**
     * The active argument only switches the filter on: any non-null value, 0 included, sends
     * "active=1", and null omits it. Paging, branch and company are each added only when non-null.
     */
    public Collection<Menu> findMenus(Integer offset, Integer limit, Integer companyID, Integer branchID, String excludeFields, Integer active) throws Exception {
        String url = "https://api.backend.example/api/v2/menus";
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();

        if (offset != null) {
            queryParams.add("offset", String.valueOf(offset));
        }

        if (limit != null) {
            queryParams.add("limit", String.valueOf(limit));
        }

        if (branchID != null) {
            queryParams.add("branchID", String.valueOf(branchID));
        }
        if (companyID != null) {
            queryParams.add("companyID", String.valueOf(companyID));
        }
        if (excludeFields != null)
            queryParams.add("excludeFields", excludeFields);
        if (active != null)
            queryParams.add("active", "1");


        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();

        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(builder.toUri()), Menu[].class));

    }


}
