// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.threedsecure;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fenretia.threedsecure.data.ChallengeResult;

public class ChallengeResolution {

    private final String authenticationId;

    ChallengeResolution(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    // No challenge screen: the result goes straight back to the fragment, as if the screen had finished.
    @SuppressWarnings("deprecation")
    public void startForResult(Fragment fragment, int requestCode) {
        Intent data = new Intent().putExtra(ChallengeResult.EXTRA_AUTHENTICATION_ID, authenticationId);
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, data);
    }
}
