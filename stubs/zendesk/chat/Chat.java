// Stand-in for the Zendesk Chat SDK v2 (zendesk.chat), written from its callers; not the real SDK.
package zendesk.chat;

import android.content.Context;

public enum Chat {
    INSTANCE;

    private VisitorInfo visitorInfo;
    private Providers providers;

    /**
     * The account key is ignored here, where the real SDK connects with it.
     */
    public void init(Context context, String accountKey) {
        providers = () -> new ProfileProvider() {
            @Override
            public void setVisitorInfo(VisitorInfo info, com.zendesk.service.ZendeskCallback<Void> callback) {
                visitorInfo = info;
                callback.onSuccess(null);
            }

            @Override
            public VisitorInfo getVisitorInfo() {
                return visitorInfo;
            }
        };
    }

    // Null until init, as in the real SDK.
    public Providers providers() {
        return providers;
    }
}
