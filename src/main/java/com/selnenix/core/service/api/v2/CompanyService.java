package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Company;
import com.selnenix.core.util.GenericRestTemplate;

/**
 * A service class that provides access to v2 API of operations associated with
 * Company
 * 
 */
public class CompanyService extends GenericRestTemplate {

    private static final String API_URL = "https://live.shopapi.example/api/v2";

    /**
     * Finds Company based on the given parameters.
     * 
     * @param companyId
     *            is required to fetch details for a company
     * @return a Company object
     */
    public Company findById(final Integer companyId) {

        // The ID is the last path segment, e.g. 5 gives ".../companies/5"; a null ID is appended
        // as "null".
        StringBuilder sbCompanyURL = new StringBuilder(API_URL).append("/").append("companies").append("/")
                .append(companyId);

        // The response is decoded into a single Company using the default rest template.
        return getRestTemplate().getForObject(sbCompanyURL.toString(), Company.class);
    }

}
