/*
 * Queries delivery zones by any combination of paging, zone type, branch, two zip-code fields,
 * coordinates, and city and area names with three alternate-name fields each. Integer arguments
 * are added when non-null, and strings only when StringUtils.hasText is true, so null and blank
 * values never reach the URL. LinkedMultiValueMap keeps insertion order, so parameters appear in
 * the order of the checks. The result array is wrapped in a fixed-size list.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DeliveryZoneService extends GenericRestTemplate {

    public Collection<DeliveryZone> findDeliveryZones(
            Integer offset, Integer limit,
            String type, Integer branchID,
            String zipcode, String latitude, String longitude, String city,
                                                      String cityName1, String cityName2, String cityName3,
            String area, String areaName1, String areaName2, String areaName3,
            String zipcode2) {
        // For example, branchID=3, zipcode="10115" and all other arguments null give
        // "deliveryzones?branchID=3&zipcode=10115". Latitude and longitude are passed through as
        // the caller's strings, with no numeric formatting here.
        String url = "https://api.backend.example/api/v2/deliveryzones";
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        if (offset != null) {
            queryParams.add("offset", String.valueOf(offset));
        }

        if (limit != null) {
            queryParams.add("limit", String.valueOf(limit));
        }
        if (StringUtils.hasText(type)) {
            queryParams.add("type", type);
        }
        if (branchID != null) {
            queryParams.add("branchID", String.valueOf(branchID));
        }
        if (StringUtils.hasText(zipcode)) {
            queryParams.add("zipcode", zipcode);
        }
        if (StringUtils.hasText(latitude)) {
            queryParams.add("latitude", latitude);
        }
        if (StringUtils.hasText(longitude)) {
            queryParams.add("longitude", longitude);
        }
        if (StringUtils.hasText(city)) {
            queryParams.add("city", city);
        }
        if (StringUtils.hasText(cityName1)) {
            queryParams.add("cityName1", cityName1);
        }
        if (StringUtils.hasText(cityName2)) {
            queryParams.add("cityName2", cityName2);
        }
        if (StringUtils.hasText(cityName3)) {
            queryParams.add("cityName3", cityName3);
        }
        if (StringUtils.hasText(area)) {
            queryParams.add("area", area);
        }
        if (StringUtils.hasText(areaName1)) {
            queryParams.add("areaName1", areaName1);
        }
        if (StringUtils.hasText(areaName2)) {
            queryParams.add("areaName2", areaName2);
        }
        if (StringUtils.hasText(areaName3)) {
            queryParams.add("areaName3", areaName3);
        }
        if (StringUtils.hasText(zipcode2)) {
            queryParams.add("zipcode2", zipcode2);
        }

        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();


        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(builder.toUri()), DeliveryZone[].class));

    }
}
