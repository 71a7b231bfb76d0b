/*
 * Read-only rule for one address field, giving its name and whether it is displayed and required;
 * nothing here assigns them.
 */
package com.selnenix.core.rule;

public class AddressFieldRule {
    private String fieldName;
    private boolean display;
    private boolean required;

    public String getFieldName() {
        return fieldName;
    }

    public boolean isDisplay() {
        return display;
    }

    public boolean isRequired() {
        return required;
    }
}
