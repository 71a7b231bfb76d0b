package com.selnenix.core.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

import java.io.IOException;

/**
 * Base of the services: a RestTemplate that carries the customer's token (the U-Token answer of authenticate,
 * temporary_token and create customer, given to setJwt) and the device headers on every request.
 */
public class GenericRestTemplate {

    /**
     * Static, so one token serves every instance and every template already built.
     */
    private static String jwt;

    public static void setJwt(String jwt) {
        GenericRestTemplate.jwt = jwt;
    }

    public static String getJwt() {
        return jwt;
    }

    public RestTemplate getRestTemplate() {
        return getRestTemplate(null);
    }

    /**
     * @param tag what the request is for (STORE_SELECTED, STORE_SEARCH, ...), sent as a header when not blank
     */
    public RestTemplate getRestTemplate(String tag) {
        RestTemplate restTemplate = new RestTemplate();
        // Headers are read when each request is sent, so a later setJwt or HeaderUtil change
        // reaches templates that already exist.
        restTemplate.getInterceptors().add((request, body, execution) -> {
            HttpHeaders headers = request.getHeaders();
            // Sent as stored; no scheme prefix is added here.
            addHeader(headers, "Authorization", jwt);
            addHeader(headers, "Customer-ID", HeaderUtil.CUSTOMER_ID);
            addHeader(headers, "FCM-Device-Token", HeaderUtil.FCM_DEVICE_TOKEN);
            addHeader(headers, "CleverTap-ID", HeaderUtil.CLEVER_TAP_ID);
            addHeader(headers, "Request-Tag", tag);
            return execution.execute(request, body);
        });
        return restTemplate;
    }

    /**
     * Sends DELETE with the token and returns the response as it is, whatever its status.
     */
    public HttpResponse requestDelete(String url) throws IOException {
        HttpDelete delete = new HttpDelete(url);
        if (jwt != null) {
            delete.setHeader("Authorization", jwt);
        }
        // A new client is built per call. The caller owns the response and must consume its
        // entity.
        return HttpClientBuilder.create().build().execute(delete);
    }

    private static void addHeader(HttpHeaders headers, String name, String value) {
        // Blank values are skipped, so the empty HeaderUtil defaults send no header at all.
        if (StringUtils.isNotBlank(value)) {
            headers.set(name, value);
        }
    }
}
