/*
 * Holds one customer order as a mutable bean. It records who ordered and from where, free-text
 * status values for order, billing, printing and credit handling, notification flags, payment
 * details, money amounts, and the linked address, review, line items and taxes. No field is
 * computed here; every getter returns what was last set, so totals such as amount and subTotal
 * must be filled in by callers. The item collection is the managed side of a Jackson parent-child
 * link with OrderItem. Equality and hashing rest only on the inherited id.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.math.BigDecimal;
import java.util.Collection;

public class CustomerOrder extends Persistable {
	/**
	 * Status, type and identifier fields are plain Strings with no validation here, so any value,
	 * including null, is accepted and returned unchanged.
	 */
	private String customerType;
    private String ipAddress;
    /**
     * Date and time are kept as separate unparsed Strings; nothing here checks that they agree
     * with each other or follow a format.
     */
    private String orderDate;
    private String specialInstructions;
    private String location;
    private String customerPhone;
    private String customerFirstName;
    private String customerLastName;
    private String orderStatus;
    private String billingStatus;
    private String printingStatus;
    private String creditStatus;
    /**
     * Primitive booleans default to false, so an order built without calling their setters reads
     * as not flagged.
     */
    private boolean phoneNotify;
    private boolean sendFax;
    private boolean sendSms;
    private boolean preOrdered;
    private boolean firstCustomerOrder;
    private String driverToStoreNotificationStatus;
    private String orderType;
    private String paymentType;
    private String currencyCode;
    private String orderTime;
    private String promoCode;
    private String sitePreference;
    private String paymentGateway;
    private String paymentGatewayReference;
    private String transId;
    private String orderConfirmationStatus;
    private String orderConfirmationStatusMessage;
    private boolean selfIsolation;
    /**
     * Money fields are BigDecimal and start as null, and nothing here derives one from another or
     * checks that they add up, so code that reads them must handle null before doing arithmetic.
     */
    private BigDecimal subTotal;
    private BigDecimal orderDiscount;
    private BigDecimal promoCodeDiscount;
    private BigDecimal vipDiscount;
    private BigDecimal orderCredit;
    private BigDecimal deliveryCharge;
    private BigDecimal surCharge;
    private BigDecimal driverTip;
    private BigDecimal amount;
    /**
     * Customer and branch are linked by Integer ids, which may be null, rather than by object
     * references.
     */
    private Integer customerId;
    private Integer branchId;
    /**
     * Address, review and tax collection are held as object references and stay null until set.
     */
    private CustomerOrderAddress customerOrderAddress;
    private Review review;
    /**
     * Jackson writes this collection normally and, when reading, sets each OrderItem's
     * customerOrder back to this order; the matching back reference on OrderItem stops the item
     * from writing its order again, which would otherwise recurse without end.
     */
    @JsonManagedReference
    private Collection<OrderItem> orderItems;
    private Collection<CustomerOrderTax> customerOrderTaxes;

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getTransId() { 
        return transId; 
    }

    public void setTransId(String transId) { 
        this.transId = transId; 
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) { 
        this.orderDate = orderDate; 
    }         
    
    public String getSpecialInstructions() {
        return specialInstructions;
    }

    public void setSpecialInstructions(String specialInstructions) {
        this.specialInstructions = specialInstructions;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
        
    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerFirstName() {
        return customerFirstName;
    }

    public void setCustomerFirstName(String customerFirstName) {
        this.customerFirstName = customerFirstName;
    }

    public String getCustomerLastName() {
        return customerLastName;
    }

    public void setCustomerLastName(String customerLastName) {
        this.customerLastName = customerLastName;
    }
    
    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) { 
        this.orderStatus = orderStatus; 
    }

    public String getBillingStatus() {
        return billingStatus;
    }

    public void setBillingStatus(String billingStatus) { 
        this.billingStatus = billingStatus;
    }

    public String getPrintingStatus() {
        return printingStatus;
    }

    public void setPrintingStatus(String printingStatus) { 
        this.printingStatus = printingStatus;
    }

    public String getCreditStatus() {
        return creditStatus;
    }

    public void setCreditStatus(String creditStatus) { 
        this.creditStatus = creditStatus;
    }
        
    /**
     * Uses a get prefix for a primitive boolean; JavaBeans introspection and Jackson accept either
     * get or is here, so the property is still named phoneNotify.
     */
    public boolean getPhoneNotify() {
        return phoneNotify;
    }

    public void setPhoneNotify(boolean phoneNotify) {
        this.phoneNotify = phoneNotify;
    }

    public boolean getSendFax() {
        return sendFax;
    }

    public void setSendFax(boolean sendFax) { 
        this.sendFax = sendFax;
    }

    public boolean getSendSms() {
        return sendSms;
    }

    public void setSendSms(boolean sendSms) { 
        this.sendSms = sendSms;
    }

    public boolean isPreOrdered() { 
        return preOrdered;
    }

    public void setPreOrdered(boolean preOrdered) {
        this.preOrdered = preOrdered;
    }

    public String getDriverToStoreNotificationStatus() { 
        return driverToStoreNotificationStatus;
    }

    public void setDriverToStoreNotificationStatus(String driverToStoreNotificationStatus) {
        this.driverToStoreNotificationStatus = driverToStoreNotificationStatus;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) { 
        this.orderType = orderType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) { 
        this.paymentType = paymentType; 
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) { 
        this.currencyCode = currencyCode;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) { 
        this.orderTime = orderTime;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) { 
        this.promoCode = promoCode;
    }

    public String getSitePreference() {
        return sitePreference;
    }

    public void setSitePreference(String sitePreference) {
        this.sitePreference = sitePreference;
    }

    public String getPaymentGateway() {
        return paymentGateway;
    }

    public void setPaymentGateway(String paymentGateway) { 
        this.paymentGateway = paymentGateway; 
    }

    public String getPaymentGatewayReference() {
        return paymentGatewayReference;
    }

    public void setPaymentGatewayReference(String paymentGatewayReference) {
        this.paymentGatewayReference = paymentGatewayReference;
    }

    public String getOrderConfirmationStatus() {
        return orderConfirmationStatus;
    }

    public void setOrderConfirmationStatus(String orderConfirmationStatus) {
        this.orderConfirmationStatus = orderConfirmationStatus;
    }

    public String getOrderConfirmationStatusMessage() {
        return orderConfirmationStatusMessage;
    }

    public void setOrderConfirmationStatusMessage(String orderConfirmationStatusMessage) {
        this.orderConfirmationStatusMessage = orderConfirmationStatusMessage;
    }

    public boolean isSelfIsolation() {
        return selfIsolation;
    }

    public void setSelfIsolation(boolean selfIsolation) { 
        this.selfIsolation = selfIsolation;
    }

    public BigDecimal getDeliveryCharge() {
        return deliveryCharge;
    }

    public void setDeliveryCharge(BigDecimal deliveryCharge) {
        this.deliveryCharge = deliveryCharge;
    }

    public BigDecimal getSurCharge() {
        return surCharge;
    }

    public void setSurCharge(BigDecimal surCharge) {
        this.surCharge = surCharge;
    }

    public BigDecimal getDriverTip() {
        return driverTip;
    }

    public void setDriverTip(BigDecimal driverTip) { 
        this.driverTip = driverTip;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public BigDecimal getOrderDiscount() {
        return orderDiscount;
    }

    public void setOrderDiscount(BigDecimal orderDiscount) {
        this.orderDiscount = orderDiscount;
    }

    public BigDecimal getPromoCodeDiscount() {
        return promoCodeDiscount;
    }

    public void setPromoCodeDiscount(BigDecimal promoCodeDiscount) {
        this.promoCodeDiscount = promoCodeDiscount;
    }

    public BigDecimal getVipDiscount() {
        return vipDiscount;
    }

    public void setVipDiscount(BigDecimal vipDiscount) {
        this.vipDiscount = vipDiscount;
    }

    public BigDecimal getOrderCredit() {
        return orderCredit;
    }

    public void setOrderCredit(BigDecimal orderCredit) {
        this.orderCredit = orderCredit;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) { 
        this.review = review;
    }

    public CustomerOrderAddress getCustomerOrderAddress() {
        return customerOrderAddress;
    }

    public void setCustomerOrderAddress(CustomerOrderAddress customerOrderAddress) {
        this.customerOrderAddress = customerOrderAddress;
    }

    public Collection<CustomerOrderTax> getCustomerOrderTaxes() {
        return customerOrderTaxes;
    }

    /**
     * Stores the caller's collection reference as given, so later changes to that collection show
     * through getCustomerOrderTaxes.
     */
    public void setCustomerOrderTaxes(Collection<CustomerOrderTax> taxes) {
        this.customerOrderTaxes = taxes;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public boolean isFirstCustomerOrder() {
        return firstCustomerOrder;
    }

    public void setFirstCustomerOrder(boolean firstCustomerOrder) {
        this.firstCustomerOrder = firstCustomerOrder;
    }

    /**
     * True only when the text has at least one non-whitespace character: null gives false before
     * trim is called, and a value of three spaces trims to length zero and also gives false.
     */
    public boolean hasSpecialInstructions() {
        return (specialInstructions != null && specialInstructions.trim().length() != 0);
    }
    
    public Collection<OrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(Collection<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }        
    
    /**
     * Equal only when the other object is a CustomerOrder or subclass and this order has a
     * non-null id equal to the other's id; an order whose id is null compares unequal to every
     * object, itself included.
     */
    @Override
    public boolean equals(Object other) {
        // Read the negated OR as three exits to false: not a CustomerOrder, no id on this order,
        // or ids that differ, including a null id on the other order.
        return !((!(other instanceof CustomerOrder)) || getId() == null || (!getId().equals(((CustomerOrder) other).getId())));
    }

    /**
     * With an id, the hash is the class's hash plus the id's hash, so equal ids give equal hashes;
     * without an id it falls back to Persistable's hashCode, so the value depends on whether an id
     * is set at the time of the call.
     */
    @Override
    public int hashCode() {
        return (getId() != null) ? (getClass().hashCode() + getId().hashCode()) : super.hashCode();
    }
}
