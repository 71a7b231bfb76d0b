package evnelia.com.evnelia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.selnenix.core.model.ApplicationVersion;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.service.api.v2.ApplicationVersionService;
import com.selnenix.core.service.api.v2.CompanyService;
import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import evnelia.com.evnelia.object.Version;
import evnelia.com.evnelia.util.CheckConnectInternet;

import ru.nikartm.support.ImageBadgeView;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;


public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, CTInboxListener, DisplayUnitListener, CTPushNotificationListener {
    private static List<MainActivity> instances = new ArrayList<MainActivity>();
    ProgressDialog mProgressBar;
    public RecyclerView rcvBusiness;
    public Company company;
    public AutoCompleteTextView mAutocompleteView;

    private ImageBadgeView imgPromotionsOffers;
    private LinearLayout ln_categories;
    private TextView tv_desc_recycler, tv_title_recycler, nav_order_now, nav_orders_log,
            nav_privacy_terms_log, nav_log_in, nav_create_account, nav_previous_orders,
            nav_user_profile, nav_payment_methods, nav_delivery_addresses, nav_update_password,
            nav_marketing_preferences, nav_delete_account, nav_support,
            nav_privacy_terms, nav_rate_app, nav_setting, nav_setting_log;
    private LinearLayout nav_invite_friend;

    private ImageView img_navigation, exit, tv_bottom_banner;
    private RelativeLayout lnTitle;
    private ImageView img_map_arrow, image_bumblebee, img_navigation_toolbar;
    private RelativeLayout lnAddress;
    private LinearLayout lnNoStores;

    private LinearLayout main_logout, main_islogin, itemChangeLanguage, nav_change_language_log, nav_change_language;

    private CheckConnectInternet checkConnectInternet;
    private MaterialToolbar toolbar;
    private TextView tvTitle;
    private ImageView imgArrow;
    private Button btnFind;
    private Button btnChangePostcode;
    private EditText edtPostCode;
    private TextInputLayout tilPostCode;
    private TextView tvEnterPostCode;
    private TextView tvChooseLocation;
    private LinearLayout scrZipcode;

    private LinearLayout scrCityArea;
    private LinearLayout lnCity;
    private LinearLayout lnArea;
    private TextView tvCity;
    private TextView tvArea;
    private Button btnShowRestaurants;
    private AutoCompleteTextView auth_bumblebee;

    private NestedScrollView nestedScrollView;
    private TextView tvBusinessDropdownSelect;
    private Button btnBusinessDropdwonGo;

    private LinearLayout scrBusinessDropDown;
    private LinearLayout lnBusinessDropdownSelect;
    private Spinner spinbusinessDropdownSelect;
    private LinearLayout scrBusiness;

    private ImageView imgTopBanner;
    private ImageView imgBottomBanner;
    private LinearLayout lnContainer, lnTopBanner;

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private boolean mSlideState;

    private View navHeaderView;
    private View lnHeader;
    private TextView tvName;
    private TextView tvMail;

    public boolean isRemember;
    public String userNameRemember, passwordRemember, languageCountry;

    public int intLanguage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            instances.add(this);
        } catch (Exception ex) {

        }
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        lnTitle = toolbar.findViewById(R.id.ln_title);
        tvTitle = toolbar.findViewById(R.id.tv_title);
        imgArrow = toolbar.findViewById(R.id.img_arrow);
        img_map_arrow = findViewById(R.id.img_map_arrow);
        image_bumblebee = findViewById(R.id.image_bumblebee);
        img_navigation = findViewById(R.id.img_navigation);
        imgPromotionsOffers = findViewById(R.id.img_promotions_offers);
        img_navigation_toolbar = findViewById(R.id.img_navigation_toolbar);
        lnNoStores = findViewById(R.id.ln_no_stores);
        btnChangePostcode = findViewById(R.id.btn_change_postcode);
        auth_bumblebee = findViewById(R.id.auth_bumblebee);
        getFirebaseToken();

        tv_desc_recycler = findViewById(R.id.tv_desc_recycler);
        nav_order_now = findViewById(R.id.nav_order_now);
        nav_orders_log = findViewById(R.id.nav_order_now_log);
        nav_privacy_terms_log = findViewById(R.id.nav_privacy_terms_log);
        exit = findViewById(R.id.exit_app);
        ln_categories = findViewById(R.id.ln_categories);
        nav_log_in = findViewById(R.id.nav_log_in);
        main_logout = findViewById(R.id.main_logout);
        main_islogin = findViewById(R.id.main_islogin);
        tv_title_recycler = findViewById(R.id.tv_title_recycler);
        nav_create_account = findViewById(R.id.nav_create_account);
        nav_previous_orders = findViewById(R.id.nav_previous_orders);
        nav_user_profile = findViewById(R.id.nav_user_profile);
        nav_payment_methods = findViewById(R.id.nav_payment_methods);
        nav_delivery_addresses = findViewById(R.id.nav_delivery_addresses);
        nav_update_password = findViewById(R.id.nav_update_password);
        nav_marketing_preferences = findViewById(R.id.nav_marketing_preferences);
        nav_invite_friend = findViewById(R.id.nav_invite_friend);
        nav_delete_account = findViewById(R.id.nav_delete_account);
        nav_support = findViewById(R.id.nav_support);
        tv_bottom_banner = findViewById(R.id.tv_bottom_banner);
        nav_privacy_terms = findViewById(R.id.nav_privacy_terms);
        nav_rate_app = findViewById(R.id.nav_rate_app);
        nav_setting = findViewById(R.id.nav_setting);
        nav_setting_log = findViewById(R.id.nav_setting_log);

        nav_setting.setOnClickListener(this);
        nav_setting_log.setOnClickListener(this);

        nav_order_now.setOnClickListener(this);

        nav_orders_log.setOnClickListener(this);
        nav_privacy_terms_log.setOnClickListener(this);
        nav_log_in.setOnClickListener(this);
        exit.setOnClickListener(this);

        nav_create_account.setOnClickListener(this);
        nav_previous_orders.setOnClickListener(this);
        nav_user_profile.setOnClickListener(this);
        nav_payment_methods.setOnClickListener(this);
        nav_delivery_addresses.setOnClickListener(this);
        nav_update_password.setOnClickListener(this);
        nav_marketing_preferences.setOnClickListener(this);
        nav_invite_friend.setOnClickListener(this);
        nav_delete_account.setOnClickListener(this);
        nav_support.setOnClickListener(this);
        nav_privacy_terms.setOnClickListener(this);
        nav_rate_app.setOnClickListener(this);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessagingActivity.builder()
                        .withEngines(ChatEngine.engine())
                        .show(getApplicationContext());
            }
        });

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.navigation_drawer_icon));
        imgTopBanner = findViewById(R.id.img_top_banner);
        imgBottomBanner = findViewById(R.id.img_bottom_banner);
        lnContainer = findViewById(R.id.ln_container);
        lnTopBanner = findViewById(R.id.ln_top_banner);
        img_navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawer.isDrawerOpen(Gravity.START)) {
                    drawer.openDrawer(Gravity.START);
                } else {
                    drawer.closeDrawer(Gravity.END);
                }
            }
        });
        scrZipcode = findViewById(R.id.scr_zipcode);
        btnFind = findViewById(R.id.btn_find);
        tilPostCode = findViewById(R.id.text_input_post_code);
        edtPostCode = findViewById(R.id.edt_post_code);
        tvEnterPostCode = findViewById(R.id.tv_enter_postcode);
        tvChooseLocation = findViewById(R.id.tv_choose_location);
        btnFind.setOnClickListener(this);

        scrCityArea = findViewById(R.id.scr_city_area);
        lnCity = findViewById(R.id.ln_city);
        lnArea = findViewById(R.id.ln_area);
        tvCity = findViewById(R.id.tv_city);
        tvArea = findViewById(R.id.tv_area);
        btnShowRestaurants = findViewById(R.id.btn_show_restaurants);
        btnShowRestaurants.setOnClickListener(this);

        nestedScrollView = findViewById(R.id.nested_scroll);
        nestedScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = nestedScrollView.getRootView().getHeight() - nestedScrollView.getHeight();
                if (heightDiff <= 200) {
                    nestedScrollView.fullScroll(View.FOCUS_UP);
                } else {
                    nestedScrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });

        scrBusiness = findViewById(R.id.ln_business);
        rcvBusiness = findViewById(R.id.recycler_view);

        scrBusinessDropDown = findViewById(R.id.ln_business_dropdown);
        lnBusinessDropdownSelect = findViewById(R.id.ln_business_dropdown_select);
        tvBusinessDropdownSelect = findViewById(R.id.tv_business_dropdown_select);
        spinbusinessDropdownSelect = findViewById(R.id.spin_business_dropdown_select);
        btnBusinessDropdwonGo = findViewById(R.id.btn_business_dropdwon_go);

        lnAddress = findViewById(R.id.ln_address);


        btnFind.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.button_background));
        btnShowRestaurants.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.button_background));


        imgBottomBanner.setVisibility(View.INVISIBLE);

        tvEnterPostCode.setGravity(Gravity.CENTER);

        LinearLayout lnPostCode = (LinearLayout) findViewById(R.id.ln_postcode);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParam.setMargins(10, -10, 10, 100);
        lnPostCode.setLayoutParams(lParam);


        nav_support.setVisibility(View.GONE);
        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        navView.setItemIconTintList(ContextCompat.getColorStateList(this, R.color.toolbar_text_color));

        itemChangeLanguage = (LinearLayout) findViewById(R.id.nav_change_language);

        nav_change_language_log = (LinearLayout) findViewById(R.id.nav_change_language_log);

        nav_change_language = (LinearLayout) findViewById(R.id.nav_change_language);

        navHeaderView = navView.getHeaderView(0);
        lnHeader = (View) findViewById(R.id.header);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvMail = (TextView) findViewById(R.id.tv_mail);

        checkInternet();

        lnCity.setOnClickListener(this);
        lnArea.setOnClickListener(this);

        // Retrieve the AutoCompleteTextView that will display Place suggestions.
        mAutocompleteView = (AutoCompleteTextView)
                findViewById(R.id.googleplacesearch);

        btnShowRestaurants = (Button) findViewById(R.id.btn_show_restaurants);
        image_bumblebee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickEventSlide();
            }
        });

        imgPromotionsOffers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppInbox();
            }
        });
    }

    private void isDeliveree() {
        btnShowRestaurants = (Button) findViewById(R.id.btn_show_restaurants);
        btnShowRestaurants.setOnClickListener(this);
    }


    private void isBumblebee() {
        btnShowRestaurants = (Button) findViewById(R.id.btn_show_restaurants);
        btnShowRestaurants.setOnClickListener(this);
    }

    public void clickEventSlide() {
        if (mSlideState) {
            drawer.closeDrawer(Gravity.END);
        } else {
            drawer.openDrawer(Gravity.START);
        }

    }

    private void getSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = sharedPreferences.getString("customer", "");
        String json1 = sharedPreferences.getString("branchCustomer", "");
        boolean isLogin = sharedPreferences.getBoolean("isLogin", false);
        isRemember = sharedPreferences.getBoolean("isRemember", false);
        userNameRemember = sharedPreferences.getString("userNameRemember", "");
        passwordRemember = sharedPreferences.getString("passwordRemember", "");
        languageCountry = sharedPreferences.getString("languageCountry", "");
        if (languageCountry.equals("")) {
            if (company != null) {
                if (company.getLanguageLocales() != null) {
                    for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                        LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                        if (languageLocale.getLanguage().equals(getResources().getString(R.string.language))) {
                            languageCountry = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                            updateLanguage(getBaseContext(), languageCountry);
                            break;
                        }
                    }
                }
            }
        }

        if (company != null) {
            if (company.getLanguageLocales() != null) {
                for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                    if ((languageLocale.getLanguage() + "_" + languageLocale.getCountry()).toLowerCase().equals(languageCountry.toLowerCase())) {
                        intLanguage = i + 1;
                        break;
                    }
                }
            }
        }

        Customer customer = gson.fromJson(json, Customer.class);
        Branch branch = gson.fromJson(json1, Branch.class);
        if (isLogin) {
            updateNavigationViewIsLogin(branch, customer);
        } else {
            updateNavigationViewIsLogout();
        }
    }

    private void checkInternet() {
        checkConnectInternet = new CheckConnectInternet(getApplicationContext());
        if (checkConnectInternet.checkMobileInternetConnect()) {
            findApplicationVersions();
        } else {
            showNoConnect();
        }
    }

    private void showNoConnect() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.no_internet))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).create().show();
    }

    // Loads the application versions from the server in the background.
    private void findApplicationVersions() {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final ApplicationVersionService applicationVersionService = new ApplicationVersionService();
        new AsyncTask<Void, Void, Collection<ApplicationVersion>>() {
            @Override
            protected Collection<ApplicationVersion> doInBackground(Void... objects) {
                try {
                    return applicationVersionService.findApplicationVersions(0, "com.ordertiger.royalmahal", 1, 0, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<ApplicationVersion> applicationVersions) {
                if (isFinishing()) {
                    return;
                }
                // A forced update lets checkVersion decide whether the update dialog is shown;
                // otherwise the company is loaded as usual.
                if (applicationVersions != null && applicationVersions.size() > 0) {
                    ApplicationVersion applicationVersion = (ApplicationVersion) applicationVersions.toArray()[0];
                    if (applicationVersion.isForceUpdate()) {
                        checkVersion(applicationVersion);
                    } else {
                        findCompany();
                    }
                } else {
                    findCompany();
                }
            }
        }.execute();
    }

    private void checkVersion(ApplicationVersion applicationVersion) {
        if (new Version("6.5").compareTo(new Version(applicationVersion.getVersionId())) < 0) {
            cancelProgressDialog();
            showUpdateDialog();
        } else {
            findCompany();
        }
    }

    final void findCompany() {
        final CompanyService companyService = new CompanyService();

        new AsyncTask<Void, Void, Company>() {
            @Override
            protected Company doInBackground(Void... voids) {
                try {
                    return companyService.findById(597);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Company c) {
                if (isFinishing()) {
                    return;
                }

                if (c != null) {
                    setUI(c);

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }
}
