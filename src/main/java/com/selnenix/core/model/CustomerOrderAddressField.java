/*
 * Persistable triple of a field name, a label and a value attached to an order's address. It has
 * the same three string fields as AddressField, but the two types are unrelated, so values must be
 * copied field by field to move between them.
 */
package com.selnenix.core.model;

public class CustomerOrderAddressField extends Persistable {
    private String fieldName;
    private String label;
    private String fieldValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
