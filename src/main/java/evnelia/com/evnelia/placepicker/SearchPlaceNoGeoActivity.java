/*
 * Lets the user type a postcode and turns it into a branch choice. onCreate reads the company JSON
 * and feature flags from the intent and sets up the buttons; setupZipcode2Address restores the
 * last saved postcode and coordinate from the default SharedPreferences; a background thread polls
 * the field to enable the find button. Find either reuses the saved coordinate or runs a chain of
 * AsyncTasks: postcode check, then geocoding and saving, then a branch search. The collection and
 * curb-side buttons list branches without a coordinate. One branch leads to the menu screen,
 * several lead to a listing through a listener, and either way the activity finishes; mProgressBar
 * is shared across each chain and closed at its end.
 */
package evnelia.com.evnelia.placepicker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.Success;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.PostCodeAnywhereService;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evnelia.com.evnelia.activity.BaseActivity;
import evnelia.com.evnelia.listener.ChangeSectionDataListener;
import evnelia.com.evnelia.listener.OpenMenuListener;
import evnelia.com.evnelia.listener.OrderCollectionListener;
import evnelia.com.evnelia.util.Util;

public class SearchPlaceNoGeoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Raw coordinate strings from the geocoding response; they stay text until hitGoogleMapAPI
     * checks them and builds a LatLng.
     */
    public String lat,lng;
    /**
     * postCodeSave is the last postcode geocoded and saved, stored uppercased with its spaces
     * kept; addressSave is the route name from that result, or null when the result had no route
     * component.
     */
    public String postCodeSave,addressSave;
    private Button btnFind, btnOrderCollection, btnOrderCurbSide;
    private Company company;
    /**
     * Coordinate belonging to postCodeSave; it is cleared whenever the field is emptied, and
     * together with matching text it lets the find button skip validation and geocoding.
     */
    private LatLng latLngPicker;
    private AutoCompleteTextView mAutocompleteView;
    /**
     * A new dialog is created at the start of each request chain and is closed by that chain's
     * last step, directly or through cancelProgressDialog.
     */
    private ProgressDialog mProgressBar;
    /**
     * Polling thread started by loopButtonEnabled and interrupted in onDestroy.
     */
    private Thread buttonThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place_no_geo);
        btnFind = (Button) findViewById(R.id.btn_find);
        btnOrderCollection = (Button) findViewById(R.id.btn_order_collection);
        btnOrderCurbSide = (Button) findViewById(R.id.btn_order_curb_side);
        btnFind.setOnClickListener(this);
        btnOrderCollection.setOnClickListener(this);
        btnOrderCurbSide.setOnClickListener(this);
        Intent intent = getIntent();
        // The company arrives as a JSON string under "COMPANY"; if it parses to null, the button
        // set-up below is skipped.
        String cp = intent.getStringExtra("COMPANY");
        company = new Gson().fromJson(cp, Company.class);
        // Both flags default to false, and they are only read for a RESTAURANT company, which is
        // the only type that can reveal the extra buttons here.
        boolean hasCollection = intent.getBooleanExtra("HAS_COLLECTION", false);
        boolean hasCurbSide = intent.getBooleanExtra("HAS_CURB_SIDE", false);
        if (company != null) {
            // The company type picks the find button's label: PORTAL, RESTAURANT, or any other
            // value.
            if (company.getCompanyType().equals("PORTAL")) {
                btnFind.setText(getResources().getString(R.string.find_stores));
            } else if (company.getCompanyType().equals("RESTAURANT")) {
                btnFind.setText(getResources().getString(R.string.delivery_to_address));
                if (hasCollection){
                    btnOrderCollection.setVisibility(View.VISIBLE);
                }
                if (hasCurbSide){
                    btnOrderCurbSide.setVisibility(View.VISIBLE);
                }
            } else {
                btnFind.setText(getResources().getString(R.string.confirm_address));
            }

        }
        mAutocompleteView = (AutoCompleteTextView)
                findViewById(R.id.googleplacesearch);
        // The saved postcode is put in the field before polling starts, so the first poll already
        // enables the button when a postcode was restored.
        setupZipcode2Address();
        loopButtonEnabled();
    }

    /**
     *  Verify whether User entering their address and set the state of button confirm
     */
    private void loopButtonEnabled() {
        buttonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Views may only be touched on the UI thread, so every 100 ms this loop posts the
                // check there: empty text disables the button and gives it the map border
                // drawable, and any other text enables it with the normal border.
                while (!Thread.interrupted()) {
                    try {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mAutocompleteView.getText().toString().equals("")){
                                    btnFind.setEnabled(false);
                                    btnFind.setBackground(ContextCompat.getDrawable(SearchPlaceNoGeoActivity.this, R.drawable.border_button_map));
                                }else{
                                    btnFind.setEnabled(true);
                                    btnFind.setBackground(ContextCompat.getDrawable(SearchPlaceNoGeoActivity.this, R.drawable.border_button));
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        buttonThread.start();
    }

    private void setupZipcode2Address() {
        mAutocompleteView.setHint(getString(R.string.enter_postcode));
        // The keyboard shows a Done action instead of moving to another field.
        mAutocompleteView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Compound drawables are indexed left, top, right, bottom, so index 2 is the right icon
        // and index 0 the left; a release over the right icon clears the text, and a touch over
        // the left icon closes the screen.
        mAutocompleteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // right drawable clears the text, left drawable closes the screen
                if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= (mAutocompleteView.getRight() - mAutocompleteView.getCompoundDrawables()[2].getBounds().width())) {
                    // Clearing the text also fires onTextChanged below, which drops the cached
                    // coordinate.
                    mAutocompleteView.setText("");
                    return true;
                }
                if (event.getRawX() <= (mAutocompleteView.getCompoundDrawables()[0].getBounds().width())) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        mAutocompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Once the field is empty, the next find must validate and geocode again, even if
                // the same postcode is retyped.
                if (mAutocompleteView.getText().toString().equals("")){
                    latLngPicker = null;
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String getLatlong = preferences.getString("LAT_LONG", "");
        postCodeSave = preferences.getString("POST_CODE", "");
        addressSave = preferences.getString("ADDRESS_SAVE", "");
        // Restores only when both the coordinate and the postcode were saved; setting the text
        // afterwards leaves latLngPicker in place, because the text is not empty.
        if (!getLatlong.equals("") && !postCodeSave.equals("")) {
            latLngPicker = gson.fromJson(getLatlong, LatLng.class);
            mAutocompleteView.setText(postCodeSave);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_find:
                // Whitespace is stripped from both sides and case is ignored, so saved "AB1 2CD"
                // matches typed "ab12cd" and the cached coordinate is reused with no network call.
                if (postCodeSave != null && latLngPicker != null && postCodeSave.replaceAll("\\s", "").equalsIgnoreCase(mAutocompleteView.getText().toString().replaceAll("\\s", "").toUpperCase())) {
                    mProgressBar = new ProgressDialog(this);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                    mProgressBar.show();
                    //call api use store list
                    gotoStoreScreen(latLngPicker);
                } else {
                    /**
                     * Check is full postcode for zipcode2address
                     */
                    checkisFullPostCodeZipcode2NoGeo(mAutocompleteView.getText().toString());
                }
                break;
            // Both buttons take the same path; a single branch found there opens the menu with
            // isOrderCollection set to true.
            case R.id.btn_order_collection:
                getBranches();
                break;
            case R.id.btn_order_curb_side:
                getBranches();
                break;
        }
    }
    /**
     * Lists branches for the company's delivery zone type without a coordinate; the progress
     * dialog stays open while a single branch is fetched in full.
     */
    private void getBranches() {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService = new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> getListBranches = new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    // Exceptions become a null result, which onPostExecute reports as a response
                    // error.
                    return branchService.findBranches(company.getDeliveryZoneType(), "", "", "", "", 597, 15, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    // Exactly one branch goes straight to its menu; any other count, zero
                    // included, opens the store selection screen and closes this one.
                    if(branches.size() == 1){
                        findBranchByID((Branch) branches.toArray()[0], true);
                    } else{
                        mProgressBar.cancel();
                        OrderCollectionListener.getIntance().openSelectStore();
                        finish();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(SearchPlaceNoGeoActivity.this, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        getListBranches.execute();
    }
    private void checkisFullPostCodeZipcode2NoGeo(final String postCode) {
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        AsyncTask<Void, Void, Success> isFullPostCodeZipcode2address = new AsyncTask<Void, Void, Success>() {
            @Override
            protected Success doInBackground(Void... voids) {
                try {
                    // Asks the postcode service whether the text is a complete postcode for the
                    // company's locale; a thrown exception becomes null and a generic error.
                    return postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(company), postCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Success success) {
                // Results that arrive after the activity has started finishing are ignored.
                if (isFinishing()) {
                    return;
                }
                if (success != null) {
                    if (success.getSuccessful()) {
                        // The progress dialog stays open here because hitGoogleMapAPI continues
                        // the same chain.
                        hitGoogleMapAPI(postCode);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.full_postcode_required), Toast.LENGTH_LONG).show();
                        cancelProgressDialog();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    cancelProgressDialog();
                }
            }
        };
        isFullPostCodeZipcode2address.execute();
    }

    /**
     * Create GetMap API with PostCode input
     */
    private void hitGoogleMapAPI(final String postCode) {
        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        AsyncTask<Void, Void, String> loadGoogleMapAPI = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // The postcode is sent with all whitespace removed, along with the API key
                    // from resources and the company.
                    return postCodeAnywhereService.hitGoogleMapAPI(postCode.replaceAll("\\s", ""), getResources().getString(R.string.google_api_key), company);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String strJS) {
                if (isFinishing()) {
                    return;
                }
                if (strJS != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(strJS);
                        // The response status chooses the path: OK builds a coordinate,
                        // ZERO_RESULTS reports an invalid postcode, and any other status shows the
                        // response's error_message; a missing field throws JSONException and falls
                        // through to the generic error below.
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("results");
                            // Only the first result is used; an empty results array throws
                            // JSONException and shows the generic error.
                            JSONObject jsonObjectGetObject = jsonArray.getJSONObject(0);
                            lat = jsonObjectGetObject.getJSONObject("geometry").getJSONObject("location").getString("lat");
                            lng = jsonObjectGetObject.getJSONObject("geometry").getJSONObject("location").getString("lng");
                            // addressSave is reset so a stale route from an earlier lookup is
                            // never saved; it becomes the long_name of the first component whose
                            // first type is "route", or stays null.
                            addressSave = null;
                            JSONArray jsonArrayAddressComponents = jsonObjectGetObject.getJSONArray("address_components");
                            for (int i = 0; i < jsonArrayAddressComponents.length(); i++) {
                                JSONObject jsonObjectNamePhoneNumber = jsonArrayAddressComponents.getJSONObject(i);
                                String type = jsonObjectNamePhoneNumber.getJSONArray("types").getString(0);
                                if (type.equals("route")) {
                                    addressSave = jsonArrayAddressComponents.getJSONObject(i).getString("long_name");
                                    break;
                                }
                            }
                            LatLng latLng = null;
                            // Both strings must be non-empty and parse as numbers by
                            // Util.convertToDouble before a LatLng is built; otherwise latLng
                            // stays null and the generic error path runs.
                            if(lat != null && lng != null && !lat.equals("") && !lng.equals("") && Util.convertToDouble(lat) != null && Util.convertToDouble(lng) != null){
                                latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
                            }
                            if (company != null && company.getCompanyType() != null && latLng != null) {
                                latLngPicker = latLng;
                                // The text is saved uppercased with its inner spaces; the
                                // comparison in onClick strips spaces, so the spacing does not
                                // matter later.
                                postCodeSave = mAutocompleteView.getText().toString().toUpperCase();
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("LAT_LONG", new Gson().toJson(latLng));
                                editor.putString("POST_CODE", postCodeSave);
                                editor.putString("ADDRESS_SAVE", addressSave);//Save address
                                // apply writes in the background; the next launch reads these
                                // three keys back in setupZipcode2Address.
                                editor.apply();
                                ChangeSectionDataListener.getIntance().resetSectionDataZipcode2NoGeo();
                                // The progress dialog is still showing; getBranchesGeoLocation
                                // closes it or hands off to findBranchByID.
                                gotoStoreScreen(latLng);

                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                                cancelProgressDialog();
                            }
                        } else if (jsonObject.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.postcode_invalid), Toast.LENGTH_LONG).show();
                            cancelProgressDialog();
                        } else {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();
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
        loadGoogleMapAPI.execute();
    }
    /**
     * Look up the stores around the given coordinate
     *
     * @param latLng
     */
    private void gotoStoreScreen(LatLng latLng) {
        getBranchesGeoLocation(latLng);
    }
    /**
     * Searches branches near the coordinate for the company's delivery zone type, then sends one
     * branch to its menu, several to a listing, and none to a dialog.
     */
    private void getBranchesGeoLocation(final LatLng latLng) {
        final BranchService branchService = new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> getListBranches = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    return branchService.findBranches(company.getDeliveryZoneType(), latLng.latitude, latLng.longitude, 597);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                 if (isFinishing()) {
                      return;
                 }
                if (branches != null) {
                    // With several branches, the listing opens with the same coordinate and this
                    // screen finishes; with none, the screen stays open so the user can enter
                    // another postcode.
                    if (branches.size() > 0) {
                        if(branches.size() == 1){
                            Branch fullBranch = (Branch) branches.toArray()[0];
                            // A branch found by location opens its menu with isOrderCollection set
                            // to false.
                            findBranchByID(fullBranch, false);
                        }else{
                            cancelProgressDialog();
                            OrderCollectionListener.getIntance().openStoreListing(latLng);
                            finish();
                        }
                    }else{
                        cancelProgressDialog();
                        showNoStores();
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        getListBranches.execute();
    }
    /**
     * The dialog only dismisses itself; the activity and the typed postcode remain.
     */
    private void showNoStores() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.no_stores));
        builder.setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * Fetches the branch again by its id, then opens the menu either with review figures, when
     * getHasReviews is true, or with null figures; isOrderCollection is passed through unchanged.
     */
    private void findBranchByID(final Branch fullBranch, final boolean isOrderCollection) {
        final BranchService newBranchService = new BranchService();
        AsyncTask<Void, Void, Branch> mapLoaderAsynTask = new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                try {
                    return newBranchService.findBranchByID(false, fullBranch.getId(), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Branch branch) {
                if (isFinishing()) {
                    return;
                }
                if (branch != null) {
                    if (branch.getHasReviews()) {
                        moveToMenuScreenHasReview(branch, isOrderCollection);
                    } else {
                        cancelProgressDialog();
                        OpenMenuListener.getIntance().openMenuScreen(branch, null, null, isOrderCollection);
                        finish();
                    }
                } else {
                    // A failed fetch leaves the user on this screen with the dialog closed.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        };
        mapLoaderAsynTask.execute();
    }
    /**
     * Scans the branch's metadata for reviewCount and averageReviewScore; entries such as "12" and
     * "4.5" become 12 and 4.5, a later duplicate overwrites an earlier one, and a missing entry is
     * passed on as null.
     */
    private void moveToMenuScreenHasReview(Branch branch, boolean isOrderCollection) {
        cancelProgressDialog();
        Integer reviewCount = null;
        Double averageReviewScore = null;
        Collection<LocationMetaData> locationMetaDatas = branch.getLocationMetaDatas();
        if(locationMetaDatas != null){
            for(LocationMetaData locationMetaData : locationMetaDatas){
                String paramName = locationMetaData.getParamName();
                if(paramName.equals("reviewCount")){
                    reviewCount = Integer.valueOf(locationMetaData.getParamValue());
                }
                if(paramName.equals("averageReviewScore")){
                    averageReviewScore = Double.valueOf(locationMetaData.getParamValue());
                }
            }

        }
        OpenMenuListener.getIntance().openMenuScreen(branch, reviewCount, averageReviewScore, isOrderCollection);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Interrupting stops the polling loop, so it no longer posts view updates once the
        // activity is destroyed.
        if (buttonThread != null) {
            buttonThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Does nothing when no dialog exists or it is no longer showing, so every failure path can
     * call it without checking first.
     */
    private void cancelProgressDialog() {
        if(mProgressBar != null && mProgressBar.isShowing()){
            mProgressBar.cancel();
        }
    }
}
