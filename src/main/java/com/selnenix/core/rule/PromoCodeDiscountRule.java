/*
 * Holds a single subTotal amount read-only; nothing in the class assigns it.
 */
package com.selnenix.core.rule;

import java.math.BigDecimal;

public class PromoCodeDiscountRule {
    private BigDecimal subTotal;

    public BigDecimal getSubTotal() {
        return subTotal;
    }
}
