/*
 * Finds delivery branches for a location, a category or a typed name, fetches them on AsyncTask
 * background threads through BranchService, and shows them in a RecyclerView through OrderAdapter.
 * The search point lives in latitude/longitude. A popup offers the device location, the last
 * searched point or a map picker, and each location change that goes through ends in
 * changeLocation, which empties the status lists and fetches again. Fetch results flow from
 * getBranches into getbranch, which sorts branches by status, sets the open count and rebuilds the
 * adapter through updateBranches, and then into getStores for paging flags and the empty state.
 * Name searches take a separate path, the String overload of getBranches and then
 * updateBranchesSearch. The progress indicator is the static
 * NewSelectStoreGeoLocationDialog.changeProgress, turned on before each request and off in its
 * result handler.
 */
package evnelia.com.evnelia.dialog.order_now.custom_tab.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.FiltersCategoryBusinessDialog;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.order_now.custom_tab.TypeDto;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Acts as its own click listener for the filter and search icons, as the pull-to-refresh listener,
 * and as the OnClick callback handed to every OrderAdapter it builds.
 */
public class DeliveryFragment extends Fragment implements View.OnClickListener,
        OnClick, SwipeRefreshLayout.OnRefreshListener {

    private ProgressBar proBar;
    private TextView tvOpen;
    private TextView tvClose;
    private TextView tvNoStore;
    private TextView tvTitle;
    private NestedScrollView scrStore;

    private TextView tvOffline;
    private TextView tvPreOrder;
    private TextView tvAmountBasket;
    private TextView tvBasket;
    private TextView ao_tv_open_stores;
    private LinearLayout lnBasket;

    private RecyclerView listView;
    private OrderAdapter adapter;

    /**
     * Every branch received since the last refresh or location change; init binds the first
     * adapter to this list, and getbranch appends to it without removing duplicates.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    /**
     * Rebuilt by getbranch in status order: open, pre-order, closed, then offline.
     */
    private Collection<Branch> branchesFilters = new LinkedList<>();
    /**
     * Status lists keep unique entries by equals(); changeLocation replaces them with new empty
     * lists rather than clearing them in place.
     */
    private Collection<Branch> branchesOpen = new LinkedList<>();
    private Collection<Branch> branchesPreOrder = new LinkedList<>();
    private Collection<Branch> branchesClosed = new LinkedList<>();
    private Collection<Branch> branchesOffline = new LinkedList<>();

    /**
     * Not reassigned in this class; both are passed unchanged to each OrderAdapter.
     */
    private String strCity = "";
    private String strArea = "";

    private ImageView imgSearch;
    private EditText edtSearch;
    private TextView tvSearchAgain;
    private RelativeLayout lnSearchBar;

    private LinearLayout dimLayout;

    private ImageView imgBack;

    private ImageView imgCurrentLocCheck, imgLastSearchCheck;
    private TextView tvLastAddress;

    private RelativeLayout lnGeoLocation;


    /**
     * Drops this fragment from the shared static instance list; onDetach does the same, and
     * removing an element that is already gone leaves an ArrayList unchanged.
     */
    public void onDestroy() {
        super.onDestroy();
        getInstances().remove(this);
    }

    public void onDetach() {
        super.onDetach();
        DeliveryFragment.getInstances().remove(this);
    }

    /**
     * Subcategory filter sent with category-based requests; it stays an empty list unless the
     * business-category constructor replaces it.
     */
    private Collection<Integer> listSubCategoryId = new LinkedList<>();

    /**
     * Advances by LIMIT for each non-empty result (0, 20, 40) and is reset to 0 by onRefresh.
     */
    private int offset;
    private static ProgressDialog mProgressBar;
    /**
     * Page size: getStores marks loading as complete when a result has fewer entries than this,
     * and init uses it as the RecyclerView item cache size.
     */
    private int LIMIT = 20;
    private boolean isDataReturned = false;
    private boolean isLoadedAll = false;
    private boolean isRefreshing = false;

    /**
     * Current search point; location changes overwrite it. It is 0.0, 0.0 when a constructor
     * without a LatLng is used.
     */
    private double latitude;
    private double longitude;

    private ImageView imgFilters;
    private BusinessCategory businessCategory;
    /**
     * Point the fragment was opened with; location changes leave it as it is, and whether it is
     * null decides which BranchService request getBranches sends.
     */
    private LatLng latLng;

    private LinearLayout lnNoStores;

    private MainActivity activity;

    private CountDownTimer orderCountDownTimer;
    /**
     * Request code that routes the map picker's result back into onActivityResult.
     */
    public static final int PLACE_PICKER_CITYPOLEGON = 22;

    private NestedScrollView nestedScrollView;

    /**
     * Postcode handed to the adapter; only the LatLng/postcode constructor sets it.
     */
    private String postCodeSearch;

    private String type;
    private TypeDto typeDto;
    private Integer categoryId;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Opens the list for a business category and its subcategories around a point; latLng must be
     * non-null because its coordinates are read at once.
     */
    public DeliveryFragment(BusinessCategory businessCategory, Collection<Integer> listSubCategoryId, LatLng latLng,
                            String typeFragment, TypeDto typeDtoInstance) {
        this.businessCategory = businessCategory;
        this.listSubCategoryId = listSubCategoryId;
        this.latLng = latLng;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        type = typeFragment;
        typeDto = typeDtoInstance;
    }

    /**
     * Opens the list for a point and a postcode, with no category; latLng must be non-null.
     */
    public DeliveryFragment(LatLng latLng, String postCode, String typeFragment, TypeDto typeDtoInstance) {
        this.latLng = latLng;
        type = typeFragment;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.postCodeSearch = postCode;
        typeDto = typeDtoInstance;
    }

    /**
     * Opens the list for a category id alone, so latLng stays null and latitude/longitude stay
     * 0.0. getBranches then sends the delivery-zone request for 0.0, 0.0, because businessCategory
     * is also null.
     */
    public DeliveryFragment(Integer categoryId, String typeFragment, TypeDto typeDtoInstance) {
        this.categoryId = categoryId;
        type = typeFragment;
        typeDto = typeDtoInstance;
    }

    /**
     * Leaves every field at its default, so the first fetch behaves as it does for the category-id
     * constructor with a null category.
     */
    public DeliveryFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be MainActivity; init reads the company, the map-service settings and the
        // cart from it, so it is assigned before init runs.
        activity = ((MainActivity) getActivity());
        View rootView = inflater.inflate(R.layout.fragment_delivery, container, false);
        init(rootView);
        // Load the branches shortly after the view has been created
        new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                getBranches(false, businessCategory != null);
            }
        }.start();
        return rootView;
    }

    /**
     * Appends the batch to branchesAll and files each branch under the first status that matches,
     * checked in the order OPEN, PREORDER, CLOSE, with anything else counted as offline. For
     * example, two open branches and one closed branch add two entries to branchesOpen and one to
     * branchesClosed, and the label reads "2 " plus the lowercased store_open string. openValue
     * counts this batch only, duplicates included. The adapter is rebuilt over this batch even
     * when the batch is empty.
     */
    private void getbranch(Collection<Branch> branches, boolean getBranchFilter) {
        int openValue = 0;
        if (branches.size() > 0) {
            branchesAll.addAll(branches);
            branchesFilters.clear();
            for (Branch branch : branches) {
                boolean isOpen = Util.checkBranchStatus(branch, "OPEN");
                boolean isPreOrder = Util.checkBranchStatus(branch, "PREORDER");
                boolean isClosed = Util.checkBranchStatus(branch, "CLOSE");
                if (isOpen) {
                    if (!branchesOpen.contains(branch)) {
                        branchesOpen.add(branch);
                    }
                    openValue++;
                } else if (isPreOrder) {
                    if (!branchesPreOrder.contains(branch)) {
                        branchesPreOrder.add(branch);
                    }
                } else if (isClosed) {
                    if (!branchesClosed.contains(branch)) {
                        branchesClosed.add(branch);
                    }
                } else {
                    if (!branchesOffline.contains(branch)) {
                        branchesOffline.add(branch);
                    }
                }
            }
            // Only when asked, the filter list is refilled from the status lists so that open
            // branches come first.
            if (getBranchFilter) {
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesPreOrder);
                branchesFilters.addAll(branchesClosed);
                branchesFilters.addAll(branchesOffline);
            }

            // Any exception while setting the label is swallowed, for example getContext()
            // returning null after the fragment has left its activity.
            try {
                ao_tv_open_stores.setText(openValue + " " + getContext().getResources().getString(R.string.store_open).toLowerCase());
            } catch (Exception e) {

            }
        }
        updateBranches(branches);
    }

    /**
     * Looks up the views, builds the location popup and its three choices, creates the first
     * adapter over branchesAll and wires up the search field. The activity field must already be
     * set when this runs.
     */
    private void init(View v) {
        nestedScrollView = v.findViewById(R.id.nested_scroll);
        lnNoStores = v.findViewById(R.id.ln_no_stores);
        ao_tv_open_stores = v.findViewById(R.id.ao_tv_open_stores);
        scrStore = v.findViewById(R.id.scr_store);
        tvTitle = v.findViewById(R.id.tv_title);
        tvOpen = v.findViewById(R.id.tv_open);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        tvClose = v.findViewById(R.id.tv_close);
        listView = v.findViewById(R.id.list_view);
        imgBack = v.findViewById(R.id.img_back);
        tvSearchAgain = v.findViewById(R.id.tv_search_again);
        lnSearchBar = v.findViewById(com.hbb20.R.id.search_bar);
        dimLayout = v.findViewById(R.id.bac_dim_layout);
        tvNoStore = v.findViewById(R.id.tv_no_stores);
        edtSearch = v.findViewById(R.id.edt_search);
        imgFilters = v.findViewById(R.id.img_filters);
        imgSearch = v.findViewById(R.id.img_search);
        listView.setNestedScrollingEnabled(false);
        // Grocery-portal companies get no category filter button.
        if (activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            imgFilters.setVisibility(View.GONE);
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.popup_geolocation, null);
        // Full-screen popup that does not take focus; every option dismisses it and hides the dim
        // overlay.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        tvLastAddress = popupView.findViewById(R.id.tv_last_address);
        // Blocking geocoder lookup of the start coordinates, used as the "last searched" label.
        tvLastAddress.setText(getCompleteAddressString(latitude, longitude));
        imgCurrentLocCheck = popupView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck = popupView.findViewById(R.id.img_last_search_check);
        LinearLayout lnCurrentLoc = popupView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearched = popupView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewAddress = popupView.findViewById(R.id.ln_new_address);

        // The current-location option is shown only when the activity enables pin-my-location.
        if (!activity.storeSearchPinMyLocation) {
            lnCurrentLoc.setVisibility(View.GONE);
        }

        lnCurrentLoc.setOnClickListener(view -> {
            popupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // A refetch happens only when current location is not already the selected option,
            // which its visible check mark shows.
            if (imgCurrentLocCheck.getVisibility() == View.GONE)
                getLocationPermission();
        });

        lnLastSearched.setOnClickListener(view -> {
            popupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // Restores the search point to the point the fragment was opened with before the list
            // is reloaded.
            if (latLng != null) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));
            }
            // Switches the check mark and reloads only when last search was not already selected.
            if (imgLastSearchCheck.getVisibility() == View.GONE) {
                imgCurrentLocCheck.setVisibility(View.GONE);
                imgLastSearchCheck.setVisibility(View.VISIBLE);
                changeLocation();
            }
        });

        lnNewAddress.setOnClickListener(view -> {
            popupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // In the autocomplete_only and zipcode2_no_geo modes (case-insensitive), choosing a
            // new address only closes the popup.
            if (!activity.storeSearchMapService.equalsIgnoreCase("autocomplete_only") && !activity.storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo"))
                getPermissionNewAddress();
        });

        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // First adapter, bound to branchesAll; updateBranches and updateBranchesSearch later
        // replace it with adapters over each result.
        adapter = new OrderAdapter(activity, branchesAll, activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        final GridLayoutManager manager = new GridLayoutManager(activity, 1);
        listView.setLayoutManager(manager);
        listView.setHasFixedSize(true);
        // Keeps up to one page (20) of off-screen rows built.
        listView.setItemViewCacheSize(LIMIT);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Stable ids let the RecyclerView keep row views across notifyDataSetChanged.
        adapter.setHasStableIds(true);
        listView.setAdapter(adapter);

        // The keyboard's search action runs a name search when text is present and otherwise
        // reloads the full list; returning true consumes the action.
        edtSearch.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (edtSearch.getText().toString().length() > 0) {
                    getBranches(edtSearch.getText().toString());
                } else {
                    getBranches(false, businessCategory != null);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Shows the basket bar only when the cart has items; the badge shows total quantity, not line
     * count, so lines with quantities 2 and 3 show "5". The price is the cart value passed through
     * the company's currency formatter.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            int amount = 0;
            for (OrderItem orderItem : activity.shoppingCart.getItems()) {
                amount += orderItem.getQuantity();
            }
            tvAmountBasket.setText(amount + "");
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first geocoder result, joins its address lines with newlines and then strips every
     * newline, so lines "A St 1" and "Town" become "A St 1Town". Any exception is printed and
     * gives an empty string.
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
        return strAdd.replace("\n", "");
    }

    /**
     * Set by both permission flows, and read only inside onRequestPermissionsResult to pick the
     * next step.
     */
    private boolean mLocationPermissionGranted = false;
    /**
     * The two request codes tell onRequestPermissionsResult which flow to resume: the
     * device-location reload or the new-address map picker.
     */
    public final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 11;
    public final static int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 33;

    /**
     * With fine location already granted this goes straight on; otherwise the flow resumes in
     * onRequestPermissionsResult under the add-address code.
     */
    private void getPermissionNewAddress() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getLocationNewAddress();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);
        }
    }

    /**
     * Centers the map picker on the device when GPS can give a location; otherwise falls back to
     * the coordinates of the first branch returned by findBranchesByCompanyId.
     */
    private void getLocationNewAddress() {
        GPSTracker gpsTracker = new GPSTracker(activity);
        if (!gpsTracker.canGetLocation()) {
            findBranchesByCompanyId();
        } else {
            openMapPicker(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()));
        }
    }

    /**
     * Fetches branches off the main thread to find a start point for the map picker; a failed
     * request is printed and returns null.
     */
    private void findBranchesByCompanyId() {
        NewSelectStoreGeoLocationDialog.changeProgress(true);
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                Collection<Branch> branches = null;
                try {
                    branches = branchService.findBranchesByCompanyId(597, DeliveryFragment.this.activity.company.getCompanyType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return branches;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // The result can arrive after the fragment has left its activity, when
                // getResources() would throw, so it is dropped.
                if (!isAdded()) {
                    return;
                }
                if (branches != null) {
                    if (branches.size() > 0) {
                        NewSelectStoreGeoLocationDialog.changeProgress(false);
                        // First branch in the collection's iteration order.
                        Branch branch = (Branch) branches.toArray()[0];
                        LatLng latLng;
                        // Missing, blank or non-numeric coordinates give a null point, and the
                        // picker still opens with it.
                        if (branch.getLatitude() == null || branch.getLongitude() == null || branch.getLatitude().equals("") || branch.getLongitude().equals("")
                                || Util.convertToDouble(branch.getLatitude()) == null || Util.convertToDouble(branch.getLongitude()) == null) {
                            latLng = null;
                        } else {
                            latLng = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                        }
                        openMapPicker(latLng);
                    } else {
                        NewSelectStoreGeoLocationDialog.changeProgress(false);
                        Toast.makeText(DeliveryFragment.this.activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    NewSelectStoreGeoLocationDialog.changeProgress(false);
                    Toast.makeText(DeliveryFragment.this.activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Starts the map picker with the start point (possibly null), the company's country code or ""
     * when unknown, and the company type; the chosen point comes back through onActivityResult
     * under PLACE_PICKER_CITYPOLEGON.
     */
    private void openMapPicker(LatLng latLng) {
        Intent intent = new Intent(activity, SearchPlaceOnMapActivity.class);
        intent.putExtra("LATLNG", latLng);
        intent.putExtra("COUNTRY_CODE", activity.company != null && activity.company.getCompanyLocale() != null && activity.company.getCompanyLocale().getCountry() != null ? activity.company.getCompanyLocale().getCountry() : "");
        intent.putExtra("TYPE", activity.company.getCompanyType());
        startActivityForResult(intent, PLACE_PICKER_CITYPOLEGON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful map-picker result is used; it carries the chosen LatLng under "DATA".
        // The local latLng hides the field, so only latitude/longitude move, and the "last
        // searched" label and title both show the new address.
        if (requestCode == DeliveryFragment.PLACE_PICKER_CITYPOLEGON) {
            if (resultCode == Activity.RESULT_OK) {
                LatLng latLng = data.getParcelableExtra("DATA");
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));
                tvLastAddress.setText(getCompleteAddressString(latitude, longitude));
                imgCurrentLocCheck.setVisibility(View.GONE);
                imgLastSearchCheck.setVisibility(View.VISIBLE);
                changeLocation();
            }
        }
    }

    /**
     * Swaps in new empty lists, hides the section headers and detaches the adapter so no old rows
     * show while the request runs, then reloads. tvPreOrder and tvOffline are null-checked because
     * init does not look them up.
     */
    private void changeLocation() {
        branchesOpen = new LinkedList<>();
        branchesPreOrder = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        branchesOffline = new LinkedList<>();
        branchesAll = new LinkedList<>();
        tvOpen.setVisibility(View.GONE);
        if (tvPreOrder != null) {
            tvPreOrder.setVisibility(View.GONE);
        }
        tvClose.setVisibility(View.GONE);
        if (tvOffline != null) {
            tvOffline.setVisibility(View.GONE);
        }
        // The reload rebuilds the adapter through getbranch/updateBranches.
        listView.setAdapter(null);
        if (businessCategory != null) {
            getBranches(false, true);
        } else {
            getBranches(false, false);
        }
    }

    /**
     * With the permission granted this reloads from the device location; otherwise the flow
     * resumes in onRequestPermissionsResult under the fine-location code.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // One permission is requested per call, so only the first grant result is checked; an
        // empty result array, which a cancelled dialog can produce, counts as denied and shows
        // response_error.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getDeviceLocation();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getLocationNewAddress();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
            break;


        }
    }

    /**
     * Without a GPS fix this only shows the settings alert and keeps the current point; with a fix
     * it retitles the list "current location", moves the check mark and reloads.
     */
    private void getDeviceLocation() {
        GPSTracker gpsTracker = new GPSTracker(getActivity());
        if (!gpsTracker.canGetLocation()) {
            gpsTracker.showSettingsAlert();
        } else {
            tvTitle.setText(activity.getResources().getString(R.string.current_location));
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();
            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);
            changeLocation();
        }
    }

    /**
     * Shows progress unless isLoadMore is set, then fetches on a background thread. The category
     * request is used when isFromBusiness is set or latLng is non-null. For example, a category-id
     * fragment has a null businessCategory and a null latLng, so it sends the delivery-zone
     * request with 0.0, 0.0.
     */
    private void getBranches(final boolean isLoadMore, boolean isFromBusiness) {
        isDataReturned = false;
        if (!isLoadMore) {
            NewSelectStoreGeoLocationDialog.changeProgress(true);
        }
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                Collection<Branch> branches = null;
                try {
                    if (isFromBusiness || latLng != null) {
                        // Category comes from businessCategory when present, else categoryId,
                        // which may be null. The point sent is the current latitude/longitude, and
                        // only when latLng is non-null.
                        branches = branchService.findBranches(activity.company.getId(), businessCategory != null ? businessCategory.getId() : categoryId,
                                listSubCategoryId, latLng != null ? new LatLng(latitude, longitude) : null, activity.company.getDeliveryZoneType(), false);
                    } else {
                        branches = branchService.findBranches(activity.company.getDeliveryZoneType(), latitude, longitude, 597);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return branches;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // A non-empty result goes through getbranch and then getStores; those two calls
                // and the swipe spinner's reset happen only on this path. An empty result shows
                // the no-stores panel only when nothing was loaded before. Its message depends on
                // the delivery zone type: ZIPCODE, ZIPCODE2, CITYAREA, or the by-name text for
                // anything else.
                if (branches != null) {
                    if (branches.size() > 0) {
                        getbranch(branches, true);
                        getStores(branches);
                        NewSelectStoreGeoLocationDialog.changeProgress(false);
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        if (branchesAll.size() == 0) {
                            lnNoStores.setVisibility(View.VISIBLE);
                            if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                            } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                            } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                            } else {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                            }
                            NewSelectStoreGeoLocationDialog.changeProgress(false);
                        } else {
                            NewSelectStoreGeoLocationDialog.changeProgress(false);
                        }
                    }
                } else {
                    // A null result means the request threw; progress is cleared and a plain error
                    // toast is shown.
                    if (!isLoadMore) {
                        NewSelectStoreGeoLocationDialog.changeProgress(false);
                    }
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    NewSelectStoreGeoLocationDialog.changeProgress(false);
                }
            }
        }.execute();
    }

    /**
     * getBranches calls this only with a non-empty batch, after getbranch has installed the new
     * adapter. A batch below LIMIT marks loading as complete, so 12 branches set isLoadedAll and
     * 20 do not.
     */
    private void getStores(Collection<Branch> branches) {
        if (branches.size() > 0) {
            offset += LIMIT;
            isLoadedAll = branches.size() < LIMIT ? true : false;
            isDataReturned = true;
            isRefreshing = false;
            lnNoStores.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            NewSelectStoreGeoLocationDialog.changeProgress(false);
        } else {
            // The empty-result path repeats getBranches' no-stores message, chosen by delivery
            // zone type.
            if (branchesAll.size() == 0) {
                isDataReturned = true;
                lnNoStores.setVisibility(View.VISIBLE);
                if (activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                } else if (activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                } else {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                }
                NewSelectStoreGeoLocationDialog.changeProgress(false);
            } else {
                NewSelectStoreGeoLocationDialog.changeProgress(false);
            }
        }
    }

    /**
     * Name search for the typed text, filtered by the same category and subcategories. It sends
     * the original latLng, not the current latitude/longitude.
     */
    private void getBranches(final String name) {
        NewSelectStoreGeoLocationDialog.changeProgress(true);
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                Collection<Branch> branches = null;
                try {
                    branches = branchService.findBranches(activity.company.getId(), businessCategory != null ? businessCategory.getId() : categoryId,
                            listSubCategoryId, latLng, activity.company.getDeliveryZoneType(), name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return branches;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // Progress is cleared in every outcome; an empty result keeps the current list and
                // only shows a toast.
                if (branches != null) {
                    if (branches.size() > 0) {
                        updateBranchesSearch(branches);
                    } else {
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.no_restaurant_for_name),
                                Toast.LENGTH_SHORT).show();
                    }
                    NewSelectStoreGeoLocationDialog.changeProgress(false);
                } else {
                    NewSelectStoreGeoLocationDialog.changeProgress(false);
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Shows search results in a new adapter that is forced to the delivery type, and leaves
     * branchesAll and the status lists as they are. The label counts OPEN entries among the
     * results, so 5 results with 3 open read "3 " plus store_open.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {
        listView.setAdapter(null);
        typeDto = new TypeDto(activity.getResources().getString(R.string.storeinfo_delivery), "DELIVERY");
        type = activity.getResources().getString(R.string.storeinfo_delivery);
        adapter = new OrderAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        listView.setAdapter(adapter);
        isLoadedAll = true;
        isDataReturned = true;
        int openValue = 0;
        isRefreshing = false;
        if (branches.size() > 0) {
            for (int i = 0; i < branches.size(); i++) {
                boolean isOpen = Util.checkBranchStatus(((Branch) branches.toArray()[i]), "OPEN");
                if (isOpen) {
                    openValue++;
                }
            }
        }

        try {
            ao_tv_open_stores.setText(openValue + " " + getContext().getResources().getString(R.string.store_open).toLowerCase());
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        // The back icon and the search-again text do nothing here; init registers only the filter
        // and search icons with this listener.
        if (v == imgBack || v == tvSearchAgain) {

        } else if (v == lnBasket) {
            BasketDialog orderCompoundDialog = new BasketDialog(activity.shoppingCart);
            orderCompoundDialog.show(getChildFragmentManager(), "");
        } else if (v == imgFilters) {
            // Opens the category filter with -1, an empty selection and the store point held by
            // NewSelectStoreGeoLocationDialog.
            FiltersCategoryBusinessDialog filtersCategoryBusinessDialog = new FiltersCategoryBusinessDialog(-1, new LinkedList<>(), NewSelectStoreGeoLocationDialog.getLatLngStore());
            filtersCategoryBusinessDialog.show(getChildFragmentManager(), "");
        } else if (v == imgSearch) {
            // An empty search field shows a prompt instead of sending a request.
            if (edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears branchesAll and the paging offset, then reloads the current point. The status lists
     * are kept, and their contains checks stop repeats in them.
     */
    @Override
    public void onRefresh() {
        branchesAll.clear();
        offset = 0;
        swipeRefreshLayout.setRefreshing(true);
        getBranches(false, businessCategory != null);
    }

    /**
     * Part of the OnClick interface; no action is needed here.
     */
    @Override
    public void setOnClick(int noItems) {

    }

    /**
     * One list shared by all instances; onDestroy and onDetach remove this fragment from it.
     */
    public static List<DeliveryFragment> getInstances() {
        return instances;
    }

    private static List<DeliveryFragment> instances = new ArrayList<>();

    /**
     * Replaces the adapter with one over the given collection and marks loading as complete and
     * data as returned.
     */
    public void updateBranches(Collection<Branch> branches) {
        listView.setAdapter(null);
        adapter = new OrderAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        listView.setAdapter(adapter);
        isLoadedAll = true;
        isDataReturned = true;
        isRefreshing = false;
    }
}
