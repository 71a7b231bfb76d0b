/*
 * Builds the rows of a store-picker list, one per branch, showing its open state, reviews, order
 * and payment icons, first discount, address or cuisines, logo and minimum order. getView reads
 * each branch through getItem and fills a recycled row whose subviews are cached in a ViewHolder.
 * Rules that differ by company type follow the company passed in: PORTAL rows list cuisines and
 * hide the minimum order, while RESTAURANT rows show the street address. A tap hands the branch to
 * MainActivity.findBranch, first asking the user to confirm when a non-empty cart belongs to a
 * different menu branch.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.rule.OrderDiscountRule;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

/**
 * Every row reads the same company, banner flag and activity, all fixed when the adapter is built,
 * so a change to any of them needs a new adapter.
 */
public class SelectStoreAdapter  extends BaseAdapter {

    private Context context;
    private Collection<Branch
            > branches;
    private Company company;
    private String postCodeSearch = "";
    private String strCity = "";
    private String strArea = "";
    private MainActivity activity;
    private ProgressDialog mProgressBar;
    private ListView listView;
    private String locationWebLogoUrl;


    /**
     * One rounded-corner transform (10dp corners, no border, not oval) is shared by every logo
     * load, so all logos get the same shape.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(10)
            .oval(false)
            .build();

    /**
     * When true, each row hides its open or closed label.
     */
    private boolean hasBannerOpen = false;

    public SelectStoreAdapter(Context context, Collection<Branch> branches, Company company, String postCodeSearch, String strCity, String strArea, MainActivity activity, ListView listView, boolean hasBannerOpen) {
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
        this.activity = activity;
        this.listView = listView;
        this.hasBannerOpen = hasBannerOpen;
    }

    @Override
    public int getCount() {
        // A null collection gives an empty list instead of an exception.
        return branches == null ? 0 : branches.size();
    }

