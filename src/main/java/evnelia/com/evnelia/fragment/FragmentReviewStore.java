/*
 * Shows a store's reviews in a paged list, with an average-rating card above it. Each page of up
 * to LIMIT reviews is fetched in the background by company and branch id. Every review on the page
 * then goes through two more background lookups, one for the customer's first name and one for the
 * order date. After that, setReviews appends the enabled reviews to the shared reviewsAll list and
 * rebuilds the adapter. The offset and the isDataReturned, isLoadFailed and isLoadedAll flags link
 * these steps: a new page is requested only while isDataReturned is true and isLoadedAll is false,
 * either on scrolling to the bottom or on the fragment becoming visible again.
 */
package evnelia.com.evnelia.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Review;
import com.selnenix.core.service.api.v2.CustomerOrderService;
import com.selnenix.core.service.api.v2.CustomerService;
import com.selnenix.core.service.api.v2.ReviewService;
import com.ordertiger.R;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.ReviewAdapter;
import evnelia.com.evnelia.dialog.reviews.InfoDialog;

public class FragmentReviewStore extends Fragment {
    private ListView listView;
    private TextView tvCountReview;
    private TextView tvNumStar;
    private RatingBar ratingBarNumStar;
    private LinearLayout lnNoReviews;
    private CardView lnRateTotal;
    private MainActivity activity;
    private Company company;
    private Branch branch;
    private Integer count;
    private Double numStar;
    private ProgressBar proBar;
    private ProgressDialog mProgressBar;
    private ReviewAdapter reviewAdapter;
    /**
     * Page size sent to findReviews; a page shorter than this marks the end of the list.
     */
    private int LIMIT = 10;
    /**
     * Index of the first review of the next page, advanced by LIMIT after each non-empty page.
     */
    private int offset = 0;
    /**
     * isDataReturned gates new requests: it is cleared when a request starts and set again when a
     * page is shown or the list turns out empty. isLoadFailed is set when a page request fails and
     * cleared by the next touch scroll.
     */
    private boolean isDataReturned = false, isLoadFailed = false;
    private boolean isLoadedAll = false;
    private boolean isRefreshing = false;
    /**
     * Enabled reviews from every page loaded so far, in arrival order; the adapter is rebuilt over
     * this list after each page.
     */
    private Collection<Review> reviewsAll = new LinkedList<Review>();

    public FragmentReviewStore() {

    }

    /**
     * count and numStar feed the rating card, while branch and company supply the ids for the
     * review query.
     */
    public FragmentReviewStore(Branch branch, Company company, Integer count, Double numStar) {
        this.company = company;
        this.branch = branch;
        this.count = count;
        this.numStar = numStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote, where branch and company are stored as Gson
        // JSON strings.
        if (savedInstanceState != null) {
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            company = new Gson().fromJson(savedInstanceState.getString("company"), Company.class);
            count = (Integer) savedInstanceState.getSerializable("count");
            numStar = (Double) savedInstanceState.getSerializable("numStar");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Gson turns both objects into JSON strings for the Bundle; count and numStar go in as
        // Serializable values and may be null.
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("company", new Gson().toJson(company));
        outState.putSerializable("count", count);
        outState.putSerializable("numStar", numStar);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onCreateView loads the first page; shown again, the next one
        if (isVisibleToUser && isDataReturned && !isLoadedAll) {
            getReviews(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity is kept for the adapter and the error toast, and the cast requires the host
        // to be a MainActivity.
        activity = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.fragment_review_store,
                container, false);

        init(v);
        // The progress indicator is turned on here because getReviews with true leaves that step
        // to its caller.
        InfoDialog.changeProgress(true);
        getReviews(true);
        return v;
    }

    private void init(View v) {
        lnNoReviews = (LinearLayout) v.findViewById(R.id.ln_no_reviews);
        lnRateTotal = (CardView) v.findViewById(R.id.ln_rate_total);
        proBar = (ProgressBar) v.findViewById(R.id.pro_bar);
        ratingBarNumStar = (RatingBar) v.findViewById(R.id.rate_num_star);
        tvCountReview = (TextView) v.findViewById(R.id.tv_count_reviews);
        tvNumStar = (TextView) v.findViewById(R.id.tv_num_star);

        listView = (ListView) v.findViewById(R.id.list_view);
        listView.setOnItemClickListener(null);


        // The rating card is hidden when there is no review count or no average. Otherwise numStar
        // 4.3333, for example, shows as 4.33 beside the stars, and count 12 shows as " (12 " plus
        // the reviews string and ")".
        if (count == null || count == 0 || numStar == null || numStar == 0) {
            lnRateTotal.setVisibility(View.GONE);
        } else {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            ratingBarNumStar.setRating(numStar.floatValue());
            tvCountReview.setText(" (" + count + " " + getResources().getString(R.string.reviews) + ")");
            tvNumStar.setText(df.format(numStar.floatValue()));
        }
        // Load the next page once the last row is fully visible
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // After a failed page request, the next touch scroll sets isDataReturned again so
                // that onScroll may retry the load.
                if (isLoadFailed && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    isLoadFailed = false;
                    isDataReturned = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Passes only when the list has an adapter, the last visible position is the
                // adapter's last item, and that row's bottom edge lies within the list's height.
                if (listView.getAdapter() != null
                        && listView.getChildAt(listView.getChildCount() - 1) != null
                        && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1
                        && listView.getChildAt(listView.getChildCount() - 1).getBottom()
                        <= listView.getHeight()) {
                    if (isDataReturned && !isLoadedAll) {
                        InfoDialog.changeProgress(true);
                        getReviews(true);
                    }

                }
            }
        });

    }

