// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.threedsecure.data;

import android.content.Intent;

public class ChallengeResult {

    public static final String EXTRA_AUTHENTICATION_ID = "com.fenretia.threedsecure.EXTRA_AUTHENTICATION_ID";

    private final String authenticationId;

    private ChallengeResult(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    public static ChallengeResult fromIntent(Intent data) {
        return new ChallengeResult(data != null ? data.getStringExtra(EXTRA_AUTHENTICATION_ID) : null);
    }

    public boolean isSuccessful() {
        return authenticationId != null;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }
}
