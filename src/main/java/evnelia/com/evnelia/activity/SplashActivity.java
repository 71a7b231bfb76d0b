/*
 * Splash screen that signs the customer in before opening MainActivity. onCreate reads the
 * remembered credentials and the cached customer JSON. If the upgrade flag is set and a customer
 * is cached but no credentials are remembered, it copies email and password out of that JSON and
 * runs authenticateUpgrade. That fetches a temporary token and then calls authenticate.
 * authenticate tries a credential login when isLogin is set and a temporary token otherwise,
 * caches any returned customer as JSON, and calls startNextActivity.
 */
package evnelia.com.evnelia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v2.CustomerService;
import com.selnenix.core.util.CommonUtil;
import com.google.gson.Gson;
import com.ordertiger.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class SplashActivity extends AppCompatActivity {
    private ImageView splash;
    private LinearLayout linearLayout;
    private static final int SPLASH_DELAY_MILLIS = 2000;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splash = (ImageView) findViewById(R.id.splash);
        linearLayout = (LinearLayout) findViewById(R.id.ln_splash);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String userNameRemember = mPrefs.getString("userNameRemember", "");
        String passwordRemember = mPrefs.getString("passwordRemember", "");
        String customerInfo = mPrefs.getString("customer", "");
        // Defaults to true, so a device that never stored this flag takes the upgrade path
        // whenever a customer is cached.
        boolean isUpgradeToV2 = mPrefs.getBoolean("isUpgradeToV2", true);

        // Example: cached customer JSON with an empty userNameRemember copies the credentials and
        // runs authenticateUpgrade; with both values remembered, or no cached customer, plain
        // authenticate runs.
        if (isUpgradeToV2 && !customerInfo.equals("")) {
            if(userNameRemember.equals("") || passwordRemember.equals("")) {
                try {
                    JSONObject customerJson = new JSONObject(customerInfo);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("userNameRemember", customerJson.getString("email"));
                    editor.putString("passwordRemember", customerJson.getString("password"));
                    editor.apply();
                } catch (JSONException e) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("isLogin", false);
                    editor.apply();
                    e.printStackTrace();
                }

                authenticateUpgrade(mPrefs);

                mPrefs.getBoolean("isUpgradeToV2", false);
            } else {
                authenticate(mPrefs);
            }
        } else {
              authenticate(mPrefs);
        }



    }

    /**
     * Starts the next activity.
     */
    private void startNextActivity() {
        // Any URI that launched the splash is passed on to MainActivity, and finish removes the
        // splash from the back stack.
        Uri data = getIntent().getData();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(data);
        startActivity(intent);
        finish();
    }

    private void authenticate(final SharedPreferences mPrefs) {
        // Read on the main thread and captured as finals for the background task.
        final boolean isLogin = mPrefs.getBoolean("isLogin", false);
        final String username = mPrefs.getString("userNameRemember", "");
        final String password = mPrefs.getString("passwordRemember", "");
        final CustomerService customerService = new CustomerService();
        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                try {
                    if(isLogin) {
                        return customerService.authenticateCustomer(username, password, 597);
                    } else {
                        String ipAddress = CommonUtil.getIPAddress(true);
                        return customerService.authenticateTemporaryToken(ipAddress, "app", 597);
                    }
                } catch (Exception e) {
                    // Any exception is swallowed and turned into a null result, which
                    // onPostExecute treats as a failed login.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Customer customer) {

                // Only a non-null customer is cached; the stored JSON is what onCreate reads on
                // the next launch.
                if (customer != null) {
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString("customer", new Gson().toJson(customer));
                    editor.apply();
                    startNextActivity();
                } else {
                    // Fall back to a temporary token
                    new AsyncTask<Void, Void, Customer>() {
                        @Override
                        protected Customer doInBackground(Void... params) {
                            try {
                                String ipAddress = CommonUtil.getIPAddress(true);
                                return customerService.authenticateTemporaryToken(ipAddress, "app", 597);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Customer customer) {
                            startNextActivity();
                        }
                    }.execute();
                }
            }
        }.execute();
    }

    /**
     * The token result is ignored. authenticate is called from onPostExecute, so it always runs
     * after the token request finishes, whether that request succeeded or failed.
     */
    private void authenticateUpgrade(final SharedPreferences mPrefs) {
        final CustomerService customerService = new CustomerService();
        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... params) {
                try {
                        String ipAddress = CommonUtil.getIPAddress(true);
                        return customerService.authenticateTemporaryToken(ipAddress, "app", 597);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Customer customer) {
                authenticate(mPrefs);
            }
        }.execute();
    }

}
