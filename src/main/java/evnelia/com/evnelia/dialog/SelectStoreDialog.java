/*
 * Shows a dialog that lists the branches serving a postcode, city and area, splits them into open
 * and closed lists, and also offers a basket summary and a search by name. About 300 ms after the
 * view is inflated, a background task queries BranchService. getbranch then sorts the results into
 * the open and closed collections using Util.checkBranchOpen, and getStores binds each collection
 * to its own ListView, stretched to full height inside one ScrollView. A name search or a call to
 * updateBranches replaces the open and closed collections and rebuilds both lists the same way.
 * Each created dialog is registered in a static list exposed through getInstances, and the three
 * search inputs are kept across recreation in the saved-state bundle.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.SelectStoreAdapter;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.util.Util;

/**
 * Handles its own clicks through onClick, so every clickable view registered in init must be
 * matched there by identity.
 */
public class SelectStoreDialog extends DialogFragment implements View.OnClickListener {
    private ImageView imgBack, imgSearch, imgFilters;
    private FrameLayout frTitle;
    private TextView tvAmountBasket;
    private LinearLayout lnNoStores;
    private ScrollView scrStore;
    private TextView tvOpen;
    private TextView tvClose;
    private ListView listView;
    private ListView listView2;
    private SelectStoreAdapter adapter;
    private SelectStoreAdapter adapter2;
    private TextView tvSearchAgain;
    private LinearLayout lnBasket;
    private TextView tvBasket;
    private ProgressDialog mProgressBar;
    private CountDownTimer countDownTimer;
    /**
     * Grows with every non-empty result set, with no de-duplication; getStores and getBranches
     * check it for emptiness to decide whether the "no stores" message is shown.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    /**
     * Filled only by area lookups (getFromArea true) and passed to FiltersCuisinesDialog; name
     * searches and updateBranches leave it unchanged.
     */
    private Collection<Branch> branchesFilters = new LinkedList<>();
    /**
     * Replaced with new lists, not cleared, by updateBranchesSearch and updateBranches, so an
     * adapter built earlier keeps its old collection until it is itself replaced.
     */
    private Collection<Branch> branchesOpen = new LinkedList<>();
    private Collection<Branch> branchesClosed = new LinkedList<>();
    private MainActivity activity;
    private LinearLayout lnSearchBar;
    private Integer categoryId;
    private BusinessCategory businessCategory;
    /**
     * Sent with every name search; nothing in this class adds to it, so it goes out empty unless
     * filled elsewhere.
     */
    private Collection<Integer> listSubCategoryId = new LinkedList<>();
    private String strCity = "";
    private String strArea = "";
    private TextView tvNoStore;
    private EditText edtSearch;
    private String postCodeSearch;
    private ProgressBar proBar;
    /**
     * Static, so it outlives any single dialog; entries are added in onCreate and removed in
     * onDestroy and onDetach.
     */
    private static List<SelectStoreDialog> instances = new ArrayList<>();

    /**
     * No-argument form that the fragment framework uses when recreating the dialog; the search
     * fields are then read back from the saved bundle in onCreate.
     */
    public SelectStoreDialog() {
    }

