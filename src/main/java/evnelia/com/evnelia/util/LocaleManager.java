/*
 * Turns a language string into a Locale and makes it the JVM default. It then writes it into the
 * context's resource configuration in place and returns the same context.
 */
package evnelia.com.evnelia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

// Applies the app language: the one saved as "Language" in CommonPrefs (by SettingDialog/MainActivity.saveLocale),
// or a newly chosen one (which the caller saves)
public class LocaleManager {
    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = context.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
    }

    public Context setLocale(Context context) {
        String language = prefs.getString("Language", null);
        // Without a saved language the context is returned untouched, keeping the system language.
        return language == null ? context : updateResources(context, language);
    }

    public Context setNewLocale(Context context, String language) {
        return updateResources(context, language);
    }

    private Context updateResources(Context context, String language) {
        // "en" (SettingDialog) or "en_GB" (MainActivity.updateLanguage)
        String[] parts = language.split("_");
        // "en_GB" splits into Locale("en", "GB"); "en" has one part and becomes Locale("en") with
        // no country.
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
        // The process-wide default also drives anything that reads Locale.getDefault(), such as
        // the Geocoder in Util.getAddress.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
