package evnelia.com.evnelia.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.selnenix.core.model.Address;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.util.HeaderUtil;
import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.displayunits.DisplayUnitListener;
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.ordertiger.R;
import java.util.Collection;
import java.util.HashMap;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreWithLocationDialog;
import evnelia.com.evnelia.dialog.auth_dialog.LoginDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.EditAddressDialog;
import evnelia.com.evnelia.dialog.menu.MenuDialog;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.PlaceAutocompleteAdapter;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

public class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, CTInboxListener, DisplayUnitListener, CTPushNotificationListener {

    public static Address address;
    public static String edit = "";
    private static final int REQUEST_PLACE_PICKER_MY = 2;


    private static final int REQUEST_GPS_ENABLE = 1;
    private PlaceAutocompleteAdapter mAdapter;
    private AutoCompleteTextView mAutocompleteViewAddress;
    public Branch branchCustomer , branch;
    public Company company;
    public Customer customer;
    public ShoppingCart shoppingCart;
    public CleverTapAPI clevertapDefaultInstance;

    public boolean isLogin =false;

    private TextView tvName,tvMail;

    private LatLng latLngPickerAddress;
    private LinearLayout itemChangeLanguage;
    private boolean mLocationPermissionGranted;


    public String storeSearchMapService;
    public String addAddressMapService;
    private LinearLayout nav_change_language;
    private LinearLayout nav_change_language_log, main_logout, main_islogin;
    public String lng;
    public boolean addAddressPinMyLocation;

    private void moveToMenuScreenHasReview(){
        cancelProgressDialog();
        Integer reviewCount=null;
        Double numberStar=null;
        Collection<LocationMetaData> locationMetaDatas= branch.getLocationMetaDatas();
        if(locationMetaDatas!=null)
            for (LocationMetaData data: locationMetaDatas){
                if (data.getParamName().equals("reviewCount")){
                    reviewCount= Integer.valueOf(data.getParamValue());
                }
                if (data.getParamName().equals("averageReviewScore")){
                    numberStar= Double.valueOf(data.getParamValue());
                }
            }

        MenuDialog menuDialog=new MenuDialog(branch , reviewCount , numberStar , "");
        getSupportFragmentManager().beginTransaction().add(menuDialog, "store_dialog").commitAllowingStateLoss();
    }

