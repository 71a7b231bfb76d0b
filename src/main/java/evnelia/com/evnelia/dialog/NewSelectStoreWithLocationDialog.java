/*
 * A full-screen dialog fragment that fetches store branches for a post code, city and area, sorts
 * them by distance when a device location is known, and lists them in a one-column RecyclerView
 * through OrderAdapter. Shortly after the view is built, a blocking progress dialog appears and
 * either a location-provider check runs (when the activity's storeSearchPinMyLocation flag is set)
 * or branches are fetched directly. The fetch runs in an AsyncTask; on success getbranch sorts the
 * result into branchesAll and getStores builds the adapter from it and closes the progress dialog.
 * A static list of live instances lets other code push new branches through updateBranches, and a
 * basket strip mirrors the activity's shopping cart.
 */
package evnelia.com.evnelia.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OnClick;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OrderAdapter;
import evnelia.com.evnelia.fcm.GPSTracker;
import evnelia.com.evnelia.object.GridSpacingItemDecoration;
import evnelia.com.evnelia.util.Util;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

/**
 * Registers itself as the OnClick listener passed to OrderAdapter, but its setOnClick does
 * nothing.
 */
public class NewSelectStoreWithLocationDialog extends DialogFragment implements View.OnClickListener, OnClick {
    private MainActivity activity;
    private OrderAdapter adapter;
    private MaterialToolbar frTitle;
    private RecyclerView listView;
    private LinearLayout lnBasket;
    private ImageView imgBack;
    private TextView tvSearchAgain, tvAmountBasket, tvBasket, tvNoStore;
    private LinearLayout lnNoStores;
    /**
     * Set only by getbranch when it receives a non-empty collection; the adapter is always built
     * from this field, not from the argument to getStores.
     */
    private Collection<Branch> branchesAll = new LinkedList<Branch>();
    private ProgressDialog mProgressBar;
    /**
     * Static registry of live dialogs: added in onCreate and removed in both onDestroy and
     * onDetach; the second removal finds nothing and has no effect.
     */
    private static List<NewSelectStoreWithLocationDialog> instances = new ArrayList<>();
    private String strCity = "", strArea = "";
    private Location mLastLocation;
    /**
     * Parallel to the branch order; a branch whose coordinates fail to parse keeps the array's
     * default of 0.
     */
    private float[] distances;
    private boolean isOrderCollection = false;
    private String postCodeSearch;

    public NewSelectStoreWithLocationDialog() {
    }

    public NewSelectStoreWithLocationDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    /**
     * Leaves postCodeSearch null and the city and area empty, so the branch search runs with those
     * values.
     */
    public NewSelectStoreWithLocationDialog(boolean isOrderCollection) {
        this.isOrderCollection = isOrderCollection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework recreates fragments through the no-argument constructor, so the search
        // arguments come back only from this bundle.
        if (savedInstanceState != null) {
            postCodeSearch = savedInstanceState.getString("postCodeSearch");
            strCity = savedInstanceState.getString("strCity");
            strArea = savedInstanceState.getString("strArea");
            isOrderCollection = savedInstanceState.getBoolean("isOrderCollection");
        }
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("postCodeSearch", postCodeSearch);
        outState.putString("strCity", strCity);
        outState.putString("strArea", strArea);
        outState.putBoolean("isOrderCollection", isOrderCollection);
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
        // getDialog returns null when the fragment is added as a plain fragment rather than shown
        // as a dialog.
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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assumes the host is MainActivity; its company, shoppingCart and storeSearchPinMyLocation
        // fields are read throughout.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_new_select_store_with_location, container, false);
        init(view);
        setBasket();

        // Because the 1000 ms interval exceeds the 300 ms total, onTick is never reached and
        // onFinish runs once after about 300 ms.
        new CountDownTimer(300, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Not cancelable, so every path must close it: getStores, the fetch error branch,
                // or checkGpsEnable when both providers are off.
                mProgressBar = new ProgressDialog(activity);
                mProgressBar.setCancelable(false);
                mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
                mProgressBar.show();
                if (activity.storeSearchPinMyLocation) {
                    checkGpsEnable();
                } else {
                    getBranches();
                }
            }
        }.start();
        return view;
    }


    /**
     * Computes each branch's distance from mLastLocation and reorders the given collection in
     * place by ascending distance, then stores it in branchesAll.
     */
    private void getbranch(Collection<Branch> branches) {
        // An empty collection leaves branchesAll as it was.
        if (branches.size() > 0) {
            // Without a location the service's order is kept.
            if (mLastLocation != null) {
                distances = new float[branches.size()];
                for (int i = 0; i < branches.size(); i++) {
                    Branch branch = (Branch) branches.toArray()[i];
                    // convertToDouble guards the Double.valueOf calls below.
                    if (Util.convertToDouble(branch.getLatitude()) != null && Util.convertToDouble(branch.getLongitude()) != null) {
                        // The provider name is only a label; the index makes each one distinct.
                        Location locationStore = new Location("" + i);
                        locationStore.setLatitude(Double.valueOf(branch.getLatitude()));
                        locationStore.setLongitude(Double.valueOf(branch.getLongitude()));
                        distances[i] = mLastLocation.distanceTo(locationStore);
                    }
                }

                // Sort branches by distance, keeping distances aligned with branches
                for (int i = 0; i < distances.length; i++) {
                    // Exchange sort: position i is compared with every later position and swapped
                    // whenever the later one is nearer. For distances 300, 100, 200: i=0 swaps
                    // with 1 giving 100, 300, 200; i=1 swaps with 2 giving 100, 200, 300.
                    int j = i + 1;
                    while (j <= distances.length - 1) {
                        if (distances[i] > distances[j]) {
                            // Swaps in the caller's collection itself, which therefore must be a
                            // List; the distance swap that follows keeps both sequences aligned.
                            Collections.swap((List<?>) branches, i, j);
                            float tmp = distances[i];
                            distances[i] = distances[j];
                            distances[j] = tmp;
                        }
                        j++;
                    }
                }
            }
            // Refers to the same collection object just sorted.
            branchesAll = branches;
        }
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        lnNoStores = view.findViewById(R.id.ln_no_stores);
        listView = view.findViewById(R.id.list_view);
        imgBack = view.findViewById(R.id.img_back);
        tvSearchAgain = view.findViewById(R.id.tv_search_again);
        tvBasket = view.findViewById(R.id.tv_basket);
        lnBasket = view.findViewById(R.id.ln_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        tvNoStore = view.findViewById(R.id.tv_no_stores);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        // Hidden, though its listener opens the Zendesk messaging screen with the chat engine if
        // the button is shown.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity
                        .builder()
                        .withEngines(ChatEngine.engine())
                        .show(activity);
            }
        });

        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    /**
     * Shows the total quantity across items, not the number of lines: quantities 2 and 3 display
     * 5, beside the cart value in the company's currency format.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            int num = 0;
            for (OrderItem item : activity.shoppingCart.getItems()) {
                num += item.getQuantity();
            }
            tvAmountBasket.setText(num + "");
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    private void getBranches() {
        final BranchService branchService = new BranchService();


        // The network call runs off the main thread; onPostExecute runs back on it, where views
        // may be touched.
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                try {
                    return branchService.findBranches(activity.company.getDeliveryZoneType(), postCodeSearch, postCodeSearch,
                            strCity, strArea, 597, 15, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // null marks a failed call, distinct from an empty result.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // A non-empty or empty result both go on; getStores shows the no-stores panel for
                // an empty one.
                if (branches != null) {
                    getbranch(branches);
                    getStores(branches);
                } else {
                    // getStores is skipped here, so the progress dialog is closed on this path.
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();

    }

    /**
     * Decides by the size of its argument but builds the adapter from branchesAll; after getbranch
     * with a non-empty collection they are the same object.
     */
    private void getStores(Collection<Branch> branches) {
        if (branches.size() > 0) {
            lnNoStores.setVisibility(View.GONE);
            adapter = new OrderAdapter(getActivity(), branchesAll, activity.company, postCodeSearch, strCity, strArea,
                    activity, false, isOrderCollection, this, "",null);
            final GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
            listView.setLayoutManager(layoutManager);
            // Clears earlier decorations so repeated calls through updateBranches do not stack
            // spacing.
            while (listView.getItemDecorationCount() > 0) {
                listView.removeItemDecorationAt(0);
            }
            // One column with 5 dp spacing converted to pixels.
            listView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(adapter);
            listView.setHasFixedSize(false);
            mProgressBar.cancel();
        } else {
            lnNoStores.setVisibility(View.VISIBLE);
            tvNoStore.setText(getContext().getResources().getString(R.string.no_restaurant_for_name));
            mProgressBar.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Compares view identity with the fields set in init; back and search-again both just
        // dismiss.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {
            // Uses the child fragment manager so the basket dialog belongs to this fragment.
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        }
    }


    /**
     * Sizes a ListView to its content: padding plus each item's measured height plus the dividers
     * between items. Three 100 px items with 10 px padding top and bottom and 2 px dividers give
     * 20 + 300 + 4 = 324 px.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items plus vertical padding.
            int totalItemsHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                if (item != null) {
                    item.setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // A height spec of 0 is UNSPECIFIED mode, letting each item take its natural
                    // height within the list width.
                    item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), 0);
                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Returns the static list itself, so callers see later additions and removals.
     */
    public static List<NewSelectStoreWithLocationDialog> getInstances() {
        return instances;
    }

    /**
     * Re-sorts with the current mLastLocation and rebuilds the list; needs the view created and
     * mProgressBar already set, since getStores closes it.
     */
    public void updateBranches(Collection<Branch> branches) {
        listView.setAdapter(null);
        getbranch(branches);
        getStores(branches);
    }

    /**
     * Each provider check is wrapped so an exception counts as that provider being off.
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


        // Only when both providers are off is the user asked to open location settings.
        if (!gps_enabled && !network_enabled) {
            mProgressBar.cancel();
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(String.format(activity.getResources().getString(R.string.text_alert_access_location), activity.getResources().getString(com.fenretia.R.string.app_name)));
            dialog.setCancelable(false);
            dialog.setPositiveButton(activity.getResources().getString(R.string.text_alert_btn_allow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 1 is the one onActivityResult waits for.
                    startActivityForResult(myIntent, 1);
                }
            });
            dialog.setNegativeButton(activity.getResources().getString(R.string.text_alert_btn_dont_allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining still loads branches, with mLastLocation left as it was, so the
                    // list may stay unsorted.
                    mProgressBar = new ProgressDialog(activity);
                    mProgressBar.setCancelable(false);
                    mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
                    mProgressBar.show();
                    getBranches();
                }
            });
            dialog.show();
        } else {
            // A null result from GPSTracker leaves getbranch keeping the service's order.
            mLastLocation = new GPSTracker(activity).getLocation();
            getBranches();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from settings, the providers are checked again after about 5 seconds; if
        // both are still off the prompt appears again.
        if (requestCode == 1) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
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

    /**
     * Required by the OnClick interface handed to OrderAdapter; clicks reported through it are
     * ignored.
     */
    @Override
    public void setOnClick(int ids) {

    }

    /**
     * Rounds dp times the display density to pixels, so 5 dp at density 2.0 gives 10 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

}
