/*
 * Read-only discount rule made of flags, a charge mode, discount amount, subtotal, expiry date,
 * order and payment types and a use-once flag. It has getters only, so nothing here assigns them.
 */
package com.selnenix.core.rule;

import java.math.BigDecimal;

public class OrderDiscountRule {
    private boolean active;
    private boolean archive;
    /**
     * A bare int whose values are not defined in this class.
     */
    private int chargeMode;
    private BigDecimal discount;
    private BigDecimal subTotal;
    /**
     * The expiry date is a string that nothing here parses or compares with the current date.
     */
    private String expiryDate;
    private String orderType;
    private String paymentType;
    private boolean useOnceOnly;

    public boolean getActive() {
        return active;
    }

    public boolean getArchive() {
        return archive;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public boolean isUseOnceOnly() {
        return useOnceOnly;
    }
}
