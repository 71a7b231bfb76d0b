/*
 * Lets the user type an address, pick a Places autocomplete suggestion and return that
 * suggestion's coordinates to the caller as the "DATA" extra with RESULT_OK. The launch intent
 * supplies a company as JSON, optional starting coordinates, a type, a country code and two flags
 * that decide which buttons appear. The field latLng is the shared state: the starting extra or a
 * place lookup sets it, any text edit clears it, and the find button reads it. In the restaurant
 * mode, the collection and curbside buttons fetch branches on background tasks, then open one
 * branch's menu or the store selection screen. A polling thread enables the find button while text
 * is present, and onDestroy stops it.
 */
package evnelia.com.evnelia.placepicker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.BaseActivity;
import evnelia.com.evnelia.listener.OpenMenuListener;
import evnelia.com.evnelia.listener.OrderCollectionListener;
import evnelia.com.evnelia.util.Util;

public class SearchPlaceNoGeoBusinessActivity extends BaseActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    protected GoogleApiClient mGoogleApiClient;
    private AutoCompleteTextView mAutocompleteView;
    private PlaceAutocompleteAdapter mAdapter;
    private LatLng latLng;
    private Button btnFind, btnOrderCollection, btnOrderCurbSide;
    /**
     * Both values are replaced from intent extras in onCreate, so either can become null when its
     * extra is absent.
     */
    private String type = "", countryCode = "";

    private Company company;
    private ProgressDialog mProgressBar;
    /**
     * Poller started by loopButtonEnabled and interrupted in onDestroy.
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
        String strCompany = intent.getStringExtra("COMPANY");
        // Rebuilt from the "COMPANY" JSON extra; getBranches later reads its delivery zone type.
        company = new Gson().fromJson(strCompany, Company.class);

        latLng = intent.getParcelableExtra("LATLNG");
        type = intent.getStringExtra("TYPE");
        countryCode = intent.getStringExtra("COUNTRY_CODE");
        boolean hasCollection = intent.getBooleanExtra("HAS_COLLECTION", false);
        boolean hasCurbSide = intent.getBooleanExtra("HAS_CURB_SIDE", false);

        // The type picks the find button label; only "RESTAURANT" can show the collection and
        // curbside buttons, each only when its flag extra is true (default false). A null type
        // keeps the layout's label.
        if (type != null) {
            if (type.equals("PORTAL")) {
                btnFind.setText(getResources().getString(R.string.confirm_your_address));
            } else if (type.equals("RESTAURANT")) {
                btnFind.setText(getResources().getString(R.string.confirm_your_address));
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

        mAutocompleteView = (AutoCompleteTextView) findViewById(R.id.googleplacesearch);

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle;
        // connection failures go to the empty onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient
                .Builder(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addApi(com.google.android.gms.location.places.Places.GEO_DATA_API)
                .build();

        // Limits suggestions to the country code from the intent.
        AutocompleteFilter filter = new AutocompleteFilter.Builder().setCountry(countryCode).build();

        mAdapter = new PlaceAutocompleteAdapter(
                this,
                R.layout.google_places_search_items,
                mGoogleApiClient,
                null,
                filter);

        // The address text is filled in before the TextWatcher below is added, so this prefill
        // does not clear the starting latLng.
        if (latLng != null) {
            mAutocompleteView.setText(Util.getCompleteAddressString(this, latLng.latitude, latLng.longitude));
        }
        mAutocompleteView.setAdapter(mAdapter);



        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
        // Any edit clears latLng, so the find button never returns coordinates that belong to
        // older text; only a later suggestion pick sets it again.
        mAutocompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                latLng = null;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mAutocompleteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The adapter is attached again on every touch of the field.
                mAutocompleteView.setAdapter(mAdapter);
                // A release on the right compound drawable (index 2) clears the text; a touch
                // whose raw X lies within the left drawable's width (index 0), on any action,
                // closes the screen.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && event.getRawX() >= (mAutocompleteView.getRight() - mAutocompleteView.getCompoundDrawables()[2].getBounds().width())) {
                    mAutocompleteView.setText("");
                    return true;
                } else if (event.getRawX() <= mAutocompleteView.getCompoundDrawables()[0].getBounds().width()) {
                    finish();
                    return true;
                }
                return false;
            }
        });

        loopButtonEnabled();
    }

    /**
     * Every 100 ms the thread posts a UI-thread check, because views may only be changed on the
     * main thread: empty text disables the find button with the map border, other text enables it.
     * An interrupt during sleep ends the loop through the catch; the interrupted() check ends it
     * when the flag is set between sleeps.
     */
    private void loopButtonEnabled() {
        buttonThread = new Thread(new Runnable() {
            public void run() {
                while (!Thread.interrupted())
                    try {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAutocompleteView.getText().toString().equals("")){
                                    btnFind.setEnabled(false);
                                    btnFind.setBackground(ContextCompat.getDrawable(SearchPlaceNoGeoBusinessActivity.this, R.drawable.border_button_map));
                                }else {
                                    btnFind.setEnabled(true);
                                    btnFind.setBackground(ContextCompat.getDrawable(SearchPlaceNoGeoBusinessActivity.this, R.drawable.border_button));
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    }
            }
        });
        buttonThread.start();
    }

    @Override
    protected void onDestroy() {
        if (buttonThread != null) {
            buttonThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_find:
                // Coordinates are returned only after a suggestion lookup or the starting extra
                // set them; otherwise a toast is shown and the screen stays open.
                if (latLng != null) {
                    Intent i = new Intent();
                    i.putExtra("DATA", latLng);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                } else {
                    Toast.makeText(SearchPlaceNoGeoBusinessActivity.this, getResources().getString(R.string.cant_find_stores), Toast.LENGTH_LONG).show();
                }
                break;

            // The collection and curbside buttons take the same path, and a single branch is later
            // opened with isOrderCollection true in both cases.
            case R.id.btn_order_collection:
                getBranches();
                break;

            case R.id.btn_order_curb_side:
                getBranches();
                break;
        }
    }

    private void getBranches() {
        // The dialog is not cancelable, so it stays until cancelProgressDialog closes it on one of
        // the result paths.
        mProgressBar = new ProgressDialog(SearchPlaceNoGeoBusinessActivity.this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        BranchService branchService = new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> asyncTask = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... param) {
                try {
                    // The delivery zone type comes from the company; the remaining arguments are
                    // passed as fixed values.
                    return branchService.findBranches(company.getDeliveryZoneType(),
                            "", "", "", "", 597, 15, 0);
                } catch (Exception ex) {
                    // print exception
                    ex.printStackTrace();
                }
                // Null tells onPostExecute that the request threw.
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    // Exactly one branch leads to a detail fetch, and the dialog stays open for
                    // it; zero or several branches close the dialog, open store selection and
                    // finish. For example, an empty collection has size 0 and goes to store
                    // selection.
                    if (branches.size() == 1) {
                        Branch fullBranch = (Branch) branches.toArray()[0];
                        findBranchByID(fullBranch, true);
                    } else {
                        cancelProgressDialog();
                        OrderCollectionListener.getIntance().openSelectStore();
                        finish();
                    }
                } else {
                    cancelProgressDialog();
                    Toast.makeText(SearchPlaceNoGeoBusinessActivity.this, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Fetches the full record for the given branch off the main thread, then opens its menu with
     * or without review figures.
     */
    private void findBranchByID(final Branch fullBranch, final boolean isOrderCollection) {
        BranchService newBranchService = new BranchService();
        AsyncTask<Void, Void, Branch> asyncTask = new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... param) {
                Branch newBranch = null;
                try {
                    newBranch = newBranchService.findBranchByID(false, fullBranch.getId(), true);
                } catch (Exception ex) {
                    // print exception
                    ex.printStackTrace();
                }
                // Null here, from a thrown exception, leads to the error toast in onPostExecute.
                return newBranch;
            }

            @Override
            protected void onPostExecute(Branch newBranch) {
                // If the activity is already finishing, no screen is opened and no toast is shown.
                if (isFinishing()) {
                    return;
                }

                if (newBranch != null) {
                    if (newBranch.getHasReviews()) {
                        moveToMenuScreenHasReview(newBranch, isOrderCollection);
                    } else {
                        cancelProgressDialog();
                        OpenMenuListener.getIntance().openMenuScreen(newBranch, null, null, isOrderCollection);
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        };

        asyncTask.execute();
    }

    // go to menu screen with review
    private void moveToMenuScreenHasReview(Branch newBranch, boolean isOrderCollection) {
        cancelProgressDialog();
        Collection<LocationMetaData> locationMetaData = newBranch.getLocationMetaDatas();
        Integer reviewCount = null;
        Double averageReviewScore = null;
        if (locationMetaData != null) {
            for (LocationMetaData data : locationMetaData) {
                if (data.getParamName().equals("reviewCount")) {
                    reviewCount = Integer.valueOf(data.getParamValue());
                }

                if (data.getParamName().equals("averageReviewScore")) {
                    averageReviewScore = Double.valueOf(data.getParamValue());
                }
            }
        }
        OpenMenuListener.getIntance().openMenuScreen(newBranch, reviewCount, averageReviewScore, isOrderCollection);
        finish();
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so every result path can
     * call it.
     */
    private void cancelProgressDialog() {
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.cancel();
        }
    }

    /**
     * Picking a suggestion replaces the field text, which runs the TextWatcher and clears latLng;
     * the place lookup that follows sets latLng again only on success. No failure listener is
     * added, so a failed lookup leaves latLng null and the find button shows the toast.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final String placeId = String.valueOf(mAdapter.getItem(position).placeId);

            Task<PlaceBufferResponse> placeResult = Places.getGeoDataClient(SearchPlaceNoGeoBusinessActivity.this).getPlaceById(placeId);

            placeResult.addOnSuccessListener(new OnSuccessListener<PlaceBufferResponse>() {
                @Override
                public void onSuccess(PlaceBufferResponse places) {
                    // The place is the first entry in the response buffer.
                    final Place place = places.get(0);
                    hideKeyboard();

                    latLng = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
                    // The buffer is released only after the coordinates have been copied out of
                    // the place it holds.
                    places.release();
                }
            });

        }
    };

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void hideKeyboard() {
        // Without a focused view there is no window token, so the keyboard is left as is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
