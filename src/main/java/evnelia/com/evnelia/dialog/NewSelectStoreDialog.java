/*
 * Shows a dialog that loads branches from BranchService and lists them in a one-column
 * RecyclerView through OrderAdapter, with a name search, a FiltersCuisinesDialog launcher and a
 * basket shortcut. onCreateView builds the views in init and refreshes the basket bar. It then
 * starts a 300 ms timer whose finish runs the first load on an AsyncTask. That result is appended
 * to branchesAll, which the adapter was built over, and to branchesFilters, which feeds the filter
 * dialog, while a name search or a call to updateBranches swaps in a new adapter over the returned
 * collection instead. The flags isDataReturned and isLoadedAll gate the end-of-scroll load, and a
 * static list tracks live instances from onCreate until onDetach or onDestroy.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.service.api.v2.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.order_now.custom_tab.TypeDto;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OnClick;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.OrderAdapter;
import evnelia.com.evnelia.util.Util;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

/**
 * Handles clicks on its own header, search and basket views in onClick, and implements OnClick so
 * that it can be handed to OrderAdapter as its callback.
 */
public class NewSelectStoreDialog extends DialogFragment implements View.OnClickListener, OnClick {

    /**
     * Shared by every instance: each adds itself in onCreate and removes itself in onDetach and
     * again in onDestroy, where the second remove finds nothing and simply returns false.
     */
    private static List<NewSelectStoreDialog> instances = new ArrayList<>();

    private MainActivity activity;
    private OrderAdapter adapter;

    private EditText edtSearch;
    private TextView tvNoStore, tvSearchAgain, tvBasket, tvAmountBasket;
    private ImageView imgBack, imgFilters, imgSearch;
    private RecyclerView listView;
    private LinearLayout lnNoStores, lnBasket, lnSearchBar;
    private FrameLayout frTitle;
    private ProgressBar proBar;
    private ProgressDialog mProgressBar;

    /**
     * Grows with every branch from the home load; init gives this collection to the adapter, so
     * getStores only has to notify the adapter after getbranch appends.
     */
    private Collection<Branch> branchesAll = new LinkedList<>();
    /**
     * Branches passed to FiltersCuisinesDialog; only getbranch with isHome true adds to it, so
     * name-search results never reach the filter dialog.
     */
    private Collection<Branch> branchesFilters = new LinkedList<>();
    private Integer categoryId;
    private double latitude;
    private double longitude;
    private String postCodeSearch;
    private String strCity = "";
    private String strArea = "";
    private BusinessCategory businessCategory;
    /**
     * Sent with the name search alongside the category id; it stays an empty list unless the first
     * constructor replaces it.
     */
    private Collection<Integer> listSubCategoryId = new LinkedList<>();
    private LatLng latLng;
    /**
     * Batch size used by getStores: a batch smaller than this marks the list as fully loaded, and
     * offset grows by this amount after each non-empty batch.
     */
    private int LIMIT = 20;
    private int offset;
    /**
     * False while a request is in flight, which keeps the scroll listener from starting a second
     * load before the first returns.
     */
    private boolean isDataReturned = false;
    private boolean isLoadedAll = false;
    private boolean isRefreshing = false;
    private String type = "";
    private CountDownTimer orderCountDownTimer;
    private TypeDto typeDto;

    /**
     * The framework re-creates fragments through the public no-argument constructor, so a
     * re-created instance starts without any of the values the other constructors set.
     */
    public NewSelectStoreDialog() {
    }

    /**
     * Reads the coordinates from latLngPicker right away, so passing a null picker throws
     * NullPointerException here.
     */
    public NewSelectStoreDialog(BusinessCategory businessCategory, Collection<Integer> listSubCategoryId,
                             LatLng latLngPicker, String type, TypeDto typeDto) {
        this.businessCategory = businessCategory;
        this.listSubCategoryId = listSubCategoryId;
        this.latLng = latLngPicker;
        this.latitude = latLngPicker.latitude;
        this.longitude = latLngPicker.longitude;
        this.type = type;
        this.typeDto = typeDto;
    }

