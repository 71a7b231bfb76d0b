// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.customervault.data;

// Month and year are only needed by the real vault, so they are not kept.
public class CardExpiry {

    private CardExpiry() {
    }

    public static class Builder {

        public Builder withMonth(int month) {
            return this;
        }

        public Builder withYear(int year) {
            return this;
        }

        public CardExpiry build() {
            return new CardExpiry();
        }
    }
}
