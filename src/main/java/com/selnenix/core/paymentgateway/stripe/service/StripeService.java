/*
 * Wraps payment-method, customer, payment-intent and setup-intent endpoints. Each method builds a
 * URL, sends one request through the RestTemplate inherited from GenericRestTemplate, and returns
 * the mapped body, or the whole ResponseEntity for the two intent calls. GET and DELETE URLs get
 * their query string from UriComponentsBuilder and pass through CommonUtil.getDecodeUrl. POST and
 * PUT use fixed or concatenated strings. Nothing is caught, so RestTemplate exceptions reach the
 * caller.
 */
package com.selnenix.core.paymentgateway.stripe.service;

import com.selnenix.core.paymentgateway.stripe.model.Customer;
import com.selnenix.core.paymentgateway.stripe.model.PaymentIntent;
import com.selnenix.core.paymentgateway.stripe.model.PaymentMethod;
import com.selnenix.core.paymentgateway.stripe.model.SetupIntent;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class StripeService extends GenericRestTemplate{

    /**
     * paymentMethodID is added without a null check. String.valueOf on a null Integer gives
     * "null", so the query then reads paymentMethodID=null.
     */
    public PaymentMethod findPaymentMethod(String stripePaymentMethodID, Integer paymentMethodID) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/stripe/paymentmethods/");
        url.append(stripePaymentMethodID);
        MultiValueMap<String, String> queryParam = new LinkedMultiValueMap<>();
        queryParam.add("paymentMethodID", String.valueOf(paymentMethodID));
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParam).build();

        return getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), PaymentMethod.class);

    }

    /**
     * Posts the given PaymentMethod under the customer's path and returns the created one as the
     * server maps it.
     */
    public PaymentMethod createPaymentMethod(String stripeCustomerID, PaymentMethod paymentMethod) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/stripe/customers/");
        url.append(stripeCustomerID);
        url.append("/paymentmethods");
        return getRestTemplate().postForObject(url.toString(), paymentMethod, PaymentMethod.class);
    }

    /**
     * Both query values are optional: paymentMethodID 2 and limit 10 give
     * ?paymentMethodID=2&limit=10 in insertion order. The result is a fixed-size list over the
     * response array, and an empty body makes Arrays.asList throw NullPointerException.
     */
    public List<PaymentMethod> findPaymentMethods(String stripeCustomerID, Integer paymentMethodID, Integer limit) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/stripe/customers/");
        url.append(stripeCustomerID);
        url.append("/paymentmethods");
        MultiValueMap<String, String> queryParam = new LinkedMultiValueMap<>();
        if(paymentMethodID!=null){
            queryParam.add("paymentMethodID", String.valueOf(paymentMethodID));
        }

        if(limit!=null){
            queryParam.add("limit", String.valueOf(limit));
        }

        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParam).build();

        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), PaymentMethod[].class));

    }

    /**
     * Unlike findPaymentMethod, this method leaves a null paymentMethodID out of the query.
     */
    public void deleteStripePaymentMethod(String stripePaymentMethodID, Integer paymentMethodID) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/stripe/paymentmethods/");
        url.append(stripePaymentMethodID);
        MultiValueMap<String, String> queryParam = new LinkedMultiValueMap<>();
        if(paymentMethodID!=null){
            queryParam.add("paymentMethodID", String.valueOf(paymentMethodID));
        }

        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParam).build();

        getRestTemplate().delete(CommonUtil.getDecodeUrl(uriComponents.toUri()));
    }

    /**
     * Returns the full ResponseEntity so callers can read status and headers. The printed Gson
     * JSON is separate from the body the converters send.
     */
    public ResponseEntity<PaymentIntent> createPaymentIntent(PaymentIntent intent) throws Exception{
        Gson gson = new Gson();
        String json = gson.toJson(intent);
        System.out.println("//////////////////////////");
        System.out.println(json);
        return getRestTemplate().postForEntity("https://live.shopfront.example/api/v2/stripe/paymentintents", intent, PaymentIntent.class);
    }

    /**
     * The posted SetupIntent carries only paymentMethodID; every other field stays unset.
     */
    public ResponseEntity<SetupIntent> createSetupIntent(Integer paymentMethodID) throws Exception{
        SetupIntent intent = new SetupIntent();
        intent.setPaymentMethodID(paymentMethodID);
        return getRestTemplate().postForEntity("https://live.shopfront.example/api/v2/stripe/setupintents", intent, SetupIntent.class);
    }

    /**
     * Handles null like findPaymentMethod: the query always contains paymentMethodID, as "null"
     * when it is absent.
     */
    public Customer findCustomer(String stripeCustomerID, Integer paymentMethodID) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/stripe/customers/");
        url.append(stripeCustomerID);
        MultiValueMap<String, String> queryParam = new LinkedMultiValueMap<>();
        queryParam.add("paymentMethodID", String.valueOf(paymentMethodID));
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParam).build();

        return getRestTemplate().getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Customer.class);

    }

    public Customer createCustomer(Customer customer) throws Exception{
        return getRestTemplate().postForObject("https://live.shopfront.example/api/v2/stripe/customers", customer, Customer.class);
    }

    /**
     * exchange with PUT is used because RestTemplate.put returns nothing. This way the updated
     * Customer from the response body is returned, or null if there is no body. The path has no
     * ID, so the customer is identified only by the body.
     */
    public Customer updateCustomer(Customer customer) throws Exception{
        HttpEntity<Customer> request = new HttpEntity<Customer>(customer);
        ResponseEntity<Customer> res = getRestTemplate().exchange("https://live.shopfront.example/api/v2/stripe/customers", HttpMethod.PUT, request, Customer.class);
        return res.getBody();
    }

}