    private void sendMailFirasSweet() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("We are not there yet, send us your email to be the 1st to know")
                .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // let the user pick an email client to send the message
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@shop.example"});
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(),
                            "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void updateNavigationViewIsLogout(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dpAsPixels(this,40));
        main_islogin.setVisibility(View.VISIBLE);
        main_logout.setVisibility(View.GONE);
        tvName.setText("");
        tvMail.setText("");
        isLogin = false;
        HeaderUtil.CUSTOMER_ID="";
        if (company !=null && company.getLanguageLocales()!=null &&company.getLanguageLocales().size()>1){
            itemChangeLanguage.setVisibility(View.VISIBLE);
            nav_change_language_log.setVisibility(View.VISIBLE);
            nav_change_language.setVisibility(View.VISIBLE);
        } else {
            nav_change_language.setVisibility(View.GONE);
            nav_change_language_log.setVisibility(View.GONE);
            itemChangeLanguage.setVisibility(View.GONE);
        }
    }

    public void updateNavigationViewIsLogin(Branch branch,Customer customer){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dpAsPixels(this,120));

        main_islogin.setVisibility(View.GONE);
        main_logout.setVisibility(View.VISIBLE);
        tvName.setText(customer.getFirstName() + " " + customer.getLastName());
        tvMail.setText(customer.getEmail());

        isLogin = true;
        this.branchCustomer = branch;
        this.customer =customer;
        HeaderUtil.CUSTOMER_ID=customer.getId().toString();

        if (company !=null && company.getLanguageLocales()!=null &&company.getLanguageLocales().size()>1){
            itemChangeLanguage.setVisibility(View.VISIBLE);
            nav_change_language_log.setVisibility(View.VISIBLE);
            nav_change_language.setVisibility(View.VISIBLE);
        } else {
            nav_change_language.setVisibility(View.GONE);
            itemChangeLanguage.setVisibility(View.GONE);
            nav_change_language_log.setVisibility(View.GONE);
        }
        if(clevertapDefaultInstance != null){
            HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
            profileUpdate.put("Device_Type","ANDROID_ORDERING");
            profileUpdate.put("Company_ID",company.getId());
            profileUpdate.put("Country_ID",company.getCompanyLocale().getCountry());
            clevertapDefaultInstance.pushEvent("LOGIN_SUCCESSFUL",profileUpdate);

            HashMap<String, Object> profileUpdate2 = new HashMap<String, Object>();
            profileUpdate2.put("Name", customer.getFirstName()+" "+customer.getLastName());    // String
            profileUpdate2.put("Identity", customer.getId());
            profileUpdate2.put("Email", customer.getEmail()); // Email address of the user
            profileUpdate2.put("Phone", customer.getPhone());
            profileUpdate2.put("MSG-email",customer.getPromotionEmail()); // customer's email promotion choice
            profileUpdate2.put("MSG-push", true); // Enable push notifications
            profileUpdate2.put("MSG-sms", customer.getPromotionSms()); // customer's SMS promotion choice
            clevertapDefaultInstance.onUserLogin(profileUpdate2);
        }
    }



    public void setUserDetail(){
        tvName.setText( customer.getFirstName() + " " + customer.getLastName());
        tvMail.setText(customer.getEmail());
    }


    public void deleteAcount(){
        resetSharedPreferences();
        updateNavigationViewIsLogout();
    }

    public void openCheckout() {
        NewCheckOutDialog mCreditCardDialog =
                new NewCheckOutDialog(company, branch, customer, shoppingCart,false ,true);
        mCreditCardDialog.show(getSupportFragmentManager(), "checkout_dialog");
    }

    public void openOrderCollection(){
        NewSelectStoreWithLocationDialog newSelectStoreWithLocationDialog = new NewSelectStoreWithLocationDialog(true);
        getSupportFragmentManager().beginTransaction().add(newSelectStoreWithLocationDialog, "select_store_dialog").commitAllowingStateLoss();
    }

    public void openStoreListing(LatLng latLng){
        NewSelectStoreGeoLocationDialog selectStoreWithLocationDialog = new NewSelectStoreGeoLocationDialog(latLng);
        getSupportFragmentManager().beginTransaction().add(selectStoreWithLocationDialog, "select_store_dialog").commitAllowingStateLoss();
    }

    public void openLogin(){
        LoginDialog mLoginDialog =new LoginDialog(false);
        mLoginDialog.show(getSupportFragmentManager(), "");
    }

    public void openMenuScreen(final Branch branch, Integer reviewCount, Double numberStar,boolean isOrderCollection) {
        this.branch = branch;
        boolean hasReview = reviewCount != null & numberStar != null ? true : false;
        if (hasReview) {
            MenuDialog menuDialog = new MenuDialog(branch, reviewCount, numberStar ,isOrderCollection ,false ,null ,"" ,null);
            getSupportFragmentManager().beginTransaction().add(menuDialog, "store_dialog").commitAllowingStateLoss();
        } else {
            MenuDialog menuDialog = new MenuDialog(branch,isOrderCollection ,false ,null ,"" ,null);
            getSupportFragmentManager().beginTransaction().add(menuDialog, "store_dialog").commitAllowingStateLoss();
        }
    }

    public void openAddNewAddress() {
        if (company.getDeliveryZoneType() == null || company.getDeliveryZoneType().equals("CITYPOLYGON")
                || company.getDeliveryZoneType().equals("POLYGON")
                || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")
                || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
            if (storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo")) {
                if (edit.equalsIgnoreCase("") || edit == null) {
                    new AddNewAddressDialog().show(getSupportFragmentManager(),"");
                } else {
                    new EditAddressDialog(address).show(getSupportFragmentManager(),"");
                }
            } else {
                openConfirmAddress();
            }
        } else {
            new AddNewAddressDialog().show(getSupportFragmentManager(),"");
        }
    }

    public void openConfirmAddress() {


        if (addAddressMapService.equalsIgnoreCase("autocomplete_only")) {
            final Dialog dialogConfirmAddress = new Dialog(MainActivity.this);
            dialogConfirmAddress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogConfirmAddress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogConfirmAddress.setContentView(R.layout.dialog_confirm_address);
            dialogConfirmAddress.setCancelable(false);
            ImageView imgClose = dialogConfirmAddress.findViewById(R.id.img_close);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    latLngPickerAddress = null;
                    dialogConfirmAddress.dismiss();
                }
            });
            setupDataConfirmAddress(dialogConfirmAddress);
            dialogConfirmAddress.show();
        } else if (addAddressPinMyLocation) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true;
                checkGpsEnable(true);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        5);
            }
        } else {
            Gson gson = new Gson();
            Intent intent = new Intent(this, SearchPlaceOnMapActivity.class);
            intent.putExtra("COUNTRY_CODE", company != null && company.getCompanyLocale() != null && company.getCompanyLocale().getCountry() != null ? company.getCompanyLocale().getCountry() : "");
            intent.putExtra("TYPE", "ADD_ADDRESS");
            intent.putExtra("COMPANY", gson.toJson(company));
            intent.putExtra("PIN_MY_LOCATION", addAddressPinMyLocation);
            startActivityForResult(intent, REQUEST_PLACE_PICKER_MY);
        }
    }

    private void setupDataConfirmAddress(final Dialog dialogConfirmAddress) {
        mAutocompleteViewAddress = dialogConfirmAddress.findViewById(R.id.googleplacesearch);
        Button btnConfirm = dialogConfirmAddress.findViewById(R.id.btn_confirm);
        if (addAddressPinMyLocation) {
            mAutocompleteViewAddress.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.pin, 0);
            mAutocompleteViewAddress.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int DRAWABLE_RIGHT = 2;

                    // a tap on the pin icon at the end of the field uses the current location
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getRawX() >= (mAutocompleteViewAddress.getRight() - mAutocompleteViewAddress.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                mLocationPermissionGranted = true;
                                checkGpsEnable(true);
                            } else {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        5);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        } else {
            mAutocompleteViewAddress.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Gson gson = new Gson();
            String latLngJson = sharedPreferences.getString("LAT_LONG", "");
            if (!latLngJson.equals("")) {
                latLngPickerAddress = gson.fromJson(latLngJson, LatLng.class);
            }
            if (latLngPickerAddress != null) {
                mAutocompleteViewAddress.setText(Util.getCompleteAddressString(this, latLngPickerAddress.latitude, latLngPickerAddress.longitude));
            }
        }
        mAutocompleteViewAddress.setAdapter(mAdapter);
        mAutocompleteViewAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final String placeId = String.valueOf(mAdapter.getItem(position).placeId);
                Task<PlaceBufferResponse> placeResult = Places.getGeoDataClient(MainActivity.this).getPlaceById(placeId);
                placeResult.addOnSuccessListener(new OnSuccessListener<PlaceBufferResponse>() {
                    @Override
                    public void onSuccess(PlaceBufferResponse places) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mAutocompleteViewAddress.getWindowToken(), 0);
                        Place myPlace = places.get(0);
                        latLngPickerAddress = new LatLng(myPlace.getLatLng().latitude, myPlace.getLatLng().longitude);
                        places.release();

                    }
                });
            }
        });
        mAutocompleteViewAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mAutocompleteViewAddress.getText().toString().equals("")) {
                    latLngPickerAddress = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (latLngPickerAddress != null) {
                    SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pre.edit();
                    Gson gson = new Gson();
                    editor.putString("LAT_LONG" , gson.toJson(latLngPickerAddress));
                    editor.apply();
                    updateLatLngHomeScreen();
                    AddNewAddressDialog mAddNewAddressDialog =new AddNewAddressDialog(latLngPickerAddress);
                    getSupportFragmentManager().beginTransaction().add(mAddNewAddressDialog, "").commitAllowingStateLoss();
                    latLngPickerAddress = null;
                    dialogConfirmAddress.dismiss();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_enter_delivery_address), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void getPinMyAddressLocation(LatLng latLng) {
        latLngPickerAddress = new LatLng(latLng.latitude, latLng.longitude);
        mAutocompleteViewAddress.setText(Util.getCompleteAddressString(this, latLng.latitude, latLng.longitude));
    }

    private void checkGpsEnable(boolean isAddAddress) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getting GPS status
        boolean isGPSEnabled = false;
        // getting network status
        boolean isNetworkEnabled = false;
        try {
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        if (!isGPSEnabled && !isNetworkEnabled) {
            // Show settings alert dialog
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.title_turn_on_gps));
            alertDialog.setMessage(getResources().getString(R.string.msg_turn_on_gps));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(getResources().getString(R.string.open_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_GPS_ENABLE);
                        }
                    });
            alertDialog.show();
        } else {
            GPSTracker gpsTracker = new GPSTracker(this);
            if (gpsTracker.canGetLocation()) {
                if (isAddAddress) {
                    if (addAddressMapService.equalsIgnoreCase("autocomplete_only")) {
                        getPinMyAddressLocation(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()));
                    } else {
                        Gson gson = new Gson();
                        LatLng latLng = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                        Intent intent = new Intent(this, SearchPlaceOnMapActivity.class);
                        intent.putExtra("LATLNG", latLng);
                        intent.putExtra("COUNTRY_CODE", company != null && company.getCompanyLocale() != null && company.getCompanyLocale().getCountry() != null ? company.getCompanyLocale().getCountry() : "");
                        intent.putExtra("TYPE", "ADD_ADDRESS");
                        intent.putExtra("COMPANY", gson.toJson(company));
                        intent.putExtra("PIN_MY_LOCATION", addAddressPinMyLocation);
                        startActivityForResult(intent, REQUEST_PLACE_PICKER_MY);
                    }
                } else {
                    getPinMyLocation(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()));
                }
            }
        }
    }

}
