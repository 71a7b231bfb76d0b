/*
 * Groups the inputs and outcome of a payment authorization: method, amount, customer and order
 * ids, transaction id, billing postcode and country, security code, card reuse and save choices,
 * customer IP and a status string. It only stores values set through its setters.
 */
package com.selnenix.core.paymentgateway.fenretia.model;

import java.math.BigDecimal;

public class Authorization {

    private Integer paymentMethodID;
    /**
     * A BigDecimal keeps the amount exact, unlike the text amount in Authentication.
     */
    private BigDecimal amount;
    private Integer customerID;
    private Integer customerOrderID;
    private String transID;
    private String billingPostcode;
    private String billingCountry;
    private String securityCode;
    /**
     * Primitive flags default to false, so a card is neither reused nor saved unless the setter is
     * called with true.
     */
    private boolean reuseCard;
    private boolean saveCard;
    /**
     * IP is kept as the raw string given, with no format check.
     */
    private String customerIp;
    private String status;

    /**
     * Object fields start null and the two flags false.
     */
    public Authorization() {
    }
    
    public String getCustomerIp() {
        return customerIp;
    }
    
    public void setCustomerIp(String customerIp) {
        this.customerIp = customerIp;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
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

    public String getBillingPostcode() {
        return billingPostcode;
    }

    public void setBillingPostcode(String billingPostcode) {
        this.billingPostcode = billingPostcode;
    }

    public String getBillingCountry() {
        return billingCountry;
    }

    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    /**
     * Boolean getters use the is prefix, so bean tools see the properties as reuseCard and
     * saveCard.
     */
    public boolean isReuseCard() {
        return reuseCard;
    }

    public void setReuseCard(boolean reuseCard) {
        this.reuseCard = reuseCard;
    }

    public boolean isSaveCard() {
        return saveCard;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
