package com.selnenix.core.model;

/**
 * Persistable type with no fields or methods of its own.
 */
public class DeliveryZoneSettingParam extends Persistable {
}
