// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.customervault.data;

// Only zip and country are read back by callers; the street, city and state are not kept.
public class BillingAddress {

    private final String zip;
    private final String country;

    private BillingAddress(String zip, String country) {
        this.zip = zip;
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }

    public static class Builder {

        private String zip;
        private String country;

        public Builder onStreet(String street) {
            return this;
        }

        public Builder onStreet2(String street2) {
            return this;
        }

        public Builder inCity(String city) {
            return this;
        }

        public Builder inCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder inState(String state) {
            return this;
        }

        public Builder withZip(String zip) {
            this.zip = zip;
            return this;
        }

        public BillingAddress build() {
            return new BillingAddress(zip, country);
        }
    }
}
