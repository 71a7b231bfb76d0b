package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.BusinessSubCategory;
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
 * Business Sub Category
 */
public class BusinessSubCategoryService extends GenericRestTemplate {

    private static final String API_URL = "https://live.shopapi.example/api/v2";

    /**
     * Finds a business subcategory by its identifier.
     * 
     * @param businessSubCategoryId
     *            business subcategory Identifier
     * @return the business subcategory.
     */
    public BusinessSubCategory findBusinessSubCategories(final Integer businessSubCategoryId) {

        // The ID is the last path segment, e.g. 3 gives ".../businesssubcategories/3"; a null ID
        // is appended as "null".
        StringBuilder sbCategoryURL = new StringBuilder(API_URL).append("/").append("businesssubcategories").append("/")
                .append(businessSubCategoryId);

        return getRestTemplate().getForObject(sbCategoryURL.toString(), BusinessSubCategory.class);
    }

    /**
     * Finds businesse subcategories based on the given parameters.
     * 
     * @param params
     *            this parameter may include some of the following fields: <br/>
     *            <ul>
     *            <li>businessCategoryID</li>
     *            <li>branchID</li>
     *            </ul>
     * @return a list of business subcategories
     */
    public List<BusinessSubCategory> findBusinessSubCategories(final MultiValueMap<String, String> params) {

        // The caller's map is used as given and nothing is added to it; keys such as
        // businessCategoryID and branchID are sent exactly as named.
        StringBuilder sbCategoryURL = new StringBuilder(API_URL).append("/").append("businesssubcategories");

        // Build the URI by adding the query parameters.
        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbCategoryURL.toString()).queryParams(params).build();

        // Get the API response.
        return Arrays.asList(
                getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uri.toUri()), BusinessSubCategory[].class));
    }

    /**
     * Finds businesse subcategories based on the given parameters.
     * 
     * @param businessCategoryId
     *            identifier of the associated business category.
     * @param branchId
     *            identifier of the associated branch.
     * @param name
     *            name of the subcategory
     * @return a list of business subcategories.
     */
    public Collection<BusinessSubCategory> findBusinessSubCategories(final Integer businessCategoryId,
            final Integer branchId, final String name) {

        StringBuilder sbCategoryURL = new StringBuilder(API_URL).append("/").append("businesssubcategories");

        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

        // Each filter is optional and null IDs are left out, so passing only branchId 4 gives
        // "?branchID=4".
        if (businessCategoryId != null) {
            parameters.add("businessCategoryID", String.valueOf(businessCategoryId));
        }
        if (branchId != null) {
            parameters.add("branchID", String.valueOf(branchId));
        }
        // hasText skips null, empty and whitespace-only names, so "  " sends no name filter.
        if (StringUtils.hasText(name)) {
            parameters.add("name", name);
        }

        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbCategoryURL.toString()).queryParams(parameters).build();
        // As in the map overload, the URI is passed through CommonUtil.getDecodeUrl.
        return Arrays
                .asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uri.toUri()), BusinessSubCategory[].class));
    }

}
