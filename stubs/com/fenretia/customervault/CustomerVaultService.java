// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.customervault;

import com.fenretia.FenretiaApiClient;
import com.fenretia.customervault.data.SingleUseToken;
import com.fenretia.customervault.data.SingleUseTokenParams;

import java.util.UUID;

public interface CustomerVaultService {

    void createSingleUseToken(SingleUseTokenParams params, CustomerVaultCallback<SingleUseToken> callback);

    class Builder {

        public Builder withApiClient(FenretiaApiClient apiClient) {
            return this;
        }

        // Tokenises locally: a random payment token that keeps the card's billing address.
        public CustomerVaultService build() {
            return (params, callback) -> callback.onSuccess(
                    new SingleUseToken(UUID.randomUUID().toString(), params.getCard().getBillingAddress()));
        }
    }
}
