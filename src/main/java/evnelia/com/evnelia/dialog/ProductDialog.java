/*
 * Shows the products of one category of a branch's menu in a scrolling list, loaded page by page
 * from ProductService on a background task. onCreateView wires the views in init, fills the basket
 * summary from the activity's shopping cart, and after a short delay requests the first page.
 * Scrolling to the bottom requests the next page, and a search restarts from offset zero with the
 * typed text. Every page is appended to productsAll, which both the adapter and the item-click
 * handler index by position. The three-argument constructor must supply branch, menu and category,
 * because init and every request read them.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.api.v2.ProductService;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.ProductAdapter;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

public class ProductDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Shared list of dialogs that exist right now: each adds itself in onCreate and removes itself
     * in onDestroy or onDetach. The second removal finds nothing and changes nothing.
     */
    private static List<ProductDialog> instances = new ArrayList<>();
    private MainActivity activity;
    private LinearLayout lnBasket, lnNoProducts;
    private ImageView imgBack, imgSearch;
    private EditText edtSearch;
    private TextView tvTitle, tvBasket, tvAmountBasket;
    private ListView listView;
    /**
     * LIMIT is the page size and offset is the index where the next page starts. offset grows by
     * LIMIT after each non-empty page, and a search sets both back to their first-page values.
     */
    private int LIMIT = 30, offset = 0;
    /**
     * isDataReturned allows the scroll listener to start a load, and it is false while a request
     * is running. isLoadedAll stops paging once a short page arrives, and isLoadFailed marks a
     * failed request until the next touch scroll.
     */
    private boolean isDataReturned = false, isLoadedAll = false, isRefreshing = false, isLoadFailed = false;
    private CheckConnectInternet checkConnectInternet;
    /**
     * Holds every product loaded so far, across pages. Only a new search replaces it.
     */
    private Collection<Product> productsAll = new LinkedList<Product>();
    private ProductAdapter productAdapter;
    private Branch branch;
    private Menu menu;
    private Category category;
    private ProgressBar proBar;
    private ProgressDialog mProgressBar;
    /**
     * Search text passed to findProducts. It stays null until the first search and is kept for
     * later pages.
     */
    private String startsWith;
    public ProductDialog() {
    }

    @SuppressLint("ValidFragment")
    public ProductDialog(Branch branch, Menu menu, Category category) {
        this.branch = branch;
        this.menu = menu;
        this.category = category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View rootView = inflater.inflate(R.layout.dialog_product, container, false);
        init(rootView);
        setBasket();
        // The 300 ms duration is shorter than the 1000 ms interval, so the timer acts as a
        // one-shot delay before the first page is requested.
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long arg0) {
            }

            @Override
            public void onFinish() {
                getProductStores(false, false);
            }
        }.start();
        return rootView;
    }

    private void init(View view) {
        imgBack = view.findViewById(R.id.img_back);
        tvTitle = view.findViewById(R.id.tv_title);
        tvBasket = view.findViewById(R.id.tv_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        proBar = view.findViewById(R.id.pro_bar);
        listView = view.findViewById(R.id.list_view);
        lnBasket = view.findViewById(R.id.ln_basket);
        lnNoProducts = view.findViewById(R.id.ln_no_products);
        edtSearch = view.findViewById(R.id.edt_search);
        imgSearch = view.findViewById(R.id.img_search);

        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // The title first uses getName, but the branches below always overwrite it. They compare
        // the activity's language with menu language 2 and 3 and fall back to name1.
        tvTitle.setText(category.getName());
        if (activity.languageCountry.equals(menu.getLanguage2()))
            tvTitle.setText(category.getName2());
        else if (activity.languageCountry.equals(menu.getLanguage3()))
            tvTitle.setText(category.getName3());
        else
            tvTitle.setText(category.getName1());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns productsAll into an array so the clicked position selects the same product
                // the adapter shows, since the adapter is built from the same collection.
                new AddItemDialog(menu, 0, 0, category, (Product) productsAll.toArray()[position]).show(getChildFragmentManager(), "");
                // Disables the list for 2.5 s so rapid taps cannot open several AddItemDialogs.
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setEnabled(true);
                    }
                }, 2500);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Treats the list as scrolled to the end when the last adapter row is visible and
                // its bottom fits inside the list height. getProductStores sets isDataReturned to
                // false at once, so the repeated onScroll callbacks fire only one request.
                if (listView.getAdapter() != null && listView.getChildAt(listView.getChildCount() - 1) != null) {
                    if ((listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight()) && isDataReturned && !isLoadedAll) {
                        proBar.setVisibility(View.VISIBLE);
                        getProductStores(true, false);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // After a failure isDataReturned stays false and paging is blocked. A new touch
                // scroll clears the failure and re-enables paging, so reaching the bottom again
                // retries.
                if (isLoadFailed && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    isLoadFailed = false;
                    isDataReturned = true;
                }
            }
        });
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search with non-empty text resets paging and loads with isSearch set, which
                // clears the current results. Empty text only shows a hint. In both cases the
                // action is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(edtSearch.getText().toString().length() > 0) {
                        startsWith = edtSearch.getText().toString();
                        offset = 0;
                        LIMIT = 30;
                        getProductStores(false,true);
                    }
                    else
                        Toast.makeText(activity, getResources().getString(R.string.please_enter_product_branch_name), Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * A new search (isSearch without isLoadMore) drops loaded products and the adapter before the
     * request. A first or search load shows a blocking progress dialog, while a load-more relies
     * on the small proBar shown by the scroll listener.
     */
    private void getProductStores(final boolean isLoadMore, final boolean isSearch) {
        if(isSearch && !isLoadMore) {
            productsAll = new LinkedList<>();
            listView.setAdapter(null);
        }
        isDataReturned = false;
        if (!isLoadMore) {
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
        }
        ProductService productService = new ProductService();
        new AsyncTask<Void, Void, Collection<Product>>() {
            @Override
            protected Collection<Product> doInBackground(Void... params) {
                try {
                    // Reads offset, LIMIT and startsWith when the background task runs, not when
                    // it is created. Any exception becomes null, which onPostExecute reports as a
                    // failure.
                    return productService.findProducts(false, offset, LIMIT, branch.getId(), menu.getId(),
                            category.getId(), "optionoptiongroups,productoptiongroups,productdaytimes,producttags,ingredients,nutritions", 1,0,startsWith);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Product> products) {
                if (products != null) {
                    setProduct(products);
                } else {
                    // Only a non-load-more request opened mProgressBar, so only that path cancels
                    // it here.
                    if (!isLoadMore)
                        mProgressBar.cancel();
                    isLoadFailed = true;
                    Toast.makeText(activity, activity.getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
                proBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * Example: a first page of 30 sets offset to 30 with isLoadedAll false. A next page of 12 sets
     * offset to 60 and isLoadedAll to true, after which scrolling loads nothing more.
     */
    private void setProduct(Collection<Product> products) {
        if (products.size() > 0) {
            productsAll.addAll(products);
            offset += LIMIT;
            isLoadedAll = (products.size() < LIMIT);
            isDataReturned = true;
            isRefreshing = false;
            lnNoProducts.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Builds a new adapter over the whole collection on every page. Selecting offset -
            // LIMIT (30 after the second page) scrolls to the first row of the page just added.
            productAdapter = new ProductAdapter(activity, productsAll, activity,menu);
            listView.setAdapter(productAdapter);
            listView.setSelection(offset - LIMIT);
            mProgressBar.cancel();
            return;
        }
        // An empty page with nothing loaded shows the no-products panel. An empty page after
        // earlier results leaves isDataReturned false, so scroll paging stops.
        if (productsAll.size() == 0) {
            isDataReturned = true;
            lnNoProducts.setVisibility(View.VISIBLE);
            mProgressBar.cancel();
        } else {
            mProgressBar.cancel();
        }
    }

    /**
     * Sums item quantities for the badge and formats the cart total as currency. It reads activity
     * and the basket views, so it only works after onCreateView has set them.
     */
    public void setBasket(){
        int totalQuantity = 0;
        for (OrderItem item : this.activity.shoppingCart.getItems()){
            totalQuantity += item.getQuantity();
        }
        tvAmountBasket.setText(""+ totalQuantity);
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity,activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * Back dismisses the dialog and the basket row opens BasketDialog on the activity's cart. The
     * search icon follows the same rules as the keyboard search action.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack)
            this.dismiss();
        else if (v == lnBasket) {
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        }
        else if(v == imgSearch){
            if(edtSearch.getText().toString().length() > 0) {
                startsWith = edtSearch.getText().toString();
                offset = 0;
                LIMIT = 30;
                getProductStores(false,true);
            }
            else
                Toast.makeText(activity, getResources().getString(R.string.please_enter_product_branch_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the shared list itself, so callers see it change as dialogs are created and
     * destroyed.
     */
    public static List<ProductDialog> getInstances() {
        return instances;
    }
}
