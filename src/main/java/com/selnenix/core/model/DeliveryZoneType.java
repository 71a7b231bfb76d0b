/*
 * Lists the six kinds of delivery zone that the model can name.
 */
package com.selnenix.core.model;

public enum DeliveryZoneType {
    RADIUS,
    CITYPOLYGON,
    POLYGON,
    ZIPCODE,
    ZIPCODE2,
    CITYAREA;
}
