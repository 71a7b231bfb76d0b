/*
 * Status string exposed read-only; nothing in this class ever assigns it.
 */
package com.selnenix.core.paymentgateway.fenretia.model;

public class AuthenticationIdResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
