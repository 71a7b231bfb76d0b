/*
 * Deferred app-link completion handler that keeps a reference to the MainActivity it was created
 * for.
 */
package evnelia.com.evnelia.activity;

import com.facebook.applinks.AppLinkData;

class MainActivityClosure23 implements AppLinkData.CompletionHandler {
    final MainActivity activity;
    MainActivityClosure23(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
    }
}
