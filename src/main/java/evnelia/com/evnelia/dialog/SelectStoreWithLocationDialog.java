/*
 * Shows a full-screen dialog listing the branches found for a searched postcode, city and area,
 * ordered nearest first when the device location is known. After the view is built, a short timer
 * shows a progress dialog and checks whether GPS or network location is on. If neither is on, the
 * user can open the location settings or continue without a location. Branches are fetched by
 * `BranchService` on a background task, sorted in `getbranch`, then handed to the list adapter in
 * `getStores` together with a matching distances array. A static list keeps live instances so
 * callers can reach an open dialog and push new branches through `updateBranches`.
 */
package evnelia.com.evnelia.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.SelectStoreWithLocationAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.util.Util;

public class SelectStoreWithLocationDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Live dialogs, added in `onCreate` and removed in both `onDestroy` and `onDetach`. Removing
     * an instance that is already gone just returns false, so the double removal is harmless.
     */
    private static List<SelectStoreWithLocationDialog> instances = new ArrayList<SelectStoreWithLocationDialog>();
    private FrameLayout frTitle;
    private LinearLayout lnNoStores;
    private LinearLayout lnBasket;
    private ListView listView;
    private ImageView imgBack;
    private TextView tvSearchAgain;
    private TextView tvBasket;
    private TextView tvAmountBasket;
    private TextView tvNoStore;
    /**
     * Holds the sorted branches given to the adapter. It is only replaced when a fetch returns at
     * least one branch.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    private MainActivity activity;
    private SelectStoreWithLocationAdapter adapter;
    private String postCodeSearch;
    private String strCity = "";
    private String strArea = "";
    private ProgressDialog mProgressBar;
    private ScrollView scrStore;
    /**
     * Runs parallel to the branch order: entry i is the distance in metres to the i-th branch. It
     * stays null when there is no location. A branch whose coordinates do not parse keeps 0.0, so
     * it sorts ahead of every branch with a real distance.
     */
    private float[] distances;
    /**
     * Device location used for distances. A null value makes `getbranch` skip both distance
     * calculation and sorting.
     */
    private Location mLastLocation;

    public SelectStoreWithLocationDialog() {
    }

    /**
     * Search values passed here are written out in `onSaveInstanceState`, so a recreated dialog
     * built with the empty constructor gets them back in `onCreate`.
     */
    public SelectStoreWithLocationDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            postCodeSearch = savedInstanceState.getString("postCodeSearch");
            strCity = savedInstanceState.getString("strCity");
            strArea = savedInstanceState.getString("strArea");
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registered here, so `getInstances` can return this dialog from creation until detach or
        // destroy.
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("postCodeSearch", postCodeSearch);
        outState.putString("strCity", strCity);
        outState.putString("strArea", strArea);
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
        // `getDialog` is null when the fragment is embedded rather than shown as a dialog; the
        // animation is set only in the dialog case.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        //UI
        View view = inflater.inflate(R.layout.dialog_select_store_with_location, container, false);
        init(view);
        setBasket();
        // Works as a one-shot delay of about 300 ms. The total is shorter than the 1000 ms
        // interval, so no tick does any work and `onFinish` runs once.
        new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // Not cancelable by the user. It is closed in `getStores`, on the fetch error
                // path, or just before the location prompt appears.
                mProgressBar = new ProgressDialog(activity);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage("Waiting ...");
                mProgressBar.show();
                checkGpsEnable();
            }
        }.start();

        return view;
    }

    /**
     * Computes each branch's distance from `mLastLocation`, then exchange-sorts branches and
     * distances together. Example with distances [500, 120, 900]: i=0, j=1 swaps to [120, 500,
     * 900]. No later pair is out of order, so the second and first branches end up in front.
     */
    private void getbranch(Collection<Branch> branches) {
        if (branches.size() > 0) {
            if (mLastLocation != null) {
                distances = new float[branches.size()];

                for (int i = 0; i < branches.size(); i++) {
                    Branch branch = (Branch) branches.toArray()[i];
                    String lat = branch.getLatitude();
                    String log = branch.getLongitude();
                    // Only branches whose latitude and longitude both convert to numbers get a
                    // distance.
                    if (Util.convertToDouble(lat) != null && Util.convertToDouble(log) != null) {
                        // The provider name is just the index as text; only the coordinates are
                        // used by `distanceTo`.
                        Location branchLocation = new Location(i + "");
                        branchLocation.setLatitude(Double.valueOf(lat));
                        branchLocation.setLongitude(Double.valueOf(log));
                        float distance = mLastLocation.distanceTo(branchLocation);
                        distances[i] = distance;
                    }
                }
                // sort branches by distance, nearest first
                for (int i = 0; i < distances.length; i++)
                    for (int j = i + 1; j <= distances.length - 1; j++) {
                        if (distances[i] > distances[j]) {
                            // Requires the collection to be a `List`, and it reorders the caller's
                            // collection in place. Swapping the distances in the same step keeps
                            // both sequences aligned.
                            Collections.swap((List) branches, i, j);
                            float temp = distances[i];
                            distances[i] = distances[j];
                            distances[j] = temp;
                        }
                    }
            }
            // Shares the caller's now-sorted collection rather than copying it.
            branchesAll = branches;
        }
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        scrStore = (ScrollView) view.findViewById(R.id.scr_store);
        listView = (ListView) view.findViewById(R.id.list_view);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });
        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    /**
     * Shows the basket bar only when the cart has items. The badge sums quantities, so items with
     * quantities 2 and 3 show 5. The total value is formatted with the company's currency.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            int count = 0;
            for (OrderItem item : activity.shoppingCart.getItems()) {
                count += item.getQuantity();
            }
            tvAmountBasket.setText("" + count);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    private void getBranches() {


        final BranchService branchService = new BranchService();

        // Network work runs in `doInBackground`, and the result is handled on the main thread in
        // `onPostExecute`. Any exception is printed and turned into null.
        AsyncTask<Void, Void, Collection<Branch>> task = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranches(activity.company.getDeliveryZoneType(), postCodeSearch, postCodeSearch, strCity, strArea, 597, 15, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // Null means the request failed and the user gets an error toast. An empty
                // collection still goes through `getStores`, which shows the no-stores view.
                if (branches != null) {
                    getbranch(branches);
                    getStores(branches);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Shows the list when branches exist, otherwise the no-stores message. In both cases the
     * progress dialog is closed.
     */
    private void getStores(Collection<Branch> branches) {
        if (branches.size() > 0) {
            scrStore.setVisibility(View.VISIBLE);
            lnNoStores.setVisibility(View.GONE);
            // Uses `branchesAll`, which is the same collection as `branches` once `getbranch` has
            // run on a non-empty result. The `distances` argument is null when no location was
            // available.
            adapter = new SelectStoreWithLocationAdapter(getActivity(), branchesAll, activity.company, postCodeSearch, strCity, strArea, activity, listView, distances);
            listView.setAdapter(adapter);
            // The list sits inside a `ScrollView`, so its height is set to fit every row instead
            // of relying on its own scrolling.
            setListViewHeightBasedOnItems(listView);
            scrStore.smoothScrollTo(0, 0);
            mProgressBar.cancel();
        } else {
            scrStore.setVisibility(View.GONE);
            lnNoStores.setVisibility(View.VISIBLE);
            tvNoStore.setText(getResources().getString(R.string.no_restaurant_for_name));
            mProgressBar.cancel();
        }
    }

    /**
     * Back and search-again both just close the dialog. The basket bar opens `BasketDialog` as a
     * child fragment.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        }
    }

    /**
     * Measures every row to find the list's full height. Example: padding 8+8, three rows of 100
     * and a divider of 2 give 16 + 300 + 2·2 = 320.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items, including the list padding.
            int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row is inflated fresh with no recycled view, which is acceptable only
                // because every row is measured just once.
                View item = listAdapter.getView(itemPos, null, listView);
                if (item != null) {
                    item.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
                    // A height spec of 0 is `UNSPECIFIED`, so each row reports its natural height
                    // for a width of at most the list's width.
                    item.measure(widthSpec, 0);
                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }


    /**
     * Returns the live list itself, not a copy.
     */
    public static List<SelectStoreWithLocationDialog> getInstances() {
        return instances;
    }

    /**
     * Clears the old adapter, then re-sorts with the current `mLastLocation` and rebuilds the list
     * from the given branches.
     */
    public void updateBranches(Collection<Branch> branches) {
        listView.setAdapter(null);
        getbranch(branches);
        getStores(branches);

    }

    /**
     * Counts location as on if either the GPS or the network provider is enabled. An exception
     * from either check is treated as disabled.
     */
    private void checkGpsEnable() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        } catch (Exception ex) {
        }

        // With no provider on, the progress dialog is closed so the permission-style prompt is not
        // hidden behind it.
        if (!gps_enabled && !network_enabled) {
            // notify user
            mProgressBar.cancel();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("Allow \"" + activity.getResources().getString(com.fenretia.R.string.app_name) + "\" to access your location while you use the app");
            dialog.setCancelable(false);
            dialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 1 is the value `onActivityResult` checks for when the user
                    // returns from settings.
                    startActivityForResult(myIntent, 1);
                }
            });
            dialog.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Continues without a location, so `mLastLocation` keeps its current value. On
                    // first use it is null, and the list then stays unsorted with no distances.
                    mProgressBar = new ProgressDialog(activity);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage("Waiting ...");
                    mProgressBar.show();
                    getBranches();

                }
            });
            dialog.show();
        } else {

            // `getLocation` may give null; in that case `getbranch` leaves the order as returned.
            GPSTracker gpsTracker = new GPSTracker(activity);

            Location location = gpsTracker.getLocation();
            mLastLocation = location;
            getBranches();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After returning from settings, the code waits 5 s with a progress dialog and then
        // rechecks. If location is still off, the prompt appears again.
        if (requestCode == 1) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage("Waiting ...");
            mProgressBar.show();
            new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    checkGpsEnable();
                }
            }.start();
        }
    }

}
