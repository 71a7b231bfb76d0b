/*
 * Shows a full-screen dialog where the user picks the location used to list stores, with a view
 * pager whose adapter is rebuilt each time that location changes. The chosen coordinates live in
 * static fields: the constructors seed them, and then the device position, the map picker result
 * or the last searched point overwrite them before changeLocation reloads the pager. A drop-down
 * popup offers those three sources. The device and new-address paths go through a runtime location
 * permission request whose answer comes back in onRequestPermissionsResult. Static getters give
 * other code the title text, coordinates, progress bar and live instances without a dialog
 * reference.
 */
package evnelia.com.evnelia.dialog.order_now;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.order_now.custom_tab.CustomViewPager;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Each setter below writes the static coordinates and then rebuilds the pager adapter, so the
 * pager always reflects the latest of those values.
 */
public class NewSelectStoreGeoLocationDialog extends DialogFragment implements View.OnClickListener {
    private HorizontalScrollView ao_horizontal_tab;
    private RelativeLayout ao_tab_catering, ao_tab_delivery, ao_tab_pickup, ao_tab_curbside;
    private ImageView ao_image_catering, ao_image_delivery, ao_image_pickup, ao_image_curbside;
    private ImageView ao_image_marker;

    private TextView ao_tv_catering, ao_tv_delivery, ao_tv_pickup, ao_tv_curbside;
    private CustomViewPager viewPager;
    private LinearLayout dimLayout;
    private RelativeLayout lnGeoLocation,lnSearchBar;
    private  EditText edtSearch;
    private MainActivity activity;
    private String strCity = "";
    private String strArea = "";

    /**
     * Static, so every instance and the static getters share one current location; a later
     * dialog's constructor or location change overwrites what an earlier one set.
     */
    private static double latitude;
    private static double longitude;

    /**
     * Static so getAddressStore can read the title without an instance; it points at the title of
     * whichever dialog ran init most recently.
     */
    private static TextView tvTitle;
    private TextView tvOpen,tvClose;
    /**
     * Static for changeProgress; like tvTitle it refers to the progress bar of the last dialog
     * whose view was inflated.
     */
    private static LinearProgressIndicator mProgressBar;
    private ImageView imgBack;

    private BusinessCategory businessCategory;
    private TextView tvLastAddress,tvSearchAgain;
    /**
     * Starts as an empty list so a dialog built without sub-categories never holds null here; the
     * first constructor replaces it with the caller's collection.
     */
    private Collection<Integer> listSubCategoryId = new LinkedList<Integer>();

    /**
     * Keeps the point passed at construction; the "last searched" popup row restores the static
     * coordinates from this field.
     */
    private LatLng latLng;
    private String postCodeSearch;
    private ImageView imgCurrentLocCheck;
    private ImageView imgLastSearchCheck;

    private MaterialToolbar frTitle;
    private Integer categoryId;
    private TextView tvOffline,tvPreOrder;

    /**
     * A null latLng leaves the static coordinates as the previous dialog left them rather than
     * clearing them.
     */
    public NewSelectStoreGeoLocationDialog(BusinessCategory businessCategory, Collection<Integer> listSubCategoryId, LatLng latLng) {
        this.businessCategory = businessCategory;
        this.listSubCategoryId = listSubCategoryId;
        this.latLng = latLng;

        if(latLng!=null){
            latitude = latLng.latitude;
            longitude = latLng.longitude;
        }

    }

    public NewSelectStoreGeoLocationDialog(LatLng latLng, String postCode) {
        this.latLng = latLng;
        if(latLng!=null){
            latitude = latLng.latitude;
            longitude = latLng.longitude;
        }
        this.postCodeSearch = postCode;

    }

    /**
     * Sets only the category, so the static coordinates keep their earlier values and the pager is
     * built from the category in addViewPagerTabs.
     */
    public NewSelectStoreGeoLocationDialog(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public NewSelectStoreGeoLocationDialog(Integer categoryId, LatLng latLng) {
        this.categoryId = categoryId;
        this.latLng = latLng;
        if(latLng!=null){
            latitude = latLng.latitude;
            longitude = latLng.longitude;
        }
    }

    public NewSelectStoreGeoLocationDialog(LatLng latLng) {
        this.latLng = latLng;
        if(latLng!=null){
            latitude = latLng.latitude;
            longitude = latLng.longitude;
        }

    }

    /**
     * Leaves every field at its default, so addViewPagerTabs picks an adapter from the static
     * coordinates alone.
     */
    public NewSelectStoreGeoLocationDialog() {

    }

    /**
     * Registry of dialogs between onCreate and onDestroy/onDetach; removing from both callbacks is
     * harmless because a second remove finds nothing and leaves the list unchanged.
     */
    private static List<NewSelectStoreGeoLocationDialog> instances = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies a normal full-window theme instead of the default floating dialog style.
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown embedded rather than as a dialog, so the
        // animation is set only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a MainActivity; the popup and permission paths read its flags and
        // company through this reference.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_new_select_store_geo_location, container, false);

        // init must run first, because addViewPagerTabs hides tab views that init looks up.
        init(view);
        addViewPagerTabs(new LatLng(latitude, longitude));
        return view;
    }

