package com.selnenix.core.model;

/**
 * Persistable name/value string pair. Values are always stored as text, so any typed use requires
 * the caller to parse them and handle null.
 */
public class LocationMetaData extends Persistable {
    private String paramName;
    private String paramValue;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
