/*
 * Groups the data for one payment authentication: the payment method, amount and currency,
 * customer and order ids, transaction id, card and token references, a device fingerprint id and
 * several status strings. Every field starts null and is filled through setters; nothing here
 * validates or links the values.
 */
package com.selnenix.core.paymentgateway.fenretia.model;

public class Authentication {

    private Integer paymentMethodID;
    /**
     * Amount is kept as text, unlike the BigDecimal in Authorization, so any parsing or rounding
     * falls to the code that reads it.
     */
    private String amount;
    private String currency;
    private String merchantUrl;
    /**
     * Customer and order ids are boxed Integers, so null means not yet set.
     */
    private Integer customerID;
    private Integer customerOrderID;
    /**
     * Transaction id is a plain string here, not the TransID model type.
     */
    private String transID;
    /**
     * Token and card id are stored exactly as given, with no formatting.
     */
    private String paymentToken;
    private String cardID;
    private String deviceFingerPrintingId;
    /**
     * These three results and the overall status are free-form strings; no set of allowed values
     * is enforced in this class.
     */
    private String threeDEnrollment;
    private String signatureStatus;
    private String threeDResult;
    private String status;

    /**
     * Leaves every field null until its setter is called.
     */
    public Authentication() {
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public Integer getPaymentMethodID() {
        return paymentMethodID;
    }

    public void setPaymentMethodID(Integer paymentMethodID) {
        this.paymentMethodID = paymentMethodID;
    }

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }

    public Integer getCustomerOrderID() {
        return customerOrderID;
    }

    public void setCustomerOrderID(Integer customerOrderID) {
        this.customerOrderID = customerOrderID;
    }

    public String getTransID() {
        return transID;
    }

    public void setTransID(String transID) {
        this.transID = transID;
    }

    public String getCardID() {
        return cardID;
    }

    public void setCardID(String cardID) {
        this.cardID = cardID;
    }

    public String getDeviceFingerPrintingId() {
        return deviceFingerPrintingId;
    }

    public void setDeviceFingerPrintingId(String deviceFingerPrintingId) {
        this.deviceFingerPrintingId = deviceFingerPrintingId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    public void setMerchantUrl(String merchantUrl) {
        this.merchantUrl = merchantUrl;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public String getThreeDEnrollment() {
        return threeDEnrollment;
    }

    public void setThreeDEnrollment(String threeDEnrollment) {
        this.threeDEnrollment = threeDEnrollment;
    }

    public String getSignatureStatus() {
        return signatureStatus;
    }

    public void setSignatureStatus(String signatureStatus) {
        this.signatureStatus = signatureStatus;
    }

    public String getThreeDResult() {
        return threeDResult;
    }

    public void setThreeDResult(String threeDResult) {
        this.threeDResult = threeDResult;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
