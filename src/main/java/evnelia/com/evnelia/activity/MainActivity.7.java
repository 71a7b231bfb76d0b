package evnelia.com.evnelia.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Success;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.PostCodeAnywhereService;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import evnelia.com.evnelia.dialog.menu.MenuDialog;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, CTInboxListener, DisplayUnitListener, CTPushNotificationListener {


    public String postCode;
    public String deliveryZoneType;
    public AutoCompleteTextView mAutocompleteView;
    private TextInputLayout tilPostCode;
    public static String edit = "";
    public City city;
    public Area area;
    public Branch branch;
    private boolean mLocationPermissionGranted;
    public LatLng latLngPicker;
    public Company company;
    public boolean storeSearchPinMyLocation;
    public String addressSave, postCodeSave;
    public String lat, lng;

    ProgressDialog mProgressBar;

    private void hitGoogleMapAPI(final String postCode, final boolean isBusiness) {

        PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();

        AsyncTask<Void, Void, String> getAPI = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return postCodeAnywhereService.hitGoogleMapAPI(postCode.replaceAll("\\s", ""), getResources().getString(R.string.google_api_key), company);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                if (isFinishing()) {
                    return;
                }
                LatLng latLng = null;

                String status = "";

                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        status = jsonObject.getString("status");
                        if (status.equalsIgnoreCase("OK")) {
                            JSONArray toJsonArray = jsonObject.getJSONArray("results");
                            JSONObject result_0 = toJsonArray.getJSONObject(0);
                            lat = result_0.getJSONObject("geometry").getJSONObject("location").getString("lat");
                            lng = result_0.getJSONObject("geometry").getJSONObject("location").getString("lng");
                            addressSave = null;
                            JSONArray array = result_0.getJSONArray("address_components");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject value = array.getJSONObject(i);
                                if (value.getJSONArray("types").getString(0).equals("route")) {
                                    addressSave = array.getJSONObject(i).getString("long_name");
                                    break;
                                }
                            }

                            if ((lat != null && lng != null) && (!lat.equals("") && !lng.equals("")) && Util.convertToDouble(lat) != null && Util.convertToDouble(lng) != null) {
                                latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
                            }

                            if (company != null && company.getCompanyType() != null && latLng != null) {
                                if (!isBusiness) {
                                    latLngPicker = latLng;
                                    postCodeSave = mAutocompleteView.getText().toString().toUpperCase();
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("LAT_LONG", new Gson().toJson(latLng));
                                    editor.putString("POST_CODE", postCodeSave);
                                    editor.putString("ADDRESS_SAVE", addressSave);
                                    editor.apply();
                                    gotoStoreScreen(latLng);
                                } else {
                                    findBusinessCategoriesByLatLng(postCode, latLng);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                                cancelProgressDialog();
                            }
                        } else if (status.equalsIgnoreCase("ZERO_RESULTS")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.postcode_invalid), Toast.LENGTH_LONG).show();
                            cancelProgressDialog();
                        } else {
                            String error_message = jsonObject.getString("error_message");
                            Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                            cancelProgressDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                        cancelProgressDialog();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        };

        getAPI.execute();

    }

    private void gotoStoreScreen(LatLng latLng) {
        if (company.getCompanyType().equals("RESTAURANT")) {
            getBranchesGeoLocation(latLng);
        } else {

            cancelProgressDialog();

            DialogFragment dialog = new NewSelectStoreGeoLocationDialog(latLng, mAutocompleteView.getText().toString());
            dialog.show(getSupportFragmentManager(), "select_store_dialog");
        }
    }


    private void showDialogMoveToZoom1Hr() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_move_to_new_app);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tv_playstore = dialog.findViewById(R.id.tv_playstore_url);
            TextView tv_chat = dialog.findViewById(R.id.tv_chat);
            Spannable spannable = new SpannableString("And set up your new account.\nFor more information please contact Zoom 1hr support on live chat or 01632960000");
            // highlight the phone number at the end of the text
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bluelinemenu)), 98, 109, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_chat.setText(spannable, TextView.BufferType.SPANNABLE);
            TextView tv_disagree = dialog.findViewById(R.id.tv_disagree);
            TextView tv_agree = dialog.findViewById(R.id.tv_agree);

            tv_playstore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ordertiger.zoom1hr")));
                }
            });

            tv_chat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "01632960000", null)));
                }
            });

            tv_disagree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            tv_agree.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ordertiger.zoom1hr")));
                }
            });

            dialog.show();
        }
    }


    private void getLocationPermission() {

        if (storeSearchPinMyLocation) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                mLocationPermissionGranted = true;
                getDeviceLocation();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION}, 4);
            }

        } else {
            if (company.getCompanyType().equals("RESTAURANT")) {
                for (int i = 0; i < company.getBusinessCategories().size(); i++) {
                    BusinessCategory obj = (BusinessCategory) company.getBusinessCategories().toArray()[i];
                }
                findBranchesByCompanyId(null);
            } else {
                findFirstBranches();
            }
        }
    }


    private void getDeviceLocation() {

        GPSTracker trackerGPS = new GPSTracker(MainActivity.this);
        if (!trackerGPS.canGetLocation()) {
            if (company.getCompanyType().equals("RESTAURANT")) {
                for (int i = 0; i < company.getBusinessCategories().size(); i++) {
                    BusinessCategory obj = (BusinessCategory) company.getBusinessCategories().toArray()[i];
                }
                findBranchesByCompanyId(null);
            } else {
                findFirstBranches();
            }
        } else {
            LatLng latLng = new LatLng(trackerGPS.getLatitude(), trackerGPS.getLongitude());
            if (company.getCompanyType().equals("RESTAURANT")) {
                for (int i = 0; i < company.getBusinessCategories().size(); i++) {
                    BusinessCategory obj = (BusinessCategory) company.getBusinessCategories().toArray()[i];
                }
                findBranchesByCompanyId(latLng);
            } else {
                openMapPicker(latLng, false, false);
            }

        }
    }


    private void openMapPicker(LatLng latLng, boolean hasCollection, boolean hasCurbSide) {
        Gson gson = new Gson();
        Intent gotoSearchPlaceOnMap = new Intent(MainActivity.this, SearchPlaceOnMapActivity.class);
        gotoSearchPlaceOnMap.putExtra("LATLNG", latLng);

        if (company != null && company.getCompanyLocale() != null && company.getCompanyLocale().getCountry() != null) {
            gotoSearchPlaceOnMap.putExtra("COUNTRY_CODE", company.getCompanyLocale().getCountry());
        } else {
            gotoSearchPlaceOnMap.putExtra("COUNTRY_CODE", "");
        }
        gotoSearchPlaceOnMap.putExtra("TYPE", company.getCompanyType());
        gotoSearchPlaceOnMap.putExtra("COMPANY", gson.toJson(company));
        gotoSearchPlaceOnMap.putExtra("HAS_COLLECTION", hasCollection);
        gotoSearchPlaceOnMap.putExtra("HAS_CURB_SIDE", hasCurbSide);
        gotoSearchPlaceOnMap.putExtra("PIN_MY_LOCATION", storeSearchPinMyLocation);

        startActivityForResult(gotoSearchPlaceOnMap, 3);
    }

    private void findFirstBranches() {

        mProgressBar = new ProgressDialog(MainActivity.this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();

        AsyncTask<Void, Void, Collection<Branch>> findBranches = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranches(Integer.valueOf(597));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> result) {

                if (isFinishing()) {
                    return;
                }

                if (result != null) {
                    if (result.size() > 0) {
                        cancelProgressDialog();
                        Branch branch = (Branch) result.toArray()[0];
                        LatLng latLng = null;
                        if ((branch.getLatitude() != null && branch.getLongitude() != null) && (!branch.getLatitude().equals("") && !branch.getLongitude().equals("")) && Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null) {
                            latLng = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                        }
                        openMapPicker(latLng, false, false);
                    } else {
                        cancelProgressDialog();
                        openMapPicker(null, false, false);
                    }

                } else {
                    cancelProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }

            }
        };


        findBranches.execute();

    }


    private void findBranchesByCompanyId(final LatLng latLng) {

        mProgressBar = new ProgressDialog(MainActivity.this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();

        AsyncTask<Void, Void, Collection<Branch>> findBranches = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranchesByCompanyId(597, company.getCompanyType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> result) {

                if (isFinishing()) {
                    return;
                }

                if (result != null) {
                    if (result.size() > 0) {
                        cancelProgressDialog();
                        boolean hasCollection = false;
                        boolean hasCurbSide = false;

                        for (Branch branch : result) {
                            if (Util.checkOrderTypeActive(branch, "COLLECTION")) {
                                hasCollection = true;
                            }
                            if (Util.checkOrderTypeActive(branch, "CURB-SIDE")) {
                                hasCurbSide = true;
                            }
                            if (hasCollection && hasCurbSide) {
                                break;
                            }
                        }

                        if (latLng == null) {
                            Branch branch = (Branch) result.toArray()[0];
                            LatLng latLngNull = null;
                            if ((branch.getLatitude() != null && branch.getLongitude() != null) && (!branch.getLatitude().equals("") && !branch.getLongitude().equals("")) && Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null) {
                                latLngNull = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                            }
                            openMapPicker(latLngNull, hasCollection, hasCurbSide);
                        } else {
                            openMapPicker(latLng, hasCollection, hasCurbSide);
                        }
                    } else {
                        cancelProgressDialog();
                        openMapPicker(null, false, false);
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }

            }
        };

        findBranches.execute();

    }


    private void getBranchesOrderNow() {

        final BranchService branchService = new BranchService();

        AsyncTask<Void, Void, Collection<Branch>> findBranches = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranches(company.getDeliveryZoneType(), "", "", "", "", 597, 15, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> result) {

                if (isFinishing()) {
                    return;
                }

                if (result != null) {
                    if (result.size() > 0) {
                        branch = (Branch) result.toArray()[0];
                        if (branch.getHasReviews()) {
                            moveToMenuScreenHasReview();
                        } else {
                            cancelProgressDialog();
                            DialogFragment dialog = new MenuDialog(branch);
                            dialog.show(getSupportFragmentManager(), "store_dialog");
                        }

                    } else {
                        cancelProgressDialog();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }

            }
        };

        findBranches.execute();

    }


    private void checkisFullPostCode() {

        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();

        AsyncTask<Void, Void, Success> asyncis = new AsyncTask<Void, Void, Success>() {
            @Override
            protected Success doInBackground(Void... params) {
                try {
                    return postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(company), postCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Success result) {

                if (isFinishing()) {
                    return;
                }

                if (result != null) {
                    if (result.getSuccessful()) {
                        getBranches();
                    } else {
                        tilPostCode.setErrorEnabled(true);
                        tilPostCode.setError(getString(R.string.full_postcode_required));
                        Toast.makeText(getApplicationContext(), R.string.full_postcode_required, Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        };

        asyncis.execute();

    }


    private void getBranches() {

        final BranchService branchService = new BranchService();

        AsyncTask<Void, Void, Collection<Branch>> findBranches = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranches(company.getDeliveryZoneType(), postCode, postCode, city != null ? city.getCity() : "", area != null ? area.getArea() : "", 597, 15, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> result) {

                if (isFinishing()) {
                    return;
                }

                if (result != null) {
                    if (result.size() > 0) {
                        branch = (Branch) result.toArray()[0];
                        if (branch.getHasReviews()) {
                            moveToMenuScreenHasReview();
                        } else {
                            cancelProgressDialog();
                            DialogFragment dialog = new MenuDialog(branch);
                            dialog.show(getSupportFragmentManager(), "store_dialog");
                        }
                    } else {
                        cancelProgressDialog();
                        if (deliveryZoneType.equals("CITYAREA")) {
                            Toast.makeText(getApplicationContext(), "No restaurants for cuisines entered", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "No stores deliver to the postcode entered", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        findBranches.execute();

    }


}
