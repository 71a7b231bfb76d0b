package evnelia.com.evnelia.activity;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessSubCategory;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.api.v2.BranchService;
import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.CTInboxStyleConfig;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.displayunits.model.CleverTapDisplayUnit;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import evnelia.com.evnelia.MainApplication;
import evnelia.com.evnelia.dialog.AddressBookDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.EditAddressDialog;
import evnelia.com.evnelia.dialog.menu.MenuDialog;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;

import ru.nikartm.support.ImageBadgeView;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, CTInboxListener, DisplayUnitListener, CTPushNotificationListener {

    public City city;
    public Area area;
    public Company company;
    public Branch branch;
    public LatLng latLngPicker;
    public String lng;
    public ShoppingCart shoppingCart;
    public int intLanguage;
    public static AddressBookDialog.AddressBookAdapter addressBookAdapter;
    public static boolean isCheckout;
    public static int positionSelect;
    private static List<MainActivity> instances = new ArrayList<>();
    public CleverTapAPI clevertapDefaultInstance;
    private final Executor backgroundExecutor           = Executors.newSingleThreadExecutor();
    public static Address address;
    public static String edit = "";
    ProgressDialog              mProgressBar;
    private List<BusinessSubCategory> businessSubCategoriesDropDown;
    private Integer businessSubDropDownIdSelect;
    private ImageBadgeView imgPromotionsOffers;
    private TextView tvArea;
    private TextView tvBusinessDropdownSelect;
    private TextView tvCity;
    private boolean mLocationPermissionGranted;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                LatLng latLng = data.getParcelableExtra("DATA");
                if (address == null) {
                    AddNewAddressDialog addNewAddressDialog = new AddNewAddressDialog(latLng);
                    getSupportFragmentManager().beginTransaction().add(addNewAddressDialog, "").commitAllowingStateLoss();
                } else {
                    if (isCheckout) {
                        EditAddressDialog editAddressDialog = new EditAddressDialog(address,
                                addressBookAdapter, positionSelect, true, latLng, true);
                        editAddressDialog.show(getSupportFragmentManager(), "");
                        address = null;
                        isCheckout = false;
                        edit = "";
                    } else {
                        EditAddressDialog editAddressDialog = new EditAddressDialog(address, latLng, true);
                        editAddressDialog.show(getSupportFragmentManager(), "");
                        address = null;
                    }
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if(company != null && company.getCompanyType() != null) {
                    if (company.getCompanyType().equals("RESTAURANT")) {
                        latLngPicker = data.getParcelableExtra("DATA");
                        mProgressBar = new ProgressDialog(MainActivity.this);
                        mProgressBar.setCancelable(false);
                        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                        mProgressBar.show();
                        getBranchesGeoLocation(latLngPicker);
                    } else {
                        latLngPicker = data.getParcelableExtra("DATA");
                        NewSelectStoreGeoLocationDialog newSelectStoreGeoLocationDialog = new NewSelectStoreGeoLocationDialog(latLngPicker);
                        newSelectStoreGeoLocationDialog.show(getSupportFragmentManager(), "select_store_dialog");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                LatLng location = data.getParcelableExtra("DATA");
                mProgressBar = new ProgressDialog(MainActivity.this);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                mProgressBar.show();
                findBusinessCategoriesByLatLng(null, location);
            }
        }
    }

    private String getPostCode(double lat, double lng) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        String postCode = "";
        try {
            List<android.location.Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            postCode = addresses.get(0).getPostalCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postCode;
    }

    private void getBranchesGeoLocation(final LatLng latLng) {
        final BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranches(company.getDeliveryZoneType(), latLng.latitude, latLng.longitude, 597);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Collection<Branch> branches) {
                if (isFinishing()) {
                    return;
                }
                if (branches != null) {
                    if (branches.size() > 0) {
                        if (branches.size() == 1) {
                            branch = (Branch) branches.toArray()[0];
                            findBranchByID(branch.getId());
                        } else {
                            cancelProgressDialog();
                            openStoreListing(latLng);
                        }
                    } else {
                        cancelProgressDialog();
                        showNoStores();
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    private void showNoStores() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getResources().getString(R.string.no_stores));
        builder.setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void findBranchByID(final Integer branchId) {
        final BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    return newBranchService.findBranchByID(false, branchId, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Branch newBranch) {
                if (isFinishing()) {
                    return;
                }
                if (newBranch != null) {
                    branch = newBranch;
                    if (branch.getHasReviews()) {
                        moveToMenuScreenHasReview();
                    } else {
                        cancelProgressDialog();
                        MenuDialog storeDialog = new MenuDialog(branch);
                        getSupportFragmentManager().beginTransaction().add(storeDialog, "store_dialog").commitAllowingStateLoss();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute();
    }

    public void clearAllBasket() {
        shoppingCart.setItems(new LinkedList<OrderItem>());
    }

    public void addBasket(OrderItem orderItem) {
        shoppingCart.addOrderItem(orderItem);
    }

    public void updateBasket(OrderItem orderItem, int position) {
        ArrayList<OrderItem> listOrder = new ArrayList<>();
        listOrder.addAll(shoppingCart.getItems());
        listOrder.set(position, orderItem);
        shoppingCart.setItems(new LinkedList<OrderItem>());
        for (OrderItem item : listOrder) {
            shoppingCart.addOrderItem(item);
        }
    }

    public void setCity(City city) {
        this.city = city;
        tvCity.setText(Html.fromHtml("City:\r\n<br><b>" + "\t\t<font color='red'>" + city.getCity() + "</font></b></br>"));
        area = null;
        tvArea.setText("Area");
        if (intLanguage == 2) {
            tvCity.setText(city.getName2());
        } else if (intLanguage == 3) {
            tvCity.setText(city.getName3());
        } else {
            tvCity.setText(city.getName1());
        }
        tvCity.setTextColor(getResources().getColor(R.color.black));
        tvArea.setText(getResources().getString(R.string.select_your_area));
        tvArea.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
    }

    public void setArea(Area area) {
        this.area = area;
        tvArea.setText("Area:\r\n" + "\t\t" + area.getArea());
        tvArea.setText(Html.fromHtml("Area:\r\n<br><b>" + "\t\t<font color='red'>" + area.getArea() + "</font></b></br>"));
        if (intLanguage == 2) {
            tvArea.setText(area.getName2());
        } else if (intLanguage == 3) {
            tvArea.setText(area.getName3());
        } else {
            tvArea.setText(area.getName1());
        }
        tvArea.setTextColor(getResources().getColor(R.color.black));
    }

    String phone;

    public void checkPerCallSuport(String phone) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            this.phone = "";
            if (phone != null)
                this.phone = phone;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + this.phone));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {//call
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    String callNumber = phone == null ? "" : phone;
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + callNumber));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 4: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getDeviceLocation();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 5: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    checkGpsEnable(true);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 6: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    checkGpsEnable(false);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    private void showUpdateDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.update_title));
        builder.setPositiveButton((getResources().getString(R.string.update)), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The click is handled here so the dialog stays open after the store is opened
        Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName();
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    public static List<MainActivity> getInstances() {
        return instances;
    }

    public void findBranch(final Branch br) {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    return newBranchService.findBranchByID(false, br.getId(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final Branch newBranch) {
                if (isFinishing()) {
                    return;
                }
                if (newBranch != null) {
                    cancelProgressDialog();
                    branch = newBranch;
                    if (branch.getHasReviews()) {
                        Collection<LocationMetaData> locationMetaDatas = newBranch.getLocationMetaDatas();
                        Integer reviewCount = null;
                        Double averageReviewScore = null;
                        if (locationMetaDatas != null){
                            for (LocationMetaData locationMetaData : locationMetaDatas) {
                                if (locationMetaData.getParamName().equals("reviewCount")) {
                                    reviewCount = Integer.valueOf(locationMetaData.getParamValue());
                                }
                                if (locationMetaData.getParamName().equals("averageReviewScore")) {
                                    averageReviewScore = Double.valueOf(locationMetaData.getParamValue());
                                }
                            }
                            new MenuDialog(branch, reviewCount, averageReviewScore, "").show(getSupportFragmentManager(), "store_dialog");
                        } else {
                            new MenuDialog(branch, reviewCount, averageReviewScore, "").show(getSupportFragmentManager(), "store_dialog");
                        }
                    } else {
                        new MenuDialog(branch).show(getSupportFragmentManager(), "store_dialog");
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void checkInstallReferrer() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean checked = preferences.getBoolean("checkedInstallReferrer", false);
        if (checked) return;

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                getInstallReferrerFromClient(referrerClient);
            }
        });
    }

    void getInstallReferrerFromClient(final InstallReferrerClient referrerClient) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            return;
                        }
                        String referrerUrl = response.getInstallReferrer();

                        trackInstallReferrer(referrerUrl);
                        setCampaignParamsFromUrl(referrerUrl);

                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        preferences.edit().putBoolean("checkedInstallReferrer", true).commit();

                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // The referrer API is not supported on this device.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection could not be established.
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    private void trackInstallReferrer(final String referrerUrl) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();

                Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                // The referral URI goes into the extras under the key "referrer".
                intent.putExtra("referrer", referrerUrl);
                receiver.onReceive(getApplicationContext(), intent);
            }
        });
    }

    private void setCampaignParamsFromUrl(String referrer) {
        System.out.println("XXXXXXX: " + referrer);
        Tracker sTracker = ((MainApplication) getApplication()).getTracker(
                MainApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        sTracker.setScreenName("Home");
        String path = "https://play.google.com/store/apps/details?id=com.deliveree.delivereeapp&referrer=" + referrer;

        // Send a screen view.
        sTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(path).build());
    }

    private void updateCountAppInbox() {
        /*
            This method is used to update badge on inbox action bar icon
         */
        imgPromotionsOffers.setBadgeValue(clevertapDefaultInstance.getInboxMessageUnreadCount())
                .setBadgeOvalAfterFirst(true).setBadgeTextSize(12).setBadgePosition(1).setShowCounter(true).setBadgePadding(1);
    }

    @Override
    public void inboxDidInitialize() {
        /*
            You should update the badge icon on inbox initialization
         */
        updateCountAppInbox();
    }

    @Override
    public void inboxMessagesDidUpdate() {
        /*
            You should update the badge icon on inbox messages update
         */
        updateCountAppInbox();
    }

    private void openAppInbox() {
        ArrayList<String> tabs = new ArrayList<String>();
        tabs.add("Promotions");
        tabs.add("Offers");

        CTInboxStyleConfig config = new CTInboxStyleConfig();

        config.setTabs(tabs);//Do not use this if your inbox is not tabbed.
        config.setTabBackgroundColor("#272727");
        config.setSelectedTabIndicatorColor("#E6E21C");
        config.setSelectedTabColor("#E6E21C");
        config.setUnselectedTabColor("#FFFFFF");
        config.setBackButtonColor("#FFFFFF");
        config.setNavBarTitleColor("#FFFFFF");
        config.setNavBarTitle("MY INBOX");
        config.setNavBarColor("#272727");
        config.setInboxBackgroundColor("#FFFFFF");

        if (clevertapDefaultInstance != null) {
            clevertapDefaultInstance.showAppInbox(config); //Opens activity with tabs
        }
    }

    @Override
    public void onDisplayUnitsLoaded(ArrayList<CleverTapDisplayUnit> displayUnits) {
        for (int i = 0; i < displayUnits.size(); i++) {
            CleverTapDisplayUnit unit = displayUnits.get(i);
        }
    }

    private void checkDeepLinkLinkData() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    public class eventSpinDropDown implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
                                   long id) {
            tvBusinessDropdownSelect.setText(businessSubCategoriesDropDown.get(pos).getName());
            businessSubDropDownIdSelect = businessSubCategoriesDropDown.get(pos).getId();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    @Override
    public void onNotificationClickedPayloadReceived(HashMap<String, Object> payload) {
    }
}
