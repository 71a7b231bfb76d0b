// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia.threedsecure;

public class ThreeDSecureError {

    private final String displayMessage;

    public ThreeDSecureError(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