    /**
     * Chooses an adapter by checking fields in a fixed order: businessCategory first, then
     * categoryId, then the given point and postcode. For example, a dialog built with (latLng,
     * "ab1") has no category, a non-null point and a postcode, so it reaches the last branch.
     * Pickup and delivery tabs are hidden in every case, and the category branches also hide
     * catering and curbside.
     */
    private void addViewPagerTabs(LatLng latLng) {
        ao_tab_pickup.setVisibility(View.GONE);
        ao_tab_delivery.setVisibility(View.GONE);
        if (businessCategory != null) {
            ao_image_marker.setVisibility(View.GONE);
            ao_tab_catering.setVisibility(View.GONE);
            ao_tab_curbside.setVisibility(View.GONE);
            // Passes the method's point, which comes from the static coordinates, not the
            // constructor field.
            viewPager.setAdapter(new OrderPagerAdapter(getContext(), getChildFragmentManager(),1, businessCategory, listSubCategoryId, latLng));
        } else if (categoryId != null) {
            ao_tab_catering.setVisibility(View.GONE);
            ao_tab_curbside.setVisibility(View.GONE);
            viewPager.setAdapter(new OrderPagerAdapter(getContext(), getChildFragmentManager(),1, categoryId));
        } else if (latLng == null) {
            ao_tab_catering.setVisibility(View.GONE);
            ao_tab_curbside.setVisibility(View.GONE);
            viewPager.setAdapter(new OrderPagerAdapter(getContext(), getChildFragmentManager(),1, businessCategory, listSubCategoryId, this.latLng));
        } else if (latLng != null && postCodeSearch == null) {
            viewPager.setAdapter(new OrderPagerAdapter(getContext(), getChildFragmentManager(),1, latLng));
        }else if(latLng !=null && postCodeSearch !=null){
            viewPager.setAdapter(new OrderPagerAdapter(getContext(), getChildFragmentManager(),1, latLng,postCodeSearch));
        }
    }

    private void init(View view) {

        frTitle = view.findViewById(R.id.fr_title);
        ao_tab_catering = view.findViewById(R.id.ao_tab_catering);
        ao_tab_delivery = view.findViewById(R.id.ao_tab_delivery);
        ao_tab_pickup = view.findViewById(R.id.ao_tab_pickup);
        ao_tab_curbside = view.findViewById(R.id.ao_tab_curbside);
        viewPager = view.findViewById(R.id.view_pager);

        ao_tv_catering = view.findViewById(R.id.ao_tv_catering);
        ao_image_catering = view.findViewById(R.id.ao_image_catering);

        ao_tv_curbside = view.findViewById(R.id.ao_tv_curbside);
        ao_tv_pickup = view.findViewById(R.id.ao_tv_pickup);
        ao_tv_delivery = view.findViewById(R.id.ao_tv_delivery);

        ao_image_curbside = view.findViewById(R.id.ao_image_curbside);
        ao_image_pickup = view.findViewById(R.id.ao_image_pickup);
        ao_image_delivery = view.findViewById(R.id.ao_image_delivery);


        // Hidden at once so the bar shows only while findBranchesByCompanyId or a caller of
        // changeProgress is working.
        mProgressBar = view.findViewById(R.id.ao_linear_progress);
        mProgressBar.hide();

        ao_horizontal_tab = view.findViewById(R.id.ao_horizontal_tab);
        tvTitle = view.findViewById(R.id.tv_title);
        tvOpen = view.findViewById(R.id.tv_open);
        tvClose = view.findViewById(R.id.tv_close);
        imgBack = view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);

        lnSearchBar = (RelativeLayout)view.findViewById(com.hbb20.R.id.search_bar);
        dimLayout = (LinearLayout) view.findViewById(R.id.bac_dim_layout);
        lnGeoLocation = (RelativeLayout)view.findViewById(R.id.ln_geo_location);
        edtSearch = (EditText)view.findViewById(R.id.edt_search);

        ao_image_marker = (ImageView)view.findViewById(R.id.ao_image_marker);