    public NewSelectStoreDialog(LatLng latLng) {
        this.latLng = latLng;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.typeDto = typeDto;
    }

    public NewSelectStoreDialog(LatLng latLng, String postCodeSearch, String type, TypeDto typeDto) {
        this.latLng = latLng;
        this.type = type;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.postCodeSearch = postCodeSearch;
        this.typeDto = typeDto;
    }

    /**
     * Leaves latLng null, so a name search from this instance sends no location to findBranches.
     */
    public NewSelectStoreDialog(Integer categoryId, String type, TypeDto typeDto) {
        this.categoryId = categoryId;
        this.type = type;
        this.typeDto = typeDto;
    }

    /**
     * Sets only the address fields used by the home load; type keeps its empty default and typeDto
     * stays null for the adapter.
     */
    public NewSelectStoreDialog(String postCodeSearch, String strCity, String strArea) {
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which is why it sits in onCreate rather
        // than in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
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
        // Stops a pending first-load timer so its onFinish cannot start a request after the
        // fragment has left its activity.
        if (orderCountDownTimer != null)
            orderCountDownTimer.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // getDialog is null when the fragment is shown embedded instead of as a dialog, so the
            // window animation is only set when a dialog exists.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes a MainActivity host; the company, shoppingCart and resources used
        // throughout come from it.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_new_select_store_more_branch, container, false);


        init(view);
        setBasket();

        // onCreateView can run again for the same fragment, so any earlier timer is cancelled to
        // avoid two overlapping first loads.
        if (orderCountDownTimer != null)
            orderCountDownTimer.cancel();

        // Short delay before the first branch load
        orderCountDownTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onFinish() {
                getBranches(false);
            }

            public void onTick(long millisUntilFinished) {
            }
        }.start();

