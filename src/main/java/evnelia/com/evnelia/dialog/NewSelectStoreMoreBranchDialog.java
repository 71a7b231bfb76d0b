/*
 * Shows a full-screen dialog that lists stores (branches) near a chosen location, fetching them
 * from BranchService on background AsyncTasks and showing them through an OrderAdapter in a
 * RecyclerView. A popup lets the user pick the location: the device position, the last searched
 * point, or a point chosen in a map-picker activity. Each of these ends in changeLocation, which
 * resets the branch lists and reloads. Loaded results pass through getbranch, which sorts branches
 * into status buckets and updates the open-store count, and then through getStores, which sets the
 * paging flags and refreshes the adapter. Name search and the public updateBranches replace the
 * adapter outright, and live dialogs are tracked in a static list exposed by getInstances.
 */
package evnelia.com.evnelia.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.order_now.custom_tab.TypeDto;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OnClick;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OrderAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

/**
 * Acts as its own click listener for the filter and search icons, as the pull-to-refresh handler,
 * and as the OnClick callback handed to every OrderAdapter it creates.
 */
public class NewSelectStoreMoreBranchDialog extends DialogFragment implements View.OnClickListener, OnClick, SwipeRefreshLayout.OnRefreshListener {
    private ImageView imgBack;
    private TextView tvTitle;
    private RecyclerView listView;
    private LinearLayout dimLayout;
    private TextView tvAmountBasket;
    private LinearLayout lnBasket;
    private TextView tvBasket;
    private MainActivity activity;
    private TextView tvOpen;
    private TextView tvPreOrder;
    private TextView tvClose;
    private OrderAdapter adapter;
    /**
     * Holds every branch received since the last reset, in arrival order. The adapters built in
     * init and changeLocation receive this collection, so getbranch appends to it before the
     * adapter is notified.
     */
    private Collection<Branch> branchesAll = new LinkedList<Branch>();
    /**
     * Cleared on every non-empty getbranch call and, when getFromArea is true, refilled as open,
     * then pre-order, then closed, then offline branches.
     */
    private Collection<Branch> branchesFilters = new LinkedList<Branch>();
    private Integer categoryId;
    /**
     * The four status buckets keep a branch at most once each, because getbranch checks contains
     * before adding. A branch goes into only one bucket per call, chosen in the order OPEN,
     * PREORDER, CLOSE, else offline.
     */
    private Collection<Branch> branchesOpen = new LinkedList<Branch>();
    private Collection<Branch> branchesPreOrder = new LinkedList<Branch>();
    private Collection<Branch> branchesClosed = new LinkedList<Branch>();
    private Collection<Branch> branchesOffline = new LinkedList<Branch>();
    private TextView tvOffline;
    private String postCodeSearch;
    private String strCity = "";
    private String strArea = "";
    private CountDownTimer orderCountDownTimer;
    private TextView tvLastAddress;
    private ImageView imgCurrentLocCheck;
    private ImageView imgLastSearchCheck;
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 11;
    private boolean mLocationPermissionGranted = false;
    /**
     * The point used by the location query and by reverse geocoding. It is overwritten by GPS, by
     * the map-picker result or by the last-searched entry.
     */
    private double latitude;
    private double longitude;
    private BusinessCategory businessCategory;
    private EditText edtSearch;
    private ImageView imgSearch;
    private ImageView imgFilters;
    private Collection<Integer> listSubCategoryId = new LinkedList<Integer>();
    /**
     * Rebuilt from latitude and longitude in changeLocation. It is the point passed to the
     * category-based findBranches call.
     */
    private LatLng latLngPicker;
    /**
     * Page size. getStores compares each result's size against it to decide whether more pages may
     * exist.
     */
    private int LIMIT = 20;
    private int offset;
    private NestedScrollView nestedScrollView;
    /**
     * The location given to a constructor. The "last searched" popup entry restores it, and
     * getBranches uses it together with isBusiness to pick which query to run.
     */
    private LatLng latLng;
    private TextView tvSearchAgain;
    private RelativeLayout lnSearchBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * isDataReturned and isLoadedAll together gate paging: both scroll listeners request more only
     * when data has come back and not everything is loaded. getBranches clears isDataReturned at
     * its start, so no further page is requested while a request is in flight.
     */
    private boolean isDataReturned = false;
    private boolean isLoadedAll = false;
    private boolean isRefreshing = false;
    private LinearProgressIndicator ao_linear_progress;
    private LinearLayout lnNoStores;
    private TextView ao_tv_open_stores;
    private NestedScrollView scrStore;
    private RelativeLayout lnGeoLocation;
    private TextView tvNoStore;
    private TypeDto typeDto;
    private String type;
    private MaterialToolbar frTitle;
    private LinearProgressIndicator mProgressBar;
    /**
     * Static registry of dialogs between onCreate and onDestroy or onDetach, shared by all
     * instances of this class.
     */
    private static List<NewSelectStoreMoreBranchDialog> instances = new ArrayList<>();
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 33;
    /**
     * Request code for the map-picker activity, matched in onActivityResult.
     */
    public static final int PLACE_PICKER_CITYPOLEGON = 22;

