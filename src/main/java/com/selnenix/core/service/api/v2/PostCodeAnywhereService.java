/*
 * Wraps two postcode lookups: a validity check against the v2 postcode endpoint that returns a
 * Success, and a Google geocoding call that returns the raw JSON text. Neither method keeps state
 * between calls.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.Success;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Locale;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PostCodeAnywhereService extends GenericRestTemplate {

    public Success isFullPostCode(Locale locale, String postCode) {
        MultiValueMap multiValueMap = new LinkedMultiValueMap();
        multiValueMap.add("postCode",postCode);
        // The country comes from the locale, so locale must not be null; a locale such as en_GB
        // sends countryCode=GB.
        multiValueMap.add("countryCode",locale.getCountry());
        UriComponents uriComponents = UriComponentsBuilder
                .fromHttpUrl("https://api.shopfront.example/api/v2/postcodes/validate")
                .queryParams(multiValueMap).build();
        return getRestTemplate().getForObject(uriComponents.toUri(),Success.class);
    }

    public String hitGoogleMapAPI(String postCode,String googleMapKey,Company company){
        // GB is the default country filter, used when there is no company, locale or country. For
        // a company whose locale has country IE, the next branch sends components=country:IE
        // instead.
        String restUrl="https://maps.googleapis.com/maps/api/geocode/json?address="+postCode+"&components=country:GB"+"&key="+googleMapKey;
        if(company !=null && company.getCompanyLocale()!=null && company.getCompanyLocale().getCountry()!=null){
            restUrl="https://maps.googleapis.com/maps/api/geocode/json?address="+postCode+"&components=country:"+company.getCompanyLocale().getCountry()+"&key="+googleMapKey;
        }
        return  getRestTemplate().getForObject(restUrl,String.class);
    }
}