    /**
     * Stores the search inputs used by the first area lookup; they must be set before the view is
     * created, because the lookup reads them about 300 ms after onCreateView.
     */
    public SelectStoreDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the inputs saved in onSaveInstanceState, so a recreated dialog repeats the same
        // lookup instead of searching with null values.
        if (savedInstanceState != null) {
            postCodeSearch = savedInstanceState.getString("postCodeSearch");
            strCity = savedInstanceState.getString("strCity");
            strArea = savedInstanceState.getString("strArea");
        }
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.DialogStyle);
        // Registers this dialog so updateBranches can be reached through getInstances while it is
        // alive.
        getInstances().add(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("postCodeSearch", postCodeSearch);
        outState.putString("strCity", strCity);
        outState.putString("strArea", strArea);
    }

    /**
     * Cancelling the timer stops onFinish from starting a lookup after the fragment is gone, and
     * dismissing the progress dialog stops it from outliving this window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (mProgressBar != null) {
            mProgressBar.dismiss();
        }
        // Removal is also done in onDetach; ArrayList.remove(Object) just returns false when the
        // entry has already been removed, so the double call is harmless.
        getInstances().remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getInstances().remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can be null when the fragment is not shown as a dialog, so the fade animation
        // is applied only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Assumes the host is MainActivity; init, setBasket and both lookups read its company and
        // shoppingCart fields, so this must run before them.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_select_store, container,
                false);
        init(view);
        setBasket();
        // Short delay before the first branch lookup
        countDownTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                getBranches(false);
            }
        }.start();
        return view;
    }

    /**
     * Sorts results by Util.checkBranchOpen, skipping branches already in the target list (matched
     * by equals). For example, A open and B closed give open [A] and closed [B], and with
     * getFromArea true they also give filters [A, B]. An empty collection changes nothing.
     */
    private void getbranch(Collection<Branch> branches, boolean getFromArea) {
        if (branches.size() > 0) {
            branchesAll.addAll(branches);
            for (Branch branch : branches) {
                if (Util.checkBranchOpen(branch)) {
                    if (!branchesOpen.contains(branch))
                        branchesOpen.add(branch);

                } else {
                    if (!branchesClosed.contains(branch)) {
                        branchesClosed.add(branch);
                    }
                }
            }

            // The whole open list and then the whole closed list are appended, so branches left
            // over from earlier calls can appear in the filters more than once.
            if (getFromArea) {
                branchesFilters.addAll(branchesOpen);
                branchesFilters.addAll(branchesClosed);
            }
        }
    }

    /**
     * Looks up every view and wires the listeners; tvOpen and tvClose start hidden and are shown
     * by getStores only when their list has entries.
     */
    private void init(View view) {

        frTitle = view.findViewById(R.id.fr_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        scrStore = (ScrollView) view.findViewById(R.id.scr_store);
        tvOpen = (TextView) view.findViewById(R.id.tv_open);
        tvClose = (TextView) view.findViewById(R.id.tv_close);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView2 = (ListView) view.findViewById(R.id.list_view2);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnSearchBar = (LinearLayout) view.findViewById(com.hbb20.R.id.search_bar);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);
        edtSearch = view.findViewById(R.id.edt_search);
        imgFilters = view.findViewById(R.id.img_filters);
        imgSearch = view.findViewById(R.id.img_search);
        proBar = view.findViewById(R.id.pro_bar);
        // Company type "GROCERYPORTAL" hides the filters button; a null company leaves it visible.
        if (activity.company != null && activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            imgFilters.setVisibility(View.GONE);
        }
        // The chat button is hidden, but its listener would open ZopimChatActivity if it were made
        // visible.
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
        tvOpen.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);

        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        // The keyboard's search action starts a name search for non-empty text and otherwise shows
        // a hint; returning true consumes only the search action, and other actions fall through.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (edtSearch.getText().toString().length() > 0) {
                        getBranches(edtSearch.getText().toString());
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.enter_restaurant), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows the basket bar only when the cart has items. The badge is the summed quantity, not the
     * line count: lines with quantities 2 and 3 show "5", next to the cart value formatted by
     * Util.
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);
            int quantity = 0;
            for (OrderItem orderItem : activity.shoppingCart.getItems()) {
                quantity += orderItem.getQuantity();
            }
            tvAmountBasket.setText("" + quantity);
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Area lookup by postcode, city and area. When isLoadMore is false it first shows a progress
     * dialog the user cannot cancel, which has to be closed in every branch of onPostExecute.
     */
    private void getBranches(final boolean isLoadMore) {
        if (!isLoadMore) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }

        final BranchService branchService = new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> asyncTask = new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... aVoid) {
                try {
                    // The postcode is passed for two parameters; any exception is printed and
                    // becomes null, which onPostExecute treats as a failed request.
                    return branchService.findBranches(activity.company.getDeliveryZoneType(), postCodeSearch, postCodeSearch, strCity, strArea, 597);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // The task can finish after the dialog is removed, and touching views or resources
                // then would fail, so detached results are ignored.
                if (!isAdded()) return;

                if (branches != null) {

                    // Non-empty results are sorted with getFromArea true so they reach the
                    // filters, and getStores then closes the progress dialog.
                    if (branches.size() > 0) {
                        getbranch(branches, true);
                        getStores(branches, false);
                        proBar.setVisibility(View.GONE);
                    } else if (branchesAll.size() == 0) {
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

                        mProgressBar.cancel();
                    } else {
                        mProgressBar.cancel();
                    }
                } else {
                    // A null result means the request threw; the progress dialog is closed only
                    // when this call created it.
                    if (!isLoadMore) {
                        mProgressBar.cancel();
                    }
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Builds the screen from branchesOpen and branchesClosed; the branches argument only decides,
     * by being empty or not, which of the three cases runs. Every case closes mProgressBar, so
     * callers must have created it.
     */
    private void getStores(Collection<Branch> branches, boolean isScrollToTop) {
        if (branches.size() > 0) {

            scrStore.setVisibility(View.VISIBLE);

            // On the first call adapter is still null here; the open-list adapter is created
            // further down and set again.
            listView.setAdapter(adapter);
            if (getActivity() != null) {
                setListViewHeightBasedOnItems(listView);
            }

            // Each non-empty group gets its own SelectStoreAdapter and a height fitted to its
            // rows; an empty group has its heading and list hidden.
            if (branchesOpen.size() > 0) {
                tvOpen.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                tvOpen.setFocusable(true);
                tvOpen.setText(activity.getResources().getString(R.string.store_restaurant_open));

                adapter = new SelectStoreAdapter(getActivity(), branchesOpen, activity.company,
                        postCodeSearch, strCity, strArea, activity, listView, true);

                listView.setAdapter(adapter);

                if (getActivity() != null) {
                    setListViewHeightBasedOnItems(listView);
                }

            } else {
                tvOpen.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }

            if (branchesClosed.size() > 0) {
                tvClose.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
                tvClose.setText(activity.getResources().getString(R.string.store_restaurant_closed));

                adapter2 = new SelectStoreAdapter(getActivity(), branchesClosed, activity.company,
                        postCodeSearch, strCity, strArea, activity, listView2, true);

                listView2.setAdapter(adapter2);
                // Making the closed list unfocusable keeps focus from jumping to it inside the
                // ScrollView.
                listView2.setFocusable(false);

                if (getActivity() != null) {
                    setListViewHeightBasedOnItems(listView2);
                }
            } else {
                tvClose.setVisibility(View.GONE);
                listView2.setVisibility(View.GONE);
            }

            mProgressBar.cancel();
        } else if (branchesAll.size() == 0) {
            scrStore.setVisibility(View.GONE);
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

            mProgressBar.cancel();
        } else {
            mProgressBar.cancel();
        }
    }

    /**
     * Name search scoped by company, category (businessCategory's id, or categoryId when that is
     * null), subcategories, the location held by NewSelectStoreGeoLocationDialog, and the zone
     * type. It always shows the progress dialog first.
     */
    private void getBranches(final String name) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> asyncTask = new AsyncTask<Void, Void, Collection<Branch>>() {

            @Override
            protected Collection<Branch> doInBackground(Void... aVoid) {
                try {
                    return branchService.findBranches(activity.company.getId(),
                            businessCategory != null ? businessCategory.getId() : categoryId,
                            listSubCategoryId, NewSelectStoreGeoLocationDialog.getLatLngStore(), activity.company.getDeliveryZoneType(), name);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (!isAdded()) return;
                if (branches != null) {
                    // Matches replace the open and closed lists; an empty result only shows a
                    // toast and leaves the current lists on screen.
                    if (branches.size() > 0) {
                        updateBranchesSearch(branches);
                        mProgressBar.cancel();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_restaurant_for_name),
                                Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.response_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Starts from new open and closed lists and detaches both adapters before rebuilding;
     * getFromArea is false, so the filter set from the area lookup is kept.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(branches, false);
        getStores(branches, false);

    }

    /**
     * Views are matched by reference against the fields set in init; back and search-again both
     * just close this dialog.
     */
    @Override
    public void onClick(View v) {

        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {
            // Opened with the child fragment manager, so these dialogs belong to this fragment
            // rather than to the activity.
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        } else if (v == imgFilters) {
            new FiltersCuisinesDialog(branchesFilters).show(getChildFragmentManager(), "");
        } else if (v == imgSearch) {
            // Same check as the keyboard search action, but with its own hint text when the field
            // is empty.
            if (edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Gives a ListView placed inside the ScrollView its full content height, so every row shows
     * and the outer view does the scrolling. Each row is built without a recycled view, measured
     * at most as wide as the list, and their heights are summed.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int numberOfItems = listAdapter.getCount();

        // Get total height of all items.
        int totalItemsHeight = 0;
        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
            // Passing null forces the adapter to inflate a new row, so the height comes from real
            // content; this is costly for long lists.
            View item = listAdapter.getView(itemPos, null, listView);
            if (item != null) {
                item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                totalItemsHeight += item.getMeasuredHeight();
            }

        }

        // Get total height of all item dividers.
        int totalDividersHeight = listView.getDividerHeight() *
                (numberOfItems - 1);

        // Get padding
        int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

        // Set list height.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The height is set in pixels on the existing params, and requestLayout applies it on the
        // next layout pass.
        params.height = totalItemsHeight + totalDividersHeight + totalPadding;
        listView.setLayoutParams(params);
        listView.requestLayout();

        return;
    }

    /**
     * Returns the live shared list itself, not a copy, so callers see dialogs being added and
     * removed.
     */
    public static List<SelectStoreDialog> getInstances() {
        return instances;
    }

    /**
     * Public entry for replacing the shown branches. Both lists are made visible first, and
     * getStores hides again whichever group comes out empty; the filter set is not changed.
     */
    public void updateBranches(Collection<Branch> branches) {
        branchesOpen = new LinkedList<>();
        branchesClosed = new LinkedList<>();
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        listView2.setAdapter(null);
        getbranch(branches, false);
        getStores(branches, true);
    }
}