    /**
     * Android recreates fragments through a public no-argument constructor. In that case every
     * field keeps its declared default.
     */
    public NewSelectStoreMoreBranchDialog() {
    }

    public NewSelectStoreMoreBranchDialog(Integer categoryId, String type, TypeDto typeDto) {
        this.categoryId = categoryId;
        this.type = type;
        this.typeDto = typeDto;
    }

    public NewSelectStoreMoreBranchDialog(LatLng latLng) {
        this.latLng = latLng;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.typeDto = typeDto;
    }

    public NewSelectStoreMoreBranchDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    /**
     * The picked point is stored in latLng, latitude and longitude. The latLngPicker field is only
     * filled later by changeLocation.
     */
    public NewSelectStoreMoreBranchDialog(BusinessCategory businessCategory,
                                          Collection<Integer> listSubCategoryId,
                                          LatLng latLngPicker,
                                          String type,
                                          TypeDto typeDto) {
        this.businessCategory = businessCategory;
        this.listSubCategoryId = listSubCategoryId;
        this.latLng = latLngPicker;
        this.latitude = latLngPicker.latitude;
        this.longitude = latLngPicker.longitude;
        this.type = type;
        this.typeDto = typeDto;
    }

    public NewSelectStoreMoreBranchDialog(LatLng latLng, String postCodeSearch, String type, TypeDto typeDto) {
        this.latLng = latLng;
        this.type = type;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.postCodeSearch = postCodeSearch;
        this.typeDto = typeDto;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        // Pairs with the removals in onDestroy and onDetach. List.remove on an element that is
        // already gone just returns false, so removing it twice does no harm.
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
        // Only the stored timer is cancelled here. The delay started in onCreateView is not kept
        // in this field.
        if (orderCountDownTimer != null) {
            orderCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the window
        // animation is set only when a dialog exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the host to be MainActivity; the cast throws for any other activity. Later code
        // reads company, shoppingCart and the store-search settings from it.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_new_select_store, container, false);
        init(view);
        // Runs as a one-shot delay of 300 ms. Because the 1000 ms interval is longer than the
        // total time, onFinish is the only callback that does any work. It then runs the first
        // load, taking the category path when a businessCategory was given.
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                getBranches(false, businessCategory != null);
            }
        }.start();
        return view;
    }



    /**
     * Merges one response into the shared lists. It adds to branchesAll without checking for
     * duplicates, files each branch into a status bucket, optionally rebuilds branchesFilters, and
     * then recounts open branches across all of branchesAll. An empty collection leaves everything
     * untouched.
     */
    private void getbranch(Collection<Branch> branches, boolean getFromArea) {
        if (branches.size() > 0) {
            branchesAll.addAll(branches);
            branchesFilters.clear();
            for (Branch branch : branches) {
                // All three status checks run, but the if-chain gives OPEN priority, then
                // PREORDER, then CLOSE. A branch that matches none of them is treated as offline.
                boolean isOpen = Util.checkBranchStatus(branch, "OPEN");
                boolean isPreOrder = Util.checkBranchStatus(branch, "PREORDER");
                boolean isClosed = Util.checkBranchStatus(branch, "CLOSE");
                if (isOpen) {
                    if (!branchesOpen.contains(branch)) {
                        branchesOpen.add(branch);
                    }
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
            // Because the buckets keep branches from earlier pages, branchesFilters ends up
            // covering every branch loaded so far, grouped by status rather than in arrival order.
            if (getFromArea) {
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesPreOrder);
                branchesFilters.addAll(branchesClosed);
                branchesFilters.addAll(branchesOffline);
            }
            // Counts over all loaded branches, not just this page. For example, if branchesAll
            // holds 5 branches and 2 are OPEN, the label reads "2 " followed by the lower-cased
            // store_open string.
            int openCount = 0;
            for (int i = 0; i < branchesAll.size(); i++) {
                boolean isOpen = Util.checkBranchStatus(((Branch) branchesAll.toArray()[i]), "OPEN");
                if (isOpen) {
                    openCount++;
                }

                // The label is written once, on the last index, so it shows the final count.
                // branchesAll is never empty here, because this call has just added at least one
                // branch to it.
                if (branchesAll.size() - 1 == i) {
                    ao_tv_open_stores.setText(openCount + " " + getContext().getResources().getString(R.string.store_open).toLowerCase());
                }
            }
        }
    }


    /**
     * Binds the views and wires the listeners: the location popup, the search field, the paging
     * scroll listeners and the adapter. It must run before any load, because getbranch and
     * getStores touch views found here.
     */
    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        ao_linear_progress = view.findViewById(R.id.ao_linear_progress);
        lnNoStores = view.findViewById(R.id.ln_no_stores);
        ao_tv_open_stores = view.findViewById(R.id.ao_tv_open_stores);
        scrStore = view.findViewById(R.id.scr_store);
        tvTitle = view.findViewById(R.id.tv_title);
        tvOpen = view.findViewById(R.id.tv_open);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        tvClose = view.findViewById(R.id.tv_close);
        listView = view.findViewById(R.id.list_view);
        imgBack = view.findViewById(R.id.img_back);
        tvSearchAgain = view.findViewById(R.id.tv_search_again);
        lnSearchBar = view.findViewById(com.hbb20.R.id.search_bar);
        dimLayout = view.findViewById(R.id.bac_dim_layout);
        tvNoStore = view.findViewById(R.id.tv_no_stores);
        lnBasket = view.findViewById(R.id.ln_basket);
        tvBasket = view.findViewById(R.id.tv_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        lnGeoLocation = view.findViewById(R.id.ln_geo_location);
        edtSearch = view.findViewById(R.id.edt_search);
        imgFilters = view.findViewById(R.id.img_filters);
        imgSearch = view.findViewById(R.id.img_search);
        listView.setNestedScrollingEnabled(false);
        nestedScrollView = view.findViewById(R.id.nested_scroll);
        // Grocery-portal companies get no filter button, so FiltersCategoryBusinessDialog cannot
        // be opened from this screen for them.
        if (activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            imgFilters.setVisibility(View.GONE);
        }

        // The chat button is hidden, but its listener is still set and would open a messaging
        // screen with the chat engine if the button were made visible.
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity.builder()
                        .withEngines(ChatEngine.engine())
                        .show(activity);
            }
        });

        // Inflate the custom layout/view
        View customView = getLayoutInflater().inflate(R.layout.popup_geolocation, null);


        // Initialize a new instance of popup window
        PopupWindow mPopupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                false
        );

        // Reverse-geocodes the constructor's coordinates. When no LatLng constructor ran, both
        // values are still 0.0.
        tvLastAddress = customView.findViewById(R.id.tv_last_address);
        tvLastAddress.setText(getCompleteAddressString(latitude, longitude));
        imgCurrentLocCheck = customView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck = customView.findViewById(R.id.img_last_search_check);
        LinearLayout lnCurrentLoc = customView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearchedLoc = customView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewLoc = customView.findViewById(R.id.ln_new_address);
        // The "current location" entry is removed from the popup unless the host enables pinning
        // the device location.
        if (!activity.storeSearchPinMyLocation) {
            lnCurrentLoc.setVisibility(View.GONE);
        }

        lnCurrentLoc.setOnClickListener(v -> {
            mPopupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // Runs the permission and GPS flow only when current location is not already the
            // active choice, that is, when its check mark is hidden.
            if (imgCurrentLocCheck.getVisibility() == View.GONE) {
                getLocationPermission();
            }
        });

        lnLastSearchedLoc.setOnClickListener(v -> {
            mPopupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // Restores the constructor location, if there is one. The list reloads only when the
            // last-search entry was not already selected.
            if (latLng != null) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));
            }
            if (imgLastSearchCheck.getVisibility() == View.GONE) {
                imgCurrentLocCheck.setVisibility(View.GONE);
                imgLastSearchCheck.setVisibility(View.VISIBLE);
                changeLocation();
            }

        });

        lnNewLoc.setOnClickListener(v -> {
            mPopupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // The new-address flow starts only for map services other than "autocomplete_only" and
            // "zipcode2_no_geo". For those two values, tapping the entry just closes the popup.
            if (!activity.storeSearchMapService.equalsIgnoreCase("autocomplete_only")
                    && !activity.storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo")) {
                getPermissionNewAddress();
            }
        });

        // Toggles the popup below the location bar. The dim layer is shown and hidden in step with
        // it, so every path that dismisses the popup also hides the dim layer.
        lnGeoLocation.setOnClickListener(v -> {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
            } else {
                mPopupWindow.showAsDropDown(v);
                dimLayout.setVisibility(View.VISIBLE);
            }
        });

        imgBack.setOnClickListener(v ->
                dismiss()
        );
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // Replaces whatever type and typeDto a constructor set with the delivery values. Every
        // adapter created later uses these.
        typeDto = new TypeDto(activity.getResources().getString(R.string.storeinfo_delivery), "DELIVERY");
        type = activity.getResources().getString(R.string.storeinfo_delivery);
        adapter = new OrderAdapter(activity, branchesAll,
                activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        GridLayoutManager manager = new GridLayoutManager(activity, 1);
        listView.setLayoutManager(manager);
        // Clears all item decorations so that none from an earlier setup stay on the list.
        while (listView.getItemDecorationCount() > 0) {
            listView.removeItemDecorationAt(0); // remove the first decoration
        }
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setAdapter(adapter);
        listView.setHasFixedSize(false);
        // The keyboard search action runs a name search when the field has text. With an empty
        // field it reloads through the category path, because isBusiness is passed as true.
        edtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (edtSearch.getText().toString().length() > 0) {
                    getBranches(edtSearch.getText().toString());
                } else {
                    getBranches(false, true);
                }
                return true;
            }
            return false;
        });
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Detects the bottom of the scroll view while scrolling down. For example, with a
                // child 2400 px tall and a viewport of 1600 px, any scrollY of 800 or more counts
                // as the end.
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    if ((scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) &&
                            scrollY > oldScrollY) {
                        if (!listView.canScrollVertically(1)) {
                            if (isDataReturned && !isLoadedAll) {
                                getBranches(true, businessCategory != null);
                            }
                        }
                    }
                }
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Triggers a further page when the list itself can no longer scroll down. It also
                // turns on the progress bar in NewSelectStoreGeoLocationDialog through its static
                // changeProgress.
                if (!recyclerView.canScrollVertically(1)) {
                    if (isDataReturned && !isLoadedAll) {
                        NewSelectStoreGeoLocationDialog.changeProgress(true);
                        getBranches(true, businessCategory != null);
                    }
                }
            }
        });
    }

    /**
     * Shows the basket bar only when the cart has items. The badge shows the summed quantities,
     * for example lines of 2 and 3 give "5", and the label shows the cart value formatted in the
     * company currency.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            int amount = 0;
            for (OrderItem orderItem : activity.shoppingCart.getItems()) {
                amount += orderItem.getQuantity();
            }
            tvAmountBasket.setText("" + amount);
            tvBasket.setText(Util.convertStringCurrencyFomatter(
                    activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }


    /**
     * Takes the first geocoder result and joins all of its address lines. Any exception is logged
     * and leaves the result empty, so a failed lookup yields an empty string.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            // A non-null but empty list makes get(0) throw, which the catch absorbs, so the method
            // returns "" in that case too.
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
        // Lines are joined with "\n" and then every "\n" is stripped, so lines "A" and "B" become
        // "AB".
        return strAdd.replace("\n", "");
    }

    /**
     * Uses its own request code, 33, so that onRequestPermissionsResult resumes the new-address
     * flow rather than the current-location flow.
     */
    private void getPermissionNewAddress() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getLocationNewAddress();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);
        }
    }

    /**
     * With a GPS fix, the map picker opens centred on the device. Without one, it falls back to
     * fetching branches and centring the picker on the first branch.
     */
    private void getLocationNewAddress() {
        GPSTracker gps = new GPSTracker(activity);
        // check if GPS enabled
        if (!gps.canGetLocation()) {
            findBranchesByCompanyId();
        } else {
            LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
            openMapPicker(latLng);
        }
    }

    /**
     * Returns early when init has not yet bound the progress bar. The VISIBLE or GONE change is
     * paired with show or hide so that the indicator's animation and its layout space stay in
     * step.
     */
    private void changeProgress(boolean isProgress) {
        if (ao_linear_progress == null) {
            return;
        }
        if (isProgress) {
            ao_linear_progress.setVisibility(View.VISIBLE);
            ao_linear_progress.show();
        } else {
            ao_linear_progress.hide();
            ao_linear_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the company's branches in the background. On success it opens the picker at the
     * first branch, and on a null or empty result it shows a response error.
     */
    private void findBranchesByCompanyId() {
        changeProgress(true);
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    return branchService.findBranchesByCompanyId(597,
                            activity.company.getCompanyType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // Fragment.getResources needs an attached fragment, so a result that arrives after
                // the dialog is gone is dropped here.
                if (!isAdded()) {
                    return;
                }
                if (branches != null) {
                    if (branches.size() > 0) {
                        changeProgress(false);
                        Branch branch = (Branch) branches.toArray()[0];
                        LatLng branchLatLng = null;
                        // Uses the branch coordinates only when both are present, non-empty and
                        // convertible to double. Otherwise null is passed, and the picker opens
                        // without a starting point.
                        if (branch.getLatitude() != null && branch.getLongitude() != null
                                && !branch.getLatitude().equals("") && !branch.getLongitude().equals("")
                                && Util.convertToDouble(branch.getLatitude()) != null
                                && Util.convertToDouble(branch.getLongitude()) != null) {
                            branchLatLng = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                        }
                        openMapPicker(branchLatLng);
                    } else {
                        changeProgress(false);
                        Toast.makeText(activity, getResources().getString(R.string.response_error),
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    changeProgress(false);
                    Toast.makeText(activity, getResources().getString(R.string.response_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Passes the start point, the company's country code ("" when the company locale chain has any
     * null) and the company type. The result comes back to onActivityResult under
     * PLACE_PICKER_CITYPOLEGON.
     */
    private void openMapPicker(LatLng latLng) {
        Intent i = new Intent(activity, SearchPlaceOnMapActivity.class);
        i.putExtra("LATLNG", latLng);
        i.putExtra("COUNTRY_CODE", activity.company != null &&
                activity.company.getCompanyLocale() != null &&
                activity.company.getCompanyLocale().getCountry() != null ?
                activity.company.getCompanyLocale().getCountry() : "");
        i.putExtra("TYPE", activity.company.getCompanyType());
        startActivityForResult(i, PLACE_PICKER_CITYPOLEGON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies only a successful picker result. It reads the chosen point from the "DATA"
        // extra, updates both address labels, marks last-search as selected and reloads.
        if (requestCode == PLACE_PICKER_CITYPOLEGON && resultCode == Activity.RESULT_OK) {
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

    /**
     * Resets all branch lists to new instances, rebuilds latLngPicker from the current
     * coordinates, and binds a new adapter to the fresh branchesAll. Only then does it reload, so
     * the first page of the new location is not mixed with old results.
     */
    private void changeLocation() {
        branchesOpen = new LinkedList<Branch>();
        branchesPreOrder = new LinkedList<Branch>();
        branchesClosed = new LinkedList<Branch>();
        branchesOffline = new LinkedList<Branch>();
        branchesAll = new LinkedList<Branch>();
        latLngPicker = new LatLng(latitude, longitude);
        tvOpen.setVisibility(View.GONE);
        // tvPreOrder and tvOffline are not bound in init, so they are null-checked before use.
        if (tvPreOrder != null) {
            tvPreOrder.setVisibility(View.GONE);
        }
        tvClose.setVisibility(View.GONE);
        if (tvOffline != null) {
            tvOffline.setVisibility(View.GONE);
        }
        adapter = new OrderAdapter(activity, branchesAll,
                activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        listView.setAdapter(adapter);
        // Keeps the query path the dialog started with: category-based when businessCategory is
        // set, location-based otherwise.
        if (businessCategory != null) {
            getBranches(false, true);
        } else {
            getBranches(false, false);
        }
    }

    /**
     * Uses request code 11. When the permission is already granted, it skips the prompt and reads
     * the location at once.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both cases follow the same pattern: the flag is reset and then set only on an explicit
        // grant. On success the matching flow resumes; otherwise a long error toast is shown.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS:
                mLocationPermissionGranted = false;
                // An empty grantResults array, as after a cancelled prompt, counts as denied.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getLocationNewAddress();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                break;
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getDeviceLocation();
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Without a fix, it shows the GPS settings prompt and does not reload. With a fix, it titles
     * the screen "current location", marks that choice and reloads for the device point.
     */
    private void getDeviceLocation() {
        GPSTracker gps = new GPSTracker(getActivity());
        // check if GPS enabled
        if (!gps.canGetLocation()) {
            gps.showSettingsAlert();
        } else {
            tvTitle.setText(activity.getResources().getString(R.string.current_location));
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);
            changeLocation();
        }
    }

    /**
     * Loads one page. isLoadMore only decides whether the progress bar is shown at the start.
     * isBusiness, together with latLng, chooses the query.
     */
    private void getBranches(final boolean isLoadMore, boolean isBusiness) {
        isDataReturned = false;
        if (!isLoadMore) {
            changeProgress(true);
        }
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    // The location query (delivery zone plus coordinates) runs only when the
                    // category path is not asked for and no constructor location exists. Every
                    // other case uses the company, category, subcategory and latLngPicker query.
                    if (!isBusiness && latLng == null) {
                        return branchService.findBranches(activity.company.getDeliveryZoneType(), latitude, longitude,
                                597);
                    } else {
                        return branchService.findBranches(activity.company.getId(),
                                businessCategory != null ? businessCategory.getId() : categoryId,
                                listSubCategoryId, latLngPicker,
                                activity.company.getDeliveryZoneType(), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        // getbranch must run before getStores, so that branchesAll already holds
                        // the new page when the adapter is notified. Setting isLoadedAll to true
                        // afterwards overrides the page-size test in getStores, so paging stops
                        // after any non-empty result.
                        getbranch(branches, true);
                        getStores(branches);
                        isLoadedAll = true;
                        changeProgress(false);
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // The no-stores message appears only when nothing has been loaded at all.
                        // Its text depends on the delivery zone type: ZIPCODE, ZIPCODE2, CITYAREA,
                        // or anything else. An empty later page just hides the progress bar.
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
                            changeProgress(false);
                        } else {
                            changeProgress(false);
                        }
                    }

                } else {
                    // A null result means the background call threw. The error toast appears
                    // whether or not this was a load-more request.
                    if (!isLoadMore) {
                        changeProgress(false);
                    }
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    changeProgress(false);

                }
            }
        }.execute();

    }

    /**
     * Advances the offset by one page and marks more data as possibly available. For example, 20
     * branches with LIMIT 20 leave isLoadedAll false, while 13 branches set it to true.
     */
    private void getStores(Collection<Branch> branches) {
        if (branches.size() > 0) {
            offset += LIMIT;
            isLoadedAll = branches.size() < LIMIT;
            isDataReturned = true;
            isRefreshing = false;
            lnNoStores.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            changeProgress(false);
        } else {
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
                changeProgress(false);
                return;
            }
            changeProgress(false);
        }
    }

    /**
     * Searches branches by name near the point held by NewSelectStoreGeoLocationDialog, not near
     * this dialog's latitude and longitude. An empty result shows a toast and leaves the current
     * list in place.
     */
    private void getBranches(final String name) {
        changeProgress(true);
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    return branchService.findBranches(597, name,
                            activity.company.getDeliveryZoneType(), NewSelectStoreGeoLocationDialog.getLatLngStore().latitude,
                            NewSelectStoreGeoLocationDialog.getLatLngStore().longitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        updateBranchesSearch(branches);
                    } else {
                        Toast.makeText(activity, activity.getResources()
                                .getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
                    }
                    changeProgress(false);
                } else {
                    changeProgress(false);
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Shows only the search results, through a new adapter with delivery type. Setting isLoadedAll
     * and isDataReturned stops the scroll listeners from appending location pages to them.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {
        listView.setAdapter(null);
        typeDto = new TypeDto(activity.getResources().getString(R.string.storeinfo_delivery), "DELIVERY");
        type = activity.getResources().getString(R.string.storeinfo_delivery);
        adapter = new OrderAdapter(activity, branches,
                activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        listView.setAdapter(adapter);
        isLoadedAll = true;
        isDataReturned = true;
        isRefreshing = false;
    }

    @Override
    public void onClick(View view) {
        // imgFilters and imgSearch are the views registered with this listener in init. imgBack
        // has its own lambda that dismisses the dialog.
        if (view == imgBack || view == tvSearchAgain) {
            // nothing to do for these views here
        } else if (view == lnBasket) {
            BasketDialog basketDialog = new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        } else if (view == imgFilters) {
            // Opens the filters dialog as a child fragment with the current constructor location
            // and a new empty subcategory list.
            FiltersCategoryBusinessDialog filtersDialog = new FiltersCategoryBusinessDialog(-1, new LinkedList<Integer>(), latLng);
            filtersDialog.show(getChildFragmentManager(), "");
        } else if (view == imgSearch) {
            // Unlike the keyboard action, the search icon refuses an empty field and shows a hint
            // instead of reloading.
            if (edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name),
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Sizes a ListView to show all of its rows without scrolling. It measures each row at most the
     * list's width with an unconstrained height, then adds the padding and one divider between
     * each pair of rows.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        for(int size=0; size<adapter.getCount(); size++) {
            View listItem = adapter.getView(size, null, listView);
            if (listItem != null) {
                listItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                listItem.measure(desiredWidth, 0);
                totalItemsHeight += listItem.getMeasuredHeight();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, three rows of 100 px, 8 px padding top and bottom, and 2 px dividers give
        // 16 + 300 + 2 × 2 = 320 px.
        params.height = totalItemsHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Starts again from the first page. Only branchesAll and offset are reset here; the status
     * buckets keep their entries, and the contains checks keep reloaded branches from being added
     * to them twice.
     */
    @Override
    public void onRefresh() {
        branchesAll.clear();
        offset = 0;
        swipeRefreshLayout.setRefreshing(true);
        if (businessCategory != null) {
            getBranches(false, true);
        } else {
            getBranches(false, false);
        }
    }

    /**
     * Spreads a fixed gap evenly across grid columns so that every column ends up the same width.
     * With includeEdge, the outer edges get the full gap too.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // For example, with 3 columns and a spacing of 30, columns 0, 1 and 2 get left and
                // right insets of 30/10, 20/20 and 10/30. Neighbouring insets always add up to 30.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the same 3 columns with a spacing of 30 get 0/20, 10/10 and 20/0,
                // so only the inner gaps are 30. Only rows after the first get a top inset.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)

                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Converts dp to pixels using the display density and rounds. For example, 8 dp at density 2.0
     * gives 16 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }

    /**
     * Returns the shared list itself, not a copy, so callers see registrations and removals as
     * they happen.
     */
    public static List<NewSelectStoreMoreBranchDialog> getInstances() {
        return instances;
    }

    /**
     * Replaces the list with the given branches, keeping the current type and typeDto. It marks
     * the data as fully loaded so that scrolling does not append location pages.
     */
    public void updateBranches(Collection<Branch> branches) {
        listView.setAdapter(null);
        adapter = new OrderAdapter(activity, branches,
                activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        listView.setAdapter(adapter);
        isLoadedAll = true;
        isDataReturned = true;
        isRefreshing = false;
    }

    /**
     * Clicks that the adapters report through OnClick have no effect in this dialog.
     */
    @Override
    public void setOnClick(int index) {

    }
}
