/*
 * Persisted review of a customer order. It holds a status, order date, customer, order, company
 * and branch ids, a comment, three BigDecimal scores and the customer's name. Every field is a
 * plain mutable property. Because equals is not overridden, two reviews with the same id are still
 * unequal objects; UpdateReviewRequest carries one as its payload.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class Review extends Persistable {
    /**
     * Status and order date are free strings; no set of statuses or date format is enforced here.
     */
    private String status;
    private String orderDate;
    private Integer customerId;
    private Integer customerOrderId;
    private Integer companyId;
    private Integer branchId;
    private String comment;
    /**
     * The three scores get no range check or rounding here, and each may be null.
     */
    private BigDecimal valueForMoney;
    private BigDecimal deliveryService;
    private BigDecimal foodQuality;
    /**
     * The customer name is stored alongside customerId rather than looked up from it.
     */
    private String nameCustomer;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public BigDecimal getValueForMoney() {
        return valueForMoney;
    }

    public void setValueForMoney(BigDecimal valueForMoney) {
        this.valueForMoney = valueForMoney;
    }

    public BigDecimal getDeliveryService() {
        return deliveryService;
    }

    public void setDeliveryService(BigDecimal deliveryService) {
        this.deliveryService = deliveryService;
    }

    public BigDecimal getFoodQuality() {
        return foodQuality;
    }

    public void setFoodQuality(BigDecimal foodQuality) {
        this.foodQuality = foodQuality;
    }

    public String getNameCustomer() {
        return nameCustomer;
    }

    public void setNameCustomer(String nameCustomer) {
        this.nameCustomer = nameCustomer;
    }
}
