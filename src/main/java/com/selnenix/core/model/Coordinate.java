/*
 * Records one point of a delivery zone, linked to it by deliveryZoneId, with latitude and
 * longtitude kept as strings. Equality and hashing follow the inherited id.
 */
package com.selnenix.core.model;

public class Coordinate extends Persistable {
    private Integer deliveryZoneId;
    /**
     * Stored as text with no parsing or range check, so callers must convert both values before
     * using them as numbers.
     */
    private String longtitude;
    private String latitude;

    public Integer getDeliveryZoneId() {
        return deliveryZoneId;
    }

    public void setDeliveryZoneId(Integer deliveryZoneId) {
        this.deliveryZoneId = deliveryZoneId;
    }

    public String getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Coordinate && getId() != null && getId().equals(((Coordinate)other).getId());
    }

    // Same business semantics as equals: two Coordinate objects are equal if they have the same id.
    @Override
    public int hashCode()
    {
        return (getId() != null) ? (this.getClass().hashCode() + getId().hashCode()) : (super.hashCode());
    }

}