    @Override
    public Branch getItem(int position) {
        // The position indexes the collection's iteration order, so the collection must keep a
        // stable order between calls for rows and taps to match the same branch.
        return (Branch) branches.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final ViewHolder finalHolder;
        final View finalView;

        // A null view means a new row: inflate it, look up every subview once and keep them on the
        // tag. A recycled row reuses the tagged holder, so every branch below must set each view's
        // state again.
        if (view == null) {

            finalHolder = new ViewHolder();

            finalView = LayoutInflater.from(context).inflate(R.layout.item_select_store, viewGroup, false);

            finalHolder.imgLogo = finalView.findViewById(R.id.img_picture);
            finalHolder.imgDelivery = finalView.findViewById(R.id.img_delivery);
            finalHolder.imgCollection = finalView.findViewById(R.id.img_collection);
            finalHolder.imgCard = finalView.findViewById(R.id.img_card);
            finalHolder.imgCash = finalView.findViewById(R.id.img_cash);
            finalHolder.viewPaymentMethod = finalView.findViewById(R.id.view_paymentMethod);
            finalHolder.tvName = finalView.findViewById(R.id.tv_name);
            finalHolder.tvAddress = finalView.findViewById(R.id.tv_address);
            finalHolder.tvDeliveryFee = finalView.findViewById(R.id.tv_delivery_fee);
            finalHolder.tvMinOrder = finalView.findViewById(R.id.tv_min_order);
            finalHolder.tvPostCode = finalView.findViewById(R.id.tv_post_code);
            finalHolder.tvIsOpen = finalView.findViewById(R.id.tv_is_open);
            finalHolder.tvStartOrder = finalView.findViewById(R.id.tv_start_order);
            finalHolder.imgDisclosure = finalView.findViewById(R.id.img_disclosure);
            finalHolder.lnReviews = finalView.findViewById(R.id.ln_reviews);
            finalHolder.lnMinOrder = finalView.findViewById(R.id.ln_min_order);
            finalHolder.ratingBar = finalView.findViewById(R.id.rate_num_star);
            finalHolder.tvCountReviews = finalView.findViewById(R.id.tv_count_reviews);

            finalView.setTag(finalHolder);

        } else {
            finalHolder = (ViewHolder) view.getTag();
            finalView = view;
        }

        if(hasBannerOpen){
            finalHolder.tvIsOpen.setVisibility(View.GONE);
        }else{
            finalHolder.tvIsOpen.setVisibility(View.VISIBLE);
        }

        // The three checks are tried in order OPEN, PREORDER, CLOSE, and the first true one picks
        // the label; if none match, the row shows the offline label and colour.
        boolean openStatus = Util.checkBranchStatus(getItem(position), "OPEN");
        boolean preorderStatus = Util.checkBranchStatus(getItem(position), "PREORDER");
        boolean closeStatus = Util.checkBranchStatus(getItem(position), "CLOSE");

        if (openStatus) {
            finalHolder.tvIsOpen.setText(context.getResources().getString(R.string.store_open));
            finalHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.green));
        } else if (preorderStatus) {
            finalHolder.tvIsOpen.setText(context.getResources().getString(R.string.pre_order));
            finalHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.pre_order_retaurant));
        } else if (closeStatus) {
            finalHolder.tvIsOpen.setText(context.getResources().getString(R.string.store_close));
            finalHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.red));
        } else {
            finalHolder.tvIsOpen.setText(context.getResources().getString(R.string.store_offline));
            finalHolder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.offline_retaurant));
        }

        Collection<LocationMetaData> locationMetaDatas = getItem(position).getLocationMetaDatas();

        Integer reviewCount = null;
        Double averageReviewScore = null;
        if(locationMetaDatas != null){

            // Metadata arrives as name/value strings. When a name repeats, the last entry wins,
            // and a value that is not a number makes Integer.valueOf or Double.valueOf throw
            // NumberFormatException.
            for (LocationMetaData metaData: locationMetaDatas) {

                if(metaData.getParamName().equals("reviewCount")){
                    reviewCount = Integer.valueOf(metaData.getParamValue());
                }

                if(metaData.getParamName().equals("averageReviewScore")) {
                    averageReviewScore = Double.valueOf(metaData.getParamValue());
                }
            }
        }

        // Reviews appear only when both the count and the average were found and the branch also
        // reports that it has reviews. For example, count 12 and average 4.5 give 4.5 stars and
        // "(12)".
        if(reviewCount != null && averageReviewScore != null){

            if(getItem(position).getHasReviews()){
                finalHolder.lnReviews.setVisibility(View.VISIBLE);
                finalHolder.ratingBar.setRating(averageReviewScore.floatValue());
                finalHolder.tvCountReviews.setText("(" + reviewCount + ")");
            }else{
                finalHolder.lnReviews.setVisibility(View.GONE);
            }

        }else{
            finalHolder.lnReviews.setVisibility(View.GONE);
        }

        Collection<PaymentMethod> paymentMethods = getItem(position).getPaymentMethods();

        // Both lists are kept free of duplicates, so a branch with CARD and CASH for both DELIVERY
        // and COLLECTION ends up with two entries in each list.
        ArrayList<String> arrOrderType = new ArrayList<>();
        ArrayList<String> arrPaymentType = new ArrayList<>();
        if (paymentMethods != null) {
            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();
                if (!arrOrderType.contains(orderType)) {
                    arrOrderType.add(orderType);
                }
                if(!arrPaymentType.contains(paymentType)) {
                    arrPaymentType.add(paymentType);
                }
            }
        }

        if (!arrOrderType.contains("DELIVERY")) {
            finalHolder.imgDelivery.setVisibility(View.GONE);
        } else {
            finalHolder.imgDelivery.setVisibility(View.VISIBLE);
        }

        if (!arrOrderType.contains("COLLECTION")) {
            finalHolder.imgCollection.setVisibility(View.GONE);
        } else {
            finalHolder.imgCollection.setVisibility(View.VISIBLE);
        }

        if (arrPaymentType.contains("CARD")) {
            finalHolder.imgCard.setVisibility(View.VISIBLE);
        } else {
            finalHolder.imgCard.setVisibility(View.GONE);
        }

        if (!arrPaymentType.contains("CASH")) {
            finalHolder.imgCash.setVisibility(View.GONE);
        } else {
            finalHolder.imgCash.setVisibility(View.VISIBLE);
        }

        // The icon strip is hidden only when the branch has no payment methods at all; one known
        // order type is enough to keep it visible even if none of its icons match.
        if (arrOrderType.size() == 0 && arrPaymentType.size() == 0) {
            finalHolder.viewPaymentMethod.setVisibility(View.GONE);
        } else {
            finalHolder.viewPaymentMethod.setVisibility(View.VISIBLE);
        }

        // These defaults are reset on every call so that a recycled row from a discounted branch
        // does not keep its discount badge.
        finalHolder.tvStartOrder.setVisibility(View.GONE);
        finalHolder.imgDisclosure.setVisibility(View.VISIBLE);
        if (getItem(position).getOrderDiscountRules() != null && getItem(position).getOrderDiscountRules().size() > 0) {

            finalHolder.tvStartOrder.setVisibility(View.VISIBLE);
            finalHolder.imgDisclosure.setVisibility(View.GONE);

            finalHolder.tvStartOrder.setTextColor(context.getResources().getColor(R.color.white));
            finalHolder.tvStartOrder.setBackground(context.getResources().getDrawable(R.drawable.box_red));

            // Only the first rule in the collection's iteration order is shown.
            OrderDiscountRule orderDiscountRule = (OrderDiscountRule) getItem(position).getOrderDiscountRules().toArray()[0];
            // charge mode 1: fixed amount, otherwise a fraction shown as percentage
            if (orderDiscountRule.getChargeMode() == 1) {
                finalHolder.tvStartOrder.setText(Util.convertStringCurrencyFomatter(context, company, orderDiscountRule.getDiscount()) + " OFF");
            } else {
                // For example, a discount of 0.15 becomes 15.0, rounds to 15 and shows "15% OFF".
                finalHolder.tvStartOrder.setText(Math.round((orderDiscountRule.getDiscount().floatValue() * 100)) + "% OFF");
            }
        }

        // The address text stays empty for company types other than PORTAL and RESTAURANT.
        StringBuffer address = new StringBuffer();
        if (company.getCompanyType().equals("PORTAL")) {

            Collection<CuisineType> cuisineTypes = getItem(position).getCuisineTypes();
            // Cuisine names are joined with ", " and no separator follows the last one, so Indian
            // and Thai show as "Indian, Thai".
            for (int i = 0; i < cuisineTypes.size(); i++) {
                CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                address.append(cuisineType.getName());
                if (i != cuisineTypes.size() - 1) {
                    address.append(", ");
                }
            }
        } else if (company.getCompanyType().equals("RESTAURANT")) {

            // An empty second address line is left out, so the text reads "line1, postcode"
            // instead of showing an empty part between two commas.
            if(getItem(position).getAddressLine2().equals("")){
                address.append(getItem(position).getAddressLine1() + ", " + getItem(position).getPostCode());
            }else{
                address.append(getItem(position).getAddressLine1() + ", " + getItem(position).getAddressLine2() + ", " + getItem(position).getPostCode());
            }
        }

        if (getItem(position).getLocationWebLogoUrl() != null) {

            // This field is overwritten for every row, so it only ever holds the URL of the row
            // bound last.
            locationWebLogoUrl = getItem(position).getLocationWebLogoUrl();
            if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {

                finalHolder.imgLogo.setVisibility(View.VISIBLE);

                // Only the text after the last slash is kept as the media public id, so "a/b/logo"
                // gives "logo".
                String[] arrOrigin = locationWebLogoUrl.split("/");
                String originId = arrOrigin[arrOrigin.length - 1];

                // The URL is HTTPS and lets the media service pick the quality and format.
                Url url = MediaManager.get().url().secure(true)
                        .transformation(new com.cloudinary.Transformation()
                                .quality("auto")
                                .fetchFormat("auto"))
                        .publicId(originId);

                // The responsive URL is sized to the image view, and its callback then loads it
                // with Picasso: fitted to the view, rounded, with the no_image drawable shown
                // while loading and on error.
                MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(url, finalHolder.imgLogo, new ResponsiveUrl.Callback() {

                    @Override
                    public void onUrlReady(Url url) {

                        Picasso.get()
                                .load(url.generate())
                                .fit()
                                .transform(transformation)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .into(finalHolder.imgLogo);
                    }
                });

            } else {

                // INVISIBLE keeps the logo's space in the layout, so text stays aligned with rows
                // that do show a logo.
                finalHolder.imgLogo.setVisibility(View.INVISIBLE);
            }
        } else {

            finalHolder.imgLogo.setVisibility(View.INVISIBLE);
        }

        finalHolder.tvName.setText(String.valueOf(getItem(position).getName()));

        finalHolder.tvAddress.setText(address);

        // The metadata is scanned again for the minimum order; as above, the last matching entry
        // wins.
        Double minDeliveryAmount = null;
        if (locationMetaDatas != null) {
            for (LocationMetaData metaData : locationMetaDatas) {
                if (metaData.getParamName().equals("minDeliveryAmount")) {
                    minDeliveryAmount = Double.valueOf(metaData.getParamValue());
                }
            }
        }

        // Portal companies never show a minimum order, even when the branch has one.
        if(minDeliveryAmount != null && !company.getCompanyType().equals("PORTAL")){
            finalHolder.tvMinOrder.setText(Util.convertStringCurrencyFomatter(context, company, BigDecimal.valueOf(minDeliveryAmount)));
            finalHolder.lnMinOrder.setVisibility(View.VISIBLE);
        }else{
            finalHolder.lnMinOrder.setVisibility(View.GONE);
        }

        finalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tapped branch is stored on the activity before the check below, so it is set
                // whichever path is taken.
                activity.branch = getItem(position);
                // A confirm dialog is needed only when all four hold: a branch is already chosen,
                // a menu branch is known, the tapped branch differs from that menu branch, and the
                // cart has items. Otherwise the branch loads at once.
                if (activity.branchId != -1 && activity.branchIdMenu != -1 && activity.branch.getId().intValue() != activity.branchIdMenu
                        && (activity.shoppingCart.getItemCount() != 0)) {

                    showDialogChangeStore(view, getItem(position));

                } else {

                    findBranchByID(getItem(position));

                    // The row is disabled for 3 seconds after a tap so repeated taps do not start
                    // several branch lookups.
                    finalView.setEnabled(false);
                    finalView.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            finalView.setEnabled(true);
                        }

                    }, 3000L);
                }

            }
        });
        return finalView;
    }

    /**
     * Asks the user before switching to another store, because switching empties the cart.
     */
    private void  showDialogChangeStore(final View view, final Branch newBranch){

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setMessage(context.getResources().getString(R.string.change_store));
        // The dialog cannot be dismissed by tapping outside it or pressing back, so the user must
        // choose OK or Cancel.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The basket is cleared before the new branch is looked up, so the new store never
                // starts with items from the old one.
                activity.clearAllBasket();
                findBranchByID(newBranch);

                // This disables the tapped row for 3 seconds, as on the direct path.
                view.setEnabled(false);
                view.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        view.setEnabled(true);
                    }

                }, 3000L);

            }
        });

        // Cancel only closes the dialog; the cart is left as it was.
        alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Hands the branch to the activity, and does nothing when no activity was given.
     */
    private void findBranchByID(final Branch branch) {

        if (activity != null) {
            activity.findBranch(branch);
        }
    }

    /**
     * Caches the row's subview lookups so that a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView imgLogo;
        ImageView imgDelivery;
        ImageView imgCollection;
        ImageView imgCard;
        ImageView imgCash;
        View viewPaymentMethod;
        TextView tvName;
        TextView tvAddress;
        TextView tvDeliveryFee;
        TextView tvMinOrder;
        TextView tvPostCode;
        TextView tvIsOpen;
        TextView tvStartOrder;
        ImageView imgDisclosure;
        LinearLayout lnReviews;
        LinearLayout lnMinOrder;
        RatingBar ratingBar;
        TextView tvCountReviews;
    }

    /**
     * Matches a delivery zone by postcode without regard to case. No break is taken, so when
     * several zones match, the last one is returned; null means none matched.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postCode) {

        DeliveryZone deliveryZoneReturn = null;

        for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {

            if (deliveryZone.getZipCode().toLowerCase().equals(postCode.toLowerCase())) {

                deliveryZoneReturn = deliveryZone;
            }
        }
        return deliveryZoneReturn;
    }

    /**
     * Matches a zone when both area and city agree, ignoring case. A branch with no zone
     * collection gives null, and when several zones match, the last one wins.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {

        DeliveryZone deliveryZoneReturn = null;

        if(branch.getDeliveryZones() != null){

            for (DeliveryZone deliveryZone : branch.getDeliveryZones()) {

                if (deliveryZone.getArea().toLowerCase().equals(area.toLowerCase()) && deliveryZone.getCity().toLowerCase().equals(city.toLowerCase())) {
                    deliveryZoneReturn = deliveryZone;
                }
            }
        }

        return deliveryZoneReturn;
    }

    /**
     * Drops the last three characters, which form the inward part of the postcode, and then
     * removes any spaces. For example, "SW1A 1AA" (8 chars) becomes "SW1A " and then "SW1A". The
     * input needs at least three characters, or substring throws.
     */
    private String getOutCodeFromPostCode(String strPostCode) {

        if (strPostCode != null && !strPostCode.equals("")) {
            return strPostCode.substring(0, strPostCode.length() - 3).replace(" ", "");
        }

        return "";
    }

    /**
     * Removes all spaces and returns the single character at index 3. For example, "SW1A 1AA"
     * becomes "SW1A1AA", which gives "A". The input needs at least four characters once spaces are
     * removed, or substring throws.
     */
    private String getSecondPartCodeFromPostCode(String strPostCode) {

        if (strPostCode != null && !strPostCode.equals("")) {

            strPostCode = strPostCode.replace(" ", "");
            return strPostCode.substring(3, 4).replace(" ", "");
        }

        return "";
    }

}
