/*
 * Shows a logged-in customer's orders as a paged list and opens an order's details when a row is
 * tapped. getOrder waits 300 ms on a CountDownTimer, then fetches one page of PROCESSED orders at
 * the current offset and LIMIT in the background. getCustomers keeps orders by confirmation
 * status, age in hours and position, and fetches each branch that is not yet cached in
 * branchArrayList. Once the cache holds every branch in customerOrderHashMap, the page is
 * finished: the adapter gets the branch map and the kept orders, and offset moves forward. Swipe
 * refresh, changeStatus, load-more and the fill-up check in loopRecyclerView all restart getOrder,
 * and a static list holds the instances between onCreate and onDestroy or onDetach.
 */
package evnelia.com.evnelia.dialog.revious_orders.tab_layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.CustomerOrderService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.util.CheckConnectInternet;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

/**
 * Serves as its own click, refresh, load-more and row-click listener, so every callback reads and
 * writes the same paging fields below.
 */
public class CurrentOrders extends DialogFragment
        implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        InfiniteScrollListener.OnLoadMoreListener,
        CurrentHistoryAdapter.SetOnClickView {
    /**
     * Set in onCreateView by casting the host; supplies isLogin, company and the fragment manager
     * used for the detail dialog.
     */
    private MainActivity activity;
    private ImageView imgBack;
    LinearLayoutManager manager;
    private LinearLayout lnNoOrder, lnNotLogin;
    private RecyclerView listView;
    private ProgressBar progressBar;
    private FrameLayout frTitle;
    private CountDownTimer orderCountDownTimer;
    /**
     * Passed to the adapter when it is built; addSizeHolder appends kept orders here, and
     * refreshes clear it.
     */
    private Collection<CustomerOrder> customerOrders = new LinkedList<>();
    private CurrentHistoryAdapter adapter;
    /**
     * Page size is 20; offset grows by LIMIT each time a page finishes and is reset to 0 by
     * refreshes and on first load.
     */
    private int LIMIT = 20, offset;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<CustomerOrder> filterOrder = new ArrayList<>();
    /**
     * isRefreshing also blocks touches on the list, and isLoadedAll becomes true when the last
     * kept count falls below LIMIT.
     */
    private boolean isDataReturned = false, isLoadedAll = false, isRefreshing = false, isLoading = false;
    private Button btnLogin;
    private Customer customer;
    private boolean isSendOrder = false;
    /**
     * Holds the number of orders kept from the most recent page; it starts at 10, and onRefresh
     * resets it to 10.
     */
    int sizeCustomerOrder = 10;
    InfiniteScrollListener infiniteScrollListener;
    /**
     * Adds up the branch count each time a page completes.
     */
    int sizeOrder = 0;
    /**
     * Stays true while a detail request is in flight, so a second tap cannot start another
     * request.
     */
    private boolean checkClick = false;
    private Collection<CustomerOrder> customerOrdersDuplicate = new ArrayList<>();
    /**
     * Maps a branch id string to the last kept order for that branch; its size is the number of
     * branches getCustomers waits for.
     */
    final HashMap<String, CustomerOrder> customerOrderHashMap = new HashMap<>();
    /**
     * Collects the kept orders of every page; the branch callbacks scan it to find ACCEPTED
     * orders.
     */
    Collection<CustomerOrder> customerOrderCollection = new ArrayList<>();
    /**
     * Cache of fetched branches keyed by id string; emptied when a refreshing fetch arrives.
     */
    private HashMap<String, Branch> branchArrayList = new HashMap<>();
    private CheckConnectInternet checkConnectInternet;
    String filter;
    private ProgressDialog mProgressBar;
    /**
     * Chooses which filter getCustomers applies: 1 uses one set of statuses, any other value uses
     * the other.
     */
    private int position;
    int count = 0;
    private int trans_id = 0;
    private boolean isTrans = false;
    /**
     * Item count recorded at the last load-more; onLoadMore compares against it to see whether the
     * list grew.
     */
    private int countSize = 0;
    /**
     * Static, so it holds every instance between onCreate and its removal in onDestroy or
     * onDetach.
     */
    private static List<CurrentOrders> instances = new ArrayList<>();

    /**
     * The framework uses this no-argument constructor when it recreates the fragment, and onCreate
     * then restores the fields from the saved bundle.
     */
    public CurrentOrders() {
    }

    /**
     * These values are lost when the fragment is recreated, which is why onSaveInstanceState
     * writes them to the bundle.
     */
    public CurrentOrders(Customer customer, boolean isSendOrder, String filter, int position) {
        this.customer = customer;
        this.isSendOrder = isSendOrder;
        this.filter = filter;
        this.position = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the keys that onSaveInstanceState writes; customer is turned from its JSON
        // string back into an object with Gson.
        if (savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
            isSendOrder = savedInstanceState.getBoolean("isSendOrder");
            filter = savedInstanceState.getString("filter");
            position = savedInstanceState.getInt("position");
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registers this instance so that callers of getInstances can reach it.
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Customer is stored as a Gson JSON string because the bundle takes it as a plain string.
        outState.putString("customer", new Gson().toJson(customer));
        outState.putBoolean("isSendOrder", isSendOrder);
        outState.putString("filter", filter);
        outState.putInt("position", position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ArrayList.remove on an element that is already gone returns false, so removing here and
        // again in onDetach does no harm.
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
        // Cancelling the pending timer stops a queued page fetch from starting after the fragment
        // leaves its activity.
        if (orderCountDownTimer != null)
            orderCountDownTimer.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fade animation is skipped when there is no dialog window or when isSendOrder is set.
        if (getDialog() == null || isSendOrder)
            return;
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast needs the host to be MainActivity; its isLogin field decides between the list
        // and the login prompt.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_history_order, container, false);
        init(view);
        if (activity.isLogin) {
            lnNotLogin.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            offset = 0;
            isDataReturned = false;
            // With no connection a toast is shown and no fetch starts, so the list stays empty
            // until the user refreshes.
            if (checkConnectInternet.checkMobileInternetConnect()) {
                getOrder(true);
            } else {
                Toast.makeText(activity, "Internet not available", Toast.LENGTH_LONG).show();
            }
        } else {
            lnNotLogin.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        return view;
    }

    private void init(@NonNull View view) {
        frTitle = view.findViewById(R.id.fr_title);
        progressBar = view.findViewById(R.id.progress_bar);
        lnNotLogin = view.findViewById(R.id.ln_not_login);
        lnNoOrder = view.findViewById(R.id.ln_no_order);
        listView = view.findViewById(R.id.list_view);
        imgBack = view.findViewById(R.id.img_back);
        btnLogin = view.findViewById(R.id.btn_login);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        manager = new LinearLayoutManager(getContext());
        // The scroll listener calls onLoadMore; it is reset with setLoaded before being attached
        // so that it can fire.
        infiniteScrollListener = new InfiniteScrollListener(manager,this);
        infiniteScrollListener.setLoaded();
        listView.setLayoutManager(manager);
        listView.addOnScrollListener(infiniteScrollListener);
        // The adapter starts with an empty branch map; each finished page hands it a copy of
        // branchArrayList through setBranch.
        adapter = new CurrentHistoryAdapter(activity, customerOrders, new HashMap<>(), activity.company, this);
        listView.setAdapter(adapter);
        // Returning isRefreshing consumes touches, so the user cannot scroll or tap rows while a
        // refresh runs.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return isRefreshing;
            }
        });
        btnLogin.setOnClickListener(this);
        final FloatingActionButton fab = view.findViewById(R.id.fab);
        // The button is hidden here; if it is shown, its listener opens the messaging screen with
        // the chat engine.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity.builder()
                        .withEngines(ChatEngine.engine())
                        .show(activity);
            }
        });
    }

    /**
     * Scales dp by the display density and adds 0.5 before the int cast to round: 10 dp at density
     * 2.75 gives 27.5 + 0.5 = 28.0, which is 28 px.
     */
    public static int dpAsPixels(Context context, float sizeInDp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (sizeInDp * scale + 0.5f);
    }

    /**
     * Fetches the full order by id on a background thread; any exception yields null, and the
     * callback handles that as an error.
     */
    private void getCustomerOrderById(final Branch branch, final CustomerOrder customerOrder) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                try {
                    return customerOrderService.findCustomerOrders(customerOrder.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrderCollection) {
                // Once the fragment is detached its views and resources are gone, so the result is
                // dropped.
                if (!isAdded())
                    return;

                if (customerOrderCollection != null) {
                    try {

                        OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, customerOrderCollection);
                        orderHistoryDetailDialog.show(activity.getSupportFragmentManager(), "order_history_detail");
                        // checkClick is cleared 700 ms after the dialog opens, so a fast double
                        // tap cannot open a second dialog.
                        new android.os.Handler().postDelayed(() -> checkClick = false, 700);
                        OrdersDialog.changeProgress(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    checkClick = false;
                    OrdersDialog.changeProgress(false);
                    Toast.makeText(requireContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Debounces fetches by cancelling any pending timer: three calls within 300 ms cause only one
     * request, made after the last call.
     */
    private void getOrder(final Boolean isSwipeRefresh) {
        isDataReturned = false;
        isLoading = false;
        // True shows the swipe spinner and sets isRefreshing, which makes getCustomers clear old
        // rows and branches before adding the page.
        swipeRefreshLayout.setRefreshing(isSwipeRefresh);
        isRefreshing = isSwipeRefresh;
        if (orderCountDownTimer != null)
            orderCountDownTimer.cancel();

        orderCountDownTimer = new CountDownTimer(300, 300) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                final CustomerOrderService customerOrderService = new CustomerOrderService();
                new AsyncTask<Void, Void, Collection<CustomerOrder>>() {
                    @Override
                    protected Collection<CustomerOrder> doInBackground(Void[] params) {
                        try {
                            // Asks for the page at offset of size LIMIT, for the company and
                            // customer, with status PROCESSED, the current filter and order items
                            // included; the other criteria are null.
                            return customerOrderService.findCustomerOrders(
                                    offset,
                                    LIMIT,
                                    activity.company.getId(),
                                    null,
                                    customer.getId(),
                                    null,
                                    null,
                                    null,
                                    "PROCESSED",
                                    filter,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,"orderitems");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Collection<CustomerOrder> customerOrders) {
                        if (!isAdded())
                            return;

                        // Null means the request threw, so every loading indicator is cleared and
                        // a toast is shown.
                        if (customerOrders != null) {
                            try {

                                // getCustomers declares ParseException; it is caught here and only
                                // printed.
                                getCustomers(customerOrders);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            isRefreshing = false;
                            swipeRefreshLayout.setRefreshing(false);
                            OrdersDialog.changeProgress(false);
                            Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        }.start();
    }

    private void getCustomers(Collection<CustomerOrder> customerOrders) throws ParseException {
        // A refreshing fetch replaces the old data, so the rows, the branch cache and the
        // adapter's branches are cleared before the new page is processed.
        if (isRefreshing) {
            this.customerOrders.clear();
            branchArrayList.clear();
            adapter.clearBranch();
        }

        // With no rows shown and an empty page, the list gives way to the no-order view and swipe
        // refresh is turned off.
        if (listView.getLayoutManager().getItemCount() == 0 && customerOrders.size() == 0) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);
            listView.setVisibility(View.GONE);
            lnNoOrder.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            lnNoOrder.setVisibility(View.GONE);
        }

        final Collection<CustomerOrder> finalCustomerOrders = new ArrayList<CustomerOrder>();
        for (CustomerOrder customerOrder : customerOrders) {

            // The status tests inside each branch do not overlap, so an order is added at most
            // once per page.
            if(position == 1)
            {
                // Position 1 keeps non-preordered AUTOCONFIRMED orders older than 24 hours: an
                // order placed 30 hours ago gives getTime 30 and is kept, but one placed 20 hours
                // ago is not.
                if (customerOrder.isPreOrdered()== false && customerOrder.getOrderConfirmationStatus().equals("AUTOCONFIRMED") && getTime(customerOrder) > 24) {
                    customerOrderHashMap.put(customerOrder.getBranchId().toString(), customerOrder);
                    finalCustomerOrders.add(customerOrder);
                }


                // Position 1 also keeps REJECTED, COMPLETED and ACCEPTED orders of any age; the
                // branch callback may later drop the ACCEPTED ones.
                if (customerOrder.getOrderConfirmationStatus().equals("REJECTED") || customerOrder.getOrderConfirmationStatus().equals("COMPLETED") || customerOrder.getOrderConfirmationStatus().equals("ACCEPTED")) {
                    customerOrderHashMap.put(customerOrder.getBranchId().toString(), customerOrder);
                    finalCustomerOrders.add(customerOrder);
                }

            }
            else
            {
                // Other positions keep preordered AUTOCONFIRMED orders at most 24 hours old, so
                // one placed 24 h 50 min ago gives 24 and is still kept.
                if (customerOrder.isPreOrdered() && customerOrder.getOrderConfirmationStatus().equals("AUTOCONFIRMED") && getTime(customerOrder) <= 24) {
                    customerOrderHashMap.put(customerOrder.getBranchId().toString(), customerOrder);
                    finalCustomerOrders.add(customerOrder);
                }
                // PENDING, READYTOPICKUP and ONITSWAY orders are kept whatever their age.
                if (customerOrder.getOrderConfirmationStatus().equals("PENDING") || customerOrder.getOrderConfirmationStatus().equals("READYTOPICKUP") || customerOrder.getOrderConfirmationStatus().equals("ONITSWAY")) {
                    customerOrderHashMap.put(customerOrder.getBranchId().toString(), customerOrder);
                    finalCustomerOrders.add(customerOrder);
                }
                // ACCEPTED orders count here only while getTime is at most 24.
                if (customerOrder.getOrderConfirmationStatus().equals("ACCEPTED")  && getTime(customerOrder) <= 24 ) {
                    customerOrderHashMap.put(customerOrder.getBranchId().toString(), customerOrder);
                    finalCustomerOrders.add(customerOrder);
                }
            }



        }

        // With no branches at all, the load is marked finished and the no-order view is shown, and
        // the branch loop is skipped.
        if (customerOrderHashMap.size() == 0) {
            OrdersDialog.changeProgress(false);
            listView.setVisibility(View.GONE);
            lnNoOrder.setVisibility(View.VISIBLE);
            isDataReturned = true;
            swipeRefreshLayout.setRefreshing(false);
            isRefreshing = false;
            progressBar.setVisibility(View.INVISIBLE);

            return;
        }

        // A page with nothing kept still stops the indicators, but the loop below still runs over
        // branches left from earlier pages.
        if (finalCustomerOrders.size() == 0) {
            OrdersDialog.changeProgress(false);
            swipeRefreshLayout.setRefreshing(false);
            isRefreshing = false;
            progressBar.setVisibility(View.INVISIBLE);

        }

        // One-element arrays let the anonymous callbacks update these counters; positionLoop
        // counts handled branches across both the cached path and the fetched path.
        final int[] positionLoop = {0};
        // Kept orders are added to the running collection before the branch callbacks scan it.
        customerOrderCollection.addAll(finalCustomerOrders);
        for (final Map.Entry pair : customerOrderHashMap.entrySet()) {
            final boolean[] isList = {false};
            boolean containsKey = branchArrayList.containsKey(String.valueOf(pair.getKey()));
            // count is the number of distinct branches, and a page counts as finished when the
            // cache size reaches it.
            count = customerOrderHashMap.values().size();
            // 1 when the branch still has to be fetched, 0 when it is already cached
            int branchRequested = 0;
            if (!containsKey) {
                final BranchService branchService = new BranchService();
                // The callback runs on the main thread after getCustomers returns, so it sees
                // every increment made by cached branches in this loop.
                new AsyncTask<Void, Void, Branch>() {
                    @Override
                    protected Branch doInBackground(Void[] params) {
                        try {
                            return branchService.findBranchByID(false, ((CustomerOrder) pair.getValue()).getBranchId(), false);
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Branch branch) {
                        if (!isAdded())
                            return;

                        if (branch != null) {
                            // For position 1, an ACCEPTED order of this branch is removed from the
                            // page unless the branch has tracking off, uses ORDERCONFIRMATION, and
                            // the order is non-preordered and over 24 hours old. A branch with
                            // tracking on therefore removes every ACCEPTED order it has.
                            if (position == 1)

                                for(CustomerOrder customerOrder:customerOrderCollection)
                                {
                                    if (customerOrder.getBranchId().equals(branch.getId()) && customerOrder.getOrderConfirmationStatus().equals("ACCEPTED") ) {

                                        if (branch.getOrderTracking() == false && branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION") )
                                        {
                                            if (getTime(customerOrder) > 24 && customerOrder.isPreOrdered() == false)
                                                continue;

                                            // remove does nothing for orders from earlier pages,
                                            // which are in customerOrderCollection but not in
                                            // finalCustomerOrders.
                                            finalCustomerOrders.remove(customerOrder);

                                        }
                                        else
                                        {
                                            finalCustomerOrders.remove(customerOrder);

                                        }

                                    }
                                }




                            // Caching the branch lets later pages skip the request and take the
                            // synchronous path below.
                            branchArrayList.put(String.valueOf(branch.getId()), branch);

                            count = customerOrderHashMap.values().size();
                            // Finishes the page once every branch is cached. isLoadedAll is read
                            // before addSizeHolder runs below, so it reflects the count stored by
                            // the previous page.
                            if (branchArrayList.size() == count) {

                                sizeOrder += branchArrayList.size();

                                // A copy is passed, so later puts into branchArrayList do not
                                // change the map the adapter holds.
                                adapter.setBranch(new HashMap<>(branchArrayList));
                                offset += LIMIT;
                                isLoadedAll = sizeCustomerOrder < LIMIT;
                                isDataReturned = true;
                                adapter.hideProgress();
                                isRefreshing = false;
                                listView.setNestedScrollingEnabled(true);

                                progressBar.setVisibility(View.INVISIBLE);
                                swipeRefreshLayout.setRefreshing(false);
                                OrdersDialog.changeProgress(false);
                                // Checks whether the list still needs more rows to fill the
                                // screen.
                                loopRecyclerView();

                            }

                        } else
                            errorResponse();

                        // The callback that brings positionLoop to the branch count adds the
                        // page's orders. For example, with three branches and one fetched, the
                        // cached ones move it to 2 and this callback makes it 3.
                        ++positionLoop[0];
                        if (positionLoop[0] == customerOrderHashMap.keySet().size())
                            isList[0] = true;

                        if (isList[0]) {
                            addSizeHolder(finalCustomerOrders);
                            adapter.notifyDataSetChanged();
                        }

                    }
                }.execute();
                // Marks that this branch will be handled by the callback rather than by the
                // synchronous block below.
                branchRequested = 1;
            }

            if (branchRequested == 0) {
                // every branch cached: the page is done once, at its last branch
                if (branchArrayList.size() == count && positionLoop[0] == count - 1) {

                    // Same completion steps as the callback path, except that loopRecyclerView is
                    // not called here.
                    sizeOrder += branchArrayList.size();

                    adapter.setBranch(new HashMap<>(branchArrayList));
                    offset += LIMIT;
                    isLoadedAll = sizeCustomerOrder < LIMIT;
                    isDataReturned = true;
                    adapter.hideProgress();
                    isRefreshing = false;
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.INVISIBLE);

                }
                // When every branch is cached, the last iteration brings positionLoop to the map
                // size, adds the page and refreshes the adapter.
                ++positionLoop[0];
                if (positionLoop[0] == customerOrderHashMap.keySet().size())
                    isList[0] = true;

                if (isList[0]) {
                    addSizeHolder(finalCustomerOrders);
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Holds the result of the latest getTime call.
     */
    private int hours;

    /**
     * Returns whole hours from the order date to now. The current time is formatted and parsed
     * again to drop milliseconds, and the order date is parsed with the yyyy-MM-dd HH:mm:ss.S
     * pattern.
     */
    private int getTime(CustomerOrder customerOrder) {
        SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        String format = dateformat.format(new Date());
        Date date1 = null;
        try {
            date1 = dateformat.parse(format);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DateFormat dateformatDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        DateFormat dateformat2 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");

        Date date2 = null;
        try {
            date2 = dateformatDB.parse(customerOrder.getOrderDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Timestamp ts=new Timestamp(date2.getTime());
        Timestamp ts1=new Timestamp(date1.getTime());

// Calucalte time difference
// in milli seconds
        long difference_In_Time= ts1.getTime() - ts.getTime();

        // Integer division truncates toward zero: a gap of 90,000,000 ms is 25 hours, and
        // 3,599,999 ms is 0.
        hours = (int) (difference_In_Time / (1000 * 60 * 60));
        return hours;
    }


    /**
     * One second after a page finishes, another page is fetched if the list shows fewer than 10
     * items. This repeats until the screen is filled or a page adds no branches.
     */
    private void loopRecyclerView() {
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView.getLayoutManager().getItemCount() < 10) {
                    adapter.showProgress();
                    getOrder(false);
                    infiniteScrollListener.setLoaded();
                }
            }
        }, 1000);
    }
    /**
     * Adds the page's kept orders to the adapter's collection and stores their count, which the
     * next completed page compares with LIMIT.
     */
    private void addSizeHolder(Collection<CustomerOrder> finalCustomerOrders) {
        customerOrders.addAll(finalCustomerOrders);

        sizeCustomerOrder = finalCustomerOrders.size();
    }

    private void deleteSizeHolder(Collection<CustomerOrder> currentOrders){

        customerOrders.addAll(currentOrders);
        sizeCustomerOrder += customerOrders.size();

    }

    /**
     * Both handlers dismiss the dialog; the login button then asks the activity to open the login
     * screen.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnLogin) {
            dismiss();
            activity.openLogin();
        }
    }

    /**
     * Resets paging and clears the rows at once; getOrder(true) then makes getCustomers clear the
     * branch caches before adding the first page.
     */
    @Override
    public void onRefresh() {

        swipeRefreshLayout.setEnabled(true);
        isRefreshing = true;
        customerOrders.clear();
        swipeRefreshLayout.setRefreshing(true);
        isLoadedAll = false;
        sizeCustomerOrder = 10;
        offset = 0;
        getOrder(true);
    }

    /**
     * Returns the live static list itself, so callers see instances as they are added and removed.
     */
    public static List<CurrentOrders> getInstances() {
        return instances;
    }

    /**
     * Reloads from offset 0 like onRefresh, but leaves swipe disabled, resets countSize, and
     * leaves the row clearing to getCustomers.
     */
    public void changeStatus(){
        swipeRefreshLayout.setEnabled(false);
        isRefreshing = true;
        countSize = 0;
        swipeRefreshLayout.setRefreshing(true);
        isLoadedAll = false;
        offset = 0;
        getOrder(true);
    }




    /**
     * One second later, load-more stops if customerOrders.size() equals the count recorded last
     * time; otherwise it fetches the next page and then records the new item count. For example,
     * countSize 0 with 12 orders fetches and records 12.
     */
    @Override
    public void onLoadMore() {
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countSize == customerOrders.size()) {
                    adapter.hideProgress();
                } else {
                    adapter.showProgress();
                    getOrder(false);
                    infiniteScrollListener.setLoaded();
                }
                countSize = listView.getLayoutManager().getItemCount();
            }
        }, 1000);

    }

    /**
     * Swipe refresh is allowed only when the first item is fully visible and the top child has not
     * scrolled up: a top of -12 px turns it off.
     */
    @Override
    public void onSwipeRefresh() {
        int topOffset = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
        swipeRefreshLayout.setEnabled(manager.findFirstCompletelyVisibleItemPosition() == 0 && topOffset >= 0);
    }

    /**
     * checkClick lets only one detail request run at a time, and disabling the list for 2.5 s
     * stops further row taps in the meantime.
     */
    @Override
    public void onClick(Branch branch, CustomerOrder customerOrder) {
        if (!checkClick) {
            checkClick = true;
            OrdersDialog.changeProgress(true);
            getCustomerOrderById(branch, customerOrder);
            listView.setEnabled(false);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setEnabled(true);
                }
            }, 2500);
        }
    }

    /**
     * Marks the load as finished and clears every indicator; it also turns swipe refresh off, and
     * onRefresh turns it back on when it runs.
     */
    private void errorResponse() {
        progressBar.setVisibility(View.INVISIBLE);
        adapter.hideProgress();
        Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
        isDataReturned = true;
        isRefreshing = false;
        OrdersDialog.changeProgress(false);
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(false);
    }

}
