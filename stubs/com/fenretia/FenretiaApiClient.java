// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia;

// The stand-in services make no network calls, so the credentials given to the builder are not kept.
public class FenretiaApiClient {

    private FenretiaApiClient() {
    }

    public static class Builder {

        public Builder withApiKey(String apiKey) {
            return this;
        }

        public Builder withApiSecret(String apiSecret) {
            return this;
        }

        public Builder withAccountId(String accountId) {
            return this;
        }

        public Builder withEnvironment(Environment environment) {
            return this;
        }

        public Builder withHttpLoggingEnabled(boolean enabled) {
            return this;
        }

        public FenretiaApiClient build() {
            return new FenretiaApiClient();
        }
    }
}
