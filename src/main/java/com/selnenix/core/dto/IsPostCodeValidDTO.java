/*
 * Groups a Locale with two strings, a post code and a search value, in one mutable object. Every
 * field starts as null, and each setter stores the value unchanged.
 */
package com.selnenix.core.dto;

import java.util.Locale;

public class IsPostCodeValidDTO {
    private Locale companyLocale;
    private String postCode;
    /**
     * Nothing here trims, normalises or checks this string.
     */
    private String searchFor;

    public Locale getCompanyLocale() {
        return companyLocale;
    }

    public void setCompanyLocale(Locale companyLocale) {
        this.companyLocale = companyLocale;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getSearchFor() {
        return searchFor;
    }

    public void setSearchFor(String searchFor) {
        this.searchFor = searchFor;
    }
}
