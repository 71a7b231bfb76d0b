package com.selnenix.core.service.api.v2;

import com.selnenix.core.model.Address;
import com.selnenix.core.util.GenericRestTemplate;

import java.util.Arrays;
import java.util.Collection;

/**
 * A service class that provides access to v2 API of operations associated with
 * Address
 */
public class AddressService extends GenericRestTemplate {

    private static final String API_URL = "https://live.shopapi.example/api/v2";

    /**
     * Deletes an address by ID
     * 
     * @param addressID
     *            ID of the address to be deleted.
     * @return response code
     * @throws Exception
     *             throw an exception if operation failed
     */
    public Integer deleteAddressByID(final Integer addressID) throws Exception {

        // The ID becomes the last path segment, e.g. 42 gives ".../api/v2/addresses/42"; a null ID
        // is appended as the text "null".
        StringBuilder sbAddressURL = new StringBuilder(API_URL).append("/").append("addresses").append("/")
                .append(addressID);

        // Only the HTTP status code of the DELETE response is returned, so callers must judge
        // success from the code alone.
        return requestDelete(sbAddressURL.toString()).getStatusLine().getStatusCode();
    }

    /**
     * Updates an existing address
     * 
     * @param address
     *            an existing Address object.
     */
    public void updateAddress(final Address address) {
        StringBuilder sbAddressURL = new StringBuilder(API_URL).append("/").append("addresses");

        // The URL carries no address ID; only the request body holds the address being updated.
        getRestTemplate().put(sbAddressURL.toString(), address, Address.class);
    }

    /**
     * Find all addresses associated with a customer.
     * 
     * @param offset
     *            number for paging.
     * @param limit
     *            number for paging.
     * @param customerID
     *            identifier of the customer whose addresses are fetched.
     * @return a list of address.
     * @throws Exception
     *             throw an exception if operation failed
     */
    public Collection<Address> findAddresses(final Integer offset, final Integer limit, final Integer customerID)
            throws Exception {

        // Values are joined without null checks, so a null offset, limit or customer ID is sent as
        // the text "null".
        StringBuilder sbAddressURL = new StringBuilder(API_URL).append("/").append("addresses").append("?")
                .append("customerID").append("=").append(customerID).append("&").append("limit").append("=")
                .append(limit).append("&").append("offset").append("=").append(offset);

        // Arrays.asList gives a fixed-size list backed by the response array; callers cannot add
        // or remove entries.
        return Arrays.asList(getRestTemplate().getForObject(sbAddressURL.toString(), Address[].class));

    }

    /**
     * Creates an address for a customer
     * 
     * @param address
     *            object
     * @return a new address object.
     */
    public Address createAddress(final Address address) {

        StringBuilder sbAddressURL = new StringBuilder(API_URL).append("/").append("addresses");

        // The address returned is the one decoded from the server response, not the object passed
        // in.
        return getRestTemplate().postForObject(sbAddressURL.toString(), address, Address.class);
    }
}
