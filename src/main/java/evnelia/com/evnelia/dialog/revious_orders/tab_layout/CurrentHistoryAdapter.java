/*
 * Shows a customer's orders in a RecyclerView, one row per order with branch name, order date,
 * status, payment type and total, plus an optional loading row at the end for paging. Orders come
 * from the caller's Collection and are indexed by turning it into an array. Each order's branch is
 * found in a map keyed by the branch id as a String. A null placeholder appended with addNullData
 * is drawn with the progress layout while showProgress has set isLoading, and removeNull and
 * hideProgress undo this. Tapping a row passes its branch and order to the SetOnClickView
 * listener.
 */
package evnelia.com.evnelia.dialog.revious_orders.tab_layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.api.v2.CustomerOrderService;
import com.cloudinary.Transformation;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.util.Util;

/**
 * Row order follows the iteration order of the supplied Collection, because every positional
 * lookup goes through toArray.
 */
public class CurrentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Written during each bind from either the company or the branch, so it holds only the URL of
     * the most recently bound row.
     */
    private String locationWebLogoUrl;
    private boolean isLoading = false;
    /**
     * These two values must match the literal case labels 1 and 2 in onBindViewHolder, which
     * switch on the values returned by getItemViewType.
     */
    private int VIEWTYPE_FORECAST = 1;
    private int VIEWTYPE_PROGRESS = 2;
    private int tabPos;
    private Context context;
    private HashMap<String, Branch> branches;
    private Collection<CustomerOrder> customerOrders;
    private SetOnClickView listener;
    private ProgressDialog mProgressBar;
    private Company company;

    /**
     * The collection and map are kept as the same objects the caller passed, so clearBranch and
     * addNullData change the caller's data as well.
     */
    public CurrentHistoryAdapter(Context context, Collection<CustomerOrder> customerOrders, HashMap<String, Branch> branches, Company company, SetOnClickView listener) {
        this.context = context;
        this.customerOrders = customerOrders;
        this.branches = branches;
        this.company = company;
        this.listener = listener;
    }


    /**
     * Inflates the order layout for the order row type and the progress layout for anything else,
     * so an unexpected view type falls back to the spinner row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEWTYPE_FORECAST) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_order, parent, false);
            holder = new ViewHolder(view, listener);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_order_progress, parent, false);
            holder = new ViewHolderProgress(view);
        }
        return holder;
    }

    /**
     * Binding is skipped while the branch map is empty, so rows keep whatever they showed before
     * until setBranch supplies branches.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                if (!branches.isEmpty()) {
                    // toArray copies the whole collection on each call, so each bind costs time in
                    // proportion to the number of orders.
                    CustomerOrder customerOrderBP = (CustomerOrder) customerOrders.toArray()[position];
                    ViewHolder mholder = new ViewHolder(holder.itemView, listener);
                    // The branch id is turned into a String to match the map's keys, for example
                    // id 7 looks up "7". If no branch matches, bind receives null and leaves the
                    // row unchanged.
                    mholder.bind(branches.get(String.valueOf(customerOrderBP.getBranchId())), position, customerOrderBP);
                }
                break;

            // The progress row needs no data; both arms only wrap the existing view, so the branch
            // map has no effect here.
            case 2:
                if (!branches.isEmpty()) {
                    ViewHolderProgress holderProgress = new ViewHolderProgress(holder.itemView);
                } else {
                    ViewHolderProgress holderProgress = new ViewHolderProgress(holder.itemView);
                }
                break;
        }
    }

    /**
     * Uses the position as a stable id, so an id changes whenever rows are inserted or removed
     * before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only the last position becomes a progress row, and only while isLoading is true. With 5
     * entries and loading on, position 4 gets type 2 whether it holds the null placeholder or a
     * real order.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == customerOrders.size() - 1 && isLoading) ? VIEWTYPE_PROGRESS : VIEWTYPE_FORECAST;
    }

    /**
     * A null placeholder at this position is returned as null, so callers must not read fields
     * from the loading row.
     */
    public CustomerOrder getItem(int position) {
        return (CustomerOrder) customerOrders.toArray()[position];
    }

    /**
     * Replaces the map rather than merging it, then redraws every row so rows skipped while the
     * map was empty get bound.
     */
    public void setBranch(HashMap<String, Branch> branches) {
        this.branches = branches;
        notifyDataSetChanged();
    }

    /**
     * Empties both the order collection and the branch map. Until setBranch is called again,
     * binding stays skipped even after new orders are added.
     */
    public void clearBranch() {
        customerOrders.clear();
        branches.clear();
        notifyDataSetChanged();
    }

    /**
     * Marks the last row as the spinner. It is meant to be called after addNullData has appended
     * the placeholder, so no real order is hidden behind the spinner.
     */
    public void showProgress() {
        isLoading = true;
        notifyDataSetChanged();
    }

    public void hideProgress() {
        isLoading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return customerOrders.size();
    }

    /**
     * The placeholder is added at the end, so the insert notice uses the new last index. Size 5
     * becomes 6 and position 5 is announced.
     */
    public void addNullData() {
        customerOrders.add(null);
        notifyItemInserted(customerOrders.size() - 1);
    }

    public void removeNull() {
        // Collection has no index removal; drop the placeholder added by addNullData
        customerOrders.remove(null);
        // After removal the size has dropped by one, so size now equals the index the placeholder
        // held. Going from 6 to 5 announces position 5, which is right only if the placeholder was
        // the last element.
        notifyItemRemoved(customerOrders.size());
    }


    /**
     * Gets the branch and order of a tapped row. It is called from the row click handler set up in
     * ViewHolder.bind.
     */
    interface SetOnClickView {
        void onClick(Branch branch, CustomerOrder customerOrder);
    }

    /**
     * Holds only the spinner found in the progress layout. Nothing in the adapter changes it after
     * creation.
     */
    class ViewHolderProgress extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public ViewHolderProgress(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * An inner class, so bind reads the adapter's context, company and listener fields directly
     * and does not use the listener given to its constructor.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgLogo;
        TextView tvName;
        TextView tvOrderDate, tvPaymentType;
        TextView tvPrice;
        TextView tvReOrder;
        TextView tvStatus;

        public ViewHolder(View itemView, SetOnClickView listener) {
            super(itemView);
            imgLogo = itemView.findViewById(R.id.img_picture);
            tvName = itemView.findViewById(R.id.tv_name);
            tvOrderDate = itemView.findViewById(R.id.tv_order_date);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvPaymentType = itemView.findViewById(R.id.tv_payment_type);
        }

        /**
         * Does nothing when branch is null. Otherwise it sets the name, the click handler, the
         * logo layout, the date, the status, the payment line and the total, reading the order
         * again through getItem(position).
         */
        public void bind(final Branch branch, int position, CustomerOrder customerOrder) {
            if (branch != null) {
                tvName.setText(branch.getName());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(branch, customerOrder);
                    }
                });

                // Restaurant companies use one company-wide logo URL. Every other case, including
                // a null company or company type, uses the branch's own logo URL.
                if (company != null && company.getCompanyType() != null && company.getCompanyType().equals("RESTAURANT")) {
                    if (company.getLocationWebLogoUrl() != null) {
                        // The logo view is hidden and the name is pinned to the parent's start
                        // edge in all four logo cases, so the name lines up whether or not a URL
                        // exists.
                        imgLogo.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                tvName.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        tvName.setLayoutParams(layoutParams);
                        locationWebLogoUrl = company.getLocationWebLogoUrl();
                        // Both checks reject only the empty string. A null URL never gets here
                        // because of the surrounding null check.
                        if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
                            // the Cloudinary public id is the last path segment of the logo URL
                            String[] separated = locationWebLogoUrl.split("/");
                            String id = separated[separated.length - 1];
                            Url url = MediaManager.get().url().secure(true)
                                    .transformation(new Transformation().quality("auto").fetchFormat("auto"))
                                    .publicId(id);
                            // The responsive URL measures imgLogo to choose a size, then calls
                            // onUrlReady. Picasso then loads that URL and uses no_image both while
                            // loading and on failure.
                            MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL)
                                    .generate(url, imgLogo, new ResponsiveUrl.Callback() {
                                        @Override
                                        public void onUrlReady(Url url) {
                                            Picasso.get().load(url.generate())
                                                    .fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                                        }
                                    });
                        }
                    } else {
                        imgLogo.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                tvName.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        tvName.setLayoutParams(layoutParams);
                    }
                } else {
                    // Same steps as the company branch above, but the URL comes from the branch
                    // being bound.
                    if (branch.getLocationWebLogoUrl() != null) {
                        imgLogo.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                tvName.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        tvName.setLayoutParams(layoutParams);
                        locationWebLogoUrl = branch.getLocationWebLogoUrl();
                        if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
                            // the Cloudinary public id is the last path segment of the logo URL
                            String[] separated = locationWebLogoUrl.split("/");
                            String id = separated[separated.length - 1];
                            Url url = MediaManager.get().url().secure(true)
                                    .transformation(new Transformation().quality("auto").fetchFormat("auto"))
                                    .publicId(id);
                            MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL)
                                    .generate(url, imgLogo, new ResponsiveUrl.Callback() {
                                        @Override
                                        public void onUrlReady(Url url) {
                                            Picasso.get().load(url.generate())
                                                    .fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                                        }
                                    });
                        }
                    } else {
                        imgLogo.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                tvName.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        tvName.setLayoutParams(layoutParams);
                    }
                }

                // Parsing and formatting with the same pattern cuts the stored date to its day
                // part.
                DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date date = new Date();
                try {
                    // parse reads the pattern from the start of the string and ignores any text
                    // after the day. If parsing fails, date keeps the current time, so the row
                    // shows today's day.
                    date = inputFormat.parse(getItem(position).getOrderDate().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String formattedDate = inputFormat.format(date);
                tvOrderDate.setText(formattedDate);


                // The raw order status is only a fallback. Each matching confirmation status below
                // overwrites it with a localized, coloured label built from HTML.
                tvStatus.setText(getItem(position).getOrderStatus().toString());
                // The confirmation status is compared through toString, so its printed form must
                // exactly match these constants, including case.
                if ("PENDING".equals(getItem(position).getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#FFA500'>" + context.getResources().getString(R.string.pending) + "</font>"));
                } else if ("ACCEPTED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#82c446'>" + context.getResources().getString(R.string.accepted) + "</font>"));
                } else if ("AUTOCONFIRMED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#82c446'>" + context.getResources().getString(R.string.processed) + "</font>"));
                } else if ("ONITSWAY".equals(getItem(position).getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#82c446'>" + context.getResources().getString(R.string.on_it_way) + "</font>"));
                } else if ("READYTOPICKUP".equals(getItem(position).getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#82c446'>" + context.getResources().getString(R.string.ready_to_pickup).toUpperCase() + "</font>"));
                }

                // Payment type is compared with equals on the value itself, so a null payment type
                // throws here. Types other than the three known ones are shown as their raw text.
                if (getItem(position).getPaymentType().equals("CASH")) {
                    tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.cash));
                } else if (getItem(position).getPaymentType().equals("CARD")) {
                    tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.card_paid));
                } else if (getItem(position).getPaymentType().equals("CARDTERMINAL")) {
                    tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + context.getResources().getString(R.string.card_terminal));
                } else {
                    tvPaymentType.setText(context.getResources().getString(R.string.payment_status) + " " + getItem(position).getPaymentType());
                }

                // This runs after the payment line but still overwrites tvStatus. REJECTED and
                // COMPLETED get their labels here, and REJECTED uses red.
                if ("REJECTED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='red'>" + context.getResources().getString(R.string.rejected) + "</font>"));
                } else if ("COMPLETED".equals(getItem(position).getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(Html.fromHtml(context.getResources().getString(R.string.order_status) + " <font color='#82c446'>" + context.getResources().getString(R.string.completed) + "</font>"));
                }


                BigDecimal summary = BigDecimal.ZERO;
                BigDecimal calcSubTotal = BigDecimal.ZERO;
                BigDecimal calcDeliveryCharge = BigDecimal.ZERO;
                BigDecimal calcOrderDiscount = BigDecimal.ZERO;
                BigDecimal calcSurCharge = BigDecimal.ZERO;
                BigDecimal calcTotalAmount = BigDecimal.ZERO;
                BigDecimal subTotal = getItem(position).getSubTotal();
                BigDecimal deliveryCharge = getItem(position).getDeliveryCharge();
                BigDecimal orderDiscount = getItem(position).getOrderDiscount();
                BigDecimal surCharge = getItem(position).getSurCharge();


                // All four amounts are simply added, so each must be non-null. For example, 10.00,
                // 2.50, 0.00 and 0.50 give 13.00, which is then formatted with the company's
                // currency settings.
                calcTotalAmount = subTotal.add(deliveryCharge).add(orderDiscount).add(surCharge);
                tvPrice.setText(Util.convertStringCurrencyFomatter(context, company, calcTotalAmount));

            }
        }
    }

    /**
     * Fetches one order by id off the main thread and then opens a basket dialog with its items,
     * flagged when a matched menu product differs from the ordered one.
     */
    private void getCustomerOrderById(CustomerOrder customerOrder, Menu menu, Branch branch) {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        // doInBackground calls the service away from the UI thread, and onPostExecute runs on the
        // UI thread, so the dialog and the toast are shown safely there.
        new AsyncTask<Void, Void, CustomerOrder>() {

            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                try {
                    // Any exception is printed and turned into null, which onPostExecute reports
                    // as a response error toast.
                    return customerOrderService.findCustomerOrders(customerOrder.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrders) {

                if (customerOrders != null) {

                    Collection<OrderItem> orderItems = customerOrders.getOrderItems();
                    boolean isOutOfStock = false;

                    Gson gson = new Gson();
                    for (Category category : menu.getCategories()) {
                        for (Product product : category.getProducts()) {
                            for (OrderItem orderItem : orderItems) {
                                // Matches an ordered item to a menu product by category id only.
                                // The first product and item found in the same category decide the
                                // outcome.
                                if (orderItem.getProduct().getCategoryId().toString().equals(product.getCategoryId().toString())) {
                                    String oriProdName = orderItem.getProduct().getName();
                                    String oriProdPrice = orderItem.getProduct().getPrice().toString();

                                    String menuProdName = product.getName();
                                    String menuProdPrice = product.getPrice().toString();

                                    // The flag is true when either the name or the printed price
                                    // differs. For example, an ordered price of "4.50" against a
                                    // menu price of "4.5" counts as different, because the strings
                                    // are compared.
                                    if (!oriProdName.equals(menuProdName) || !oriProdPrice.equals(menuProdPrice)) {
                                        isOutOfStock = true;
                                    }

                                    // The context must be a FragmentActivity, or this cast throws.
                                    // The basket gets all items of the fetched order, not only the
                                    // matched one.
                                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                                    ShoppingCart shoppingCart = new ShoppingCart();
                                    shoppingCart.setItems(customerOrders.getOrderItems());
                                    BasketDialog basketDialog = new BasketDialog(shoppingCart, branch,true,isOutOfStock);
                                    basketDialog.show(fm, "basket_dialog");
                                    mProgressBar.cancel();

                                    // The method returns after the first match, so no further
                                    // products or items are compared. If nothing matches, no
                                    // dialog opens and the progress dialog is not cancelled on
                                    // this path.
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // Reached only when the fetch returned null. The user sees the error message
                    // and the progress dialog is closed.
                    Toast.makeText(context, context.getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }
}
