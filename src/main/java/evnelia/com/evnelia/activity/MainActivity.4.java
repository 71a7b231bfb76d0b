package evnelia.com.evnelia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.Channel;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.WorkFlowSetting;
import com.selnenix.core.model.WorkFlowSettingParam;
import com.selnenix.core.service.api.v2.BusinessCategoryService;
import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.ordertiger.R;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import evnelia.com.evnelia.placepicker.PlaceAutocompleteAdapter;
import evnelia.com.evnelia.util.Util;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, CTInboxListener, DisplayUnitListener, CTPushNotificationListener {
    public static String valueBusiness = "";
    public static String edit = "";
    protected GoogleApiClient mGoogleApiClient;
    public AutoCompleteTextView mAutocompleteView;
    public LatLng latLngPicker;
    public String lng;
    public String postCodeSave;
    public String addressSave;
    public Company company;
    private Button btnChangePostcode;
    private RelativeLayout.LayoutParams paramsTitle;
    private TextView tvTitle;
    private PopupWindow popupWindow;
    private EditText edtPostCodeDelivery;
    private LinearLayout lnNoStores;
    private ImageView img_navigation_toolbar;
    private ImageView imgArrow;
    private RelativeLayout lnTitle;
    private LinearLayout scrBusiness;
    public boolean isBusiness;
    public boolean isBusinessGeo;
    private PlaceAutocompleteAdapter mAdapter;
    private LinearLayout scrZipcode;
    private LinearLayout scrCityArea;
    private RelativeLayout lnAddress;
    public String storeSearchMapService, addAddressMapService;
    public boolean storeSearchPinMyLocation, addAddressPinMyLocation;
    private LinearLayout ln_categories;
    private boolean mLocationPermissionGranted;
    ProgressDialog mProgressBar;
    private AdapterView.OnItemClickListener mAutocompleteClickListener;

    public void resetSectionDataZipcode2NoGeo() {
        setupZipcode2Address();
    }

    private void initPopupView() {

        LayoutInflater inflater = this.getLayoutInflater();
        @SuppressLint("InflateParams") View popupPostCodeDelivery = inflater.inflate(R.layout.popup_delivery_postcode, null);

        popupWindow = new PopupWindow(popupPostCodeDelivery, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);

        lnTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (isBusinessGeo) {
                    openSearchPlaceOnMapBusiness();
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        popupWindow.showAsDropDown(lnTitle, 0, 0);
                        imgArrow.setImageResource(R.drawable.arrow_up);
                        Util.dimBehind(popupWindow);
                    }
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                imgArrow.setImageResource(R.drawable.arrow_down);
            }
        });

        ImageView img_search = popupPostCodeDelivery.findViewById(R.id.img_search);

        edtPostCodeDelivery = popupPostCodeDelivery.findViewById(R.id.edt_post_code);
        img_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!edtPostCodeDelivery.getText().toString().replaceAll("\\s", "").equalsIgnoreCase("")) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scrZipcode.getWindowToken(), 0);

                    popupWindow.dismiss();
                    if (company.getDeliveryZoneType().equals("ZIPCODE2") && company.getCompanyLocale().getCountry().equals("GB")) {
                        checkisFullPostCodeZipcode2NoGeo(edtPostCodeDelivery.getText().toString(), true);
                    } else {
                        mProgressBar = new ProgressDialog(MainActivity.this);
                        mProgressBar.setCancelable(false);
                        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                        mProgressBar.show();
                        hitGoogleMapAPI(edtPostCodeDelivery.getText().toString(), isBusiness);
                    }
                }
            }
        });

        edtPostCodeDelivery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!edtPostCodeDelivery.getText().toString().replaceAll("\\s", "").equalsIgnoreCase("")) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(scrZipcode.getWindowToken(), 0);

                        popupWindow.dismiss();
                        if (company.getDeliveryZoneType().equals("ZIPCODE2") && company.getCompanyLocale().getCountry().equals("GB")) {
                            checkisFullPostCodeZipcode2NoGeo(edtPostCodeDelivery.getText().toString(), true);
                        } else {
                            mProgressBar = new ProgressDialog(MainActivity.this);
                            mProgressBar.setCancelable(false);
                            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                            mProgressBar.show();
                            hitGoogleMapAPI(edtPostCodeDelivery.getText().toString(), isBusiness);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        edtPostCodeDelivery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus && edtPostCodeDelivery.isEnabled() && edtPostCodeDelivery.isFocusable()) {
                    edtPostCodeDelivery.post(new Runnable() {
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(edtPostCodeDelivery, 1);
                        }
                    });
                }
            }
        });
    }

    private void findBusinessCategoriesByLatLng(final String postCode, final LatLng latLng) {

        final MultiValueMap<String, String> datas = new LinkedMultiValueMap<>();
        datas.add("companyID", company.getId().toString());
        if (latLng != null) {
            datas.add("latitude", String.valueOf(latLng.latitude));
            datas.add("longitude", String.valueOf(latLng.longitude));
        }
        datas.add("type", company.getDeliveryZoneType());

        final BusinessCategoryService businessCategoryService = new BusinessCategoryService();
        new AsyncTask<Void, Void, List<BusinessCategory>>() {

            @Override
            protected List<BusinessCategory> doInBackground(
                    Void... arg0) {

                List<BusinessCategory> rep = null;
                try {
                    rep = businessCategoryService
                            .findBusinessCategories(datas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return rep;
            }

            @Override
            protected void onPostExecute(List<BusinessCategory> businessCategories) {

                if (isFinishing()) {
                    return;
                }

                if (businessCategories != null) {
                    cancelProgressDialog();

                    if (businessCategories.size() > 0) {
                        scrBusiness.setVisibility(View.VISIBLE);
                        lnNoStores.setVisibility(View.GONE);
                        ln_categories.setVisibility(View.VISIBLE);

                        if (isBusinessGeo) {
                            if (latLng != null) {
                                latLngPicker = latLng;
                                addressSave = Util.getCompleteAddressString(MainActivity.this, latLngPicker.latitude, latLngPicker.longitude);
                                tvTitle.setText(addressSave);

                                if (tvTitle.getText().length() > 25 && valueBusiness.equals("2_column_grid")) {
                                    paramsTitle.addRule(RelativeLayout.START_OF, R.id.img_navigation_toolbar);
                                }

                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                Gson gson = new Gson();
                                editor.putString("LAT_LONG", gson.toJson(latLngPicker));
                                editor.putString("ADDRESS_SAVE", addressSave);
                                editor.apply();
                            }
                        } else {
                            if (postCode != null && latLng != null) {
                                tvTitle.setText(postCode.toUpperCase());
                                latLngPicker = latLng;
                                postCodeSave = postCode;

                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                Gson gson = new Gson();
                                editor.putString("LAT_LONG", gson.toJson(latLngPicker));
                                editor.putString("POST_CODE", postCodeSave);
                                editor.apply();
                            }
                        }

                        Collections.sort(businessCategories);
                        setBusinessCategories(businessCategories);

                    } else {

                        lnNoStores.setVisibility(View.VISIBLE);
                        lnNoStores.setFocusable(true);
                        ln_categories.setVisibility(View.GONE);
                        lnNoStores.setFocusableInTouchMode(true);

                        if (isBusinessGeo)
                            btnChangePostcode.setText(getResources().getString(R.string.text_change_delivery_address));

                        btnChangePostcode.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (isBusinessGeo) {
                                    openSearchPlaceOnMapBusiness();
                                } else {
                                    popupWindow.showAsDropDown(lnTitle, 0, 0);
                                    imgArrow.setImageResource(R.drawable.arrow_up);
                                    Util.dimBehind(popupWindow);
                                    edtPostCodeDelivery.requestFocus();
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }

        }.execute();
    }

    private void getDeliveryZoneSetting() {
        WorkFlowSetting workFlowSetting = new WorkFlowSetting();
        if (company.getWorkFlowSettings() != null) {
            for (WorkFlowSetting workFlowSetting1 : company.getWorkFlowSettings()) {
                if (workFlowSetting1.getChannel().equals(Channel.ANDROID)) {
                    workFlowSetting = workFlowSetting1;
                    break;
                } else if (workFlowSetting1.getChannel().equals(Channel.ALL)) {
                    workFlowSetting = workFlowSetting1;
                }
            }
        }

        if (workFlowSetting != null && workFlowSetting.getWorkFlowSettingParams() != null) {
            for (WorkFlowSettingParam param : workFlowSetting.getWorkFlowSettingParams()) {
                if (param.getKey().equals("store_search_map_service")) {
                    storeSearchMapService = param.getValue();
                }

                if (param.getKey().equals("store_search_pin_my_location")) {
                    storeSearchPinMyLocation = param.getValue().equals("yes");
                }

                if (param.getKey().equals("add_address_map_service")) {
                    addAddressMapService = param.getValue();
                }

                if (param.getKey().equals("add_address_pin_my_location")) {
                    addAddressPinMyLocation = param.getValue().equals("yes");
                }
            }
        }
    }

    private void setupGoogleMapService() {
        getDeliveryZoneSetting();

        if (storeSearchMapService.equalsIgnoreCase("autocomplete_only") || addAddressMapService.equalsIgnoreCase("autocomplete_only")) {
            //setup GP autocomplete
            setupDataAddress();
        } else if (storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo") && !company.getCompanyType().equals("RESTAURANT")) {
            setupZipcode2Address();
        }

        if (storeSearchMapService.equalsIgnoreCase("autocomplete_only") ||
                (storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo") && !company.getCompanyType().equals("RESTAURANT"))) {
            lnAddress.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.3F);
            scrCityArea.setLayoutParams(param);
            if (storeSearchPinMyLocation) {
                mAutocompleteView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.pin, 0);
                mAutocompleteView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // index 2 is the right-hand compound drawable (the pin)
                            if (event.getRawX() >= (mAutocompleteView.getRight() - mAutocompleteView.getCompoundDrawables()[2].getBounds().width())) {
                                if (ContextCompat.checkSelfPermission(MainActivity.this,
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    mLocationPermissionGranted = true;
                                    checkGpsEnable(false);
                                } else {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            6);
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
            } else {
                mAutocompleteView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

    }

    private void getPinMyLocation(LatLng latLng) {
        if (storeSearchMapService.equalsIgnoreCase("autocomplete_only")) {
            latLngPicker = new LatLng(latLng.latitude, latLng.longitude);
            mAutocompleteView.setText(Util.getCompleteAddressString(this, latLng.latitude, latLng.longitude));
        } else {
            mAutocompleteView.setText(Util.getPostCodeFromLatLng(this, latLng.latitude, latLng.longitude));
        }
    }

    private void setupZipcode2Address() {
        mAutocompleteView.setHint(getString(R.string.enter_postcode));
        mAutocompleteView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = pref.getString("LAT_LONG", "");
        postCodeSave = pref.getString("POST_CODE", "");
        addressSave = pref.getString("ADDRESS_SAVE", "");
        if (!json.equals("") && !postCodeSave.equals("")) {
            latLngPicker = gson.fromJson(json, LatLng.class);
            mAutocompleteView.setText(postCodeSave);
        }
    }

    private void setupDataAddress() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(com.google.android.gms.location.places.Places.GEO_DATA_API)
                .build();
        String country = "";
        if (company != null && company.getCompanyLocale() != null && company.getCompanyLocale().getCountry() != null) {
            country = company.getCompanyLocale().getCountry();
        }

        AutocompleteFilter search = new AutocompleteFilter.Builder().setCountry(country).build();
        mAdapter = new PlaceAutocompleteAdapter(this, R.layout.google_places_search_items,
                mGoogleApiClient, null, search);
        mAutocompleteView.setAdapter(mAdapter);
        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);

        mAutocompleteView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (mAutocompleteView.getText().toString().equals("")) {
                    latLngPicker = null;
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        updateLatLngHomeScreen();
    }

    private void updateLatLngHomeScreen() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = pref.getString("LAT_LONG", "");
        if (!json.equals("")) {
            latLngPicker = gson.fromJson(json, LatLng.class);
        }

        if (latLngPicker != null) {
            mAutocompleteView.setText(Util.getCompleteAddressString(this, latLngPicker.latitude, latLngPicker.longitude));
        }
    }

    private void checkDeepLinkLink() {
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            }
        });

        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();

        if (appLinkData != null && appLinkData.getHost() != null && (appLinkData.getHost().equals("zoom1hr") || appLinkData.getHost().equals("deliveree") || appLinkData.getHost().equals("store"))) {
            final String s = appLinkData.getLastPathSegment();
            if (s != null && StringUtils.isNumeric(s)) {
                mProgressBar = new ProgressDialog(this);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                mProgressBar.show();
                final Integer branchId = Integer.parseInt(s);
                findBranchByID(branchId);
            }
        }
    }
}
