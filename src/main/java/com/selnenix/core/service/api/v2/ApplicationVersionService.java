package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.ApplicationVersion;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A service class that provides access to v2 API of operations associated with
 * Application Version
 */
public class ApplicationVersionService extends GenericRestTemplate {

    private static final String API_URL = "https://live.shopapi.example/api/v2";

    /**
     * Find application versions based on search parameters.
     * 
     * @param applicationVersionType
     *            based on application version type parameter.
     * @param packageID
     *            based on application id parameter.
     * @param isForceUpdate
     *            based on forceUpdate parameter.
     * @param offset
     *            parameter.
     * @param limit
     *            parameter.
     * @return a list of application version.
     */
    public Collection<ApplicationVersion> findApplicationVersions(final Integer applicationVersionType,
            final String packageID, final Integer isForceUpdate, final Integer offset, final Integer limit) {
        StringBuilder sbURIPath = new StringBuilder(API_URL).append("/").append("applicationversions");

        // A null argument leaves its parameter out of the query instead of sending "null"; with
        // all five null the request has no query string.
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

        if (applicationVersionType != null) {
            parameters.add("applicationVersionType", String.valueOf(applicationVersionType));
        }
        if (packageID != null) {
            // packageID is sent under the query name applicationId.
            parameters.add("applicationId", packageID);
        }
        if (isForceUpdate != null) {
            parameters.add("isForceUpdate", String.valueOf(isForceUpdate));
        }
        if (offset != null) {
            parameters.add("offset", String.valueOf(offset));
        }
        if (limit != null) {
            parameters.add("limit", String.valueOf(limit));
        }

        // fromHttpUrl accepts only http or https URLs; parameters keep the order in which they
        // were added.
        UriComponents uri = UriComponentsBuilder.fromHttpUrl(sbURIPath.toString()).queryParams(parameters).build();

        // The built URI is passed through CommonUtil.getDecodeUrl before the request is made.
        return Arrays
                .asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uri.toUri()), ApplicationVersion[].class));
    }

}
