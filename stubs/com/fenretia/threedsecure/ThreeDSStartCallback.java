// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.threedsecure;

public interface ThreeDSStartCallback {

    void onSuccess(String deviceFingerprintId);

    void onError(ThreeDSecureError error);
}
