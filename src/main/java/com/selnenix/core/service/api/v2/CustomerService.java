/*
 * Client for the backend's customer endpoints: lookup, counting, registration, login, profile
 * update, password change and deletion. Registration and both login calls read the "U-Token"
 * response header and store it through the static GenericRestTemplate.setJwt. Password change and
 * deletion later send getJwt() as the Authorization header, so those two need a prior successful
 * login or registration to carry a token. Most calls use getRestTemplate(). The two login calls
 * build a plain RestTemplate, and password change and deletion build an Apache HttpClient so they
 * can send a JSON body with PATCH and with the DELETE-reporting MyDelete.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Customer;
import com.selnenix.core.request.api.v1.AuthenticateCustomerRequest;
import com.selnenix.core.request.api.v1.CreateCustomerRequest;
import com.selnenix.core.request.api.v1.DeleteCustomerRequest;
import com.selnenix.core.request.api.v1.UpdateCustomerPasswordRequest;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import timber.log.Timber;

public class CustomerService extends GenericRestTemplate {

    /**
     * Sends the whole customer with PUT to the collection URL. No response body is read.
     */
    public void update(Customer customer) throws Exception {
        getRestTemplate().put("https://api.backend.example/api/v2/customers", customer);

    }


    /**
     * Both filters are optional; with neither, the bare "/customers/count" URL is requested. The
     * reply body is read directly as an Integer.
     */
    public Integer countCustomers(Integer companyID, Integer branchID) {

        String url = "https://api.backend.example/api/v2/customers/count";
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();

        if (companyID != null) {
            queryParams.add("companyID", String.valueOf(companyID));
        }
        if (branchID != null) {
            queryParams.add("branchID", String.valueOf(branchID));
        }



        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();

        return getRestTemplate().getForObject(builder.toUri(), Integer.class);
    }

    /**
     * Reads from the v1 path, and the id is concatenated, so a null id becomes the segment "null".
     */
    public Customer findCustomerByID(Integer customerID) throws Exception {

        String url = "https://api.backend.example/api/v1/customers/" + customerID;

        return getRestTemplate().getForObject(url, Customer.class);

    }

    /**
     * noCache, offset and limit are always added, and String.valueOf on a null Integer yields
     * "null". So a null limit is sent as "limit=null", not left out. Email and customerType use
     * commons-lang isNotBlank, so blank strings are skipped. Company and branch are added only
     * when non-null.
     */
    public Collection<Customer> findCustomers(boolean noCache, Integer offset, Integer limit, String email,
                                              String customerType, Integer companyID, Integer branchID) throws Exception {

        String url = "https://api.backend.example/api/v2/customers";
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();

        queryParams.add("noCache", String.valueOf(noCache));
        queryParams.add("offset", String.valueOf(offset));
        queryParams.add("limit", String.valueOf(limit));

        if (StringUtils.isNotBlank(email)) {
            queryParams.add("email", email);
        }
        if (StringUtils.isNotBlank(customerType)) {
            queryParams.add("customerType", customerType);
        }

        if (companyID != null) {
            queryParams.add("companyID", String.valueOf(companyID));
        }
        if (branchID != null) {
            queryParams.add("branchID", String.valueOf(branchID));
        }



        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();

        return Arrays.asList(getRestTemplate().getForObject(builder.toUri(), Customer[].class));

    }



    /**
     * Uses a new plain RestTemplate instead of getRestTemplate(). Its default error handler throws
     * on 4xx and 5xx replies, so only 2xx and 3xx statuses reach the check below. The token is
     * stored only on exactly 200; any other non-error status returns the body without storing a
     * token.
     */
    public Customer authenticateCustomer(String email,
                                         String password, Integer companyId) throws Exception {
        // prepare request
        AuthenticateCustomerRequest customerRequest = new AuthenticateCustomerRequest();
        customerRequest.setUserName(email);
        customerRequest.setPassword(password);
        customerRequest.setCompanyId(companyId);



        // authenticate customer
        RestTemplate restTemplate = new RestTemplate();
        ResponseEntity<Customer> response = restTemplate.postForEntity("https://api.backend.example/api/v2/customers/authenticate", customerRequest,
                Customer.class);
        if (response.getStatusCode().equals(HttpStatus.OK)) {
            // getFirst returns null when the header is absent, and that null is then stored as the
            // token.
            String jwt = response.getHeaders().getFirst("U-Token");
            GenericRestTemplate.setJwt(jwt);
        }
        return  response.getBody();
    }

    /**
     * Posts the credentials with a null response type, so the reply body is never read. On exactly
     * 200 it stores the "U-Token" header and returns a placeholder customer. Any
     * RestClientException is caught; for status-code errors the error body is logged through
     * Timber. In every other case the method returns null.
     */
    public Customer authenticateTemporaryToken(String email,
                                         String password, Integer companyId) throws Exception {
        // prepare request
        AuthenticateCustomerRequest customerRequest = new AuthenticateCustomerRequest();
        customerRequest.setUserName(email);
        customerRequest.setPassword(password);
        customerRequest.setCompanyId(companyId);



        // request temporary token
        RestTemplate restTemplate = new RestTemplate();
        try {
            ResponseEntity<Customer> response = restTemplate.postForEntity("https://api.backend.example/api/v2/customers/temporary_token", customerRequest,
                    null);
            if (response.getStatusCode().equals(HttpStatus.OK)) {
                String jwt = response.getHeaders().getFirst("U-Token");
                GenericRestTemplate.setJwt(jwt);
                Customer customer = new Customer();
                // An id of -1 lets callers tell a token-only success apart from a normal login,
                // which returns the real customer body.
                customer.setId(-1);
                return customer;
            }
        }
        catch (RestClientException e) {
            if (e instanceof HttpStatusCodeException) {
                HttpStatusCodeException httpClientOrServerException = (HttpStatusCodeException) e;
                String errorBody = httpClientOrServerException.getResponseBodyAsString();
                Timber.d(errorBody);
            }
        }

        return null;
    }

    /**
     * The request is serialized with Gson and sent as PATCH to the collection URL. The stored
     * token is used unchanged as the Authorization value. The method returns the raw HTTP status
     * code, so callers must interpret values such as 200 or 401 themselves. A new HttpClient is
     * built on each call, and I/O errors from execute propagate.
     */
    public Integer updateCustomerPassword(String oldPassword, String newPassword, Integer customerId) throws Exception {

        UpdateCustomerPasswordRequest updateCustomerPasswordRequest = new UpdateCustomerPasswordRequest();
        updateCustomerPasswordRequest.setOldPassword(oldPassword);
        updateCustomerPasswordRequest.setNewPassword(newPassword);
        updateCustomerPasswordRequest.setCustomerId(customerId);

        String json = new Gson().toJson(updateCustomerPasswordRequest);
        HttpClient client = HttpClientBuilder.create().build();
        HttpPatch patch = new HttpPatch("https://api.backend.example/api/v2/customers");
        patch.setHeader("Content-Type", "application/json");
        patch.setHeader("Authorization", getJwt());
        // The second argument is the charset. The JSON content type comes from the header set
        // above.
        StringEntity e = new StringEntity(json, "UTF-8");
        patch.setEntity(e);
        org.apache.http.HttpResponse rsp = client.execute(patch);
        return rsp.getStatusLine().getStatusCode();
    }

    /**
     * Follows the same pattern as updateCustomerPassword, but uses MyDelete so the password can
     * travel in the request body. The returned value is the HTTP status code.
     */
    public Integer deleteCustomer(String password, Integer customerId) throws Exception {

        DeleteCustomerRequest deleteCustomerRequest = new DeleteCustomerRequest();
        deleteCustomerRequest.setPassword(password);
        deleteCustomerRequest.setCustomerId(customerId);

        String json = new Gson().toJson(deleteCustomerRequest);
        HttpClient client = HttpClientBuilder.create().build();
        MyDelete delete = new MyDelete("https://api.backend.example/api/v2/customers");
        delete.setHeader("Content-Type", "application/json");
        delete.setHeader("Authorization", getJwt());
        try {
            // This constructor declares UnsupportedEncodingException. If it is thrown, the stack
            // trace is printed and the request is still executed, but with no body.
            StringEntity e = new StringEntity(json, "application/json", "UTF-8");
            delete.setEntity(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        org.apache.http.HttpResponse rsp = client.execute(delete);
        return rsp.getStatusLine().getStatusCode();
    }

    /**
     * Copies only the listed fields into a CreateCustomerRequest, so the customer's id is not
     * sent, and adds an IP address from CommonUtil.getIPAddress(true). The token is stored for any
     * status from 200 to 299. For example, a 201 reply stores it here, while authenticateCustomer
     * would not.
     */
    public Customer createCustomer(Customer customer) throws Exception {
        // prepare customer
        CreateCustomerRequest customerRequest = new CreateCustomerRequest();
        customerRequest.setBranchId(customer.getBranchId());
        customerRequest.setCompanyId(customer.getCompanyId());
        customerRequest.setEmail(customer.getEmail());
        customerRequest.setFirstName(customer.getFirstName());
        customerRequest.setLastName(customer.getLastName());
        customerRequest.setPassword(customer.getPassword());
        customerRequest.setPhone(customer.getPhone());
        customerRequest.setPromotionEmail(customer.getPromotionEmail());
        customerRequest.setPromotionSms(customer.getPromotionSms());
        customerRequest.setCustomerType(customer.getCustomerType());
        customerRequest.setCountry(customer.getCountry());
        customerRequest.setLanguage(customer.getLanguage());
        customerRequest.setIpAddress(CommonUtil.getIPAddress(true));

        // create customer

        ResponseEntity<Customer> response = getRestTemplate().postForEntity("https://api.backend.example/api/v2/customers", customerRequest,
                Customer.class);

        if (response.getStatusCode().equals(HttpStatus.OK)
                || (response.getStatusCode().value() >= 200 && response.getStatusCode().value() <= 299)) {
            String jwt = response.getHeaders().getFirst("U-Token");
            GenericRestTemplate.setJwt(jwt);
        }

        return (Customer) response.getBody();
    }
        /**
         * Also uses PUT to the collection URL, like update(), but goes through exchange so the
         * server's reply body is returned as a Customer.
         */
        public Customer updateCustomerProfile(Customer customer) throws Exception {

            HttpEntity<Customer> entity = new HttpEntity<>(customer);

            ResponseEntity<Customer> res = getRestTemplate().exchange("https://api.backend.example/api/v2/customers", HttpMethod.PUT, entity,
            Customer.class);

            return res.getBody();

        }

    // POST request that reports DELETE as its method, so a body can be sent with it
    class MyDelete extends HttpPost {

        /**
         * Creates a new instance with the given URL.
         *
         * @param url
         *         the request url
         */
        public MyDelete(String url) {
            super(url);
        }

        /**
         * Apache HttpClient writes the verb returned by getMethod on the request line. Overriding
         * only this method therefore changes the verb while HttpPost's entity handling stays in
         * place.
         */
        @Override
        public String getMethod() {
            return "DELETE";
        }

    }



    }
