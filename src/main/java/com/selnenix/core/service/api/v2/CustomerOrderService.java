/*
 * Wraps the backend's customer-order endpoints: each method builds a URL, calls the RestTemplate
 * from getRestTemplate(), and maps the JSON reply onto CustomerOrder objects. Single lookups
 * return one order. List lookups read a CustomerOrder array and wrap it with Arrays.asList, giving
 * a fixed-size list backed by that array. Creating an order first prunes nested option data from
 * every item and then posts it. The methods that use UriComponentsBuilder add a query parameter
 * only when its argument is present, so omitted filters are left out of the URL instead of being
 * sent empty.
 */
package com.selnenix.core.service.api.v2;

import android.util.Log;

import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.util.CommonUtil;
import com.selnenix.core.util.GenericRestTemplate;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CustomerOrderService extends GenericRestTemplate {

    /**
     * The id is concatenated straight into the v2 path, so a null id is requested as the literal
     * segment "null".
     */
    public CustomerOrder findCustomerOrders(Integer customerOrderID) {
        String url = "https://api.backend.example/api/v2/customerorders/" + customerOrderID;

        return getRestTemplate().getForObject(url, CustomerOrder.class);
    }

    /**
     * Asks for at most one order (limit 1, offset 0) with this transaction id for this customer.
     * The customer must be non-null because getId() is called on it, and transID is appended
     * without URL encoding.
     */
    public Collection<CustomerOrder> findCustomerOrders(
            String transID, Customer customer ) {
        String url = "https://api.backend.example/api/v2/customerorders?transID=" +
                transID +
                "&limit=" +
                1 +
                "&offset=" +
                0 +
                "&customerID=" +
                customer.getId();
        return Arrays.asList(getRestTemplate().getForObject(url, CustomerOrder[].class));

    }

    /**
     * The caller's order is changed in place, not copied. After this call, every option touched
     * below has lost its option groups, and every parent option group has lost its option list, so
     * a caller that reuses the object afterwards sees those collections as null.
     */
    public CustomerOrder createCustomerOrder(CustomerOrder customerOrder) throws Exception {


        // remove redundant data
        for (OrderItem orderItem : customerOrder.getOrderItems()) {
            // Items with a null or empty option list are skipped. Without this check, iterating a
            // null list would throw.
            if (orderItem.getOrderItemOptions() == null || orderItem.getOrderItemOptions().size() == 0) {
                continue;
            }

            for (OrderItemOption orderItemOption : orderItem.getOrderItemOptions()) {
                // Each OrderItemOption must carry an option, because its result is dereferenced
                // with no null check. Parent option and parent group are optional and are checked
                // below.
                Option option = orderItemOption.getOption();
                option.setOptionGroups(null);
                if (orderItemOption.getParentOption() != null) {
                    orderItemOption.getParentOption().setOptionGroups(null);
                }
                if (orderItemOption.getParentOptionGroup() != null) {
                    orderItemOption.getParentOptionGroup().setOptions(null);
                }
            }
        }
        // This Gson string is only printed to standard output. The request body is produced
        // separately by the RestTemplate from the object itself.
        String jsonFile = new Gson().toJson(customerOrder);
        System.out.println("//////////////////////////");
        System.out.println(jsonFile);

        return getRestTemplate()
                .postForObject("https://api.backend.example/api/v2/customerorders", customerOrder, CustomerOrder.class);
    }

    /**
     * Logs the order as JSON under the tag "customerOrder" and posts the whole object to the same
     * collection URL that createCustomerOrder uses. The response entity is discarded, and no
     * option pruning is done first.
     */
    public void updateCustomerOrderOrderDateAndStatus(CustomerOrder customerOrder) {
        Gson gson = new Gson();
        Log.d("customerOrder", gson.toJson(customerOrder));
        getRestTemplate().postForEntity("https://api.backend.example/api/v2/customerorders", customerOrder,
                CustomerOrder.class);
    }
    /**
     * Reads from the v1 path, unlike the other lookups here. excludeFields is checked only for
     * null, so an empty string is still sent as "excludeFields=".
     */
    public CustomerOrder findCustomerOrders(Integer id, String excludeFields) {

        String url = "https://api.backend.example/api/v1/customerorders/" + id;
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        if (excludeFields != null) {
            queryParams.add("excludeFields", excludeFields);
        }
        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();

        return getRestTemplate().getForObject(CommonUtil.getDecodeUrl(builder.toUri()), CustomerOrder.class);
    }

    /**
     * Requests one order (limit 1, offset 0) for the customer and branch, with excludeFields=all.
     * Both ids are concatenated, so a null id is sent as the text "null".
     */
    public Collection<CustomerOrder> getLastOrderDateByCustomerIdAndBranchId(Integer customerID, Integer BranchID) throws Exception {

        String url = "https://api.backend.example/api/v2/customerorders?limit=" + 1 +
                "&offset=" +
                0 + "&customerID=" + customerID +
                "&branchID=" + BranchID +
                "&excludeFields=" +
                "all";

        return Arrays.asList(getRestTemplate().getForObject(url, CustomerOrder[].class));
    }

    /**
     * Uses the same limit-1 query without a branch filter. A non-empty result means the server
     * returned at least one order for this customer.
     */
    public Collection<CustomerOrder> hasPlacedCustomerOrder(Integer customerID) throws Exception {
        String url = "https://api.backend.example/api/v2/customerorders?customerID=" + customerID +
                "&limit=" + 1 +
                "&offset=" + 0;
        return Arrays.asList(getRestTemplate().getForObject(url, CustomerOrder[].class));
    }

    /**
     * Integer filters are added when non-null, and string filters only when StringUtils.hasText is
     * true, so null, "" and "  " are all omitted. LinkedMultiValueMap keeps insertion order, so
     * the query follows the order of the checks below, with toDate before fromDate. For example,
     * offset=0, limit=20 and customerID=7 with everything else null give
     * "customerorders?offset=0&limit=20&customerID=7".
     */
    public Collection<CustomerOrder> findCustomerOrders(Integer offset, Integer limit, Integer companyID,
                                                        Integer branchID, Integer customerID, String transID,
                                                        String orderByColumn, String order, String orderStatus,
                                                        String orderConfirmationStatus, String orderType, String paymentType,
                                                        String source, String fromDate, String toDate, String excludeFields) {
        String url = "https://api.backend.example/api/v2/customerorders";
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();

        if (offset != null) {
            queryParams.add("offset", String.valueOf(offset));
        }

        if (limit != null) {
            queryParams.add("limit", String.valueOf(limit));
        }

        if (companyID != null) {
            queryParams.add("companyID", String.valueOf(companyID));
        }

        if (branchID != null) {
            queryParams.add("branchID", String.valueOf(branchID));
        }

        if (customerID != null) {
            queryParams.add("customerID", String.valueOf(customerID));
        }

        if (StringUtils.hasText(transID)) {
            queryParams.add("transID", transID);
        }

        if (StringUtils.hasText(orderByColumn)) {
            queryParams.add("orderByColumn", orderByColumn);
        }

        if (StringUtils.hasText(order)) {
            queryParams.add("order", order);
        }

        if (StringUtils.hasText(orderStatus)) {
            queryParams.add("orderStatus", orderStatus);
        }

        if (StringUtils.hasText(orderConfirmationStatus)) {
            queryParams.add("orderConfirmationStatus", orderConfirmationStatus);
        }

        if (StringUtils.hasText(orderType)) {
            queryParams.add("orderType", orderType);
        }

        if (StringUtils.hasText(paymentType)) {
            queryParams.add("paymentType", paymentType);
        }

        if (StringUtils.hasText(source)) {
            queryParams.add("source", source);
        }

        if (StringUtils.hasText(toDate)) {
            queryParams.add("toDate", toDate);
        }

        if (StringUtils.hasText(fromDate)) {
            queryParams.add("fromDate", fromDate);
        }

        if (StringUtils.hasText(excludeFields)) {
            queryParams.add("excludeFields", excludeFields);
        }

        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url)
                .queryParams(queryParams)
                .build();

        return Arrays.asList(getRestTemplate().getForObject(CommonUtil.getDecodeUrl(builder.toUri()), CustomerOrder[].class));
    }
}