    /**
     * isLoadMore true means the caller has already turned the progress indicator on; false makes
     * this method do it.
     */
    private void getReviews(final boolean isLoadMore) {
        // Blocks further requests from scrolling or visibility until this page ends in setReviews.
        isDataReturned = false;
        if (!isLoadMore)
            InfoDialog.changeProgress(true);

        final ReviewService reviewService = new ReviewService();
        AsyncTask<Void, Void, Collection<Review>> task = new AsyncTask<Void, Void, Collection<Review>>() {

            @Override
            protected Collection<Review> doInBackground(
                    Void... params) {

                Collection<Review> reviews;
                try {
                    // Any exception becomes a null result, which onPostExecute treats as a failed
                    // load.
                    reviews = reviewService
                            .findReviews(offset, LIMIT,company.getId(), branch.getId());

                    return reviews;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(
                    final Collection<Review> reviews) {
                if (reviews != null) {
                    getCustomerAll(reviews);
                } else {
                    if (!isLoadMore)
                        InfoDialog.changeProgress(false);
                    InfoDialog.changeProgress(false);
                    // isDataReturned stays false, so no new request starts until a touch scroll
                    // resets the flags.
                    isLoadFailed = true;
                    Toast.makeText(
                            activity,
                            activity.getResources().getString(
                                    R.string.response_error),
                            Toast.LENGTH_SHORT).show();

                }
            }
        };
        task.execute();

    }

    /**
     * Starts one customer lookup per review, and each lookup chains into getOrderDate. An empty
     * page starts no chain, so it is passed to setReviews directly.
     */
    private void getCustomerAll(Collection<Review> reviews) {
        for (Review review : reviews) {

            getCustomer(review, reviews);
        }
        if (reviews.size() == 0)
            setReviews(reviews);
    }

    private void getCustomer(final Review review, final Collection<Review> reviews) {

        final CustomerService customerService = new CustomerService();
        AsyncTask<Void, Void, Customer> task = new AsyncTask<Void, Void, Customer>() {

            @Override
            protected Customer doInBackground(Void... params) {

                Customer customer;
                try {
                    customer = customerService
                            .findCustomerByID(review.getCustomerId());

                    return customer;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Customer customer) {
                // A failed lookup leaves the name unset but still continues to the order date, so
                // the chain that ends the page is not cut short.
                if (customer != null) {
                    review.setNameCustomer(customer.getFirstName());
                }
                getOrderDate(review, reviews);

            }
        };
        task.execute();
    }

    private void getOrderDate(final Review review, final Collection<Review> reviews) {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        AsyncTask<Void, Void, CustomerOrder> task = new AsyncTask<Void, Void, CustomerOrder>() {

            @Override
            protected CustomerOrder doInBackground(
                    Void... params) {

                CustomerOrder customerOrder;
                try {
                    customerOrder = customerOrderService
                            .findCustomerOrders(review.getCustomerOrderId(), "orderitems");

                    return customerOrder;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(
                    final CustomerOrder customerOrder) {

                // Without an order, the review keeps no order date.
                if (customerOrder != null) {

                    review.setOrderDate(customerOrder.getOrderDate());

                }
                // The page is shown once the last review of it has been processed
                if(review.getId() == (((Review)reviews.toArray()[reviews.size() - 1]).getId())){
                    setReviews(reviews);
                }



            }
        };
        task.execute();
    }

    /**
     * Runs on the main thread once a page's lookups finish, or at once for an empty page.
     */
    private void setReviews(Collection<Review> reviews){
        InfoDialog.changeProgress(false);
        if (reviews.size() > 0) {

            for (Review review : reviews) {
                // Only ENABLED reviews are shown, but the end-of-list check below uses the full
                // page size.
                if(review.getStatus().equals("ENABLED")){
                    reviewsAll.add(review);
                }
            }


            // With LIMIT 10, a first page of 10 gives offset 10 and isLoadedAll false. A second
            // page of 4 then gives offset 20, isLoadedAll true, and moves the selection to
            // position 10.
            offset = offset + LIMIT;
            isLoadedAll = (reviews.size() < LIMIT);

            isDataReturned = true;
            isRefreshing = false;
            lnNoReviews.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is recreated over the whole accumulated list on each page instead of
            // being appended to.
            reviewAdapter = new ReviewAdapter(activity, reviewsAll);


            listView.setAdapter(reviewAdapter);
            listView.setSelection(offset - LIMIT);
            InfoDialog.changeProgress(false);

        } else {
            // An empty page with nothing loaded before shows the empty-state view. An empty later
            // page only hides the progress and leaves isDataReturned false, so no further page is
            // requested.
            if (reviewsAll.size() == 0) {
                isDataReturned = true;
                lnNoReviews.setVisibility(View.VISIBLE);
                InfoDialog.changeProgress(false);
            }else {
                InfoDialog.changeProgress(false);
            }


        }
    }


}
