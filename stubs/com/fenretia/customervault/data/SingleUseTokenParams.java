// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.customervault.data;

public class SingleUseTokenParams {

    private final Card card;

    private SingleUseTokenParams(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public static class Builder {

        private Card card;

        public Builder withCard(Card card) {
            this.card = card;
            return this;
        }

        public SingleUseTokenParams build() {
            return new SingleUseTokenParams(card);
        }
    }

    public static class Card {

        private final BillingAddress billingAddress;

        private Card(BillingAddress billingAddress) {
            this.billingAddress = billingAddress;
        }

        public BillingAddress getBillingAddress() {
            return billingAddress;
        }

        // Holder name, number, CVV and expiry are only needed by the real vault, so they are not kept.
        public static class Builder {

            private BillingAddress billingAddress;

            public Builder withHolderName(String holderName) {
                return this;
            }

            public Builder withCardNumber(String cardNumber) {
                return this;
            }

            public Builder withCvv(String cvv) {
                return this;
            }

            public Builder withCardExpiry(CardExpiry cardExpiry) {
                return this;
            }

            public Builder withBillingAddress(BillingAddress billingAddress) {
                this.billingAddress = billingAddress;
                return this;
            }

            public Card build() {
                return new Card(billingAddress);
            }
        }
    }
}
