/*
 * Binds a collection of store branches into cards that show the name, the open, pre-order, closed
 * or offline status, the review score, the delivery time, the delivery fee with its minimum order,
 * the logo and the sub-category names. Tapping a card fetches the full branch on a background
 * thread and opens a MenuDialog for it. If the cart already holds items for a different menu
 * branch, a confirmation that clears the basket comes first. State is shared with MainActivity
 * through its branch, branchId, branchIdMenu and shoppingCart fields. The counters count and
 * countBranch live across every bind and feed the OnClick callback.
 */
package evnelia.com.evnelia.dialog.order_now.custom_tab.delivery;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.model.BusinessSubCategory;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.api.v2.BranchService;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.menu.MenuDialog;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.order_now.custom_tab.TypeDto;
import evnelia.com.evnelia.util.Util;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {

    /**
     * Overwritten on each bind that has a non-null logo URL, so it holds the URL of the card bound
     * most recently.
     */
    private String locationWebLogoUrl;
    /**
     * Passed unchanged into every MenuDialog that a tap opens.
     */
    private BusinessCategory businessCategory;
    private String postCodeSearch = "";
    private String strCity = "";
    private String strArea = "";
    private Company company;
    private Context context;
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(0, 10)
            .oval(false)
            .build();
    /**
     * Adapter data, read by position through toArray(), so the card order follows the collection's
     * iteration order.
     */
    private Collection<Branch> branches;
    /**
     * Holds the selected branch, the basket, the shopping cart and the branch ids that the tap
     * logic compares.
     */
    private MainActivity activity;
    /**
     * When true, onBind hides the open/closed status label on every card.
     */
    private boolean hasBannerOpen = false;
    /**
     * Forwarded to MenuDialog; the shorter constructor never sets it, so it stays false there.
     */
    private boolean isOrderCollection = false;
    /**
     * Counts open branches seen while binding and is sent to onClick. findBranchByID also
     * overwrites it with a fetched review count.
     */
    private int count = 0;
    /**
     * Incremented on every bind and compared with branches.size() to decide whether onClick gets
     * the running open count or 0.
     */
    private int countBranch = 0;
    /**
     * Receives the open-branch count reported from onBind.
     */
    private OnClick onClick;
    /**
     * Compared case-insensitively with the delivery label to decide whether the delivery fee row
     * is shown, and forwarded to MenuDialog.
     */
    private String orderType;
    private TypeDto typeDto;

    /**
     * Adapter-level list, not per holder, that collects the order types found available while
     * binding active branches.
     */
    ArrayList<String> orderTypes = new ArrayList<>();

    /**
     * Same as the longer constructor, but isOrderCollection keeps its default of false.
     */
    public OrderAdapter(Context context, Collection<Branch> branches, Company company, String postCodeSearch, String strCity, String strArea, MainActivity activity, boolean hasBannerOpen, OnClick onClick, String orderType , TypeDto typeDto) {
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
        this.activity = activity;
        this.onClick = onClick;
        this.hasBannerOpen = hasBannerOpen;
        this.orderType = orderType;
        this.typeDto = typeDto;
    }

    /**
     * Stores every argument as given, with no null checks and no copy of the branches collection.
     */
    public OrderAdapter(Context context, Collection<Branch> branches, Company company, String postCodeSearch, String strCity, String strArea, MainActivity activity, boolean hasBannerOpen, boolean isOrderCollection, OnClick onClick, String orderType , TypeDto typeDto) {
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
        this.activity = activity;
        this.hasBannerOpen = hasBannerOpen;
        this.isOrderCollection = isOrderCollection;
        this.onClick = onClick;
        this.orderType = orderType;
        this.typeDto = typeDto;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The last argument is false because RecyclerView attaches the row itself.
        View mView = (LayoutInflater.from(viewGroup.getContext())).inflate(R.layout.item_new_select_store, viewGroup, false);
        return new MyViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Converts the collection to an array on each bind to index it; an out-of-range position
        // throws ArrayIndexOutOfBoundsException.
        Branch branch = (Branch) branches.toArray()[position];
        holder.onBind(branch);
    }

    /**
     * Asks before switching stores. setCancelable(false) means only the buttons close the dialog.
     * OK clears the whole basket before fetching the new branch, and Cancel does nothing.
     */
    private void showDialogChangeStore(final View v, final Branch branch,final int adapterPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(context.getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.alert_ok), (dialogInterface, i) -> {
                    activity.clearAllBasket();
                    findBranchByID(branch,adapterPosition);
                    v.setEnabled(false);
                    // Disables the tapped card for 3000 ms, so repeated taps during that time
                    // cannot start more lookups.
                    v.postDelayed(() -> v.setEnabled(true), 3000);
                })
                .setNegativeButton(context.getResources().getString(R.string.alert_cancel), (dialogInterface, i) -> {
                });
        builder.create().show();
    }

    /**
     * Shows the dialog's progress indicator, loads the full branch by id off the main thread, then
     * on the main thread opens a MenuDialog or shows an error toast. Both result paths hide the
     * progress indicator again.
     */
    private void findBranchByID(final Branch branch,final int adapterPosition) {

        NewSelectStoreGeoLocationDialog.changeProgress(true);

        final BranchService newBranchService = new BranchService();

        final AsyncTask<Void, Void, Branch> task = new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(final Void... params) {
                try {
                    // Any exception from the service is printed and turned into a null result,
                    // which onPostExecute handles as an error.
                    return newBranchService.findBranchByID(false, branch.getId(), true);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Branch BranchData) {

                // Skips all UI work if the activity is closing while the request runs, so no
                // fragment is added to a finishing activity.
                if (activity.isFinishing()) {
                    return;
                }

                if (BranchData != null) {

                    NewSelectStoreGeoLocationDialog.changeProgress(false);
                    // The fetched branch replaces the one stored by the click listener before the
                    // dialog opens.
                    activity.branch = BranchData;

                    if (BranchData.getHasReviews()) {

                        Integer reviewCount = null;
                        Double averageReviewScore = null;

                        boolean isHasReviewCount = false;

                        // Scans the branch metadata for the review count and average score. With
                        // entries [averageReviewScore, reviewCount=12], count is 0 after the first
                        // entry and 12 after the second. With no reviewCount entry, count ends at
                        // 0. A non-numeric value makes Integer.valueOf or Double.valueOf throw
                        // NumberFormatException.
                        final Collection<LocationMetaData> jsonReviews = BranchData.getLocationMetaDatas();
                        if (jsonReviews != null) {
                            for (LocationMetaData jsonReviewsData : jsonReviews) {
                                if (jsonReviewsData.getParamName().equals("reviewCount")) {
                                    reviewCount = Integer.valueOf(jsonReviewsData.getParamValue());
                                    count = reviewCount;
                                    isHasReviewCount = true;
                                }

                                // Resets count on every entry until a reviewCount entry is seen,
                                // so an earlier value of count from onBind does not leak into the
                                // dialog.
                                if (!isHasReviewCount){
                                    count = 0;
                                }
                                
                                if (jsonReviewsData.getParamName().equals("averageReviewScore")) {
                                    averageReviewScore = Double.valueOf(jsonReviewsData.getParamValue());
                                }
                            }
                        }

                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // has saved its state, where a plain commit would throw
                        // IllegalStateException.
                        MenuDialog newStoreDialog = new MenuDialog(BranchData, count, averageReviewScore, isOrderCollection, activity.isBusiness, businessCategory,orderType,typeDto);
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(newStoreDialog, "store_dialog").commitAllowingStateLoss();

                    } else {
                        // Branches without reviews use the MenuDialog constructor that takes no
                        // review count or score.
                        MenuDialog newStoreDialog = new MenuDialog(BranchData, isOrderCollection, activity.isBusiness, businessCategory,orderType,typeDto);
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(newStoreDialog, "store_dialog").commitAllowingStateLoss();
                    }

                } else {
                    try {
                        Toast.makeText(activity, context.getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                        NewSelectStoreGeoLocationDialog.changeProgress(false);
                    } catch (Exception e) {
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    public int getItemCount() {
        // A null branches collection yields an empty list rather than an exception.
        return branches == null ? 0 : branches.size();
    }

    /**
     * Uses the same toArray() indexing as onBindViewHolder, so positions line up with the bound
     * cards.
     */
    public Branch getItem(int position) {
        return (Branch) branches.toArray()[position];
    }

    /**
     * Caches the card's child views once per inflated row, so binding does not repeat the
     * findViewById lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvAddress;
        TextView tvDeliveryFee;
        TextView tvMinOrder;
        TextView tvIsOpen;
        TextView tvCountReviews;
        RatingBar ratingBar;
        RelativeLayout relative_reviews;
        RelativeLayout relative_around;

        TextView ad_item_tv_min;
        TextView ad_item_tv_price;
        ImageView imgLogo;
        private ArrayList<Service> services = new ArrayList<>();

        public MyViewHolder(View itemView) {
            super(itemView);

            imgLogo = itemView.findViewById(R.id.img_picture);
            ad_item_tv_min = itemView.findViewById(R.id.ad_item_tv_min);
            ad_item_tv_price = itemView.findViewById(R.id.ad_item_tv_price);

            tvName = itemView.findViewById(R.id.tv_name);
            tvAddress = itemView.findViewById(R.id.tv_address);
            tvDeliveryFee = itemView.findViewById(R.id.tv_delivery_fee);
            tvMinOrder = itemView.findViewById(R.id.tv_min_order);
            tvIsOpen = itemView.findViewById(R.id.tv_is_open);
            relative_reviews = itemView.findViewById(R.id.relative_reviews);
            relative_around = itemView.findViewById(R.id.relative_around);
            ratingBar = itemView.findViewById(R.id.rate_num_star);
            tvCountReviews = itemView.findViewById(R.id.tv_count_reviews);
            // The tap reads the branch at the holder's current adapter position. Any exception,
            // including an invalid position, is swallowed by the empty catch, so the tap then does
            // nothing.
            itemView.setOnClickListener(v -> {
                try {

                    Branch favResturent = (Branch) branches.toArray()[getAdapterPosition()];

                    activity.branch = favResturent;

                    // A confirmation is needed only when both activity ids are set (not -1), the
                    // tapped branch differs from branchIdMenu and the cart is not empty. For
                    // example, branchIdMenu 5, a tap on branch 7 and 2 cart items show the dialog,
                    // while an empty cart opens branch 7 directly.
                    if ((activity.branchId != -1 && activity.branchIdMenu != -1) && activity.branch.getId().intValue() != activity.branchIdMenu && activity.shoppingCart.getItemCount() != 0) {
                        showDialogChangeStore(v, favResturent, getAdapterPosition());
                    } else {
                        findBranchByID(favResturent,getAdapterPosition());
                        v.setEnabled(false);
                        v.postDelayed(() -> v.setEnabled(true), 3000);
                    }

                } catch (Exception e) {
                }
            });
        }


        /**
         * Fills the card for one branch. It runs on the main thread each time RecyclerView binds
         * the holder, and it updates the adapter counters and the onClick callback along the way.
         */
        private void onBind(Branch branch) {

            // Order types are gathered only for branches that are active, not offline and not
            // archived. They are checked in the fixed order DELIVERY, COLLECTION, CURB-SIDE,
            // CATERING.
            if (branch.isActive() && !branch.isOffline() && !branch.isArchive()){

                final boolean canDeliveryOrder = Util.canOrderWithOrderType(branch, "DELIVERY", "AVAILABLE");
                final boolean canCollectionOrder = Util.canOrderWithOrderType(branch, "COLLECTION", "AVAILABLE");
                final boolean canCurbSideOrder = Util.canOrderWithOrderType(branch, "CURB-SIDE", "AVAILABLE");
                final boolean canCateringOrder = Util.canOrderWithOrderType(branch, "CATERING", "AVAILABLE");

                if (canDeliveryOrder){
                    orderTypes.add("DELIVERY");
                }if (canCollectionOrder){
                    orderTypes.add("COLLECTION");
                }if (canCurbSideOrder){
                    orderTypes.add("CURB-SIDE");
                }if (canCateringOrder){
                    orderTypes.add("CATERING");
                }
            }
            OrderDiscountRule discountRule = null;

            // Walks every discount rule of the branch. If several rules qualify, the last one
            // processed decides the discount text.
            Iterator iterator = branch.getOrderDiscountRules().iterator();
            while(iterator.hasNext()) {

                OrderDiscountRule view = (OrderDiscountRule)iterator.next();

                // Only the integer part of the discount is tested, so a discount of 0.5 counts as
                // zero and hides the price view.
                if (view.getDiscount().toBigInteger().intValue() != 0.0F && view.getDiscount().toBigInteger() != null) {

                    if (view.getOrderType().equals(itemView.getContext().getResources().getString(R.string.storeinfo_collection).toUpperCase()) && view.getOrderType().equals(itemView.getContext().getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                        ad_item_tv_price.setVisibility(View.GONE);
                    } else {
                        ad_item_tv_price.setVisibility(View.VISIBLE);
                        discountRule = view;

                        // Turns the percentage into a fraction at scale 2 with rounding mode 4
                        // (BigDecimal.ROUND_HALF_UP). For example, a discount of 15 gives 0.15,
                        // and a subtotal of 20.00 gives a saving of 3.0000.
                        BigDecimal discountPercent = discountRule.getDiscount().divide(BigDecimal.valueOf(100L), 2, 4);
                        BigDecimal discountAmount = discountRule.getSubTotal().multiply(discountPercent);

                        // Every case writes the same "spend X, save Y" text, and the labeled break
                        // leaves the whole loop, so the text is written at most once per rule.
                        FindAllForCategory:
                        for (int i = 0; i < orderTypes.size(); i++) {
                            switch (orderTypes.get(0)) {
                                case "DELIVERY":
                                    ad_item_tv_price.setText(itemView.getContext().getResources().getString(R.string.spend) + Util.convertStringCurrencyFomatter(context, company, discountRule.getSubTotal()) + ", " + itemView.getContext().getResources().getString(R.string.user_info_save) + " " + Util.convertStringCurrencyFomatter(context, company, discountAmount));
                                    break FindAllForCategory;
                                case "COLLECTION":
                                    ad_item_tv_price.setText(itemView.getContext().getResources().getString(R.string.spend) + Util.convertStringCurrencyFomatter(context, company, discountRule.getSubTotal()) + ", " + itemView.getContext().getResources().getString(R.string.user_info_save) + " " + Util.convertStringCurrencyFomatter(context, company, discountAmount));
                                    break FindAllForCategory;
                                case "CURB-SIDE":
                                    ad_item_tv_price.setText(itemView.getContext().getResources().getString(R.string.spend) + Util.convertStringCurrencyFomatter(context, company, discountRule.getSubTotal()) + ", " + itemView.getContext().getResources().getString(R.string.user_info_save) + " " + Util.convertStringCurrencyFomatter(context, company, discountAmount));
                                    break FindAllForCategory;
                                case "CATERING":
                                    ad_item_tv_price.setText(itemView.getContext().getResources().getString(R.string.spend) + Util.convertStringCurrencyFomatter(context, company, discountRule.getSubTotal()) + ", " + itemView.getContext().getResources().getString(R.string.user_info_save) + " " + Util.convertStringCurrencyFomatter(context, company, discountAmount));
                                    break FindAllForCategory;
                            }
                        }
                    }
                } else {
                    ad_item_tv_price.setVisibility(View.GONE);
                }

                ad_item_tv_price.setVisibility(View.GONE);
            }

            if (!hasBannerOpen) {
                tvIsOpen.setVisibility(View.VISIBLE);
            } else {
                tvIsOpen.setVisibility(View.GONE);
            }

            // The status checks are taken in a fixed order, and the first true one wins: open,
            // then pre-order, then closed, otherwise offline.
            boolean isOpen = Util.checkBranchStatus(branch, "OPEN");
            boolean isPreOrder = false;
            boolean isClose = false;
            
            isPreOrder = Util.checkBranchStatus(branch, "PREORDER");
            isClose = Util.checkBranchStatus(branch, "CLOSE");

            countBranch++;
            
            // Each open branch bumps count and reports it at once. Example with three branches,
            // the first two open and the third pre-order: the binds report 1, 2, then 2, because
            // the third bind makes countBranch equal the size.
            if (isOpen) {
                tvIsOpen.setText(context.getResources().getString(R.string.store_open));
                count++;
                onClick.setOnClick(count);
                tvIsOpen.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.open_retaurant));
            } else if (isPreOrder) {
                tvIsOpen.setText(context.getResources().getString(R.string.pre_order));
                // Non-open branches report 0 unless this bind brings countBranch up to the branch
                // count. In that case the running open count is reported.
                if (countBranch != branches.size()){
                    onClick.setOnClick(0);
                }else {
                    onClick.setOnClick(count);
                }
                tvIsOpen.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.pre_order_retaurant));
            } else if (isClose) {
                tvIsOpen.setText(context.getResources().getString(R.string.store_close));
                if (countBranch != branches.size()){
                    onClick.setOnClick(0);
                }else {
                    onClick.setOnClick(count);
                }
                tvIsOpen.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.closed_retaurant));
            } else {
                tvIsOpen.setText(context.getResources().getString(R.string.store_offline));
                if (countBranch != branches.size()){
                    onClick.setOnClick(0);
                }else {
                    onClick.setOnClick(count);
                }
                tvIsOpen.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.offline_retaurant));
            }

            // Reads the review count and average score from the branch metadata. If a key appears
            // more than once, the later entry wins.
            final Collection<LocationMetaData> jsonReviews = branch.getLocationMetaDatas();
            Integer reviewCount = null;
            Double averageReviewScore = null;
            if (jsonReviews != null) {
                for (final LocationMetaData jsonReviewsData : jsonReviews) {
                    if (jsonReviewsData.getParamName().equals("reviewCount")) {
                        reviewCount = Integer.valueOf(jsonReviewsData.getParamValue());
                    }
                    if (jsonReviewsData.getParamName().equals("averageReviewScore")) {
                        averageReviewScore = Double.valueOf(jsonReviewsData.getParamValue());
                    }
                }
            }
            // Reviews show only when both values are present, the branch has reviews enabled and
            // the count is not zero. For example, 4.5 and 12 display as "4.5 (12)".
            if (reviewCount != null && averageReviewScore != null) {
                if (!branch.getHasReviews() || reviewCount == 0) {
                    relative_reviews.setVisibility(View.GONE);
                } else {
                    tvCountReviews.setText(averageReviewScore + " (" + reviewCount + ")");
                }
            } else {
                relative_reviews.setVisibility(View.GONE);
            }

            Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
            ArrayList<String> orderTypeList = new ArrayList<>();
            ArrayList<String> paymentTypes = new ArrayList<>();

            if (paymentMethods != null) {
                for (int i = 0; i < paymentMethods.size(); i++) {
                    PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
                    String orderTypePayment = paymentMethod.getOrderType();
                    String paymentTypePayment = paymentMethod.getPaymentType();
                    if (!orderTypeList.contains(orderTypePayment)) {
                        orderTypeList.add(orderTypePayment);
                    }
                    if (!paymentTypes.contains(paymentTypePayment)) {
                        paymentTypes.add(paymentTypePayment);
                    }
                }
            }

            // Only DELIVERY services set the time row. A pre-order branch or an order time of 0
            // hides it, and otherwise it shows, for example, "30" followed by the mins text. With
            // several DELIVERY services, the last one decides.
            Collection<Service> mainService = branch.getServices();
            if (mainService != null) {
                services = (ArrayList<Service>) mainService;
                for (Service service : mainService) {
                    if (service.getOrderType().equals("DELIVERY")) {
                        if (isPreOrder){
                            relative_around.setVisibility(View.GONE);
                        }else {
                            relative_around.setVisibility(View.VISIBLE);
                            if (service.getOrderTime() != 0) {
                                ad_item_tv_min.setText(service.getOrderTime() + itemView.getContext().getResources().getString(R.string.mins));
                            } else {
                                relative_around.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            // Hides the time row when no delivery time text is on the view.
            if (ad_item_tv_min.getText().equals("")){
                relative_around.setVisibility(View.GONE);
            }

            // Only the first delivery zone in iteration order supplies the fee and minimum order.
            DeliveryZone deliveryZone = null;
            if (branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
            }

            if (deliveryZone != null) {
                if (orderType.toUpperCase().contains(itemView.getContext().getString(R.string.storeinfo_delivery).toUpperCase())) {
                    tvDeliveryFee.setVisibility(View.VISIBLE);
                    // signum() treats 0 and 0.00 alike, where BigDecimal.equals would not, so any
                    // zero fee shows the free label.
                    if (deliveryZone.getDeliveryFee().signum() == 0) {
                        tvDeliveryFee.setText(Util.capitalize(itemView.getContext().getResources().getString(R.string.delivery)) + ": "
                                + itemView.getContext().getResources().getString(R.string.free) + "  •   "
                                + itemView.getContext().getResources().getString(R.string.minimum)
                                + Util.convertStringCurrencyFomatter(context, company, deliveryZone.getMinimumDelivery()));
                    } else {
                        tvDeliveryFee.setText(Util.capitalize(itemView.getContext().getResources().getString(R.string.delivery)) + ": "
                                + Util.convertStringCurrencyFomatter(context, company, deliveryZone.getDeliveryFee()) + "  •   "
                                + itemView.getContext().getResources().getString(R.string.minimum)
                                + Util.convertStringCurrencyFomatter(context, company, deliveryZone.getMinimumDelivery()));
                    }
                } else {
                    tvDeliveryFee.setVisibility(View.GONE);
                }
            }

            StringBuffer strBuilder = new StringBuffer();
            if (company.getCompanyType().equals("PORTAL") && branch.getCuisineTypes() != null) {
                Collection<CuisineType> cuisineTypes = branch.getCuisineTypes();
                for (int i = 0; i < cuisineTypes.size(); i++) {
                    CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                    strBuilder.append(cuisineType.getName());
                    if (i != cuisineTypes.size() - 1) {
                        strBuilder.append(", ");
                    }
                }
            } else if (company.getCompanyType().equals("RESTAURANT")) {
                if (branch != null && branch.getAddressLine2() != null && !branch.getAddressLine2().equals("")) {
                    strBuilder.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
                } else {
                    strBuilder.append(branch.getAddressLine1() + ", " + branch.getPostCode());
                }

            }

            // A null or empty logo URL hides the image with INVISIBLE rather than GONE, so the
            // card keeps its layout space. Otherwise Picasso loads the image center-cropped to
            // 400x400 and shows the no_image drawable while loading and on error.
            if (branch.getLocationWebLogoUrl() != null) {
                locationWebLogoUrl = branch.getLocationWebLogoUrl();
                if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
                    imgLogo.setVisibility(View.VISIBLE);
                    Picasso.get().load(locationWebLogoUrl).centerCrop().resize(400, 400).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                } else {
                    imgLogo.setVisibility(View.INVISIBLE);
                }
            } else imgLogo.setVisibility(View.INVISIBLE);

            tvName.setText(String.valueOf(branch.getName()));

            // Remains true until the first name is appended, so no comma goes before the first
            // name.
            boolean count1 = true;
            StringBuilder list = new StringBuilder();
            String businessCategoryName = "";

            if (branch.getBusinessSubCategories() != null){

                BusinessSubCategory businessSubCategory = null;

                // the last matching category name wins
                for (int j = 0; j < branch.getBusinessSubCategories().size(); j++) {
                    businessSubCategory = (BusinessSubCategory) branch.getBusinessSubCategories().toArray()[j];
                    for (int i = 0; i < company.getBusinessCategories().size(); i++){
                        BusinessCategory businessCategoryData = (BusinessCategory) company.getBusinessCategories().toArray()[i];
                        if (businessSubCategory.getBusinessCategoryId().equals(businessCategoryData.getId())){
                            businessCategoryName = businessCategoryData.getName();
                        }
                    }
                }

                // Lists every sub-category whose name differs from the matched category name,
                // joined by ", ". With sub-categories Pizza and Burgers under a category named
                // Food, the text is "Pizza, Burgers", and a sub-category named Food would be left
                // out.
                for (int j = 0; j < branch.getBusinessSubCategories().size(); j++) {
                    businessSubCategory = (BusinessSubCategory) branch.getBusinessSubCategories().toArray()[j];
                    if (!businessSubCategory.getName().equals(businessCategoryName)) {
                        if (count1) {
                            count1 = false;
                            list.append(businessSubCategory.getName());
                        } else {
                            list.append(", ");
                            list.append(businessSubCategory.getName());
                        }
                    }
                }

                // The sub-category list goes into the address view. This text is set only when the
                // branch has sub-categories.
                tvAddress.setText(list.toString());
            }

        }
    }
}
