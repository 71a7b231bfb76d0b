package evnelia.com.evnelia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Channel;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.Success;
import com.selnenix.core.model.WorkFlowSetting;
import com.selnenix.core.model.WorkFlowSettingParam;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.CustomerService;
import com.selnenix.core.service.api.v2.PostCodeAnywhereService;
import com.selnenix.core.util.CommonUtil;
import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;
import java.util.Collection;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreWithLocationDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.dialog.SettingDialog;
import evnelia.com.evnelia.dialog.auth_dialog.AuthDialog;
import evnelia.com.evnelia.dialog.delete.dialog.MyCustomDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.merketing_perefernces.MarketingPreferencesDialog;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.dialog.update_password.ChangePasswordDialog;
import evnelia.com.evnelia.dialog.user_profile.UserInfoDialog;
import evnelia.com.evnelia.placepicker.SearchPlaceNoGeoActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener,
        CTInboxListener, DisplayUnitListener, CTPushNotificationListener {

    private CheckConnectInternet checkConnectInternet;
    public AutoCompleteTextView mAutocompleteView;
    private LinearLayout lnCity, lnArea;
    private EditText edtPostCode;
    private Button btnFind;
    private TextView nav_order_now;
    private TextView nav_previous_orders,nav_delivery_addresses,nav_user_profile,
            nav_update_password,nav_marketing_preferences,nav_delete_account,nav_create_account;
    private TextView nav_log_in,nav_setting,nav_setting_log,nav_privacy_terms,nav_privacy_terms_log,nav_rate_app,nav_support;

    private LinearLayout scrZipcode;
    private TextInputLayout tilPostCode;


    public City city;
    public Area area;
    public String storeSearchMapService;

    private Button btn_search , btnShowRestaurants;
    public String postCodeSave;
    public LatLng latLngPicker;
    public static String edit="";



    public Customer customer;












    public String postCode;

    public Company company;
    private boolean isEnableLocation;
    private boolean isHidePostCode;
    private boolean isCityPolygon;



    public Branch branch;
    public Branch branchCustomer;
    public boolean isBusiness;

    ProgressDialog mProgressBar;





    @Override
    public void onClick(View v) {


       if (v.getId() == R.id.nav_order_now) {
        }
        else if (v.getId() == R.id.exit_app) {
            AsyncTask<Void, Void, Customer> refreshToken = new AsyncTask<Void, Void, Customer>(){
                @Override
                protected Customer doInBackground(Void... params) {

                    try {
                        String customerSourceAddress = CommonUtil.getIPAddress(true);

                        Customer customer = new CustomerService().authenticateTemporaryToken(customerSourceAddress, "app", 597);

                        return customer;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }
                @Override
                protected void onPostExecute(Customer customers) {
                }
            };
            refreshToken.execute();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetSharedPreferences();
                    updateNavigationViewIsLogout();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.log_out_success),Toast.LENGTH_LONG).show();
                }
            }, 500);
        }
        else if (v.getId() == R.id.nav_previous_orders) {
            new OrdersDialog(customer,false,0).show(getSupportFragmentManager(),"order_history");
        }
        else if(v.getId() == R.id.nav_log_in){
            new AuthDialog(false).show(getSupportFragmentManager(), "AuthDialog");
        }
       else if(v.getId() == R.id.nav_create_account){
            new AuthDialog(company, false,1).show(getSupportFragmentManager(),"AuthDialog");
        }
        else if(v.getId() == R.id.nav_delivery_addresses){
            new DeliveryAddressDialog(customer,false).show(getSupportFragmentManager(),"");
        }
        else if(v.getId() == R.id.nav_user_profile){
            new UserInfoDialog(customer).show(getSupportFragmentManager(),"");
        }
        else if(v.getId() == R.id.nav_update_password){
            new ChangePasswordDialog(branchCustomer,customer).show(getSupportFragmentManager(), "");
        }
        else if(v.getId() == R.id.nav_rate_app){
        }else if(v.getId() == R.id.nav_support){
            new ContactUsDialog().show(getSupportFragmentManager(),"");

        }

       if (v.getId() == R.id.nav_setting ||v.getId() == R.id.nav_setting_log){
            new SettingDialog(company.getLanguageLocales() ,  0 ).show(getSupportFragmentManager(), "");
        }
       else if(v.getId() == R.id.nav_order_now_log){
      }
       else if(v.getId() == R.id.nav_privacy_terms_log){
            new PrivacyTermsDialog().show(getSupportFragmentManager(),"");
        }
       else if(v.getId() == R.id.nav_privacy_terms){
           new PrivacyTermsDialog().show(getSupportFragmentManager(),"");
       }
       else if(v.getId() == R.id.nav_marketing_preferences){
            new MarketingPreferencesDialog(customer,company).show(getSupportFragmentManager(), "");
        }
        else if(v.getId() == R.id.nav_delete_account){
            new MyCustomDialog(customer).show(getSupportFragmentManager(), "MyCustomFragment");
        }

        final DrawerLayout drawerLayout =  findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);

        if (v == btnFind) {

            findViewById(R.id.tv_bumbleblee).setVisibility(View.VISIBLE);
            if(!isEnableLocation){
                if (isHidePostCode==false) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scrZipcode.getWindowToken(), 0);
                    tilPostCode.setErrorEnabled(false);
                    postCode = edtPostCode.getText().toString();
                    if (postCode.equals("")) {
                        tilPostCode.setErrorEnabled(true);
                        tilPostCode.setError(getResources().getString(R.string.postcode_required));
                        Toast.makeText(this, R.string.postcode_required, Toast.LENGTH_SHORT).show();
                    } else if (postCode.length() < 5  && !company.getDeliveryZoneType().equals("ZIPCODE")) {
                        tilPostCode.setErrorEnabled(true);
                        tilPostCode.setError(getResources().getString(R.string.postcode_invalid_length));
                        Toast.makeText(this, R.string.postcode_invalid_length, Toast.LENGTH_SHORT).show();
                    } else {
                        if (checkConnectInternet.checkMobileInternetConnect()) {

                            if (company.getCompanyType().equals("RESTAURANT")) {
                                mProgressBar = new ProgressDialog(v.getContext());
                                mProgressBar.setCancelable(false);
                                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                mProgressBar.show();
                                checkisFullPostCode();
                            }
                            else{
                                new NewSelectStoreDialog(postCode , (city !=null)? city.getCity(): "" , (area != null)? area.getArea(): "").show(getSupportFragmentManager(), "select_store_dialog");
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Internet not available", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else{

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scrZipcode.getWindowToken(), 0);
                    tilPostCode.setErrorEnabled(false);
                    postCode = edtPostCode.getText().toString();
                    if (checkConnectInternet.checkMobileInternetConnect()) {

                        if (company.getCompanyType().equals("RESTAURANT")) {
                            mProgressBar = new ProgressDialog(v.getContext());
                            mProgressBar.setCancelable(false);
                            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                            mProgressBar.show();
                            getBranchesOrderNow();
                        }
                        else{
                            new NewSelectStoreDialog(postCode ,  (city != null) ? city.getCity(): "",  (area != null) ?  area.getArea(): "").show(getSupportFragmentManager(), "select_store_dialog");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else{
                new NewSelectStoreWithLocationDialog(postCode, (city != null) ? city.getCity(): "",  (area != null) ?  area.getArea(): "").show(getSupportFragmentManager(), "select_store_dialog");
            }
        }

        else if (v == lnCity) {
            SelectCityDialog selectCityDialog = new SelectCityDialog(false);
            selectCityDialog.show(getSupportFragmentManager(), "");
        } else if (v == lnArea) {
            if (city != null) {
                SelectAreaDialog selectAreaDialog = new SelectAreaDialog(city.getId(), false);
                selectAreaDialog.show(getSupportFragmentManager(), "");
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.city_required), Toast.LENGTH_LONG).show();
        }

        else if (v == btnShowRestaurants || v.getId() == R.id.btn_search) {

            if(isCityPolygon) {
                if (storeSearchMapService.equalsIgnoreCase("autocomplete_only")) {

                    if (latLngPicker != null) {
                        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        preferences.putString("LAT_LONG", new Gson().toJson(latLngPicker));
                        preferences.apply();

                        if (company != null && company.getCompanyType() != null) {
                            if (company.getCompanyType().equals("RESTAURANT")) {
                                mProgressBar = new ProgressDialog(MainActivity.this);
                                mProgressBar.setCancelable(false);
                                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                mProgressBar.show();
                                getBranchesGeoLocation(latLngPicker);
                            } else {
                                NewSelectStoreGeoLocationDialog newSelectStoreGeoLocationDialog = new NewSelectStoreGeoLocationDialog(latLngPicker);
                                newSelectStoreGeoLocationDialog.show(getSupportFragmentManager(), "select_store_dialog");
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_enter_delivery_address), Toast.LENGTH_SHORT).show();
                    }
                }
                else  if (storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo")) {

                    if (company.getCompanyType().equals("RESTAURANT")) {
                        findBranchesByCompanyIdNoGeo();

                            } else {
                        if (postCodeSave != null && latLngPicker != null && postCodeSave.replaceAll("\\s", "").equalsIgnoreCase(mAutocompleteView.getText().toString().replaceAll("\\s", "").toUpperCase())) {
                                    if (postCodeSave.length() < 5) {
                                        Toast.makeText(this, R.string.postcode_invalid_length, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                            mProgressBar = new ProgressDialog(MainActivity.this);
                            mProgressBar.setCancelable(false);
                            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                            mProgressBar.show();
                            gotoStoreScreen(latLngPicker);
                        } else {
                            if(company.getDeliveryZoneType().equals("ZIPCODE2") && company.getCompanyLocale().getCountry().equals("GB")){
                                checkisFullPostCodeZipcode2NoGeo(mAutocompleteView.getText().toString(),false);
                            }
                            else {
                                mProgressBar = new ProgressDialog(MainActivity.this);
                                mProgressBar.setCancelable(false);
                                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                mProgressBar.show();
                                hitGoogleMapAPI(mAutocompleteView.getText().toString(),isBusiness);
                            }
                        }

                    }
                }
            else{

                WorkFlowSetting workFlowSettingSelect = new WorkFlowSetting();
                WorkFlowSetting workFlowSetting;
                if (company.getWorkFlowSettings() != null) {
                    for (WorkFlowSetting workFlowSettings : company.getWorkFlowSettings()) {
                        workFlowSetting = workFlowSettings;
                        if (workFlowSetting.getChannel().equals(Channel.ANDROID)) {
                            workFlowSettingSelect = workFlowSetting;
                            break;
                        }
                        if (workFlowSetting.getChannel().equals(Channel.ALL)) {
                            workFlowSettingSelect = workFlowSetting;
                        }
                    }
                }

                if (workFlowSettingSelect != null && workFlowSettingSelect.getWorkFlowSettingParams() != null) {
                    for (WorkFlowSettingParam workFlowSettingParam : workFlowSettingSelect.getWorkFlowSettingParams()) {
                        if (workFlowSettingParam.getKey().equals("home_store_search_locations"))
                            storeSearchMapService = workFlowSettingParam.getValue();
                    }
                }

                if(!storeSearchMapService.equals("no_search_by_address"))
                    getLocationPermission();
            }
            }
            else {
                if(!isEnableLocation){
                    if (isHidePostCode==false) {
                        if (city != null) {
                            if (area != null) {
                                if (checkConnectInternet.checkMobileInternetConnect()) {
                                    if (company.getCompanyType().equals("RESTAURANT")) {
                                        mProgressBar = new ProgressDialog(v.getContext());
                                        mProgressBar.setCancelable(false);
                                        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                        mProgressBar.show();
                                        getBranches();
                                    }
                                    else{
                                        new NewSelectStoreDialog(postCode , (city !=null)? city.getCity(): "" , (area != null)? area.getArea(): "").show(getSupportFragmentManager(), "select_store_dialog");
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.area_required), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.city_area_required), Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        if (checkConnectInternet.checkMobileInternetConnect()) {
                            if (company.getCompanyType().equals("RESTAURANT")) {
                                mProgressBar = new ProgressDialog(v.getContext());
                                mProgressBar.setCancelable(false);
                                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                                mProgressBar.show();
                                getBranchesOrderNow();
                            }
                            else{
                                new NewSelectStoreDialog(postCode ,  (city != null) ? city.getCity(): "",  (area != null) ?  area.getArea(): "").show(getSupportFragmentManager(), "select_store_dialog");
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else{
                    new NewSelectStoreWithLocationDialog(postCode, (city != null) ? city.getCity(): "",  (area != null) ?  area.getArea(): "").show(getSupportFragmentManager(), "select_store_dialog");
                }
            }
        }

    }

    private void findBranchesByCompanyIdNoGeo() {
        mProgressBar = new ProgressDialog(MainActivity.this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    Collection<Branch> currentOrders = branchService.findBranchesByCompanyId(597,company.getCompanyType());

                    return currentOrders;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (isFinishing())
                    return;
                if (branches != null) {
                    if (branches.size() > 0) {
                        cancelProgressDialog();
                        boolean hasCollection = false;
                        boolean hasCurbSide = false;
                        for(Branch branch : branches){
                            if (Util.checkOrderTypeActive(branch, "COLLECTION")) {
                                hasCollection = true;
                            }
                            if (Util.checkOrderTypeActive(branch, "CURB-SIDE")) {
                                hasCurbSide = true;
                            }
                            if(hasCollection && hasCurbSide)
                             break;
                        }
                        Gson gson = new Gson();
                        Intent intent = new Intent(MainActivity.this, SearchPlaceNoGeoActivity.class);
                        intent.putExtra("COMPANY",gson.toJson(company));
                        intent.putExtra("HAS_COLLECTION",hasCollection);
                        intent.putExtra("HAS_CURB_SIDE",hasCurbSide);
                        startActivity(intent);
                    }
                    else {
                        cancelProgressDialog();
                        Gson gson = new Gson();
                        Intent intent = new Intent(MainActivity.this, SearchPlaceNoGeoActivity.class);
                        intent.putExtra("COMPANY",gson.toJson(company));
                        intent.putExtra("HAS_COLLECTION",false);
                        intent.putExtra("HAS_CURB_SIDE",false);
                        startActivity(intent);
                    }
                }
                else {
                    cancelProgressDialog();
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.response_error),Toast.LENGTH_SHORT).show();

                }
            }
        }.execute();
    }

    private void checkisFullPostCodeZipcode2NoGeo(final String postCode,final boolean isBusiness) {
        mProgressBar = new ProgressDialog(MainActivity.this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        new AsyncTask<Void, Void, Success>() {
            @Override
            protected Success doInBackground(Void... params) {
                try {
                    Success success = postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(company), postCode);
                    return success;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Success aBoolean) {
                if (isFinishing())
                    return;
                if (aBoolean != null) {
                    if (aBoolean.getSuccessful())
                        hitGoogleMapAPI(postCode,isBusiness);
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.full_postcode_required), Toast.LENGTH_LONG).show();
                        cancelProgressDialog();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }
}
