package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Branch;
import com.selnenix.core.util.GenericRestTemplate;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A service class that provides access to v2 API of operations associated with
 * Branch.
 */
public class BranchService extends GenericRestTemplate {

    private static final String API_URL = "https://live.shopapi.example/api/v2";

    /**
     * Looks up one branch by ID. The noCache flag is always sent, and isSelectStore chooses the
     * STORE_SELECTED rest template, otherwise the one obtained with an empty name.
     */
    public Branch findBranchByID(final boolean noCache, final Integer branchID, boolean isSelectStore) throws Exception {
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("/")
                .append(branchID);

        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
        // Sent as "true" or "false", so the flag is always present, e.g.
        // ".../branches/12?noCache=false".
        parameters.add("noCache", String.valueOf(noCache));

        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbBranchURL.toString()).queryParams(parameters).build();

        // The URI overload of getForObject is used, so the built URI is not expanded again as a
        // template.
        return getRestTemplate(isSelectStore ? "STORE_SELECTED" : "")
                .getForObject(uri.toUri(), Branch.class);
    }

    /**
     * Find branches based on search parameters.
     *
     * @param params
     *            Map of required parameters
     * @return a list of branches
     */
    public Collection<Branch> findBranches(final boolean noCache, MultiValueMap<String, String> params) {
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches");

        // This adds to the caller's map, not a copy; a map reused across calls gains one more
        // noCache value each time, since add appends.
        params.add("noCache", String.valueOf(noCache));
        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbBranchURL.toString()).queryParams(params).build();

        return Arrays.asList(getRestTemplate().getForObject(uri.toUri(), Branch[].class));
    }

    /**
     * Find branches based on search parameters.
     *
     * @param params
     *            Map of required parameters
     * @return a list of branches
     */
    public Collection<Branch> findBranches(MultiValueMap<String, String> params) {
        // Unlike the overload above, this goes to /branches/search and sends the caller's map
        // without adding noCache.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("/")
                .append("search");

        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbBranchURL.toString()).queryParams(params).build();

        return Arrays.asList(getRestTemplate().getForObject(uri.toUri(), Branch[].class));
    }

    /**
     * Finds branches based on the given parameters.
     * 
     * @param latitude
     *            latitude
     * @param longitude
     *            longitude
     * @param type
     *            type e.g. ZIPCODE, RADIUS_KILOMETRES, etc.
     * @param companyId
     *            company id
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final String type, final double latitude, final double longitude,
            final int companyId) throws Exception {
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches");
        // type must not be null. Only the four geometric zone types send coordinates and type; for
        // any other type, such as ZIPCODE, latitude and longitude are ignored and only companyID
        // is sent. Both branches open the query with "?", so the excludeFields part below can
        // start with "&".
        if (type.equals("CITYPOLYGON")
                || type.equals("POLYGON")
                || type.equals("RADIUS_KILOMETRES")
                || type.equals("RADIUS_MILES")) {
            // Double.toString drops trailing zeros, e.g. RADIUS_KILOMETRES at 47.619975,
            // -122.339900 for company 5 gives
            // "?latitude=47.619975&longitude=-122.3399&type=RADIUS_KILOMETRES&companyID=5".
            sbBranchURL.append("?").append("latitude").append("=").append(latitude).append("&").append("longitude")
                    .append("=").append(longitude).append("&").append("type").append("=").append(type).append("&")
                    .append("companyID").append("=").append(companyId);
        } else {
            sbBranchURL.append("?").append("companyID").append("=").append(companyId);
        }

        // Exclude all the keys which are not required in api response
        sbBranchURL.append("&").append("excludeFields").append("=").append("taxes").append(",")
                .append("promoCodeDiscountRules").append(",").append("reviews").append(",").append("branchIntegrations")
                .append(",").append("paymentMethods").append(",").append("dayOpeningTimes").append(",")
                .append("dateOpeningTimes").append(",").append("spreedly").append(",").append("paypal").append(",")
                .append("stripe").append(",").append("braintree");

        // Uses the default rest template, unlike the overloads below that pass a template name.
        return Arrays.asList(getRestTemplate().getForObject(sbBranchURL.toString(), Branch[].class));
    }

    /**
     * Finds branches filtered by cuisine, city and area.
     * 
     * @param companyId
     *            company id
     * @param type
     *            type e.g. RADIUS_KILOMETRES
     * @param cuisines
     *            cuisine types
     * @param city
     *            city
     * @param area
     *            area
     * @param latLng
     *            latitude + longitude, may be null
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final Integer companyId, final String type, final String cuisines,
            final String city, final String area, final LatLng latLng) throws Exception {
        // The query already ends in "?", so any segment that may come first must end with "&" for
        // the next one to attach.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?");

        if (latLng != null) {
            // Ends with "&" because the city parameter always follows.
            sbBranchURL.append("latitude").append("=").append(latLng.latitude).append("&").append("longitude")
                    .append("=").append(latLng.longitude).append("&");
        }

        // City, area, type, company ID and cuisines are always sent; a null value appears as the
        // text "null".
        sbBranchURL.append("city").append("=").append(city).append("&").append("area").append("=").append(area)
                .append("&").append("type").append("=").append(type).append("&").append("companyID").append("=")
                .append(companyId).append("&").append("cuisinetype").append("=").append(cuisines);

        // Exclude all the keys which are not required in api response
        sbBranchURL.append("&").append("excludeFields").append("=").append("taxes").append(",")
                .append("promoCodeDiscountRules").append(",").append("reviews").append(",").append("branchIntegrations")
                .append(",").append("paymentMethods").append(",").append("dayOpeningTimes").append(",")
                .append("dateOpeningTimes").append(",").append("spreedly").append(",").append("paypal").append(",")
                .append("stripe").append(",").append("braintree");

        // Uses the STORE_FILTERING rest template.
        return Arrays.asList(getRestTemplate("STORE_FILTERING").getForObject(sbBranchURL.toString(), Branch[].class));
    }

    /**
     * Finds branches based on the given parameters.
     * 
     * @param companyId
     *            company Id is required
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final Integer companyId) throws Exception {
        // Requests one item from offset 0, restricted to active=1 and archive=0.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?")
                .append("companyID").append("=").append(companyId).append("&limit=1&offset=0&active=1&archive=0");

        return Arrays.asList(getRestTemplate().getForObject(sbBranchURL.toString(), Branch[].class));
    }

    /**
     * Counts active branches based on the given parameters.
     * 
     * @param companyID
     *            company Id is required
     * @param type
     *            type e.g. ZIPCODE
     * @param latitude
     *            latitude e.g. 47.619975.
     * @param longitude
     *            longitude e.g. -122.339900
     * @return total count of branches
     * @throws Exception
     *             if the operation failed
     */
    public Integer countBranches(final Integer companyID, final String type, final double latitude,
            final double longitude) throws Exception {
        // companyID and type are always present; a null type is sent as "type=null".
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("/")
                .append("count").append("?").append("companyID").append("=").append(companyID).append("&").append("type")
                .append("=").append(type);
        // Coordinates are sent only when both are non-zero.
        if (latitude != 0.0 && longitude != 0.0) {
            // A location exactly on the equator or the prime meridian counts as missing, e.g.
            // latitude 0.0 with longitude 30.5 sends neither coordinate.
            sbBranchURL.append("&").append("latitude").append("=").append(latitude).append("&").append("longitude")
                    .append("=").append(longitude);
        }

        // Always added last, so only active branches are counted whether or not coordinates were
        // sent.
        sbBranchURL.append("&").append("active").append("=").append(1);

        // The response body is read as a single integer count.
        return getRestTemplate().getForObject(sbBranchURL.toString(), Integer.class);
    }

    /**
     * Finds branches by name and business categories.
     * 
     * @param companyId
     *            company id
     * @param businessCategoryId
     *            business category identifier
     * @param listSubCategoryId
     *            list of business sub category identifiers
     * @param latLng
     *            latitude + longitude, may be null
     * @param type
     *            delivery zone type e.g. RADIUS_KILOMETRES
     * @param name
     *            branch name
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final Integer companyId, final Integer businessCategoryId,
            final Collection<Integer> listSubCategoryId, final LatLng latLng, final String type, final String name) throws Exception {

        // "{name}" is a URI template variable, not literal text; it is filled from the name
        // argument given to getForObject below, so the name itself is never concatenated into the
        // string.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?")
                .append("companyID").append("=").append(companyId).append("&name={name}");

        // Filter on Business Category
        if (businessCategoryId != null) {
            sbBranchURL.append("&").append("businessCategoryID").append("=").append(businessCategoryId);
        }

        // Filter on Business Sub Category
        if (listSubCategoryId != null && listSubCategoryId.size() > 0) {
            // Joins the IDs with commas in the collection's iteration order, e.g. [3, 7, 9] gives
            // "businessSubCategoryID=3,7,9". An empty collection adds no parameter.
            StringBuilder businessSubCategoryIDList = new StringBuilder();
            for (int i = 0; i < listSubCategoryId.size(); i++) {
                if (i != 0) {
                    businessSubCategoryIDList.append("," + listSubCategoryId.toArray()[i]);
                } else {
                    businessSubCategoryIDList.append(listSubCategoryId.toArray()[i]);
                }
            }
            sbBranchURL.append("&").append("businessSubCategoryID").append("=").append(businessSubCategoryIDList);
        }

        if (latLng != null) {
            // type is only sent together with coordinates; with a null latLng the type argument is
            // ignored.
            sbBranchURL.append("&").append("latitude").append("=").append(latLng.latitude).append("&")
                    .append("longitude").append("=").append(latLng.longitude).append("&").append("type").append("=")
                    .append(type);
        }

        // Exclude all the keys which are not required in api response
        sbBranchURL.append("&").append("excludeFields").append("=").append("taxes").append(",")
                .append("promoCodeDiscountRules").append(",").append("reviews").append(",").append("branchIntegrations")
                .append(",").append("paymentMethods").append(",").append("dayOpeningTimes").append(",")
                .append("dateOpeningTimes").append(",").append("spreedly").append(",").append("paypal").append(",")
                .append("stripe").append(",").append("braintree");

        // name fills the single "{name}" placeholder; in this varargs form placeholders are
        // matched by position.
        return Arrays.asList(
                getRestTemplate("STORE_FILTERING_BY_NAME").getForObject(sbBranchURL.toString(), Branch[].class, name));
    }

    /**
     * @param companyID
     *            company Id is required
     * @param companyType
     *            for PORTAL app we make a single request and exclude all keys
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranchesByCompanyId(final Integer companyID, final String companyType)
            throws Exception {

        // companyType must not be null.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?")
                .append("companyID").append("=").append(companyID);

        // Any type ending in PORTAL asks the server to exclude all fields. The other list uses
        // lower-case names and differs from the other methods: it also drops deliveryzones but
        // keeps taxes, reviews and paymentmethods.
        if (companyType.endsWith("PORTAL")) {
            sbBranchURL.append("&excludeFields=").append("all");
        } else {
            // Exclude all the keys which are not required in api response
            sbBranchURL.append("&excludeFields=").append("dayopeningtimes").append(",").append("dateopeningtimes")
                    .append(",").append("promocodediscountrules").append(",").append("deliveryzones").append(",")
                    .append("branchintegrations").append(",").append("paypal").append(",").append("spreedly")
                    .append(",").append("stripe").append(",").append("braintree");
        }

        // Uses the default rest template.
        return Arrays.asList(getRestTemplate().getForObject(sbBranchURL.toString(), Branch[].class));
    }

    /**
     * Finds branches based on the given parameters.
     * 
     * @param companyId
     *            company Id is required
     * @param categoryId
     *            category Id, may be null
     * @param listSubCategoryId
     *            list of sub category Ids
     * @param latLng
     *            latitude + longitude
     * @param type
     *            type e.g. ZIPCODE
     * @param isFilter
     *            if it is true then the STORE_FILTERING template is used,
     *            otherwise STORE_SEARCH
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final Integer companyId, final Integer categoryId,
            final Collection<Integer> listSubCategoryId, final LatLng latLng, final String type, boolean isFilter)
            throws Exception {

        // Same filters as the name-based overload, plus active=1 and archive=0, and without a
        // name.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?")
                .append("companyID").append("=").append(companyId);

        // Filter on Business Category
        if (categoryId != null) {
            sbBranchURL.append("&").append("businessCategoryID").append("=").append(categoryId);
        }

        // Filter on Business Sub Category
        if (listSubCategoryId != null && listSubCategoryId.size() > 0) {
            StringBuilder businessSubCategoryIDList = new StringBuilder();
            for (int i = 0; i < listSubCategoryId.size(); i++) {
                if (i != 0) {
                    businessSubCategoryIDList.append("," + listSubCategoryId.toArray()[i]);
                } else {
                    businessSubCategoryIDList.append(listSubCategoryId.toArray()[i]);
                }
            }
            sbBranchURL.append("&").append("businessSubCategoryID").append("=").append(businessSubCategoryIDList);
        }

        if (latLng != null) {
            // As above, type is only sent with coordinates.
            sbBranchURL.append("&").append("latitude").append("=").append(latLng.latitude).append("&")
                    .append("longitude").append("=").append(latLng.longitude).append("&").append("type").append("=")
                    .append(type);
        }

        // Filter on flag
        sbBranchURL.append("&").append("active").append("=").append(1);
        sbBranchURL.append("&").append("archive").append("=").append(0);

        // Exclude all the keys which are not required in api response
        sbBranchURL.append("&").append("excludeFields").append("=").append("taxes").append(",")
                .append("promoCodeDiscountRules").append(",").append("reviews").append(",").append("branchIntegrations")
                .append(",").append("paymentMethods").append(",").append("dayOpeningTimes").append(",")
                .append("dateOpeningTimes").append(",").append("spreedly").append(",").append("paypal").append(",")
                .append("stripe").append(",").append("braintree");

        // isFilter picks STORE_FILTERING, otherwise STORE_SEARCH; the URL is the same either way.
        return Arrays.asList(getRestTemplate(isFilter ? "STORE_FILTERING" : "STORE_SEARCH").getForObject(sbBranchURL.toString(),
                Branch[].class));
    }

    /**
     * Finds branches based on the given parameters.
     * 
     * @param companyId
     *            company Id is required
     * @param deliveryZoneName
     *            branch name if require
     * @param type
     *            delivery zone type
     * @param latitude
     *            latitude e.g. 47.619975.
     * @param longitude
     *            longitude e.g.-122.339900.
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final Integer companyId, final String deliveryZoneName, String type, final double latitude,
            final double longitude) throws Exception {

        // The "name" parameter is filled from deliveryZoneName through the "{deliveryZoneName}"
        // placeholder when the request is made.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?")
                .append("companyID").append("=").append(companyId).append("&name={deliveryZoneName}");

        // Unlike the latLng overloads, type is always sent here, as "null" when type is null.
        sbBranchURL.append("&").append("type").append("=").append(type);

        // Coordinates are sent only when both are non-zero.
        if (latitude != 0.0 && longitude != 0.0) {
            sbBranchURL.append("&").append("latitude").append("=").append(latitude).append("&").append("longitude")
                    .append("=").append(longitude);
        }

        // Exclude all the keys which are not required in api response
        sbBranchURL.append("&").append("excludeFields").append("=").append("taxes").append(",")
                .append("promoCodeDiscountRules").append(",").append("reviews").append(",").append("branchIntegrations")
                .append(",").append("paymentMethods").append(",").append("dayOpeningTimes").append(",")
                .append("dateOpeningTimes").append(",").append("spreedly").append(",").append("paypal").append(",")
                .append("stripe").append(",").append("braintree");

        // deliveryZoneName fills the single placeholder by position.
        return Arrays.asList(getRestTemplate(
                "STORE_FILTERING_BY_NAME").getForObject(sbBranchURL.toString(), Branch[].class, deliveryZoneName));
    }

    /**
     * Finds branches based on the given parameters.
     * 
     * @param deliveryZoneType
     *            delivery zone type e.g. RADIUS_KILOMETRES
     * @param zipCode
     *            zip code, used for ZIPCODE
     * @param cityAreaId
     *            second zip code, used for ZIPCODE2
     * @param utmCity
     *            city, used for CITYAREA
     * @param utmArea
     *            area, used for CITYAREA
     * @param companyId
     *            company id
     * @return a list of branches
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final String deliveryZoneType, final String zipCode,
            final String cityAreaId, final String utmCity, final String utmArea, final int companyId)
            throws Exception {

        // Exactly one branch below adds parameters, chosen by deliveryZoneType, which must not be
        // null.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?");

        if (deliveryZoneType.equals("CITYAREA")) {
            sbBranchURL.append("city").append("=").append(utmCity).append("&").append("area").append("=")
                    .append(utmArea).append("&");
            // CITYAREA sends city and area as given, with null values as "null".
            sbBranchURL.append("type").append("=").append("CITYAREA").append("&").append("companyID").append("=")
                    .append(companyId);
        } else if (deliveryZoneType.equals("ZIPCODE2")) {
            // cityAreaId, not zipCode, is sent as zipcode2.
            sbBranchURL.append("zipcode2").append("=").append(cityAreaId).append("&");
            // Only the ZIPCODE2 branch also filters on active=1 and archive=0.
            sbBranchURL.append("type").append("=").append("ZIPCODE2").append("&").append("companyID").append("=")
                    .append(companyId).append("&").append("active").append("=").append("1").append("&")
                    .append("archive").append("=").append("0");
        } else if (deliveryZoneType.equals("ZIPCODE")) {
            sbBranchURL.append("zipcode").append("=").append(zipCode).append("&");
            sbBranchURL.append("type").append("=").append("ZIPCODE").append("&").append("companyID").append("=")
                    .append(companyId);
        } else if (deliveryZoneType.equals("CITYPOLYGON")
                || deliveryZoneType.equals("POLYGON")
                || deliveryZoneType.equals("RADIUS_KILOMETRES")
                || deliveryZoneType.equals("RADIUS_MILES")) {
            // This overload takes no coordinates, so geometric zone types send only companyID and
            // no type, the same as an unknown type.
            sbBranchURL.append("companyID").append("=").append(companyId);
        } else {
            sbBranchURL.append("companyID").append("=").append(companyId);
        }

        // Exclude all the keys which are not required in api response
        sbBranchURL.append("&").append("excludeFields").append("=").append("taxes").append(",")
                .append("promoCodeDiscountRules").append(",").append("reviews").append(",").append("branchIntegrations")
                .append(",").append("paymentMethods").append(",").append("dayOpeningTimes").append(",")
                .append("dateOpeningTimes").append(",").append("spreedly").append(",").append("paypal").append(",")
                .append("stripe").append(",").append("braintree");

        // Uses the STORE_SEARCH rest template.
        return Arrays.asList(getRestTemplate("STORE_SEARCH").getForObject(sbBranchURL.toString(), Branch[].class));
    }

    /**
     * Finds branches with paging based on the given parameters.
     * 
     * @param type
     *            filter type
     * @param zip
     *            zip, used for ZIPCODE
     * @param zip2
     *            zip2, used for ZIPCODE2
     * @param city
     *            city, used for CITYAREA
     * @param area
     *            area, used for CITYAREA
     * @param companyId
     *            company Id
     * @param limit
     *            limit
     * @param offset
     *            offset
     * @return Collection of Branch
     * @throws Exception
     *             if the operation failed
     */
    public Collection<Branch> findBranches(final String type, final String zip, final String zip2, final String city,
            final String area, final int companyId, int limit, int offset) throws Exception {
        // type must not be null. Every branch sends companyID, limit and offset.
        StringBuilder sbBranchURL = new StringBuilder(API_URL).append("/").append("branches").append("?");

        if (type.equals("CITYAREA")) {
            sbBranchURL.append("city").append("=").append(city).append("&").append("area").append("=").append(area)
                    .append("&");
            sbBranchURL.append("type").append("=").append("CITYAREA").append("&")
                    .append("companyID").append("=").append(companyId).append("&").append("limit").append("=")
                    .append(limit).append("&").append("offset").append("=").append(offset);
        } else if (type.equals("ZIPCODE2")) {
            sbBranchURL.append("zipcode2").append("=").append(zip2).append("&");
            // Unlike the unpaged overload, ZIPCODE2 adds no active or archive filter here.
            sbBranchURL.append("type").append("=").append("ZIPCODE2").append("&")
                    .append("companyID").append("=").append(companyId).append("&").append("limit").append("=")
                    .append(limit).append("&").append("offset").append("=").append(offset);
        } else if (type.equals("ZIPCODE")) {
            // e.g. zip "10115", company 5, limit 20, offset 40 gives
            // "?zipcode=10115&type=ZIPCODE&companyID=5&limit=20&offset=40".
            sbBranchURL.append("zipcode").append("=").append(zip).append("&");
            sbBranchURL.append("type").append("=").append("ZIPCODE").append("&")
                    .append("companyID").append("=").append(companyId).append("&").append("limit").append("=")
                    .append(limit).append("&").append("offset").append("=").append(offset);
        } else if (type.equals("CITYPOLYGON")
                || type.equals("POLYGON")
                || type.equals("RADIUS_KILOMETRES")
                || type.equals("RADIUS_MILES")) {
            // Only the geometric zone types get the excludeFields list in this overload; the other
            // branches request full branch objects.
            sbBranchURL.append("companyID").append("=").append(companyId).append("&").append("limit").append("=")
                    .append(limit).append("&").append("offset").append("=").append(offset);

            // Exclude all the keys which are not required in api response
            sbBranchURL.append("&").append("excludeFields").append("=").append("taxes").append(",")
                    .append("promoCodeDiscountRules").append(",").append("reviews").append(",").append("branchIntegrations")
                    .append(",").append("paymentMethods").append(",").append("dayOpeningTimes").append(",")
                    .append("dateOpeningTimes").append(",").append("spreedly").append(",").append("paypal").append(",")
                    .append("stripe").append(",").append("braintree");
        } else {
            sbBranchURL.append("companyID").append("=").append(companyId).append("&").append("limit").append("=")
                    .append(limit).append("&").append("offset").append("=").append(offset);
        }

        // Uses the STORE_SEARCH rest template for every type.
        return Arrays.asList(getRestTemplate("STORE_SEARCH").getForObject(sbBranchURL.toString(), Branch[].class));
    }

}