        return view;
    }

    /**
     * Appends a batch to branchesAll and, for the home load, also to branchesFilters; an empty
     * batch leaves both collections unchanged.
     */
    private void getbranch(Collection<Branch> branchesNews, boolean isHome) {
        if (branchesNews.size() > 0) {
            branchesAll.addAll(branchesNews);
            if (isHome)
                branchesFilters.addAll(branchesNews);
        }
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        lnNoStores = (LinearLayout) view.findViewById(R.id.ln_no_stores);
        listView = (RecyclerView) view.findViewById(R.id.list_view);

        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvSearchAgain = (TextView) view.findViewById(R.id.tv_search_again);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnSearchBar = (LinearLayout) view.findViewById(com.hbb20.R.id.search_bar);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);
        tvNoStore = (TextView) view.findViewById(R.id.tv_no_stores);
        edtSearch = (EditText) view.findViewById(R.id.edt_search);
        imgFilters = (ImageView) view.findViewById(R.id.img_filters);
        imgSearch = (ImageView) view.findViewById(R.id.img_search);
        proBar = (ProgressBar) view.findViewById(R.id.pro_bar);

        listView.setNestedScrollingEnabled(false);

        // For a company of type GROCERYPORTAL the filter button is hidden; a null company or type
        // keeps it visible.
        if (activity.company != null && activity.company.getCompanyType() != null) {
            if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
                imgFilters.setVisibility(View.GONE);
            }
        }


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The button is hidden, so the messaging screen wired below opens only if the button is
        // made visible again.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MessagingActivity.builder()
                        .withEngines(ChatEngine.engine())
                        .show(activity);
            }
        });


        imgBack.setOnClickListener(this);
        tvSearchAgain.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgFilters.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // Built over branchesAll, so later appends to that collection become visible after
        // notifyDataSetChanged.
        adapter = new OrderAdapter(activity, branchesAll, activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 1);
        listView.setLayoutManager(mLayoutManager);
        // Clears decorations left on the RecyclerView before adding one, so re-running init does
        // not stack the spacing.
        while (listView.getItemDecorationCount() > 0) {
            listView.removeItemDecorationAt(0); // remove all.
        }
        // One column with 5 dp converted to pixels; with includeEdge each item gets that gap left,
        // right and below, and the first item also above.
        listView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5), true));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setAdapter(adapter);
        listView.setHasFixedSize(false);


        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is consumed; an empty query shows a toast
                // instead of searching, and other actions return false so default handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (edtSearch.getText().toString().length() > 0) {
                        getBranches(edtSearch.getText().toString());
                    } else {
                        Toast.makeText(activity, "Please enter restaurant name", Toast.LENGTH_LONG).show();

                    }
                    return true;
                }

                return false;
            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list is at its bottom; loading more
                // also needs the previous request finished and isLoadedAll still false.
                if (!recyclerView.canScrollVertically(1) && isDataReturned == true && !isLoadedAll) {

                    proBar.setVisibility(View.VISIBLE);

                    getBranches(true);
                }

            }
        });


    }

    /**
     * Shows the basket bar only when the cart has items, with the summed quantity and the
     * formatted cart value; for example, items with quantities 2 and 3 display "5".
     */
    public void setBasket() {
        if (activity.shoppingCart.getItemCount() > 0) {
            lnBasket.setVisibility(View.VISIBLE);

            int qty = 0;
            for (OrderItem i : activity.shoppingCart.getItems())
                qty += i.getQuantity();

            tvAmountBasket.setText(qty + "");
            tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
        } else {
            lnBasket.setVisibility(View.GONE);
        }
    }

    /**
     * Home load by delivery zone and address; loadMore skips the blocking progress dialog and
     * relies on the small progress bar shown by the scroll listener.
     */
    private void getBranches(final boolean loadMore) {
        // Cleared first so the scroll listener cannot queue another load until a result arrives.
        isDataReturned = false;
        if (!loadMore) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }
        final BranchService branchService = new BranchService();
        // doInBackground runs off the main thread, and onPostExecute runs on the UI thread, where
        // the views are updated.
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    return branchService.findBranches(activity.company.getDeliveryZoneType(), postCodeSearch, postCodeSearch, strCity, strArea, 597);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception from findBranches ends up here as null, which onPostExecute
                // reports as a response error.
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                if (branches != null) {
                    if (branches.size() > 0) {
                        // getbranch must fill branchesAll before getStores notifies the adapter;
                        // the assignment after getStores then overrides its size test, so the
                        // end-of-list load stays off.
                        getbranch(branches, true);
                        getStores(branches);
                        // This query is not paged, so one load returns every branch
                        isLoadedAll = true;
                        proBar.setVisibility(View.GONE);
                    } else {
                        // An empty result shows the no-stores panel only if nothing was loaded
                        // before; for example, delivery zone type CITYAREA picks
                        // no_restaurant_for_cityarea, and any unlisted type falls back to the name
                        // message.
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
                            mProgressBar.cancel();
                        } else {
                            mProgressBar.cancel();
                        }

                    }


                } else {
                    // Only a first load opened the blocking dialog, so only then is it cancelled
                    // before the error toast.
                    if (!loadMore)
                        mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                    proBar.setVisibility(View.GONE);

                }
            }

        }.execute();
    }

    /**
     * Records a non-empty batch: with LIMIT 20, a batch of 12 sets isLoadedAll true and a batch of
     * 20 leaves it false, while offset grows by 20 either way.
     */
    private void getStores(Collection<Branch> branches) {
        if (branches.size() > 0) {
            offset += LIMIT;
            isLoadedAll = branches.size() < (LIMIT) ? true : false;
            isDataReturned = true;
            isRefreshing = false;

            lnNoStores.setVisibility(View.GONE);
            // Shows the list and hides the no-stores panel in case an earlier empty result had
            // revealed it.
            listView.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();

            mProgressBar.cancel();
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
                mProgressBar.cancel();
            } else {
                mProgressBar.cancel();
            }
        }
    }

    /**
     * Name search that shows the blocking dialog, queries with the typed name and, on a non-empty
     * result, replaces the adapter instead of appending to branchesAll.
     */
    private void getBranches(final String name) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... params) {
                try {
                    // Uses the business category's id when one was passed in, otherwise the plain
                    // categoryId, which may itself be null.
                    return branchService.findBranches(activity.company.getId(), businessCategory != null ? businessCategory.getId() : categoryId, listSubCategoryId,
                            latLng, activity.company.getDeliveryZoneType(), name);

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
                        mProgressBar.cancel();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_restaurant_for_name), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }


                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    /**
     * Points the list at a new adapter over the search result; branchesAll and branchesFilters
     * keep the home-load branches, so the filter dialog still sees those.
     */
    private void updateBranchesSearch(Collection<Branch> branches) {
        // Detaching the old adapter first makes the RecyclerView drop its current item views
        // before the new adapter is attached.
        listView.setAdapter(null);
        adapter = new OrderAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        listView.setAdapter(adapter);
        // Marks the search result as complete so reaching the bottom does not append home-load
        // pages to it.
        isLoadedAll = true;
        isDataReturned = true;
        isRefreshing = false;
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity; back and search-again both just close the dialog.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvSearchAgain) {
            dismiss();
        } else if (v == lnBasket) {

            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");

        } else if (v == imgFilters) {
            // Opens the filter dialog as a child fragment over the branches collected by the home
            // load.
            new FiltersCuisinesDialog(branchesFilters).show(getChildFragmentManager(), "");
        } else if (v == imgSearch) {

            if (edtSearch.getText().toString().length() > 0) {
                getBranches(edtSearch.getText().toString());
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.please_enter_restaurant_name), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Sizes a ListView to fit all rows at once: item heights plus dividers plus padding; for
     * example, three 100 px items, a 2 px divider and 10 px top and bottom padding give 300 + 4 +
     * 20 = 324.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Each row view is created fresh from the adapter with no recycled view, so it can
                // be measured on its own.
                View item = listAdapter.getView(itemPos, null, listView);
                if (item != null) {
                    item.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Width is capped at the list's width and height is unbounded, so each row
                    // reports its full wrapped height.
                    item.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                    totalItemsHeight += item.getMeasuredHeight();
                }
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();

        }
    }

    /**
     * Converts dp to whole pixels by screen density; at a density of 2.0, 5 dp becomes 10 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return px;
    }

    /**
     * Returns the shared list itself rather than a copy, so callers see instances as they are
     * added and removed.
     */
    public static List<NewSelectStoreDialog> getInstances() {
        return instances;
    }

    /**
     * Spreads a fixed gap around grid cells so that adjacent columns share it evenly; integer
     * division truncates the fractions.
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
            // The adapter position decides both the column and whether the item sits in the top
            // row.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With includeEdge, three columns and a spacing of 9: column 0 gets 9 left and 3
                // right, column 1 gets 6 and 6, and column 2 gets 3 and 9, so each inner gap
                // totals 9 and the outer edges are 9.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, for the same three columns and spacing of 9: left and right are 0
                // and 6, 3 and 3, then 6 and 0, giving inner gaps of 9 and no outer margin.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Same replacement as updateBranchesSearch but public, so code outside this dialog can show a
     * given collection and switch off further end-of-list loads.
     */
    public void updateBranches(Collection<Branch> branches) {
        listView.setAdapter(null);
        adapter = new OrderAdapter(activity, branches, activity.company, postCodeSearch, strCity, strArea, activity, false, this, type, typeDto);
        listView.setAdapter(adapter);
        isLoadedAll = true;
        isDataReturned = true;
        isRefreshing = false;
    }


    @Override
    public void setOnClick(int id) {
    }

}
