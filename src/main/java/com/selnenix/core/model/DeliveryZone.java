/*
 * Persistable delivery zone. It holds a name, a postcode and its two parts, city and area strings,
 * and BigDecimal amounts for the radius, the fee and the order thresholds. It performs no
 * calculation: every amount is stored as given, and null means unset.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class DeliveryZone extends Persistable {
    private String name;
    /**
     * The full postcode and its two parts are separate fields. Setting one does not update the
     * others, so callers must keep all three consistent themselves.
     */
    private String zipCode;
    private String firstPartZipCode;
    private String secondPartZipCode;
    private String city;
    private String area;
    /**
     * BigDecimal values keep their scale, so compare them with compareTo rather than equals. Under
     * equals, 2.0 and 2.00 are not equal.
     */
    private BigDecimal radius;
    /**
     * Every amount is nullable, so any arithmetic on these fields throws NullPointerException
     * unless null is handled first.
     */
    private BigDecimal deliveryFee;
    private BigDecimal minimumDelivery;
    private BigDecimal minimumFreeDelivery;
    private BigDecimal lessThanFreeDeliveryCharge;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getFirstPartZipCode() {
        return firstPartZipCode;
    }

    public void setFirstPartZipCode(String firstPartZipCode) {
        this.firstPartZipCode = firstPartZipCode;
    }

    public String getSecondPartZipCode() {
        return secondPartZipCode;
    }

    public void setSecondPartZipCode(String secondPartZipCode) {
        this.secondPartZipCode = secondPartZipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public BigDecimal getRadius() {
        return radius;
    }

    public void setRadius(BigDecimal radius) {
        this.radius = radius;
    }

    public BigDecimal getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(BigDecimal deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public BigDecimal getMinimumDelivery() {
        return minimumDelivery;
    }

    public void setMinimumDelivery(BigDecimal minimumDelivery) {
        this.minimumDelivery = minimumDelivery;
    }

    public BigDecimal getMinimumFreeDelivery() {
        return minimumFreeDelivery;
    }

    public void setMinimumFreeDelivery(BigDecimal minimumFreeDelivery) {
        this.minimumFreeDelivery = minimumFreeDelivery;
    }

    public BigDecimal getLessThanFreeDeliveryCharge() {
        return lessThanFreeDeliveryCharge;
    }

    public void setLessThanFreeDeliveryCharge(BigDecimal lessThanFreeDeliveryCharge) {
        this.lessThanFreeDeliveryCharge = lessThanFreeDeliveryCharge;
    }
}
