package evnelia.com.evnelia.activity;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.BusinessSubCategory;
import com.selnenix.core.model.Channel;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CompanyIntegration;
import com.selnenix.core.model.CompanyIntegrationParam;
import com.selnenix.core.model.IntegrationType;
import com.selnenix.core.model.WorkFlowSetting;
import com.selnenix.core.model.WorkFlowSettingParam;
import com.selnenix.core.service.api.v2.BusinessCategoryService;
import com.selnenix.core.service.api.v2.BusinessSubCategoryService;
import com.selnenix.core.util.HeaderUtil;
import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.CleverTapInstanceConfig;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.ordertiger.R;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.object.CustomSpinnerAdapter;

import ru.nikartm.support.ImageBadgeView;
import ru.nikartm.support.util.DensityUtils;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener, CTInboxListener, DisplayUnitListener, CTPushNotificationListener {
    private Button btnShowRestaurants,btnFind;
    private TextInputLayout tilPostCode;
    private TextView tvEnterPostCode;
    private RelativeLayout lnTitle;
    private TextView tvTitle;
    private LinearLayout scrZipcode,scrCityArea;
    private LinearLayout lnTopBanner;

    private boolean isEnableLocation, isHidePostCode, isCityPolygon;
    public boolean isBusiness, isBusinessGeo;
    public Company company;

    private ActionBarDrawerToggle toggle;
    private ImageView img_navigation,img_navigation_toolbar;
    private TextView tv_title_recycler, tv_desc_recycler,tvChooseLocation;
    private ImageView imgArrow;
    private LinearLayout lnCity, lnArea;
    public String addressSave, postCodeSave, lng;
    public String deliveryZoneType, storeSearchMapService, addAddressMapService;
    public LatLng latLngPicker;
    private RelativeLayout.LayoutParams paramsTitle;

    private Spinner spinbusinessDropdownSelect;
    private LinearLayout lnBusinessDropdownSelect;
    private Button btnBusinessDropdwonGo;
    public static String valueBusiness = "";
    private List<BusinessSubCategory> businessSubCategoriesDropDown;
    private BusinessCategory businessDropDownSelect;
    private Integer businessSubDropDownIdSelect;

    /**
     *  Business Dropdown Spin List on clicked
     */
    public class eventSpinDropDown implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            tvBusinessDropdownSelect.setText(businessSubCategoriesDropDown.get(position).getName());
            businessSubDropDownIdSelect = businessSubCategoriesDropDown.get(position).getId();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private LinearLayout scrBusiness, scrBusinessDropDown;

    /**
     * Sets up the home screen for the company's business layout and delivery zone type.
     */
    private void setUI(Company company) {
        lnTopBanner.setVisibility(View.VISIBLE);
        this.company = company;
        if (isBusiness()) { // BusinessCategory view
            if (valueBusiness.equalsIgnoreCase("dropdown")) { // Business Dropdown view
                lnTitle.setVisibility(View.GONE);
                scrBusinessDropDown.setVisibility(View.VISIBLE);
                findBusinessCategoriesDropDown();
                btnBusinessDropdwonGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (businessDropDownSelect  != null && businessSubDropDownIdSelect != null) {
                            Collection<Integer> businessSubDropDownIdSelects = new LinkedList<>();
                            businessSubDropDownIdSelects.add(businessSubDropDownIdSelect);
                            NewSelectStoreBusinessDialog newSelectStoreBusinessDialog = new NewSelectStoreBusinessDialog(
                                    businessDropDownSelect, businessSubDropDownIdSelects, null
                            );
                            newSelectStoreBusinessDialog.show(getSupportFragmentManager(), "select_store_dialog");
                        }
                    }
                });
            } else { // Default Business Categories Grid and Rectangle view
                getDeliveryZoneSetting();
                if (company.getDeliveryZoneType() != null
                        && (company.getDeliveryZoneType().equals("CITYPOLYGON")
                        || company.getDeliveryZoneType().equals("POLYGON")
                        || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                        || company.getDeliveryZoneType().equals("RADIUS_MILES"))
                        && (storeSearchMapService.equalsIgnoreCase("geo")
                        || addAddressMapService.equalsIgnoreCase("geo")
                        || storeSearchMapService.equalsIgnoreCase("geo_no_map")
                        || addAddressMapService.equalsIgnoreCase("geo_no_map"))) {
                    if (valueBusiness.equalsIgnoreCase("rectangle")) { // Business Rectangle view
                        isBusinessGeo = true;
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lnTopBanner.setLayoutParams(lparams);
                        lnTitle.setVisibility(View.VISIBLE);
                        initPopupView();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext());
                        Gson gson = new Gson();
                        String json = prefs.getString("LAT_LONG", "");
                        postCodeSave = prefs.getString("POST_CODE", "");
                        addressSave = prefs.getString("ADDRESS_SAVE", "");
                        if (!json.equals("") && !addressSave.equals("")) {
                            latLngPicker = gson.fromJson(json, LatLng.class);
                            findBusinessCategoriesByLatLng(null,latLngPicker);
                            tvTitle.setText(addressSave);
                        } else {
                            findBusinessCategoriesByLatLng(null,null);
                            tvTitle.setText(getResources().getString(R.string.text_location_unavailable));
                        }
                    } else if (valueBusiness.equalsIgnoreCase("2_column_grid")) { // Business Grid view
                        isBusinessGeo = true;
                        toggle.setDrawerIndicatorEnabled(false);
                        img_navigation.setVisibility(View.VISIBLE);
                        img_navigation_toolbar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_igo_delivery_navigation_icon));
                        img_navigation_toolbar.setVisibility(View.VISIBLE);
                        paramsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        paramsTitle.addRule(RelativeLayout.START_OF, R.id.img_arrow);
                        paramsTitle.leftMargin = (int) DensityUtils.dpToPx(10);
                        paramsTitle.addRule(RelativeLayout.CENTER_VERTICAL);
                        tv_title_recycler.setVisibility(View.VISIBLE);
                        tv_desc_recycler.setVisibility(View.VISIBLE);
                        tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navigation_toolbar, 0, 0, 0);
                        tvTitle.setLayoutParams(paramsTitle);
                        imgArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_drop_menu));
                        imgArrow.setColorFilter(ContextCompat.getColor(this, com.fenretia.R.color.colorPrimary));
                        imgArrow.setPadding(0, (int) DensityUtils.dpToPx(5), 0, 0);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lnTopBanner.setLayoutParams(params);
                        lnTopBanner.setVisibility(View.GONE);
                        lnTitle.setVisibility(View.VISIBLE);
                        initPopupView();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext());
                        Gson gson = new Gson();
                        String json = prefs.getString("LAT_LONG", "");
                        postCodeSave = prefs.getString("POST_CODE", "");
                        addressSave = prefs.getString("ADDRESS_SAVE", "");
                        if (!json.equals("") && !addressSave.equals("")) {
                            latLngPicker = gson.fromJson(json, LatLng.class);
                            findBusinessCategoriesByLatLng(null,latLngPicker);
                            tvTitle.setText(addressSave);
                            if (tvTitle.getText().length() > 25) {
                                paramsTitle.addRule(RelativeLayout.END_OF, R.id.img_navigation_toolbar);
                            }
                        } else {
                            findBusinessCategoriesByLatLng(null,null);
                            tvTitle.setText(getResources().getString(R.string.text_location_unavailable));
                        }
                    }
                } else {
                    lnTitle.setVisibility(View.VISIBLE);
                    initPopupView();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext());
                    Gson gson = new Gson();
                    String json = prefs.getString("LAT_LONG", "");
                    postCodeSave = prefs.getString("POST_CODE", "");
                    addressSave = prefs.getString("ADDRESS_SAVE", "");
                    if (!json.equals("") && !postCodeSave.equals("")) {
                        latLngPicker = gson.fromJson(json, LatLng.class);
                        findBusinessCategoriesByLatLng(postCodeSave,latLngPicker);
                        tvTitle.setText(postCodeSave.toUpperCase());
                    } else {
                        findBusinessCategoriesByLatLng(null,null);
                        tvTitle.setText(getResources().getString(R.string.text_location_unavailable));
                    }
                }
            }
        } else { // BusinessCategory Disabled
            cancelProgressDialog();
            scrBusiness.setVisibility(View.GONE);
// 			set data from object company to String
            deliveryZoneType = company.getDeliveryZoneType();
            isBumblebee();
            isDeliveree();
            if (deliveryZoneType.equals("CITYAREA")) {
                scrZipcode.setVisibility(View.GONE);
                scrCityArea.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lnTopBanner.setLayoutParams(params);
            } else if (deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON")
                    || deliveryZoneType.equals("RADIUS_KILOMETRES") || deliveryZoneType.equals("RADIUS_MILES")) {
                isCityPolygon = true;
                scrZipcode.setVisibility(View.GONE);
                scrCityArea.setVisibility(View.VISIBLE);

                isHidePostCode = true;
                tvChooseLocation.setVisibility(View.GONE);
                lnCity.setVisibility(View.GONE);
                lnArea.setVisibility(View.GONE);
                setupGoogleMapService();
                isBumblebee();
                isDeliveree();
                if (company.getCompanyType().equals("RESTAURANT"))
                    btnShowRestaurants.setText(getResources().getString(R.string.btn_order_now));
                else btnShowRestaurants.setText(getResources().getString(R.string.find_stores));
            } else {
                scrZipcode.setVisibility(View.VISIBLE);
                scrCityArea.setVisibility(View.GONE);
                if (!company.getId().toString().equals("115")) {
                    isHidePostCode = true;
                    tilPostCode.setVisibility(View.GONE);
                    tvEnterPostCode.setVisibility(View.GONE);
                    btnFind.setText(getResources().getString(R.string.btn_order_now));
                } else {
                    isEnableLocation = true;
                    tilPostCode.setVisibility(View.GONE);
                    tvEnterPostCode.setVisibility(View.GONE);
                    btnFind.setText(getResources().getString(R.string.btn_order_now));
                }
            }
        }

        getSharedPreferences();
        initOneSignal(company);
        initCleverTap(company);
    }

    private void initOneSignal(Company company) {
        if (company.getCompanyIntegrations() != null && company.getCompanyIntegrations().size() > 0) {
            for (CompanyIntegration companyIntegration : company.getCompanyIntegrations()) {
                if (companyIntegration.getVendorName().equals("ONESIGNAL")) {
                    for (CompanyIntegrationParam integrationParam : companyIntegration.getCompanyIntegrationParams()) {
                        if (integrationParam.getKey().equals("app_id")) {
                            if (company.isClientSendPushNotification()) {
                                OneSignal.init(this, "", integrationParam.getValue());
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public CleverTapAPI clevertapDefaultInstance;
    private ImageBadgeView imgPromotionsOffers;

    private void initCleverTap(Company company) {
        CompanyIntegration integration = null;
        if (company.getCompanyIntegrations() != null && company.getCompanyIntegrations().size() > 0) {
            for (CompanyIntegration companyIntegration : company.getCompanyIntegrations()) {
                if (companyIntegration.isActive() &&
                        companyIntegration.getIntegrationType().equals(IntegrationType.MARKETING_ANALYTICS_PLATFORM) &&
                        companyIntegration.getVendorName().equals("CLEVERTAP")) {
                    if (companyIntegration.getChannel().toString().equalsIgnoreCase(Channel.ANDROID.toString())) {
                        integration = companyIntegration;
                        break;
                    } else if (companyIntegration.getChannel().toString().equalsIgnoreCase(Channel.ALL.toString())) {
                        integration = companyIntegration;
                    }
                }
            }
            if (integration != null) {
                if (integration.getCompanyIntegrationParams() != null) {
                    String clevertapId = "";
                    String clevertapToken = "";
                    for (CompanyIntegrationParam integrationParam : integration.getCompanyIntegrationParams()) {
                        if (integrationParam.getKey().equals("clever_tap_account_id")) {
                            clevertapId = integrationParam.getValue();
                        }
                        if (integrationParam.getKey().equals("clever_tap_token")) {
                            clevertapToken = integrationParam.getValue();
                        }
                    }
                    if (!clevertapId.equals("") && !clevertapToken.equals("")) {
                        CleverTapInstanceConfig config = CleverTapInstanceConfig.createInstance(this, clevertapId, clevertapToken);
                        config.setDebugLevel(CleverTapAPI.LogLevel.OFF);
                        clevertapDefaultInstance = CleverTapAPI.instanceWithConfig(this, config);
                        if (clevertapDefaultInstance != null) {
                            clevertapDefaultInstance.setCTPushNotificationListener(this);
                            clevertapDefaultInstance.setCTNotificationInboxListener(this);
                            imgPromotionsOffers.setVisibility(View.VISIBLE);
                            clevertapDefaultInstance.initializeInbox();
                            HeaderUtil.CLEVER_TAP_ID = clevertapDefaultInstance.getCleverTapID();


                            Location location = clevertapDefaultInstance.getLocation();
                            clevertapDefaultInstance.setLocation(location);
				            clevertapDefaultInstance.enableDeviceNetworkInfoReporting(true);
                            clevertapDefaultInstance.setDisplayUnitListener(this);
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(task -> {
                                        if (task.isComplete()) {
                                            if (task.isSuccessful()) {
                                                String token = task.getResult();
                                                clevertapDefaultInstance.pushFcmRegistrationId(token, true);
                                            }
                                        }
                                    });
                            CleverTapAPI.createNotificationChannel(getApplicationContext(), "Offers", "Offers", "",NotificationManager.IMPORTANCE_MAX,true);
                            CleverTapAPI.createNotificationChannel(getApplicationContext(), "Alerts", "Alerts", "",NotificationManager.IMPORTANCE_MAX,true);
                            CleverTapAPI.createNotificationChannel(getApplicationContext(), "Delivery Updates", "Delivery Updates", "",NotificationManager.IMPORTANCE_MAX,true);
                            CleverTapAPI.createNotificationChannel(getApplicationContext(), "Deal of the day","Deal of the day", "",NotificationManager.IMPORTANCE_MAX, true);
                            CleverTapAPI.createNotificationChannel(getApplicationContext(), "Transactional", "Transactional", "", NotificationManager.IMPORTANCE_MAX,true);
                            CleverTapAPI.createNotificationChannel(getApplicationContext(), "Order Update", "Order Update", "", NotificationManager.IMPORTANCE_MAX, true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads the business categories in the background and then the subcategories
     * of the first one for the dropdown.
     */
    private void findBusinessCategoriesDropDown() {
        MultiValueMap<String, String> datas = new LinkedMultiValueMap<>();
        datas.add("companyID", company.getId().toString());
        datas.add("type", company.getDeliveryZoneType());
        BusinessCategoryService businessCategoryService = new BusinessCategoryService();
        new AsyncTask<Void, Void, List<BusinessCategory>>() {
            @Override
            protected List<BusinessCategory> doInBackground(Void... voids) {
                try {
                    return businessCategoryService.findBusinessCategories(datas);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<BusinessCategory> businessCategorys) {
                if (isFinishing()) {
                    return;
                }

                if (businessCategorys != null) {
                    if (businessCategorys.size() > 0) {
                        BusinessCategory businessCategory = (BusinessCategory) businessCategorys.toArray()[0];
                        findBusinessDropdownSubCategories(businessCategory);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error),
                                Toast.LENGTH_LONG).show();
                        cancelProgressDialog();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error),
                            Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    private void findBusinessDropdownSubCategories(final BusinessCategory businessCategory) {
        this.businessDropDownSelect = businessCategory;
        MultiValueMap<String, String> datas = new LinkedMultiValueMap<>();
        datas.add("companyID", this.company.getId().toString());
        datas.add("businessCategoryID", businessCategory.getId().toString());
        datas.add("type", company.getDeliveryZoneType());
        BusinessSubCategoryService businessSubCategoryService = new BusinessSubCategoryService();
        new AsyncTask<Void, Void, List<BusinessSubCategory>>() {

            @Override
            protected List<BusinessSubCategory> doInBackground(Void... params) {
                try {
                    return businessSubCategoryService.findBusinessSubCategories(datas);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<BusinessSubCategory> businessSubCategories) {
                if (isFinishing()) {
                    return;
                }
                if (businessSubCategories != null) {
                    cancelProgressDialog();
                    if (businessSubCategories.size() > 0) {
                        Collections.sort(businessSubCategories);
                        setBusinessCategoriesDropDown(businessSubCategories);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    private void setBusinessCategoriesDropDown(List<BusinessSubCategory> businessSubCategories) {
        this.businessSubCategoriesDropDown = businessSubCategories;
        String[] spinnerDropDownSubCategories = new String[businessSubCategories.size()];
        for (int i = 0; i < businessSubCategoriesDropDown.size(); i++) {
            spinnerDropDownSubCategories[i] = businessSubCategoriesDropDown.get(i).getName();
        }
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, spinnerDropDownSubCategories);
        spinbusinessDropdownSelect.setOnItemSelectedListener(new eventSpinDropDown());
        spinbusinessDropdownSelect.setAdapter(customSpinnerAdapter);
        lnBusinessDropdownSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinbusinessDropdownSelect.performClick();
            }
        });
    }

    /**
     * Reads the business category layout from the Android (or all-channel) workflow
     * setting into valueBusiness.
     * @return true if the layout parameter is present, false otherwise
     */
    private boolean isBusiness() {
        WorkFlowSetting workFlowSetting = null;
        if (company.getWorkFlowSettings() != null)
            for (WorkFlowSetting workFlowSettings : company.getWorkFlowSettings()) {
                if (workFlowSettings.getChannel().equals(Channel.ANDROID)) {
                    workFlowSetting = workFlowSettings;
                    break;
                } else if (workFlowSettings.getChannel().equals(Channel.ALL)) {
                    workFlowSetting = workFlowSettings;
                }
            }
        if (workFlowSetting != null)
            if (workFlowSetting.getWorkFlowSettingParams() != null)
                for (WorkFlowSettingParam workFlowSettingParam : workFlowSetting.getWorkFlowSettingParams()) {
                    if (workFlowSettingParam.getKey().equals("list_businesscategories_layout")) {
                        valueBusiness = workFlowSettingParam.getValue() != null ?  workFlowSettingParam.getValue() : "";
                        isBusiness = true;
                        return true;
                    }
                }
        return false;
    }

}
