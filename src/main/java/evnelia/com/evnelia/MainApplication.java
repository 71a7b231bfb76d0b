/*
 * Application subclass that sets up app-wide services and the app locale. attachBaseContext
 * creates the static localeManager and wraps the base context in its locale before anything else
 * runs. onCreate then reapplies the saved language and initializes the media upload, chat and
 * lifecycle-tracking SDKs. getTracker lazily caches one analytics Tracker per TrackerName. Both
 * locale loaders end in changeLang, which ignores empty codes.
 */
package evnelia.com.evnelia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.cloudinary.android.MediaManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ordertiger.R;

import java.util.HashMap;
import java.util.Map;

import evnelia.com.evnelia.util.LocaleManager;

import zendesk.chat.Chat;

public class MainApplication extends Application {
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Filled lazily by getTracker; every TrackerName gets a tracker for the same property ID, so
     * the enum only keeps the instances apart.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private final String TAG = "Application";
    private static final String PROPERTY_ID = "UA-XXXXXXXXX-X";
    /**
     * Static and assigned in attachBaseContext, so it stays null until the base context is
     * attached; onConfigurationChanged and changeLang depend on that order.
     */
    public static LocaleManager localeManager;
    /**
     * Synchronized so two threads asking for the same missing key cannot both create and store a
     * tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        localeManager = new LocaleManager(base);
        // The context passed up is the one setLocale returns, so resources resolved through the
        // application use the saved locale.
        super.attachBaseContext(localeManager.setLocale(base));
        MultiDex.install(this);

    }

    /**
     * Reads Language from CommonPrefs, falling back to the app's own language string resource, and
     * applies it.
     */
    public void loadLocale() {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                Activity.MODE_PRIVATE);
        String language = prefs
                .getString("Language", "" + this.getString(R.string.language));
        changeLang(language);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadLocale();

        Map config = new HashMap();
        config.put("cloud_name", "example-cloud");
        MediaManager.init(this, config);

        Chat.INSTANCE.init(this, getString(R.string.zopim_key));

        ActivityLifecycleCallback.register(this);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the locale, so the manager's locale is applied to the
        // application context again.
        localeManager.setLocale(this);
    }

    /**
     * Same as loadLocale, but the caller supplies the fallback; a stored Language value still wins
     * over lan.
     */
    public void loadLocaleLanguage(String lan) {
        SharedPreferences prefs = getSharedPreferences("CommonPrefs",
                Activity.MODE_PRIVATE);
        String language = prefs
                .getString("Language", lan);
        changeLang(language);

    }

    public void changeLang(String lang) {
        // An empty code, such as an empty stored value, leaves the current locale unchanged.
        if (lang.equalsIgnoreCase(""))
            return;

        localeManager.setNewLocale(this, lang);


    }

}
