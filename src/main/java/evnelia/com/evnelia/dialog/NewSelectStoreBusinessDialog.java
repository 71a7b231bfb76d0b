/*
 * Shows a full-screen dialog that lists store branches for the host MainActivity. Branches are
 * fetched in the background through BranchService and shown in a RecyclerView through
 * OrderAdapter. Constructors set the search context (post code, city and area, category,
 * sub-categories, coordinates). onCreateView binds the views in init and then starts a 300 ms
 * timer whose finish triggers the first getBranches call. Each result batch goes through
 * getbranch, which sorts branches into status buckets and counts the open ones, and then through
 * getStores, which updates paging state and refreshes the list. Picking a new location leads to
 * changeLocation, which resets the lists and the adapter and then reloads.
 */
package evnelia.com.evnelia.dialog;

import android.Manifest;
import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.order_now.custom_tab.TypeDto;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OnClick;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OrderAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

public class NewSelectStoreBusinessDialog extends DialogFragment implements View.OnClickListener, OnClick, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the location prompt raised by the current-location option;
     * onRequestPermissionsResult continues with getDeviceLocation when it is granted.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 11;
    /**
     * Request code for the location prompt raised by the new-address option; a grant continues in
     * getLocationNewAddress.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 33;
    /**
     * Request code used when starting SearchPlaceOnMapActivity; onActivityResult reads the picked
     * point under this code.
     */
    public static final int PLACE_PICKER_CITYPOLEGON = 22;

    /**
     * Static registry of dialogs, added to in onCreate and removed from in onDestroy and onDetach,
     * and exposed through getInstances. Because it is static, it keeps each fragment reachable
     * until that fragment is removed.
     */
    private static List<NewSelectStoreBusinessDialog> instances = new ArrayList<>();

    private MainActivity activity;
    private EditText edtSearch;
    private TextView tvTitle, tvOpen, tvClose, tvPreOrder, tvOffline, tvSearchAgain, tvAmountBasket, tvLastAddress, tvNoStore, tvBasket;
    private LinearLayout lnNoStores, lnBasket, dimLayout;
    private RecyclerView listView;
    private ImageView imgSearch, imgBack, imgFilters, imgCurrentLocCheck, imgLastSearchCheck;
    private RelativeLayout lnSearchBar, lnGeoLocation;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Every branch received so far, across batches. It is passed to the OrderAdapter built in init
     * and in changeLocation, and getStores calls notifyDataSetChanged after getbranch appends to
     * it.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    /**
     * Rebuilt by getbranch: it is cleared on each non-empty batch and, when getFromArea is true,
     * refilled in the order open, pre-order, closed, offline.
     */
    private Collection<Branch> branchesFilters = new LinkedList<>();
    /**
     * Status buckets filled by getbranch. Each incoming branch goes into exactly one bucket,
     * guarded by a contains check (Branch.equals) so a branch seen again is not added twice.
     * changeLocation replaces all four with new lists.
     */
    private Collection<Branch> branchesOpen = new LinkedList<>();
    private Collection<Branch> branchesPreOrder = new LinkedList<>();
    private Collection<Branch> branchesClosed = new LinkedList<>();
    private Collection<Branch> branchesOffline = new LinkedList<>();
    private OrderAdapter adapter;

    private CountDownTimer orderCountDownTimer;
    /**
     * Passed unchanged to every OrderAdapter this dialog builds.
     */
    private String postCodeSearch, strCity="", strArea="";
    private boolean mLocationPermissionGranted = false;
    /**
     * When businessCategory is set, its id takes precedence over categoryId in the findBranches
     * calls. A non-null businessCategory also decides the isBusiness flag for the first load and
     * for refresh.
     */
    private Integer categoryId;
    private BusinessCategory businessCategory;
    /**
     * Sub-category ids sent with both the category query and the name search.
     */
    private Collection<Integer> listSubCategoryId = new LinkedList<>();
    /**
     * latLng is the search point given by some constructors; it is used by the name search and by
     * the last-searched option. latLngPicker is the point sent with the category query and to the
     * filters dialog, and changeLocation rebuilds it from latitude and longitude.
     */
    private LatLng latLng, latLngPicker;
    /**
     * Page size. offset grows by LIMIT for each non-empty batch in getStores and returns to 0 on
     * refresh.
     */
    private int LIMIT = 20;
    private int offset;
    /**
     * isDataReturned is false while a getBranches request is in flight. The scroll listener loads
     * more only when it is true and isLoadedAll is false, so a second request does not start at
     * the bottom edge.
     */
    private boolean isDataReturned = false;
    private boolean isLoadedAll = false;
    private boolean isRefreshing = false;
    private NestedScrollView nestedScrollView;
    private LinearProgressIndicator mProgressBar,ao_linear_progress;
    /**
     * Forwarded as the last argument of the category query.
     */
    private boolean isFilter= false;
    private TextView ao_tv_open_stores;
    private NestedScrollView scrStore;
    private MaterialToolbar frTitle;

    /**
     * type and typeDto are reset to the delivery label in init, so the values from the
     * constructors are replaced before any adapter is built.
     */
    private String type;
    private TypeDto typeDto;
    /**
     * Current search coordinates, used by the zone query and by reverse geocoding. They stay 0.0
     * until a constructor or a location choice sets them.
     */
    private double latitude;
    private double longitude;

    /**
     * Constructor with no arguments, needed so the framework can recreate the fragment. In this
     * case no search context is set, and the first load runs the zone query at latitude and
     * longitude 0.0.
     */
    public NewSelectStoreBusinessDialog() {
    }

    /**
     * Post-code search context. No coordinates are set, so latitude and longitude stay 0.0 until a
     * location is chosen.
     */
    public NewSelectStoreBusinessDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    public NewSelectStoreBusinessDialog(Integer categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Reads latLng.latitude straight away, so a null point throws NullPointerException here.
     * Because latLng is non-null afterwards, every getBranches(boolean, boolean) call takes the
     * category-query path.
     */
    public NewSelectStoreBusinessDialog(LatLng latLng, String postCodeSearch, String type, TypeDto typeDto) {
        this.latLng = latLng;
        this.type = type;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.postCodeSearch = postCodeSearch;
        this.typeDto = typeDto;
    }

    /**
     * Point-only search context. A null latLng throws here, and the non-null field routes loads
     * into the category query.
     */
    public NewSelectStoreBusinessDialog(LatLng latLng) {
        this.latLng = latLng;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.typeDto = typeDto;
    }

    public NewSelectStoreBusinessDialog(Integer categoryId, String type, TypeDto typeDto) {
        this.categoryId = categoryId;
        this.type = type;
        this.typeDto = typeDto;
    }

    /**
     * Stores the point in latLngPicker, not latLng, so the category query receives it while
     * latitude and longitude stay 0.0.
     */
    public NewSelectStoreBusinessDialog(BusinessCategory businessCategory, Collection<Integer> listSubCategoryId, LatLng latLng) {
        this.businessCategory = businessCategory;
        this.listSubCategoryId = listSubCategoryId;
        this.latLngPicker = latLng;
    }

    /**
     * Same as the three-argument form, plus the isFilter flag that is forwarded to the category
     * query.
     */
    public NewSelectStoreBusinessDialog(BusinessCategory businessCategory, Collection<Integer> listSubCategoryId, LatLng latLng, boolean isFilter) {
        this.businessCategory = businessCategory;
        this.listSubCategoryId = listSubCategoryId;
        this.latLngPicker = latLng;
        this.isFilter = isFilter;
    }

    /**
     * Unlike the other category constructors, this one sets latLng and latitude/longitude from the
     * point, and leaves latLngPicker null until changeLocation runs.
     */
    public NewSelectStoreBusinessDialog(BusinessCategory businessCategory, Collection<Integer> listSubCategoryId, LatLng latLng, String type, TypeDto typeDto) {
        this.businessCategory = businessCategory;
        this.listSubCategoryId = listSubCategoryId;
        this.latLng = latLng;
        this.latitude = latLng.latitude;
        this.longitude= latLng.longitude;
        this.type = type;
        this.typeDto = typeDto;
    }

    /**
     * Applies a normal (non-floating) style with the app theme and registers this instance in the
     * static list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    /**
     * Also removes the instance here; a second remove after onDestroy finds nothing and changes
     * nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
        if (orderCountDownTimer != null)
            orderCountDownTimer.cancel();
    }

    /**
     * getDialog() is null when the fragment is hosted as a plain fragment rather than shown as a
     * dialog, so the fade animation is applied only when a dialog window exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; any other activity throws ClassCastException here.
        // Later code reads company, shoppingCart and store-search settings from it.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_new_select_store, container, false);
        init(view);

        // Load the stores shortly after the view has been created
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // isBusiness is true only when a BusinessCategory was supplied; without one, the
                // query choice falls to whether latLng was set.
                getBranches(false, businessCategory != null);

            }
        }.start();

        return view;
    }

    /**
     * Merges a fetched batch into the shared collections. The batch is appended to branchesAll
     * with no duplicate check, while each status bucket skips branches it already holds.
     * Precedence follows the if-chain: a branch matching OPEN counts as open even if it also
     * matches other states, then PREORDER, then CLOSE, and anything else is offline. An empty
     * batch changes nothing.
     */
    private void getbranch(Collection<Branch> branchCopy, boolean getFromArea){
        if(branchCopy.size() > 0){
            branchesAll.addAll(branchCopy);
            branchesFilters.clear();

            for(Branch branch: branchCopy) {

                boolean isOpen = Util.checkBranchStatus(branch, "OPEN");
                boolean isPreorder = Util.checkBranchStatus(branch, "PREORDER");
                boolean isClosed = Util.checkBranchStatus(branch, "CLOSE");

                if (isOpen) {

                    if (!branchesOpen.contains(branch))
                        branchesOpen.add(branch);

                } else if (isPreorder) {

                    if (!branchesPreOrder.contains(branch))
                        branchesPreOrder.add(branch);

                } else if (isClosed) {

                    if (!branchesClosed.contains(branch))
                        branchesClosed.add(branch);
                } else {

                    if (!branchesOffline.contains(branch))
                        branchesOffline.add(branch);

                }
            }

            // When getFromArea is false, branchesFilters is left empty after the clear above.
            if(getFromArea){
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesPreOrder);
                branchesFilters.addAll(branchesClosed);
                branchesFilters.addAll(branchesOffline);
            }

            // Counts the open branches across everything loaded so far, not only this batch.
            // Example: five loaded branches, two of them OPEN, produce "2 " followed by the
            // lower-cased store_open text.
            int count = 0;

            for(int i = 0; i < branchesAll.size(); i++){
                boolean isOpen = Util.checkBranchStatus((Branch)branchesAll.toArray()[i], "OPEN");
                if(isOpen){
                    count++;
                }

                if(branchesAll.size()-1 == i){
                    // getString throws IllegalStateException once the fragment is detached, so the
                    // label update is skipped in that case.
                    try {
                        ao_tv_open_stores.setText(count +" " + getString(R.string.store_open).toLowerCase());
                    }catch (Exception e){

                    }
                }
            }
        }
    }

    /**
     * Binds the views, builds the location popup and its three options, creates the adapter over
     * branchesAll, and installs the search and scroll listeners.
     */
    private void init(View view){

        frTitle = view.findViewById(R.id.fr_title);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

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

        // GROCERYPORTAL companies get no filter button.
        if(activity.company != null){
            if((activity.company.getCompanyType() != null) && (activity.company.getCompanyType().equals("GROCERYPORTAL"))){
                imgFilters.setVisibility(View.GONE);
            }
        }

        // The popup is not focusable, and dimLayout is shown and hidden together with it so the
        // list behind it appears dimmed.
        View popupView = getLayoutInflater().inflate(R.layout.popup_geolocation, null);
        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false);

        tvLastAddress = popupView.findViewById(R.id.tv_last_address);
        // Reverse-geocodes the constructor coordinates synchronously on the UI thread; if the
        // geocoder fails, the label is empty.
        tvLastAddress.setText(getCompleteAddressString(latitude, longitude));

        imgCurrentLocCheck = popupView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck = popupView.findViewById(R.id.img_last_search_check);

        LinearLayout lnCurrentLoc = popupView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearched = popupView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewAddress = popupView.findViewById(R.id.ln_new_address);

        // The current-location option is offered only when the activity's storeSearchPinMyLocation
        // setting is on.
        if(!activity.storeSearchPinMyLocation){
            lnCurrentLoc.setVisibility(View.GONE);
        }

        lnCurrentLoc.setOnClickListener(v -> {
            popupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // Asks for location only when current location is not already the checked option;
            // choosing it again just closes the popup.
            if(imgCurrentLocCheck.getVisibility() == View.GONE){
                getLocationPermission();
            }
        });

        lnLastSearched.setOnClickListener(v -> {
            popupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // Restores the constructor's search point, if there was one, and shows its address as
            // the title.
            if(latLng != null) {
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                tvTitle.setText(getCompleteAddressString(latitude, longitude));
            }

            // Reloads only when switching away from the current-location option; if last search is
            // already checked, nothing is fetched.
            if(imgLastSearchCheck.getVisibility() == View.GONE) {
                imgCurrentLocCheck.setVisibility(View.GONE);
                imgLastSearchCheck.setVisibility(View.VISIBLE);

                changeLocation();
            }
        });

        lnNewAddress.setOnClickListener(v -> {
            popupWindow.dismiss();
            dimLayout.setVisibility(View.GONE);
            // For these two map services, the new-address option only closes the popup. Other
            // services go through the permission check to the map picker.
            if(activity.storeSearchMapService.equalsIgnoreCase("autocomplete_only") || activity.storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo")){

            }else {
                getPermissionNewAddress();
            }
        });

        // Tapping the location bar toggles the popup and the dim layer together.
        lnGeoLocation.setOnClickListener(v -> {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
            } else {
                popupWindow.showAsDropDown(v);
                dimLayout.setVisibility(View.VISIBLE);
            }
        });

        imgBack.setOnClickListener(v -> dismiss());
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // The list always starts in delivery mode, whatever type the constructor received.
        typeDto = new TypeDto(activity.getResources().getString(R.string.storeinfo_delivery), "DELIVERY");
        type = activity.getResources().getString(R.string.storeinfo_delivery);
        adapter = new OrderAdapter(activity, branchesAll, activity.company, postCodeSearch, strCity, strArea, activity, false, NewSelectStoreBusinessDialog.this, type, typeDto);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 1);
        listView.setLayoutManager(gridLayoutManager);
        // Removes any leftover item decorations before the adapter is attached.
        while (listView.getItemDecorationCount() > 0) {
            listView.removeItemDecorationAt(0);
        }
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setAdapter(adapter);
        listView.setHasFixedSize(false);

        // On the keyboard search action, non-empty text runs the name search. Empty text runs
        // getBranches(false, true), which takes the category-query path even when no
        // BusinessCategory was set. Returning true consumes the action.
        edtSearch.setOnEditorActionListener((v, i, keyEvent) -> {
            if(i == EditorInfo.IME_ACTION_SEARCH){
                if(edtSearch.getText().toString().length() > 0){
                    getBranches(edtSearch.getText().toString());
                }else{
                    getBranches(false, true);
                }
                return true;
            }
            return false;
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                // Load more once the list reaches its bottom
                if(!recyclerView.canScrollVertically(1)){
                    if(isDataReturned && !isLoadedAll){
                        // A load-more request shows the bar here because getBranches skips its own
                        // progress call when isLoadMore is true.
                        changeProgress(true);
                        getBranches(true, businessCategory != null);
                    }
                }
            }
        });
    }

    /**
     * Shows the basket bar only when the cart has items. The badge shows the sum of item
     * quantities, not the number of lines: two items with quantities 2 and 3 show "5". The total
     * shown is the cart value in the company's currency format.
     */
    public void setBasket(){

        if(activity.shoppingCart.getItemCount() > 0){
            lnBasket.setVisibility(View.VISIBLE);
            int quantity = 0;

            for(OrderItem orderItem: activity.shoppingCart.getItems()){
                quantity = quantity + orderItem.getQuantity();
            }

            tvAmountBasket.setText(quantity+"");
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity,activity.company, activity.shoppingCart.getValue()));

        }else{
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Joins every address line of the first geocoder match, then removes the newlines, so lines
     * "A" and "B" become "AB" with no separator. Any exception, including an empty result list, is
     * caught and yields an empty string.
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
     * With permission already granted, it continues straight to getLocationNewAddress; otherwise
     * the answer arrives in onRequestPermissionsResult under the add-address code.
     */
    private void getPermissionNewAddress() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getLocationNewAddress();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);

        }
    }

    /**
     * If GPS cannot give a fix, the picker is centred instead on the first branch returned by
     * findBranchesByCompanyId; otherwise it opens at the device position.
     */
    private void getLocationNewAddress() {
        GPSTracker gpsTracker = new GPSTracker(activity);
        if(!gpsTracker.canGetLocation()){

            findBranchesByCompanyId();

        }else{
            openMapPicker(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()));
        }
    }

    /**
     * Returns early when the bar is not bound, so async callbacks can call it without a null
     * check.
     */
    private void changeProgress(boolean isProgress){
        if(ao_linear_progress == null)
            return;
        if(isProgress) {
            ao_linear_progress.setVisibility(View.VISIBLE);
            ao_linear_progress.show();
        } else {
            ao_linear_progress.hide();
            ao_linear_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches branches, then opens the map picker at the first branch's coordinates. On a null or
     * empty result it shows a response-error toast and opens nothing.
     */
    private void findBranchesByCompanyId() {
        changeProgress(true);

        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... integers) {
                try {
                    return branchService.findBranchesByCompanyId(597, activity.company.getCompanyType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // Stops when the fragment is no longer attached, since the code below needs the
                // activity and its resources.
                if (!isAdded()) {
                    return;
                }
                if (branches != null) {
                    if (branches.size() > 0) {
                        changeProgress(false);

                        Branch branch = (Branch) branches.toArray()[0];

                        // This local shadows the field; it stays null when the first branch has
                        // missing, empty or unparsable coordinates, and then the picker is opened
                        // with no start point.
                        LatLng latLngPicker = null;
                        if (branch.getLatitude() != null && branch.getLongitude() != null) {
                            if (!branch.getLatitude().equals("") && !branch.getLongitude().equals("")) {
                                // Double.valueOf runs only after Util.convertToDouble returns
                                // non-null for both strings.
                                if (Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null) {
                                    latLngPicker = new LatLng(Double.valueOf(branch.getLatitude()), Double.valueOf(branch.getLongitude()));
                                }
                            }
                        }
                        openMapPicker(latLngPicker);
                    } else {
                        changeProgress(false);
                        Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    changeProgress(false);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    /**
     * Starts the picker through the fragment's startActivityForResult, so the result comes back to
     * this dialog's onActivityResult. COUNTRY_CODE is the company locale's country, or an empty
     * string when company, locale or country is missing.
     */
    private void openMapPicker(LatLng latLng) {
        Intent intent = new Intent(activity, SearchPlaceOnMapActivity.class);
        intent.putExtra("LATLNG", latLng);
        if(activity.company != null) {
            if (activity.company.getCompanyLocale() != null) {
                if (activity.company.getCompanyLocale().getCountry() != null) {
                    intent.putExtra("COUNTRY_CODE", activity.company.getCompanyLocale().getCountry());
                } else {
                    intent.putExtra("COUNTRY_CODE", "");
                }
            } else {
                intent.putExtra("COUNTRY_CODE", "");

            }
        }else {
            intent.putExtra("COUNTRY_CODE", "");

        }
        intent.putExtra("TYPE", activity.company.getCompanyType());
        startActivityForResult(intent, PLACE_PICKER_CITYPOLEGON);
    }

    /**
     * Handles only the picker request. On RESULT_OK it reads the "DATA" point, updates both the
     * title and the popup's last-address label, marks the last-search option as checked, and
     * reloads for the new point. Other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){

            case PLACE_PICKER_CITYPOLEGON:

                if(resultCode == Activity.RESULT_OK) {
                    LatLng latLng = data.getParcelableExtra("DATA");

                    latitude = latLng.latitude;
                    longitude = latLng.longitude;

                    tvTitle.setText(getCompleteAddressString(latitude, longitude));
                    tvLastAddress.setText(getCompleteAddressString(latitude, longitude));

                    imgCurrentLocCheck.setVisibility(View.GONE);
                    imgLastSearchCheck.setVisibility(View.VISIBLE);

                    changeLocation();

                }

                break;

        }
    }

    /**
     * Replaces the buckets and branchesAll with new lists instead of clearing them, then builds a
     * new adapter over the new branchesAll, because the previous adapter was given the old
     * collection. latLngPicker is rebuilt from latitude and longitude so the category query
     * searches at the new point.
     */
    private void changeLocation(){
        this.branchesOpen = new LinkedList<>();
        this.branchesPreOrder = new LinkedList<>();
        this.branchesClosed = new LinkedList<>() ;
        this.branchesOffline = new LinkedList<>();
        branchesAll = new LinkedList<>();
        latLngPicker = new LatLng(latitude, longitude);

        tvOpen.setVisibility(View.GONE);
        // tvPreOrder and tvOffline are not bound in init, so they are null-checked before use.
        if (tvPreOrder != null)
            tvPreOrder.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        if (tvOffline != null)
            tvOffline.setVisibility(View.GONE);

        listView.setAdapter(null);
        adapter = new OrderAdapter(activity, branchesAll, activity.company, postCodeSearch, strCity, strArea, activity, false, NewSelectStoreBusinessDialog.this, type, typeDto);
        listView.setAdapter(adapter);

        if(businessCategory!=null)
            getBranches(false, true);
        else
            getBranches(false, false);
    }

    /**
     * Mirrors getPermissionNewAddress, but continues to getDeviceLocation.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Both cases treat an empty grantResults array, which happens when the prompt is cancelled, as
     * a denial and show a response-error toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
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
                break;

            }

            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS: {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted) {
                    getLocationNewAddress();
                } else {

                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
                break;

            }

        }
    }

    /**
     * Shows the system settings alert when no fix is available. Otherwise it labels the title as
     * current location, marks that option, and reloads at the device coordinates.
     */
    private void getDeviceLocation() {

        GPSTracker gpsTracker = new GPSTracker(getActivity());

        if(!gpsTracker.canGetLocation()){
            gpsTracker.showSettingsAlert();
        }else{
            tvTitle.setText(activity.getResources().getString(R.string.current_location));
            latitude = gpsTracker.getLatitude();
            longitude = gpsTracker.getLongitude();

            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);

            changeLocation();
        }
    }

    /**
     * Runs one branch request off the UI thread and feeds the result to getbranch and getStores.
     * isDataReturned is cleared first so the scroll listener does not start a second request.
     */
    private void getBranches(final boolean isLoadMore, final boolean isBusiness) {
        isDataReturned = false;

        if(!isLoadMore)
            changeProgress(true);

        BranchService branchService = new BranchService();

        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    // Category query: used when isBusiness is true or a latLng was given. It sends
                    // latLngPicker rather than latitude/longitude. The other path searches by
                    // delivery zone type at latitude and longitude.
                    if(isBusiness || latLng != null){
                        return branchService.findBranches(activity.company.getId(), businessCategory != null ? businessCategory.getId() : categoryId, listSubCategoryId, latLngPicker, activity.company.getDeliveryZoneType(), isFilter);
                    }else {
                        return branchService.findBranches(activity.company.getDeliveryZoneType(), latitude, longitude, 597);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {

                        // After getStores, isLoadedAll is forced to true, so the scroll listener
                        // starts no further load-more request.
                        getbranch(branches, true);
                        getStores(branches);
                        isLoadedAll = true;

                        changeProgress(false);

                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // An empty reply shows the no-stores message only if nothing is loaded
                        // yet; the text depends on the company's delivery zone type. If branches
                        // are already listed, they stay as they are.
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
                    // A null result means the request threw; progress is hidden and a fixed
                    // "RESPONSE ERROR" toast is shown.
                    if(!isLoadMore)
                        changeProgress(false);
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    changeProgress(false);
                }
            }
        }.execute();
    }


    /**
     * Updates paging state for a fetched batch. Example: a first batch of 20 gives offset 20 and
     * isLoadedAll false, and a batch of 12 sets isLoadedAll true. The empty branch repeats the
     * zone-specific no-stores message when nothing is loaded.
     */
    private void getStores(Collection<Branch> branches){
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
            } else {
                changeProgress(false);

            }
        }

    }

    /**
     * Name search around latLng (not latLngPicker). Results replace what the adapter shows but are
     * not added to branchesAll or the status buckets; no matches gives a toast and leaves the list
     * unchanged.
     */
    private void getBranches(final String name) {
        changeProgress(true);

        BranchService branchService = new BranchService();

        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    return branchService.findBranches(activity.company.getId(), businessCategory != null ? businessCategory.getId() : categoryId, listSubCategoryId, latLng, activity.company.getDeliveryZoneType(), name);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        updateBranchesSearch(branches);

                    } else {

                        Toast.makeText(activity, activity.getResources().getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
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
     * Shows only the search results, in delivery mode. It sets the paging flags so that scrolling
     * to the bottom does not fetch more.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {

        listView.setAdapter(null);

        typeDto = new TypeDto(activity.getResources().getString(R.string.storeinfo_delivery), "DELIVERY");
        type = activity.getResources().getString(R.string.storeinfo_delivery);
        adapter = new OrderAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, false, NewSelectStoreBusinessDialog.this, type, typeDto);
        listView.setAdapter(adapter);
        isLoadedAll = true;
        isDataReturned = true;
        isRefreshing = false;
    }

    /**
     * Adapter callback from OnClick; this dialog does nothing with the count.
     */
    @Override
    public void setOnClick(int count) {

    }


    /**
     * Reached for the views registered with this listener. The filters dialog opens with -1, an
     * empty id list and the current latLngPicker; the search button requires non-empty text and
     * otherwise shows a prompt toast.
     */
    @Override
    public void onClick(View v) {

        if(v == imgBack || v == tvSearchAgain){
            // nothing to do for these views here

        }else if(v == lnBasket){
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");

        }else if(v == imgFilters){
            new FiltersCategoryBusinessDialog(-1, new LinkedList<>(), latLngPicker).show(getChildFragmentManager(), "");

        }else
        if(v == imgSearch){
            if(edtSearch.getText().toString().length() > 0){
                getBranches(edtSearch.getText().toString());
            }else{
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both branches clear branchesAll and reset offset before reloading; they differ only in the
     * isBusiness flag. The status buckets are kept, so getbranch's contains checks stop reloaded
     * branches from being added to them twice.
     */
    @Override
    public void onRefresh() {
        if (businessCategory != null) {
            branchesAll.clear();
            offset = 0;

            swipeRefreshLayout.setRefreshing(true);
            getBranches(false, true);
        }else {
            branchesAll.clear();
            offset = 0;

            swipeRefreshLayout.setRefreshing(true);
            getBranches(false, false);
        }
    }

    /**
     * Returns the live static list itself, so callers see additions and removals as they happen.
     */
    public static List<NewSelectStoreBusinessDialog> getInstances() {
        return instances;
    }

    /**
     * Public entry point that swaps the adapter onto the given collection and marks loading as
     * finished. branchesAll, the buckets and the open-store count are left unchanged.
     */
    public void updateBranches(Collection<Branch> branches){

        listView.setAdapter(null);

        adapter = new OrderAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, false, NewSelectStoreBusinessDialog.this, type, typeDto);
        listView.setAdapter(adapter);
        isLoadedAll = true;
        isDataReturned = true;
        isRefreshing = false;
    }
}
