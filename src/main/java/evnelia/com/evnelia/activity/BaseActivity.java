package evnelia.com.evnelia.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import evnelia.com.evnelia.util.LocaleManager;

// Base of the app's activities: each one starts in the language saved by the settings (CommonPrefs "Language")
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The saved locale must wrap the context before it is attached, or resources load in the
        // device language.
        super.attachBaseContext(new LocaleManager(base).setLocale(base));
    }
}
