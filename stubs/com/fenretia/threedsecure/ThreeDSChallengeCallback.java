// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.threedsecure;

public interface ThreeDSChallengeCallback {

    void onSuccess(ChallengeResolution resolution);

    void onError(ThreeDSecureError error);
}
