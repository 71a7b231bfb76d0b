/*
 * Shows a full-screen dialog listing the stores near a point, split into an open list and a closed
 * list. On creation it reverse-geocodes the current coordinates into a title. After a short timer
 * it loads branches for those coordinates on a background task, sorts them by Util.checkBranchOpen
 * into shared collections, and shows each collection in a ListView stretched to its full height
 * inside one ScrollView. A popup lets the user switch to the device location (after the location
 * permission) or pick a point on a map activity; each switch resets the collections and reloads. A
 * name search and the public updateBranches replace the open and closed lists, and a static
 * registry exposes live instances to other code.
 */
package evnelia.com.evnelia.dialog;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.SelectStoreAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.util.Util;

public class SelectStoreGeoLocationDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Host activity captured in onCreateView; its company, shoppingCart and resources feed every
     * query and label, so the dialog must be shown from a MainActivity.
     */
    private MainActivity activity;
    private ImageView imgBack,imgSearch,imgFilters;
    private TextView tvTitle,tvOpen,tvClose,tvSearchAgain,tvNoStore,tvLastAddress,tvAmountBasket,tvBasket;
    private LinearLayout lnNoStores,dimLayout,lnGeoLocation,lnSearchBar,lnBasket;
    private ListView listView,listView2;
    private ScrollView scrStore;
    private FrameLayout frTitle;
    private ProgressBar proBar;
    private EditText edtSearch;
    /**
     * Every branch received since the last location change. It is reset only by changeLocation,
     * and the load paths check it for zero to decide whether to show the no-stores message.
     */
    private Collection<Branch> branchesAll=new LinkedList<>();
    /**
     * Open branches then closed branches from location loads only (getbranch with getFromArea
     * true); this collection is handed to the filters dialog.
     */
    private Collection<Branch> branchesFilters=new LinkedList<>();
    /**
     * Backing lists for the two adapters. They are replaced with new lists rather than cleared, so
     * an adapter built earlier keeps its own collection until a new adapter is set.
     */
    private Collection<Branch> branchesOpen=new LinkedList<>();
    private Collection<Branch> branchesClosed=new LinkedList<>();
    /**
     * Single progress dialog shared by all loads; each load that shows one overwrites this field,
     * and the result handlers or getStores cancel whichever is current.
     */
    private ProgressDialog mProgressBar;
    private SelectStoreAdapter adapter,adapter2;
    /**
     * Coordinates sent with location-based branch queries and reverse-geocoded for the title; they
     * stay 0.0 unless set by the LatLng constructor, the map picker or the device location.
     */
    private double latitude,longitude;
    private String postCodeSearch,strCity="",strArea="";
    /**
     * Last searched point passed to the constructor; it is restored by the "last searched" option
     * and sent with name searches and to the filters dialog, and it may be null.
     */
    private LatLng latLng;
    private ImageView imgCurrentLocCheck,imgLastSearchCheck;
    private boolean mLocationPermissionGranted = false;
    private Integer categoryId;
    private BusinessCategory businessCategory;
    /**
     * Request codes: 1 and 4 pick the branch taken in onRequestPermissionsResult, and 3 tags the
     * map picker result in onActivityResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS = 4;
    public static final int PLACE_PICKER_CITYPOLEGON=3;
    /**
     * Sub-category ids sent with name searches; empty unless filled elsewhere.
     */
    private Collection<Integer> listSubCategoryId = new LinkedList<>();

    /**
     * Leaves latLng null, the coordinates at 0.0 and the city and area strings empty.
     */
    public SelectStoreGeoLocationDialog()
    {

    }

    /**
     * Stores the point both as latLng and as separate coordinates, so the first load and title use
     * this point and the "last searched" option can return to it later.
     */
    public SelectStoreGeoLocationDialog(LatLng latLng)
    {
        this.latLng=latLng;
        latitude=latLng.latitude;
        longitude=latLng.longitude;
    }

    /**
     * Keeps the search terms that are handed to each SelectStoreAdapter; latLng stays null and the
     * coordinates stay 0.0.
     */
    public SelectStoreGeoLocationDialog(String postCodeSearch, String strCity, String strArea)
    {
        this.postCodeSearch=postCodeSearch;
        this.strCity=strCity;
        this.strArea=strArea;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registers this instance in the static list read through getInstances; onDestroy and
        // onDetach both remove it, and the second remove finds nothing and changes nothing.
        instances.add(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // getDialog can be null when the fragment is embedded rather than shown as a dialog, so
        // the animation is set only when a window exists.
        if (getDialog() != null)
        {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflter, ViewGroup container, Bundle savedInstanceState)
    {
        // The activity must be captured before init, which reads activity.company and geocodes
        // with activity as context.
        activity = (MainActivity) getActivity();
        View view = inflter.inflate(R.layout.dialog_select_store_geo_location, container, false);
        init(view);
        // onTick is empty; onFinish runs about 300 ms after creation and starts the first location
        // load with a progress dialog (isLoadMore false).
        new CountDownTimer(300, 1000)
        {

            public void onTick(long millisUntilFinished)
            {

            }

            public void onFinish()
            {
                getBranches(false);
            }
        }.start();
        return view;
    }

    /**
     * Merges a result into the shared collections: every branch goes into branchesAll, then each
     * one goes to branchesOpen or branchesClosed by Util.checkBranchOpen, and contains
     * (equals-based) keeps a branch already in a list from being added twice. An empty collection
     * changes nothing.
     */
    private void getbranch(Collection<Branch> branches,boolean getFromArea)
    {
        if (branches.size() > 0)
        {
            branchesAll.addAll(branches);
            Iterator<Branch> catIterator = branches.iterator();
            while (catIterator.hasNext())
            {
                Branch branch = catIterator.next();
                if (Util.checkBranchOpen(branch))
                {
                    if (!branchesOpen.contains(branch))
                    {
                        branchesOpen.add(branch);
                    }
                }
                else
                {
                    if (!branchesClosed.contains(branch))
                    {
                        branchesClosed.add(branch);
                    }
                }

            }

            // Only location loads pass true; the whole of branchesOpen and then branchesClosed is
            // appended, so for 2 open and 1 closed branch the filter list grows by 3 in that
            // order.
            if(getFromArea)
            {
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }
    }

    private void init(View view)
    {
        frTitle=(FrameLayout)view.findViewById(R.id.fr_title);
        lnNoStores=(LinearLayout)view.findViewById(R.id.ln_no_stores);
        scrStore=(ScrollView)view.findViewById(R.id.scr_store);
        tvTitle=(TextView)view.findViewById(R.id.tv_title);
        tvOpen=(TextView)view.findViewById(R.id.tv_open);
        tvClose=(TextView)view.findViewById(R.id.tv_close);
        listView=(ListView)view.findViewById(R.id.list_view);
        listView2=(ListView)view.findViewById(R.id.list_view2);
        imgBack=(ImageView)view.findViewById(R.id.img_back);
        tvSearchAgain=(TextView)view.findViewById(R.id.tv_search_again);
        // This id comes from the com.hbb20 library's R class, not from the app's own R.
        lnSearchBar=(LinearLayout)view.findViewById(com.hbb20.R.id.search_bar);
        dimLayout=(LinearLayout)view.findViewById(R.id.bac_dim_layout);
        lnGeoLocation=(LinearLayout)view.findViewById(R.id.ln_geo_location);
        tvNoStore=(TextView)view.findViewById(R.id.tv_no_stores);
        edtSearch=(EditText)view.findViewById(R.id.edt_search);
        imgFilters=(ImageView)view.findViewById(R.id.img_filters);
        imgSearch=(ImageView)view.findViewById(R.id.img_search);
        proBar=(ProgressBar)view.findViewById(R.id.pro_bar);

        // For the grocery portal company type the filters icon is hidden, so the filters dialog
        // cannot be opened.
        if(activity.company.getCompanyType().equals("GROCERYPORTAL"))
        {
            imgFilters.setVisibility(View.GONE);
        }

        // The chat button is hidden, but its click still opens the chat activity if it is made
        // visible.
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        // With the no-argument or postcode constructor the coordinates are 0.0, so this title
        // geocodes that point.
        tvTitle.setText(getCompleteAddressString(latitude,longitude));

        View popUpView = getLayoutInflater().inflate(R.layout.popup_geolocation, null);
        // Popup listing three location choices; focusable is false, and dimLayout is shown and
        // hidden by hand with it to darken the screen behind.
        final PopupWindow popupWindow = new PopupWindow(popUpView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        tvLastAddress=(TextView)popUpView.findViewById(R.id.tv_last_address);
        tvLastAddress.setText(getCompleteAddressString(latitude,longitude));

        imgCurrentLocCheck=(ImageView)popUpView.findViewById(R.id.img_current_loc_check);
        imgLastSearchCheck=(ImageView)popUpView.findViewById(R.id.img_last_search_check);

        LinearLayout lnCurrentLoc=(LinearLayout)popUpView.findViewById(R.id.ln_current_loc);
        LinearLayout lnLastSearched=(LinearLayout)popUpView.findViewById(R.id.ln_last_searched);
        LinearLayout lnNewAddress=(LinearLayout)popUpView.findViewById(R.id.ln_new_address);

        lnCurrentLoc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // A visible current-location check means the list already shows the device
                // location, so only a change of choice starts the permission and location flow.
                if(imgCurrentLocCheck.getVisibility()==View.GONE)
                {
                    getLocationPermission();
                }
            }
        });

        lnLastSearched.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                // Goes back to the constructor point when there is one; otherwise the current
                // coordinates are kept and only the title is refreshed.
                if(latLng!=null)
                {
                    latitude=latLng.latitude;
                    longitude=latLng.longitude;
                }
                tvTitle.setText(getCompleteAddressString(latitude,longitude));
                // Reloads only when switching from the current-location choice; tapping the choice
                // that is already checked just refreshes the title.
                if(imgLastSearchCheck.getVisibility()==View.GONE)
                {
                    imgCurrentLocCheck.setVisibility(View.GONE);
                    imgLastSearchCheck.setVisibility(View.VISIBLE);
                    changeLocation();
                }
            }
        });

        lnNewAddress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popupWindow.dismiss();
                dimLayout.setVisibility(View.GONE);
                getPermissionNewAddress();
            }
        });

        // Taps on the location bar toggle the popup below it, and the dim layer follows the popup
        // state.
        lnGeoLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                    dimLayout.setVisibility(View.GONE);
                }
                else
                {
                    popupWindow.showAsDropDown(v);
                    dimLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);

        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the IME search action is consumed; returning false for other actions lets
                // the editor handle them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // Blank text shows a prompt instead of querying; the search button does the
                    // same check with a different prompt string.
                    if(edtSearch.getText().toString().length()>0)
                    {
                        getBranches(edtSearch.getText().toString());
                    }
                    else
                    {
                        Toast.makeText(activity, getResources().getString(R.string.enter_restaurant), Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reverse-geocodes to the first matching address, joining all its lines into one string. Any
     * failure, including an empty result list, leaves the string empty. The newlines appended
     * between lines are removed at the end, so the lines end up directly adjacent.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE)
    {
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
        strAdd=strAdd.replace("\n", "");
        return strAdd;
    }

    /**
     * Path for the "new address" option. With the permission already granted it goes straight to
     * getLocationNewAddress; otherwise the request uses code 4, which onRequestPermissionsResult
     * routes back to getLocationNewAddress.
     */
    private void getPermissionNewAddress()
    {
        if (ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mLocationPermissionGranted = true;
            getLocationNewAddress();
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[]
                            {
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS);
        }
    }
    /**
     * Chooses the map picker's starting point: the device position when GPSTracker can supply one,
     * otherwise the first branch of the company as found by findBranchesByCompanyId.
     */
    private void getLocationNewAddress()
    {
        GPSTracker mGPS = new GPSTracker(activity);
        if(!mGPS.canGetLocation())
        {
            findBranchesByCompanyId();

        }
        else
        {
            LatLng latLng=new LatLng(mGPS.getLatitude(),mGPS.getLongitude());
            openMapPicker(latLng);
        }
    }

    private void findBranchesByCompanyId()
    {
        // Not cancelable, so the user waits until onPostExecute cancels it on every path.
        mProgressBar=new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService=new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> getBranchTask = new AsyncTask<Void, Void, Collection<Branch>>()
        {
            @Override
            protected Collection<Branch> doInBackground(Void... params)
            {
                try
                {
                    // Exceptions are printed and turned into a null result, which onPostExecute
                    // reports as a response error.
                    return branchService.findBranchesByCompanyId(597,activity.company.getCompanyType());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches)
            {
                if(branches!=null)
                {
                    if(branches.size()>0)
                    {
                        mProgressBar.cancel();
                        // Uses the first branch in the collection's iteration order; its
                        // coordinates are used only when both strings are non-empty and
                        // Util.convertToDouble accepts both, otherwise the picker gets a null
                        // point.
                        Branch branch=(Branch)branches.toArray()[0];
                        LatLng latLng = !branch.getLatitude().equals("") &&!branch.getLongitude().equals("")&& Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null?new LatLng(Double.valueOf(branch.getLatitude()).doubleValue(), Double.valueOf(branch.getLongitude()).doubleValue()):null;
                        openMapPicker(latLng);
                    }
                    else
                    {
                        mProgressBar.cancel();
                        Toast.makeText(getActivity(),getResources().getString(R.string.response_error),Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(),getResources().getString(R.string.response_error),Toast.LENGTH_SHORT).show();
                }
            }
        };
        getBranchTask.execute();
    }

    /**
     * Starts the map picker with request code 3; the chosen point comes back through
     * onActivityResult under the "DATA" extra.
     */
    private void openMapPicker(LatLng latLng)
    {
        Intent intent = new Intent(activity, SearchPlaceOnMapActivity.class);
        intent.putExtra("LATLNG", latLng);
        // Falls back to an empty country code when the company, its locale or the locale's country
        // is null.
        String strContryCode=activity.company!=null&&activity.company.getCompanyLocale()!=null&&activity.company.getCompanyLocale().getCountry()!=null?activity.company.getCompanyLocale().getCountry():"";
        intent.putExtra("COUNTRY_CODE",strContryCode);
        intent.putExtra("TYPE", activity.company.getCompanyType());
        startActivityForResult(intent, PLACE_PICKER_CITYPOLEGON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks and other request codes are ignored, so the location and the lists stay
        // as they were.
        if (requestCode == PLACE_PICKER_CITYPOLEGON && resultCode == Activity.RESULT_OK)
        {
            LatLng latLng=data.getParcelableExtra("DATA");
            latitude=latLng.latitude;
            longitude=latLng.longitude;
            tvTitle.setText(getCompleteAddressString(latitude,longitude));
            // Both the title and the popup's last-address label take the picked address, so the
            // picked point becomes the new "last searched" entry shown in the popup.
            tvLastAddress.setText(getCompleteAddressString(latitude,longitude));
            imgCurrentLocCheck.setVisibility(View.GONE);
            imgLastSearchCheck.setVisibility(View.VISIBLE);
            changeLocation();
        }
    }

    /**
     * Starts a fresh location load: all four collections are replaced so nothing from the previous
     * point remains, the adapters are removed so the lists stop showing old rows, and
     * getBranches(false) shows a new progress dialog.
     */
    private void changeLocation()
    {
        branchesOpen=new LinkedList<Branch>();
        branchesClosed=new LinkedList<Branch>();
        branchesAll=new LinkedList<Branch>();
        branchesFilters=new LinkedList<Branch>();

        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getBranches(false);
    }

    /**
     * Path for the "current location" option; request code 1 routes a later grant to
     * getDeviceLocation.
     */
    private void getLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mLocationPermissionGranted = true;
            getDeviceLocation();
        }
        else
        {
            ActivityCompat.requestPermissions(getActivity(), new String[]
                            {
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted)
                {
                    getDeviceLocation();
                }
                else
                {
                    Toast.makeText(getActivity(), getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Last case in the switch, so its missing break lets nothing fall through.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_ADD_ADDRESS:
            {
                mLocationPermissionGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    mLocationPermissionGranted = true;
                }
                if (mLocationPermissionGranted)
                {
                    getLocationNewAddress();
                }
                else
                {
                    Toast.makeText(getActivity(), getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * When GPSTracker cannot supply a position only its settings prompt is shown and nothing is
     * reloaded. Otherwise the title shows a fixed current-location string rather than a geocoded
     * address, and the checks mark the current location before reloading.
     */
    private void getDeviceLocation()
    {
        GPSTracker mGPS = new GPSTracker(getActivity());
        if(!mGPS.canGetLocation())
        {
            mGPS.showSettingsAlert();
        }
        else
        {
            tvTitle.setText(activity.getResources().getString(R.string.current_location));
            latitude=mGPS.getLatitude();
            longitude=mGPS.getLongitude();
            imgCurrentLocCheck.setVisibility(View.VISIBLE);
            imgLastSearchCheck.setVisibility(View.GONE);
            changeLocation();
        }
    }

    /**
     * Shows the basket bar only for a non-empty cart. The count is the sum of item quantities, so
     * items with quantities 2 and 3 show 5, and the total is formatted with the company's currency
     * settings.
     */
    public void setBasket()
    {
        if (activity.shoppingCart.getItemCount() > 0)
        {
            lnBasket.setVisibility(View.VISIBLE);
            int totalItems = 0;
            for (OrderItem item : activity.shoppingCart.getItems())
            {
                totalItems = totalItems + item.getQuantity();
            }
            tvAmountBasket.setText("" + totalItems);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        }
        else
        {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Loads branches for the current coordinates and the company's delivery zone type. isLoadMore
     * true skips creating the progress dialog, so it relies on one already in mProgressBar.
     */
    private void getBranches(final boolean isLoadMore)
    {
        if(!isLoadMore)
        {
            mProgressBar=new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final BranchService branchService=new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> getBranchTask = new AsyncTask<Void, Void, Collection<Branch>>()
        {
            @Override
            protected Collection<Branch> doInBackground(Void... params)
            {
                try
                {
                  return branchService.findBranches(activity.company.getDeliveryZoneType(),latitude,longitude,597);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches)
            {
                if(branches!=null)
                {
                    // A non-empty result is merged with getFromArea true, so the filter list is
                    // filled, and then shown; getStores cancels the progress dialog.
                    if(branches.size()>0)
                    {
                        getbranch(branches,true);
                        getStores(branches,false);
                        proBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        // An empty result shows the no-stores message only if nothing has loaded
                        // since the last location change. The message depends on the zone type:
                        // "ZIPCODE", "ZIPCODE2" and "CITYAREA" each have their own, the polygon
                        // and radius types share the location message, and any other type gets the
                        // name message.
                        if(branchesAll.size()==0)
                        {
                            lnNoStores.setVisibility(View.VISIBLE);

                            if (activity.company.getDeliveryZoneType().equals("ZIPCODE"))
                            {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                            }
                            else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2"))
                            {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                            }
                            else if (activity.company.getDeliveryZoneType().equals("CITYAREA"))
                            {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                            }
                            else if (activity.company.getDeliveryZoneType().equals("CITYPOLYGON")||activity.company.getDeliveryZoneType().equals("POLYGON")||activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")||activity.company.getDeliveryZoneType().equals("RADIUS_MILES"))
                            {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_location));
                            }
                            else
                            {
                                tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                            }

                            mProgressBar.cancel();
                        }
                        else
                        {
                            mProgressBar.cancel();
                        }

                    }
                }
                else
                {
                    // A null result means the query threw. The dialog is cancelled only if this
                    // call created it, then an error toast is shown and the inline progress bar is
                    // hidden.
                    if(!isLoadMore)
                    {
                        mProgressBar.cancel();
                    }

                    Toast.makeText(activity,getResources().getString(R.string.response_error),Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);
                }
            }
        };
        getBranchTask.execute();
    }

    /**
     * Renders branchesOpen and branchesClosed, not the argument, which only decides between the
     * list branch and the empty branch. Each non-empty side gets a new adapter and its header, an
     * empty side is hidden, and then the progress dialog is cancelled and the scroll view returns
     * to the top.
     */
    private void getStores(Collection<Branch> branches,boolean isScrollToTop)
    {
        if (branches.size() > 0)
        {
            scrStore.setVisibility(View.VISIBLE);
            lnNoStores.setVisibility(View.GONE);

            // getActivity is null once the fragment is detached, so list height is measured only
            // while it is attached; this first call measures whatever adapter the open list has
            // now and returns early when it has none.
            if(getActivity()!=null)
            {
                setListViewHeightBasedOnItems(listView);
            }

            if(branchesOpen.size()>0)
            {
                tvOpen.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                tvOpen.setFocusable(true);
                tvOpen.setText(activity.getResources().getString(R.string.store_restaurant_open));
                // The adapter takes the live branchesOpen list and the postcode, city and area
                // search terms from the constructor.
                adapter=new SelectStoreAdapter(getActivity(), branchesOpen, activity.company,postCodeSearch,strCity,strArea,activity,listView,true);
                listView.setAdapter(adapter);
                if(getActivity()!=null)
                {
                    setListViewHeightBasedOnItems(listView);
                }

            }
            else
            {
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }

            if(branchesClosed.size()>0)
            {
                tvClose.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
                tvClose.setText(activity.getResources().getString(R.string.store_restaurant_closed));
                adapter2=new SelectStoreAdapter(getActivity(), branchesClosed, activity.company,postCodeSearch, strCity,strArea,activity,listView2,true);
                listView2.setAdapter(adapter2);
                // The closed list is made non-focusable so it does not take focus from the open
                // list or its header.
                listView2.setFocusable(false);
                if(getActivity()!=null)
                {
                    setListViewHeightBasedOnItems(listView2);
                }

            }
            else
            {
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.GONE);

            }
            mProgressBar.cancel();
            scrStore.smoothScrollTo(0, 0);
        }
        else
        {
            // This empty case has no branch for the polygon or radius zone types, so, for example,
            // "RADIUS_MILES" shows the name message here.
            if(branchesAll.size()==0)
            {
                scrStore.setVisibility(View.GONE);
                lnNoStores.setVisibility(View.VISIBLE);

                if (activity.company.getDeliveryZoneType().equals("ZIPCODE"))
                {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode));
                }
                else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2"))
                {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_zipcode2));
                }
                else if (activity.company.getDeliveryZoneType().equals("CITYAREA"))
                {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_cityarea));
                }
                else
                {
                    tvNoStore.setText(activity.getResources().getString(R.string.no_restaurant_for_name));
                }

                mProgressBar.cancel();
            }
            else
            {
                mProgressBar.cancel();
            }

        }

    }

    /**
     * Searches branches by name with the company id, the category (businessCategory's id when set,
     * else categoryId), the sub-category ids, the constructor point and the zone type. A hit
     * replaces the open and closed lists, an empty hit shows a toast, and a failure shows an
     * error; the progress dialog is cancelled on every path.
     */
    private void getBranches(final String name)
    {
        mProgressBar=new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService=new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> getBranchTask = new AsyncTask<Void, Void, Collection<Branch>>()
        {
            @Override
            protected Collection<Branch> doInBackground(Void... params)
            {
                try
                {
                    return branchService.findBranches(activity.company.getId(),businessCategory!=null?businessCategory.getId():categoryId, listSubCategoryId,latLng,activity.company.getDeliveryZoneType(),name);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches)
            {
                if(branches!=null)
                {
                    if(branches.size()>0)
                    {
                        updateBranchesSearch(branches);
                        mProgressBar.cancel();
                    }
                    else
                    {
                        Toast.makeText(activity,activity.getResources().getString(R.string.no_restaurant_for_name),Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                }
                else
                {
                    mProgressBar.cancel();
                    Toast.makeText(activity,getResources().getString(R.string.response_error),Toast.LENGTH_SHORT).show();
                }
            }
        };
        getBranchTask.execute();
    }

    /**
     * Replaces only the open and closed lists; branchesAll keeps growing and branchesFilters is
     * left alone because getbranch gets false.
     */
    private void updateBranchesSearch(Collection<Branch> branches)
    {
        branchesOpen = new LinkedList<Branch>();
        branchesClosed = new LinkedList<Branch>();
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(branches,false);
        getStores(branches,false);
    }

    @Override
    public void onClick(View v)
    {
        // Back and "search again" both just close the dialog.
        if(v==imgBack)
        {
            dismiss();
        }
        else if(v==tvSearchAgain)
        {
            dismiss();
        }
        else if(v==lnBasket)
        {
            BasketDialog basketDialog=new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(),"");
        }
        else if(v==imgFilters)
        {
            // The filters dialog gets the last searched point and the branches gathered by
            // location loads, not those from name searches.
            FiltersCuisinesDialog filtersCuisinesDialog=new FiltersCuisinesDialog(latLng,branchesFilters);
            filtersCuisinesDialog.show(getChildFragmentManager(),"");
        }
        else if(v==imgSearch)
        {
            if(edtSearch.getText().toString().length()>0)
            {
                getBranches(edtSearch.getText().toString());
            }
            else
            {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Sets a ListView's height to the full height of its rows so that it does not scroll on its
     * own inside the ScrollView. Each row is built fresh from the adapter, given wrap-content
     * params, measured at most the list's width with unconstrained height, and summed with the
     * padding and the dividers between rows.
     */
    private void setListViewHeightBasedOnItems(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem != null)
            {
                listItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds count minus one dividers. For 3 rows of 100 px, padding 8 + 8 and a 2 px divider,
        // the height is 316 + 4 = 320. With no rows the divider term is negative, giving the
        // padding minus one divider.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    /**
     * Live dialogs, kept in the order they were created; getInstances returns this list itself, so
     * callers share it and can change it.
     */
    private static List<SelectStoreGeoLocationDialog> instances=new ArrayList<SelectStoreGeoLocationDialog>();

    public static List<SelectStoreGeoLocationDialog> getInstances()
    {
        return instances;
    }


    /**
     * Public entry for replacing the displayed branches. Both lists are made visible first, and
     * getStores then hides any side left empty. As with name search, branchesAll still accumulates
     * and the filter list is not touched.
     */
    public void updateBranches(Collection<Branch> branches)
    {
        branchesOpen = new LinkedList<Branch>();
        branchesClosed = new LinkedList<Branch>();
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(branches,false);
        getStores(branches,true);
    }
}
