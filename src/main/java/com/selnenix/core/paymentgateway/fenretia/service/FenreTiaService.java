/*
 * Sends card-payment calls for one gateway through a shared RestTemplate. Two methods post
 * authorizations against a payment token, and one posts an authentication request. Two more list
 * or delete a customer's stored cards. Three call the gateway's authentication accounts API with
 * HTTP Basic credentials built by the private encoder. Every public method dereferences the
 * restTemplate field, so setRestTemplate must run first or the first call fails with a
 * NullPointerException; nothing here catches exceptions, so RestTemplate errors reach the caller.
 */
package com.selnenix.core.paymentgateway.fenretia.service;

import android.util.Base64;

import com.selnenix.core.paymentgateway.fenretia.model.Authentication;
import com.selnenix.core.paymentgateway.fenretia.model.AuthenticationIdResponse;
import com.selnenix.core.paymentgateway.fenretia.model.AuthenticationResponse;
import com.selnenix.core.paymentgateway.fenretia.model.Authorization;
import com.selnenix.core.paymentgateway.fenretia.model.Card;
import com.selnenix.core.paymentgateway.fenretia.request.AuthenticationRequest;
import com.selnenix.core.util.CommonUtil;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class FenreTiaService {

    /**
     * Shared by every request in this class, so its converters and error handling decide how
     * bodies are serialized and how failures surface.
     */
    private RestTemplate restTemplate;

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Posts an Authorization built from the arguments to the token's auths path and returns the
     * response mapped back into an Authorization. The token is appended unescaped, so a null token
     * becomes the path text "null".
     */
    public Authorization auths(String paymentToken,
                               BigDecimal amount,
                               Integer customerID,
                               String customerIp,
                               Integer customerOrderID,
                               Integer paymentMethodID,
                               boolean isSaveCard,
                               String transID,
                               String billingPostcode,
                               String billingCountry) throws Exception {

        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/fenretia/cardpayments/");
        url.append(paymentToken);
        url.append("/auths");

        Authorization request = new Authorization();
        request.setAmount(amount);
        request.setCustomerID(customerID);
        request.setCustomerIp(customerIp);
        request.setCustomerOrderID(customerOrderID);
        request.setPaymentMethodID(paymentMethodID);
        request.setSaveCard(isSaveCard);
        request.setTransID(transID);
        request.setBillingPostcode(billingPostcode);
        request.setBillingCountry(billingCountry);
        // The Gson JSON is only printed to standard output. The body actually posted is serialized
        // separately from the same object by the RestTemplate's converters.
        Gson gson = new Gson();
        String json = gson.toJson(request);
        System.out.println("//////////////////////////");
        System.out.println(json);

        return restTemplate.postForObject(url.toString(), request, Authorization.class);

    }

    /**
     * Uses the same auths path as auths but marks the card for reuse and adds the security code.
     * Billing postcode and country are left unset.
     */
    public Authorization authsReuseCard(String paymentToken,
                               BigDecimal amount,
                               Integer customerID,
                               String customerIp,
                               Integer customerOrderID,
                               Integer paymentMethodID,
                               boolean isSaveCard,
                               String transID,
                                        String cvv) throws Exception {

        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/fenretia/cardpayments/");
        url.append(paymentToken);
        url.append("/auths");

        Authorization request = new Authorization();
        request.setAmount(amount);
        request.setCustomerID(customerID);
        request.setCustomerIp(customerIp);
        request.setCustomerOrderID(customerOrderID);
        request.setPaymentMethodID(paymentMethodID);
        request.setSaveCard(isSaveCard);
        request.setTransID(transID);
        request.setReuseCard(true);
        request.setSecurityCode(cvv);

        return restTemplate.postForObject(url.toString(), request, Authorization.class);

    }


    /**
     * Posts to an authenticate path that has no token segment, so the payment token travels in the
     * body.
     */
    public Authentication authentication(String paymentToken,
                                         BigDecimal amount,
                                         Integer customerID,
                                         Integer customerOrderID,
                                         Integer paymentMethodID,
                                         String transID,
                                         String cardID,
                                         String deviceFingerPrintingId,
                                         String currency) throws Exception {

        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/fenretia/cardpayments/");
        url.append("authenticate");

        Authentication request = new Authentication();
        // toString runs before any request, so a null amount fails here with NullPointerException.
        // BigDecimal keeps its scale in the text, so 12.50 is sent as "12.50", not "12.5".
        request.setAmount(amount.toString());
        request.setPaymentMethodID(paymentMethodID);
        request.setCustomerID(customerID);
        request.setCustomerOrderID(customerOrderID);
        request.setTransID(transID);
        request.setCardID(cardID);
        request.setDeviceFingerPrintingId(deviceFingerPrintingId);
        request.setCurrency(currency);
        request.setMerchantUrl("");
        request.setPaymentToken(paymentToken);

        return restTemplate.postForObject(url.toString(), request, Authentication.class);

    }

    /**
     * Returns the stored cards as a fixed-size list backed by the response array; add or remove on
     * it throws UnsupportedOperationException.
     */
    public List<Card> findCards(Integer customerID, Integer paymentMethodID) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/fenretia/cardpayments/");
        url.append("customers/");
        // A null ID is appended as the text "null" in the path, while the matching query parameter
        // below is skipped, so the request is still sent.
        url.append(customerID);
        url.append("/paymentmethods/");
        url.append(paymentMethodID);
        url.append("/cards");


        // LinkedMultiValueMap keeps insertion order: customerID 7 and paymentMethodID 3 give
        // .../customers/7/paymentmethods/3/cards?paymentMethodID=3&customerID=7.
        MultiValueMap<String, String> queryParam = new LinkedMultiValueMap<>();
        if(paymentMethodID!=null){
            queryParam.add("paymentMethodID", String.valueOf(paymentMethodID));
        }

        if(customerID!=null){
            queryParam.add("customerID", String.valueOf(customerID));
        }

        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParam).build();


        // If the response has no body, getForObject returns null, and Arrays.asList then throws
        // NullPointerException rather than giving an empty list.
        return Arrays.asList(restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Card[].class));


    }

    /**
     * Deletes one stored card by path and repeats each non-null ID as a query parameter in the
     * order paymentMethodID, customerID, cardID. Success shows only as the absence of an
     * exception.
     */
    public void deleteCardByID(Integer customerID, Integer paymentMethodID, String cardID) throws Exception{
        StringBuilder url = new StringBuilder("https://live.shopfront.example/api/v2/fenretia/cardpayments/");
        url.append("customers/");
        url.append(customerID);
        url.append("/paymentmethods/");
        url.append(paymentMethodID);
        url.append("/cards/");
        url.append(cardID);
        MultiValueMap<String, String> queryParam = new LinkedMultiValueMap<>();

        if(paymentMethodID!=null){
            queryParam.add("paymentMethodID", String.valueOf(paymentMethodID));
        }

        if(customerID!=null){
            queryParam.add("customerID", String.valueOf(customerID));
        }

        if(cardID!=null){
            queryParam.add("cardID", String.valueOf(cardID));
        }

        // fromHttpUrl throws IllegalArgumentException for text that does not parse as an http or
        // https URL. build() leaves the components unencoded, and toUri() quotes illegal
        // characters.
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParam).build();

        restTemplate.delete(CommonUtil.getDecodeUrl(uriComponents.toUri()));


    }

    /**
     * Starts an authentication for a raw card number and expiry, sending amount and currency as
     * given strings along with the device fingerprinting ID. merchant_account is concatenated into
     * the path without escaping.
     */
    public AuthenticationResponse getChallengePayload(String apiKey,String apiPassword, String merchant_account, String amount, String currency, String deviceFingerprintingId, String cardNumber,int card_end_month, int card_end_year) throws Exception{
        String host="https://api.test.fenretia.com/threedsecure/v2/accounts";
        String fenreTiaUrl = host+"/"+merchant_account+"/authentications";
        AuthenticationRequest.Card card = new AuthenticationRequest.Card(cardNumber, new AuthenticationRequest.CardExpiry(card_end_month, card_end_year));
        AuthenticationRequest auth = new AuthenticationRequest(amount, currency, card, deviceFingerprintingId);

        HttpHeaders headers = new HttpHeaders();
        // The header value is "Basic " plus the encoded apiKey:apiPassword pair, rebuilt on every
        // call.
        headers.add("Authorization", "Basic "+getEncodedCredentials3DS(apiKey, apiPassword));
        HttpEntity<AuthenticationRequest> request = new HttpEntity<AuthenticationRequest>(auth, headers);
        return restTemplate.postForObject(fenreTiaUrl, request, AuthenticationResponse.class);

    }

    /**
     * Same request as getChallengePayload, except that the card is identified by a payment token
     * instead of number and expiry.
     */
    public AuthenticationResponse getChallengePayloadByPaymentToken(String apiKey,String apiPassword, String merchant_account, String amount, String currency, String deviceFingerprintingId, String paymentToken) throws Exception{
        String host="https://api.test.fenretia.com/threedsecure/v2/accounts";
        String fenreTiaUrl = host+"/"+merchant_account+"/authentications";
        AuthenticationRequest.Card card = new AuthenticationRequest.Card(paymentToken);
        AuthenticationRequest auth = new AuthenticationRequest(amount, currency, card, deviceFingerprintingId);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Basic "+getEncodedCredentials3DS(apiKey, apiPassword));
        HttpEntity<AuthenticationRequest> request = new HttpEntity<AuthenticationRequest>(auth, headers);
        return restTemplate.postForObject(fenreTiaUrl, request, AuthenticationResponse.class);

    }

    /**
     * Reads one authentication back by ID. exchange is used because getForObject cannot attach the
     * Authorization header; the entity carries headers and no body.
     */
    public AuthenticationIdResponse authenticationsLookup(String apiKey,String apiPassword, String merchant_account,String authentication_id) throws Exception{
        String host="https://api.test.fenretia.com/threedsecure/v2/accounts";
        String fenreTiaUrl = host+"/"+merchant_account+"/authentications/"+authentication_id;

        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Basic "+getEncodedCredentials3DS(apiKey, apiPassword));
        HttpEntity<HttpHeaders> request = new HttpEntity<HttpHeaders>(headers);
        ResponseEntity<AuthenticationIdResponse> res = restTemplate.exchange(fenreTiaUrl, HttpMethod.GET, request, AuthenticationIdResponse.class);
        return res.getBody();
    }



    // Builds the credential part of an HTTP Basic authorization header.
    private String getEncodedCredentials3DS(String apiKey, String apiPassword){
        // Joins key and password with a colon, so "key" and "pw" give "key:pw".
        String authorizationHeader = apiKey+":"+apiPassword;
        // getBytes uses the platform default charset. NO_WRAP omits line breaks so the value fits
        // one header line, and "key:pw" becomes "a2V5OnB3".
        String encodedAuthorizationHeader = Base64.encodeToString(authorizationHeader.getBytes(), Base64.NO_WRAP);
        return encodedAuthorizationHeader;
    }
}
