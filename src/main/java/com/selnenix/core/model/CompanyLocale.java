/*
 * Persistable record that holds only a country string, stored without any check.
 */
package com.selnenix.core.model;

public class CompanyLocale extends Persistable {
    private String country;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
