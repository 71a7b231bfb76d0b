// Stand-in for the Zopim Chat SDK v1 (com.zopim.android.sdk), written from its callers; not the real SDK.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public final class ZopimChat {

    private static VisitorInfo visitorInfo;

    private ZopimChat() {
    }

    /**
     * Does nothing with the key, where the real SDK sets up chat with it.
     */
    public static void init(String accountKey) {
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }
}
