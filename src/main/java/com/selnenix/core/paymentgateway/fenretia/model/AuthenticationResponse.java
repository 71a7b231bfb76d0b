/*
 * Status and SDK challenge payload exposed read-only; neither a constructor nor a setter here
 * assigns them.
 */
package com.selnenix.core.paymentgateway.fenretia.model;

public class AuthenticationResponse {
    private String status;
    private String sdkChallengePayload;

    public String getStatus() {
        return status;
    }

    public String getSdkChallengePayload() {
        return sdkChallengePayload;
    }
}
