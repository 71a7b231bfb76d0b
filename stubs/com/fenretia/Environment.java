// Stand-in for the FenreTia card SDK, written from its callers; not the real SDK.
package com.fenretia;

public enum Environment {
    LIVE,
    TEST
}
