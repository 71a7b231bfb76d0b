/*
 * Groups a branch id, an order type, a minute count and a time-zone id into one mutable bean so
 * they can be passed together. Every field is a boxed or reference type, so any field left unset
 * reads as null.
 */
package com.selnenix.core.dto;

public class IsBranchServingNowDTO {
    private Integer branchId;
    private String orderType;
    /**
     * This is a boxed Integer, so an unset count is null rather than zero, and callers must check
     * for null before unboxing it.
     */
    private Integer minsBeforeClose;
    private String timeZoneId;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public Integer getMinsBeforeClose() {
        return minsBeforeClose;
    }

    public void setMinsBeforeClose(Integer minsBeforeClose) {
        this.minsBeforeClose = minsBeforeClose;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }
}