        // A postcode search titles the dialog with the upper-cased postcode; otherwise the title
        // is the reverse-geocoded address of the static coordinates, or empty if lookup fails.
        if(postCodeSearch !=null){
            tvTitle.setText(postCodeSearch.toUpperCase());
        }else {
            tvTitle.setText(getCompleteAddressString(latitude, longitude));

        }
        View popupView = getLayoutInflater().inflate(R.layout.popup_geolocation,null);
        // The popup fills the screen and is not focusable; dimLayout is shown and hidden by hand
        // alongside it to shade the dialog.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,false);

        tvLastAddress = (TextView) popupView.findViewById(R.id.tv_last_address);
        tvLastAddress.setText(getCompleteAddressString(latitude,longitude));

        imgCurrentLocCheck = (ImageView) popupView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck = (ImageView) popupView.findViewById(R.id.img_last_search_check);


        LinearLayout lnCurrentLoc = popupView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearched = popupView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewAddress = popupView.findViewById(R.id.ln_new_address);

        // The current-location row is offered only when the host activity enables pinning to the
        // device position.
        if (!activity.storeSearchPinMyLocation) {
            lnCurrentLoc.setVisibility(View.GONE);
        }

        lnCurrentLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // A visible check means current location is already selected, so clicking again
                // does not re-read the position.
                if(imgCurrentLocCheck.getVisibility()==View.GONE){
                    getLocationPermission();
                }
            }
        });


        lnLastSearched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // Resets the coordinates and title to the constructor point each time, but reloads
                // the pager only when last search was not already the selected source.
                if(latLng!=null){
                    latitude = latLng.latitude;
                    longitude = latLng.longitude;
                    tvTitle.setText(getCompleteAddressString(latitude, longitude));
                }
                if(imgLastSearchCheck.getVisibility()==View.GONE){
                    imgCurrentLocCheck.setVisibility(View.GONE);
                    imgLastSearchCheck.setVisibility(View.VISIBLE);
                    changeLocation();
                }

            }
        });


        lnNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // In these two map-service modes no map picker is opened; the row just closes the
                // dialog.
                if(activity.storeSearchMapService.equalsIgnoreCase("autocomplete_only") || activity.storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo")){
                    dismiss();
                }else {
                    getPermissionNewAddress();
                }
            }
        });



        lnGeoLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same header tap toggles the popup, keeping the dim layer in step with its
                // visibility.
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                    dimLayout.setVisibility(View.GONE);
                }else {
                    popupWindow.showAsDropDown(v);
                    dimLayout.setVisibility(View.VISIBLE);

                }
            }
        });

        imgBack.setOnClickListener(this);

    }

    /**
     * Static so outside code can drive the progress bar; it does nothing until some dialog has
     * inflated its view.
     */
    public static void changeProgress(boolean b) {
        if (mProgressBar == null) return;
        if (b) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.show();
        } else {
            mProgressBar.hide();
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whatever the title currently shows (a postcode, a geocoded address or the
     * current-location label), or an empty string before any view exists.
     */
    public static String getAddressStore() {

        if (tvTitle != null) {
            return tvTitle.getText().toString();

        }
        return "";
    }

    /**
     * Treats a zero latitude or longitude as unset, so a point exactly on the equator or prime
     * meridian also yields null.
     */
    public static LatLng getLatLngStore() {
        if (latitude != 0 && longitude != 0) {
            return new LatLng(latitude, longitude);
        } else {
            return null;
        }


    }

    /**
     * Runs the Geocoder synchronously on the caller's thread and asks for at most one match.
     * Address lines are joined with newlines and then all newlines are removed, so lines run
     * together with no separator: "1 Main St" and "Springfield" become "1 Main StSpringfield". Any
     * exception, including one from an empty result list, is caught and yields an empty string.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        strAdd = strAdd.replace("\n","");
        return strAdd;
    }

    /**
     * When permission is missing, the request's answer comes back with code 33 and, if granted,
     * calls this method again to take the granted branch.
     */
    private void getPermissionNewAddress() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            // With a business category the activity opens its own place search and this dialog
            // closes; otherwise the map picker is opened from here.
            if (businessCategory != null) {
                activity.openSearchPlaceOnMapBusiness();
                dismiss();
            } else {
                getLocationNewAddress();
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);
        }
    }

    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 33;
    private void getLocationNewAddress() {

        // Opens the picker at the device position when one is available; otherwise it falls back
        // to fetching branches and centring on the first.
        GPSTracker gpsTracker = new GPSTracker(activity);
        if (!gpsTracker.canGetLocation()) {
            findBranchesByCompanyId();
        }else{
            LatLng latLng = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            openMapPicker(latLng);
        }

    }

    private void findBranchesByCompanyId() {
        mProgressBar.show();
        final BranchService branchService = new BranchService();
        // The network call runs in doInBackground; any exception becomes a null result, which
        // onPostExecute reports with the same toast as an empty list.
        final AsyncTask<Void, Void, Collection<Branch>> task = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranchesByCompanyId(597, activity.company.getCompanyType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> o) {
                super.onPostExecute(o);
                // The dialog may have been dismissed while the request ran; getResources and the
                // picker need an attached fragment, so the result is dropped in that case.
                if (!isAdded()) {
                    return;
                }
                if (o != null) {
                    if (o.size() > 0) {
                        mProgressBar.hide();
                        // Uses only the first branch in the collection's iteration order.
                        Branch branch = (Branch) o.toArray()[0];
                        LatLng latLng;
                        // The coordinates are used only if both strings are present, non-empty and
                        // parse through Util.convertToDouble; otherwise the picker receives a null
                        // point.
                        if (branch.getLatitude() != null && branch.getLongitude() != null && !branch.getLatitude().equals("") && !branch.getLongitude().equals("") && Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null) {
                            latLng = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                        } else {
                            latLng = null;
                        }
                        openMapPicker(latLng);
                    } else {
                        mProgressBar.hide();
                        Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    mProgressBar.hide();
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Request code that onActivityResult matches to accept the picked point.
     */
    public static final int PLACE_PICKER_CITYPOLEGON = 22;

    private void openMapPicker(LatLng latLng) {
        Intent intent = new Intent(activity, SearchPlaceOnMapActivity.class);
        intent.putExtra("LATLNG", latLng);
        // Falls back to an empty country code when the company, its locale or the locale's country
        // is missing.
        String countryCode = "";
        if (activity.company != null) {
            if (activity.company.getCompanyLocale() != null) {
                if (activity.company.getCompanyLocale().getCountry() != null) {
                    countryCode =activity.company.getCompanyLocale().getCountry();
                }
            }
        }
        intent.putExtra("COUNTRY_CODE", countryCode);
        intent.putExtra("TYPE", activity.company.getCompanyType());
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(intent, PLACE_PICKER_CITYPOLEGON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled picker, leaves the location unchanged.
        if (requestCode == PLACE_PICKER_CITYPOLEGON && resultCode == Activity.RESULT_OK) {
            // The picker returns its point under the "DATA" key. The title and the popup's
            // last-address row are both updated, and last search becomes the checked source before
            // the pager reloads.
            LatLng latLng = data.getParcelableExtra("DATA");
            latitude =latLng.latitude;
            longitude = latLng.longitude;
            tvTitle.setText(getCompleteAddressString(latitude, longitude));
            tvLastAddress.setText(getCompleteAddressString(latitude,longitude));
            imgCurrentLocCheck.setVisibility(View.GONE);
            imgLastSearchCheck.setVisibility(View.VISIBLE);
            changeLocation();

        }
    }

    /**
     * Reloads the pager from the static coordinates by setting a new adapter, which replaces the
     * pages of the previous one.
     */
    private void changeLocation(){
        addViewPagerTabs(new LatLng(latitude, longitude));
    }

    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 11;
    /**
     * Set on each permission check and result, but the permission paths act on the check result
     * directly.
     */
    private boolean mLocationPermissionGranted = false;

    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a denial and shows
        // the error toast.
        switch (requestCode) {
            // Code 11 comes from the current-location row and continues to the device position on
            // grant.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getDeviceLocation();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Code 33 comes from the new-address row and re-enters getPermissionNewAddress on
            // grant.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getPermissionNewAddress();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    private void getDeviceLocation() {
        GPSTracker gpsTracker = new GPSTracker(getActivity());
        // If no position can be read, the user is pointed to location settings and nothing else
        // changes.
        if (!gpsTracker.canGetLocation()) {
            gpsTracker.showSettingsAlert();
        } else {
            // The title shows the fixed current-location label rather than a geocoded address, and
            // the current-location check replaces the last-search check.
            tvTitle.setText(activity.getResources().getString(R.string.current_location));
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();
            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);
            changeLocation();


        }
    }
    @Override
    public void onClick(View v) {
        // Both views close the dialog; init attaches this listener to imgBack.
        if(v==imgBack){
            dismiss();
        }else if(v==tvSearchAgain){
              dismiss();
          }


    }

    /**
     * Returns the registry list itself, so callers see later additions and removals and can change
     * it.
     */
    public static List<NewSelectStoreGeoLocationDialog> getInstances() {
        return instances;
    }
}
