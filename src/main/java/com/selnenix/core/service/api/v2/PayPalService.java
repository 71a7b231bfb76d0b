/*
 * Sends a Charge as JSON to the PayPal checkout endpoint and returns the parsed JSON reply as a
 * map. It builds its own Apache HttpClient for each call rather than using the inherited rest
 * template, and takes only getJwt from GenericRestTemplate, for the Authorization header.
 */
package com.selnenix.core.service.api.v2;

import com.selnenix.core.paymentgateway.paypal.model.Charge;
import com.selnenix.core.util.GenericRestTemplate;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

public class PayPalService extends GenericRestTemplate {

    public Map<String,Object> createTransaction(Charge charge) throws Exception {
        String jsonString = new Gson().toJson(charge);
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost post = new HttpPost("https://api.shopfront.example/api/v2/paypal/checkout");
        post.setHeader("Content-Type","application/json");
        // The value from getJwt is used as the whole header value, with no scheme prefix added
        // here.
        post.setHeader("Authorization",getJwt());
        post.setEntity(new StringEntity(jsonString));
        HttpResponse response = httpClient.execute(post);
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
        StringBuffer result = new StringBuffer();
        String line = "";
        // Lines are joined without separators, which is harmless for JSON because its line breaks
        // are only whitespace.
        while((line = rd.readLine())!=null){
            result.append(line);
        }
        System.out.println(result);
        // Gson parses into an untyped map, so JSON numbers come back as Double and nested objects
        // come back as maps.
        Map<String,Object> map = new Gson().fromJson(String.valueOf(result),Map.class);
        Boolean success = (Boolean) map.get("success");
        return map;
    }
}
