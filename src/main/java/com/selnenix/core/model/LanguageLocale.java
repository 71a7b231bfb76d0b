package com.selnenix.core.model;

/**
 * Persistable pair of a language string and a country string, with a flag that marks the pair as
 * the default.
 */
public class LanguageLocale extends Persistable {
    private String language;
    private String country;
    /**
     * Nothing here ensures that only one locale is flagged as default. Because the accessor is
     * named getIsDefault, JavaBeans tools see a property named isDefault.
     */
    private boolean isDefault;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
