// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.customervault.data;

public class SingleUseToken {

    private final String paymentToken;
    private final BillingAddress billingAddress;

    public SingleUseToken(String paymentToken, BillingAddress billingAddress) {
        this.paymentToken = paymentToken;
        this.billingAddress = billingAddress;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public BillingAddress getBillingAddress() {
        return billingAddress;
    }
}
