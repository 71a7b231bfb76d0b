/*
 * Reads and creates order discount rule transactions on the remote API through one collection URL.
 * The lookup sends a GET whose query string carries the rule ID and the customer ID, each only
 * when it is non-null, and returns the deserialized array as a fixed-size list. Creation wraps the
 * given transaction in a request object, POSTs it to the same URL and returns the transaction the
 * server sends back. Both methods rely on the RestTemplate set through setRestTemplate.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.request.api.v1.CreateOrderDiscountRuleTransactionRequest;
import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class OrderDiscountRuleTransactionService {
    private RestTemplate restTemplate;

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public Collection<OrderDiscountRuleTransaction> findOrderDiscountRuleTransactions(Integer orderDiscountRuleID, Integer customerID) throws Exception {
        String url = "https://live.mealhub.example/api/v1/orderdiscountruletransactions";
        UriComponents uriComponents;
        StringBuilder stringBuilder = new StringBuilder(url);

        // Parameters keep insertion order, so rule 12 and customer 40 give
        // ?orderDiscountRuleID=12&customerID=40, while customer 40 alone gives ?customerID=40.
        MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap();
        if (orderDiscountRuleID != null) {
            multiValueMap.add("orderDiscountRuleID", String.valueOf(orderDiscountRuleID));
        }
        if (customerID != null) {
            multiValueMap.add("customerID", String.valueOf(customerID));
        }
        uriComponents = UriComponentsBuilder.fromHttpUrl(stringBuilder.toString())
          .queryParams(multiValueMap).build();
        OrderDiscountRuleTransaction[] orderDiscountRuleTransactions = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), OrderDiscountRuleTransaction[].class);
        return Arrays.asList(orderDiscountRuleTransactions);
    }

  public OrderDiscountRuleTransaction createOrderDiscountRuleTransaction(OrderDiscountRuleTransaction orderDiscountRuleTransaction) throws Exception {
    String url = "https://live.mealhub.example/api/v1/orderdiscountruletransactions";
    CreateOrderDiscountRuleTransactionRequest orderDiscountRuleTransactionRequest = new CreateOrderDiscountRuleTransactionRequest();
    orderDiscountRuleTransactionRequest.setOrderDiscountRuleTransaction(orderDiscountRuleTransaction);
    // The response body is deserialized into a new OrderDiscountRuleTransaction; the argument
    // passed in is not updated from the reply.
    return restTemplate.postForObject(url,orderDiscountRuleTransactionRequest,OrderDiscountRuleTransaction.class);
  }
}
