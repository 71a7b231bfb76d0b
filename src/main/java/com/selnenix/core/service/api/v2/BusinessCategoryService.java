package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A service class that provides access to v2 API of operations associated with
 * Business Category
 */
public class BusinessCategoryService extends GenericRestTemplate {

    private static final String API_URL = "https://live.shopapi.example/api/v2";

    /**
     * Finds a business category by its identifier.
     * 
     * @param businessCategoryId
     *            business category Identifier
     * @return the business category.
     */
    public BusinessCategory findBusinessCategories(final Integer businessCategoryId) {

        // The ID is the last path segment, e.g. 8 gives ".../businesscategories/8"; a null ID is
        // appended as "null".
        StringBuilder sbCategoryURL = new StringBuilder(API_URL).append("/").append("businesscategories").append("/")
                .append(businessCategoryId);

        // A single object, not an array, is expected back.
        return getRestTemplate().getForObject(sbCategoryURL.toString(), BusinessCategory.class);
    }

    /**
     * Finds businesse categories based on the given parameters.
     * 
     * @param params
     *            this parameter may include some of the following fields: <br/>
     *            <ul>
     *            <li>companyID</li>
     *            </ul>
     * @return a list of business categories
     * @throws Exception
     *             if the operation failed
     */
    public List<BusinessCategory> findBusinessCategories(final MultiValueMap<String, String> params) throws Exception {

        // The caller's map is used as given and nothing is added to it; each key becomes a query
        // name, and several values for one key become repeated parameters.
        StringBuilder sbCategoryURL = new StringBuilder(API_URL).append("/").append("businesscategories");

        // Build the URI by adding the query parameters.
        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbCategoryURL.toString()).queryParams(params).build();

        // Get the API response.
        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uri.toUri()), BusinessCategory[].class));
    }

    /**
     * Finds businesse categories based on the given parameters.
     * 
     * @param companyId
     *            identifier of the associated company.
     * @param name
     *            name of the category
     * @return a list of business categories.
     * @throws Exception
     *             if the operation failed
     */
    public Collection<BusinessCategory> findBusinessCategories(final Integer companyId, final String name)
            throws Exception {

        StringBuilder sbCategoryURL = new StringBuilder(API_URL).append("/").append("businesscategories");

        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

        // A null company ID leaves companyID out; with no company ID and no name the request goes
        // to /businesscategories without filters.
        if (companyId != null) {
            parameters.add("companyID", String.valueOf(companyId));
        }
        // hasText skips null, empty and whitespace-only names, e.g. "  " adds no name parameter.
        if (StringUtils.hasText(name)) {
            parameters.add("name", name);
        }

        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbCategoryURL.toString()).queryParams(parameters).build();

        // As in the map overload, the URI is passed through CommonUtil.getDecodeUrl.
        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uri.toUri()), BusinessCategory[].class));
    }

}
