// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.threedsecure;

import android.content.Context;

import com.fenretia.FenretiaApiClient;

import java.util.UUID;

public interface ThreeDSecureService {

    void start(String cardBin, ThreeDSStartCallback callback);

    void challenge(Context context, String sdkChallengePayload, ThreeDSChallengeCallback callback);

    class Builder {

        public Builder withContext(Context context) {
            return this;
        }

        public Builder withApiClient(FenretiaApiClient apiClient) {
            return this;
        }

        // No device data collection and no challenge screen: start answers a random device fingerprint id, and
        // every challenge passes with the challenge payload as its authentication id.
        public ThreeDSecureService build() {
            return new ThreeDSecureService() {
                @Override
                public void start(String cardBin, ThreeDSStartCallback callback) {
                    callback.onSuccess(UUID.randomUUID().toString());
                }

                @Override
                public void challenge(Context context, String sdkChallengePayload, ThreeDSChallengeCallback callback) {
                    callback.onSuccess(new ChallengeResolution(sdkChallengePayload));
                }
            };
        }
    }
}
