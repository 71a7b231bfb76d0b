/*
 * Keeps one chosen point, latLng, which is fed by three paths: the start extra, the map centre
 * once a user drag or my-location tap settles, and a picked suggestion looked up by place id. A
 * drag end or my-location tap raises userMoved, and only the next camera-idle callback consumes
 * it, so camera moves made by code never overwrite the text. The find button returns the point.
 * The collection and curb-side buttons instead fetch branches off the main thread and hand off to
 * the menu or the store list. Every lifecycle callback is forwarded to the MapView, which it
 * requires.
 */
package evnelia.com.evnelia.placepicker;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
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

/**
 * Map picker: the user drags the map under the centre pin (or picks an autocomplete suggestion) and confirms.
 * Extras in: LATLNG (start point, may be null), COUNTRY_CODE (suggestion filter), TYPE (company type or
 * ADD_ADDRESS / SELECT_ADDRESS_BUSINESS), COMPANY (JSON), HAS_COLLECTION / HAS_CURB_SIDE (restaurant: offer
 * collection instead), PIN_MY_LOCATION (my-location button). Result: RESULT_OK with the LatLng in DATA.
 */
public class SearchPlaceOnMapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback,
        GoogleApiClient.OnConnectionFailedListener, TouchableWrapper.UpdateMapAfterUserInterection {

    /**
     * enableAutoManage below ties this client's connect and disconnect to the activity's
     * lifecycle.
     */
    protected GoogleApiClient mGoogleApiClient;
    private MapView mapView;
    private GoogleMap mMap;
    private AutoCompleteTextView mAutocompleteView;
    private PlaceAutocompleteAdapter mAdapter;
    private Button btnFind, btnOrderCollection, btnOrderCurbSide;
    /**
     * The chosen point comes from LATLNG, the settled map centre after a user move, or a picked
     * suggestion. Null means nothing is chosen yet, and the find button then refuses to return.
     */
    private LatLng latLng;
    private Company company;
    /**
     * pinMyLocation comes from the extra. userMoved is true only between a user-caused move and
     * the camera idle that follows it.
     */
    private boolean pinMyLocation, userMoved;
    private ProgressDialog mProgressBar;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible there.
     */
    private Branch fullBranch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place_on_map);
        btnFind = (Button) findViewById(R.id.btn_find);
        btnOrderCollection = (Button) findViewById(R.id.btn_order_collection);
        btnOrderCurbSide = (Button) findViewById(R.id.btn_order_curb_side);
        btnFind.setOnClickListener(this);
        btnOrderCollection.setOnClickListener(this);
        btnOrderCurbSide.setOnClickListener(this);

        Intent intent = getIntent();
        // The company is only read by getBranches, for its delivery zone type.
        company = new Gson().fromJson(intent.getStringExtra("COMPANY"), Company.class);
        latLng = intent.getParcelableExtra("LATLNG");
        String type = intent.getStringExtra("TYPE");
        pinMyLocation = intent.getBooleanExtra("PIN_MY_LOCATION", false);
        // Portal and restaurant callers get the confirm label; every other type keeps the layout's
        // text.
        if ("PORTAL".equals(type) || "RESTAURANT".equals(type)) {
            btnFind.setText(getResources().getString(R.string.confirm_your_address));
        }
        // Each pickup button is shown only for a restaurant whose extra enables it; otherwise it
        // keeps the layout's visibility.
        if ("RESTAURANT".equals(type)) {
            if (intent.getBooleanExtra("HAS_COLLECTION", false)) {
                btnOrderCollection.setVisibility(View.VISIBLE);
            }
            if (intent.getBooleanExtra("HAS_CURB_SIDE", false)) {
                btnOrderCurbSide.setVisibility(View.VISIBLE);
            }
        }

        // the map sits in a TouchableWrapper, which reports the end of each drag
        TouchableWrapper touchableWrapper = new TouchableWrapper(this);
        mapView = new MapView(this);
        // The wrapper then goes in at index 0 of map_container, beneath the container's other
        // children, and fills it.
        touchableWrapper.addView(mapView);
        ((FrameLayout) findViewById(R.id.map_container)).addView(touchableWrapper, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // MapView needs the saved state here and every later lifecycle call forwarded; the
        // overrides at the end of the class do that.
        mapView.onCreate(savedInstanceState);
        // onMapReady arrives later on the main thread; until then mMap stays null.
        mapView.getMapAsync(this);

        mAutocompleteView = (AutoCompleteTextView) findViewById(R.id.googleplacesearch);
        mGoogleApiClient = new GoogleApiClient
                .Builder(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addApi(com.google.android.gms.location.places.Places.GEO_DATA_API)
                .build();
        // Suggestions are limited to the COUNTRY_CODE country. The bounds are passed as null, so
        // there is no area bias.
        AutocompleteFilter filter = new AutocompleteFilter.Builder().setCountry(intent.getStringExtra("COUNTRY_CODE")).build();
        mAdapter = new PlaceAutocompleteAdapter(this, R.layout.google_places_search_items, mGoogleApiClient, null, filter);
        if (latLng != null) {
            // This is set before setAdapter, so the prefilled address starts no suggestion query.
            // An empty string means no address was found.
            mAutocompleteView.setText(Util.getCompleteAddressString(this, latLng.latitude, latLng.longitude));
        }
        mAutocompleteView.setAdapter(mAdapter);
        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (latLng != null) {
            // Zoom 16 shows streets. Without a start point the camera stays at the map's default.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }
        // setMyLocationEnabled needs the fine-location permission, so the button appears only when
        // that is granted and the extra asks for it.
        if (pinMyLocation && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // Returning false keeps the default behaviour of centring on the user; the
                    // flag makes the resulting idle adopt that point.
                    userMoved = true;
                    return false;
                }
            });
        }
        // the point under the pin becomes the choice once the map stops after the user moved it
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (userMoved) {
                    userMoved = false;
                    // The camera target is the screen centre, where the pin sits. setText with
                    // false skips filtering, so the geocoded text opens no suggestion list.
                    latLng = mMap.getCameraPosition().target;
                    mAutocompleteView.setText(Util.getCompleteAddressString(SearchPlaceOnMapActivity.this,
                            latLng.latitude, latLng.longitude), false);
                }
            }
        });
    }

    @Override
    public void onUpdateMapAfterUserInterection() {
        // This only flags the move; the point is read on the next idle, after any fling has
        // settled.
        userMoved = true;
    }

    @Override
    public void onClick(View view) {
        if (view == btnFind) {
            // Null when the activity started without LATLNG and the user has neither moved the map
            // nor picked a suggestion.
            if (latLng != null) {
                Intent i = new Intent();
                // LatLng is Parcelable, so it travels in the result extra as is.
                i.putExtra("DATA", latLng);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                Toast.makeText(this, getResources().getString(R.string.cant_find_stores), Toast.LENGTH_LONG).show();
            }
        } else {
            // Collection and curb-side both land here; which one was tapped is not passed on.
            getBranches();
        }
    }

    // collection / curb-side instead of delivery: one store opens its menu, several open the store list
    private void getBranches() {
        // Non-cancelable, so the screen stays blocked until onPostExecute cancels it.
        mProgressBar = new ProgressDialog(this);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // Runs off the main thread. With exactly one branch, its full record is also
                    // fetched, and any exception yields null.
                    Collection<Branch> branches = branchService.findBranches(company.getDeliveryZoneType(),
                            "", "", "", "", 597, 15, 0);
                    if (branches.size() == 1) {
                        fullBranch = branchService.findBranchByID(false, branches.iterator().next().getId(), true);
                    }
                    return branches;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // A finishing activity gets no toast and no navigation.
                if (isFinishing()) {
                    return;
                }
                mProgressBar.cancel();
                // Errors are a failed request, or a single branch whose full record could not be
                // loaded. An empty collection is not an error and falls through to the store list.
                if (branches == null || (branches.size() == 1 && fullBranch == null)) {
                    Toast.makeText(SearchPlaceOnMapActivity.this, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // fullBranch is null here when there were zero or several branches.
                if (fullBranch == null) {
                    OrderCollectionListener.getIntance().openSelectStore();
                } else {
                    Integer reviewCount = null;
                    Double averageReviewScore = null;
                    // Review figures come from name/value metadata matched by exact name. Without
                    // reviews or metadata, both stay null and are passed as null.
                    if (fullBranch.getHasReviews() && fullBranch.getLocationMetaDatas() != null) {
                        for (LocationMetaData data : fullBranch.getLocationMetaDatas()) {
                            if (data.getParamName().equals("reviewCount")) {
                                reviewCount = Integer.valueOf(data.getParamValue());
                            }
                            if (data.getParamName().equals("averageReviewScore")) {
                                averageReviewScore = Double.valueOf(data.getParamValue());
                            }
                        }
                    }
                    OpenMenuListener.getIntance().openMenuScreen(fullBranch, reviewCount, averageReviewScore, true);
                }
                // Both hand-offs end this picker without setting a result, so the caller sees
                // RESULT_CANCELED.
                finish();
            }
        }.execute();
    }

    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The adapter row's CharSequence id becomes the String that getPlaceById takes.
            final String placeId = String.valueOf(mAdapter.getItem(position).placeId);
            Places.getGeoDataClient(SearchPlaceOnMapActivity.this).getPlaceById(placeId)
                    .addOnSuccessListener(new OnSuccessListener<PlaceBufferResponse>() {
                        @Override
                        public void onSuccess(PlaceBufferResponse places) {
                            // Only the first place in the response is used.
                            Place place = places.get(0);
                            // The coordinates are copied into a new LatLng before release() frees
                            // the response buffer.
                            latLng = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
                            places.release();
                            // If the map is not ready, the point is still chosen but the camera
                            // stays put. animateCamera leaves userMoved false, so the idle after
                            // it keeps the picked suggestion's text.
                            if (mMap != null) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                            }
                        }
                    });
        }
    };

    /**
     * Connection failures of the auto-managed client are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy reach the MapView before super; start and resume reach it after,
        // mirroring the activity's order.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView adds its own state to this bundle; onCreate hands the same bundle back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
