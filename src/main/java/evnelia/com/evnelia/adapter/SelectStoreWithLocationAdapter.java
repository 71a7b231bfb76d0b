/*
 * Lists a company's branches in a ListView, one row each, and opens the chosen branch's menu when
 * a row is tapped. For each row, getView reads the branch and fills in its open status, distance,
 * logo, cuisine list, minimum order, postcode and delivery fee, using the company's delivery-zone
 * type to pick how the fee is worked out. A tap writes the branch into the shared MainActivity
 * fields. If the basket holds items from another branch, it first asks whether to clear it.
 * findBranchByID then loads the full branch in the background and shows it in a MenuDialog.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.service.api.v2.BranchService;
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
import evnelia.com.evnelia.dialog.menu.MenuDialog;
import evnelia.com.evnelia.util.Util;

public class SelectStoreWithLocationAdapter extends BaseAdapter {

    private Context context;
    private Collection<Branch> branches;
    private Company company;
    private String postCodeSearch = "";
    private String strCity = "", strArea = "";
    private String locationWebLogoUrl;
    private MainActivity activity;
    private ListView listView;
    /**
     * Distances in miles, indexed by list position, so it must have at least as many entries as
     * branches.
     */
    private float[] distances;
    /**
     * Shared by every fetch and replaced by each call to findBranchByID; onPostExecute cancels
     * whichever dialog was created last.
     */
    private ProgressDialog mProgressBar;
    /**
     * Rounded-corner transformation for logos: 10dp corners, no border, not oval; one instance is
     * reused for every row.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(10)
            .oval(false)
            .build();

    public SelectStoreWithLocationAdapter(Context context, Collection<Branch> branches, Company company, String postCodeSearch,
                                          String strCity, String strArea, MainActivity activity, ListView listView, float[] distances) {
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
        this.activity = activity;
        this.listView = listView;
        this.distances = distances;
    }

    public int getCount() {
        // A null collection counts as an empty list, so the ListView shows no rows instead of
        // failing.
        return branches == null ? 0 : branches.size();
    }

    public Branch getItem(int position) {
        // Copies the collection to an array on every call and indexes it, so positions follow the
        // collection's iteration order; this runs many times per row.
        return (Branch)branches.toArray()[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates and looks up the child views only for a new row; recycled rows reuse the holder
        // stored in the tag, so every field below must be reset for each position.
        if(view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_select_store_with_location, parent, false);
            holder.imgLogo = (ImageView) view.findViewById(R.id.img_picture);
            holder.tvName = (TextView) view.findViewById(R.id.tv_name);
            holder.tvAddress = (TextView) view.findViewById(R.id.tv_address);
            holder.tvDeliveryFee = (TextView) view.findViewById(R.id.tv_delivery_fee);
            holder.tvMinOrder = (TextView) view.findViewById(R.id.tv_min_order);
            holder.tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
            holder.tvIsOpen = (TextView) view.findViewById(R.id.tv_is_open);
            holder.tvDistance = (TextView) view.findViewById(R.id.tv_distance);
            holder.lnDeliveryFee = (LinearLayout) view.findViewById(R.id.ln_delivery_fee);
            holder.lnMinOrder = (LinearLayout) view.findViewById(R.id.ln_min_order);
            holder.lnDistance = (LinearLayout) view.findViewById(R.id.ln_distance);
            view.setTag(holder);
        }else holder = (ViewHolder) view.getTag();

        // Statuses are checked in priority order OPEN, PREORDER, CLOSE; a branch matching none of
        // them gets the offline label and colour.
        boolean openStatus = Util.checkBranchStatus(getItem(position), "OPEN");
        boolean preOrderStatus = Util.checkBranchStatus(getItem(position), "PREORDER");
        boolean closeStatus = Util.checkBranchStatus(getItem(position), "CLOSE");

        if (openStatus) {
            holder.tvIsOpen.setText(context.getResources().getString(R.string.store_open));
            holder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.green));

        } else if(preOrderStatus){
            holder.tvIsOpen.setText(context.getResources().getString(R.string.pre_order));
            holder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.pre_order_retaurant));

        } else if(closeStatus){
            holder.tvIsOpen.setText(context.getResources().getString(R.string.store_close));
            holder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.red));

        } else {
            holder.tvIsOpen.setText(context.getResources().getString(R.string.store_offline));
            holder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.offline_retaurant));
        }

        // The float is appended as is, so a distance of 1.5f shows as "1.5mi".
        if (distances != null)
            holder.tvDistance.setText(distances[position] + "mi");
        else
            holder.tvDistance.setText("unknow");

        if(getItem(position).getServices() != null) {
            // Stays true only if every service is COLLECTION, and also for an empty service list;
            // a null list leaves the fee and minimum-order views as they were.
            boolean checkZipCode = true;
            for(Service service : getItem(position).getServices()) {
                if (!service.getOrderType().equals("COLLECTION")) {
                    checkZipCode = false;
                    break;
                }
            }

            if (checkZipCode) {
                // INVISIBLE keeps the fee row's space in the layout, while GONE removes the
                // minimum-order row entirely.
                holder.lnDeliveryFee.setVisibility(View.INVISIBLE);
                holder.lnMinOrder.setVisibility(View.GONE);
            }else holder.lnDeliveryFee.setVisibility(View.VISIBLE);
        }

        Collection<PaymentMethod> pmCollection = getItem(position).getPaymentMethods();
        ArrayList<String> arrOrderType = new ArrayList<String>();
        ArrayList<String> arrPaymentType = new ArrayList<String>();
        // Collects each distinct order type and payment type, in first-seen order, from the
        // branch's payment methods.
        if (pmCollection != null) {
            for (int i = 0; i < pmCollection.size(); i++) {
                PaymentMethod pm = (PaymentMethod) pmCollection.toArray()[i];
                String orderType = pm.getOrderType();
                String paymentType = pm.getPaymentType();

                if (!arrOrderType.contains(orderType))
                    arrOrderType.add(orderType);

                if (!arrPaymentType.contains(paymentType))
                    arrPaymentType.add(paymentType);
            }
        }

        StringBuffer sbAddress = new StringBuffer();
        // For PORTAL companies, the address line holds the cuisine names joined with ", ", for
        // example "Thai, Indian"; for other companies it stays empty.
        if (company.getCompanyType().equals("PORTAL")) {
            Collection<CuisineType> cuisineTypes = getItem(position).getCuisineTypes();
            for(int i = 0; i < cuisineTypes.size(); i++){
                CuisineType cuisineType = (CuisineType)cuisineTypes.toArray()[i];
                sbAddress.append(cuisineType.getName());
                if (i != (cuisineTypes.size() - 1))
                    sbAddress.append(", ");
            }
        }

        if (getItem(position).getLocationWebLogoUrl() != null) {
            locationWebLogoUrl = getItem(position).getLocationWebLogoUrl();
            // A non-null but empty URL hides the logo; the view is made visible again for rows
            // that do have a URL, because rows are recycled.
            if ((locationWebLogoUrl.isEmpty()) || (locationWebLogoUrl.length() <= 0))
                holder.imgLogo.setVisibility(View.INVISIBLE);
            else {
                holder.imgLogo.setVisibility(View.VISIBLE);
                // Uses only the last path segment as the Cloudinary public id, so
                // ".../upload/v1/logo.png" gives "logo.png".
                String[] arrUrl = locationWebLogoUrl.split("/");
                String publicId = arrUrl[arrUrl.length-1];
                // Builds a secure URL with automatic quality and format, which the responsive
                // generator then sizes to the ImageView.
                Url url = MediaManager.get().url().secure(true).transformation(new com.cloudinary.Transformation()
                        .quality("auto")
                        .fetchFormat("auto")
                )
                .publicId(publicId);

                // The callback fires once the view's size is known; Picasso then loads the sized
                // URL with the rounded transformation and shows no_image while loading or on
                // error.
                MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(url, holder.imgLogo, new ResponsiveUrl.Callback() {
                    @Override
                    public void onUrlReady(final Url url) {
                        Picasso.get().load(url.generate()).fit()
                                   .transform(transformation)
                                   .placeholder(R.drawable.no_image)
                                   .error(R.drawable.no_image)
                                   .into(holder.imgLogo);
                    }
                });
            }
        } else holder.imgLogo.setVisibility(View.INVISIBLE);

        holder.tvName.setText(String.valueOf(getItem(position).getName()));
        holder.tvAddress.setText(sbAddress);

        // If several metadata entries are named minDeliveryAmount, the last one wins; the value
        // must parse as a double.
        Double minDeliveryAmount = null;
        Collection<LocationMetaData> locationMetaDatas = getItem(position).getLocationMetaDatas();
        if (locationMetaDatas != null) {
            for (LocationMetaData data : locationMetaDatas) {
                if (data.getParamName().equals("minDeliveryAmount"))
                    minDeliveryAmount = Double.valueOf(data.getParamValue());
            }
        }

        // The minimum order is shown only for non-PORTAL companies that define a value, formatted
        // in the company's currency.
        if (minDeliveryAmount != null && !company.getCompanyType().equals("PORTAL")) {
            holder.tvMinOrder.setText(Util.convertStringCurrencyFomatter(context, company, BigDecimal.valueOf(minDeliveryAmount)));
            holder.lnMinOrder.setVisibility(View.VISIBLE);
        }else holder.lnMinOrder.setVisibility(View.GONE);

        // Cleared first so a recycled row never shows the previous branch's fee when no zone
        // matches below.
        holder.tvDeliveryFee.setText("");
        // ZIPCODE2 shows the branch's outward code and prices by outward code plus one inward
        // character. CITYAREA matches the searched city and area. ZIPCODE matches the full
        // searched postcode.
        if(company.getDeliveryZoneType().equals("ZIPCODE2")) {
            String strDZPostCode = getOutCodeFromPostCode(getItem(position).getPostCode());
            holder.tvPostCode.setText(strDZPostCode);

            String strOutCodeSearch = getOutCodeFromPostCode(postCodeSearch);
            String strSecondPartCodeSearch = getSecondPartCodeFromPostCode(postCodeSearch);
            String deliveryCharge = getDeliveryCharge(strOutCodeSearch, strSecondPartCodeSearch, getItem(position).getDeliveryZones());
            holder.tvDeliveryFee.setText(deliveryCharge);
        } else if (company.getDeliveryZoneType().equals("CITYAREA")) {
            // The postcode view is hidden in this mode, though its text is still set to the
            // matched area.
            holder.tvPostCode.setVisibility(View.GONE);
            DeliveryZone deliveryZone = getDeliveryZone(getItem(position), strCity, strArea);
            if (deliveryZone != null) {
                holder.tvPostCode.setText(deliveryZone.getArea());

                BigDecimal deliveryFee = BigDecimal.ZERO;
                deliveryFee = deliveryZone.getDeliveryFee();
                // A zero fee, compared with BigDecimal.equals and therefore including scale, is
                // shown as "FREE"; any other fee is currency-formatted.
                String strFormatFeeData = (!deliveryFee.equals(BigDecimal.ZERO)) ? Util.convertStringCurrencyFomatter(context, company, deliveryFee) : "FREE";
                holder.tvDeliveryFee.setText(strFormatFeeData);
            }
        } else if (company.getDeliveryZoneType().equals("ZIPCODE")) {
            holder.tvPostCode.setText(getItem(position).getPostCode());

            DeliveryZone deliveryZone = getDeliveryZone(getItem(position), postCodeSearch);
            if (deliveryZone != null) {
                BigDecimal deliveryFee = BigDecimal.ZERO;
                deliveryFee = deliveryZone.getDeliveryFee();
                String strFormatFeeData = (!deliveryFee.equals(BigDecimal.ZERO)) ? Util.convertStringCurrencyFomatter(context, company, deliveryFee) : "FREE";
                holder.tvDeliveryFee.setText(strFormatFeeData);
            }
        }

        final View finalView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped branch is stored on the activity before the check below, so the
                // dialog's branch comparison uses it.
                activity.branch = getItem(position);
                // Asks before switching only when both stored ids are set (not -1), the tapped
                // branch differs from the menu's branch and the cart has items; otherwise it goes
                // straight to the fetch.
                if (activity.branchId != -1 && activity.branchIdMenu != -1 &&
                        activity.branch.getId().intValue() != activity.branchIdMenu && activity.shoppingCart.getItemCount() != 0)
                    showDialogChangeStore(v, getItem(position));
                else {
                    findBranchByID(getItem(position));
                    // Disables the row for 2.5 seconds so repeated taps do not start several
                    // fetches and progress dialogs.
                    finalView.setEnabled(false);
                    finalView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalView.setEnabled(true);
                        }
                    }, 2500);
                }
            }
        });

        return view;
    }

    /**
     * Shows a modal confirmation. OK clears the whole basket, then fetches the branch and disables
     * the row for 2.5 seconds; Cancel leaves the basket and activity.branch as set by the click.
     */
    private void showDialogChangeStore(final View view, final Branch branch) {
        new AlertDialog.Builder(activity)
                .setMessage(context.getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.clearAllBasket();

                        findBranchByID(branch);
                        view.setEnabled(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 2500);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows a non-cancellable progress dialog, fetches the full branch by id on a background
     * thread and, on the main thread, opens the menu dialog or reports an error.
     */
    private void findBranchByID(final Branch branch) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... params) {
                Branch result = null;
                try {
                    // Any exception is printed and turned into a null result, which onPostExecute
                    // treats as a failed request.
                    result = newBranchService.findBranchByID(false, branch.getId(), true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Branch branch) {
                if (branch != null) {
                    mProgressBar.cancel();
                    // Replaces the list's summary branch on the activity with the fully loaded
                    // one.
                    activity.branch = branch;
                    if (branch.getHasReviews()) {
                        // Both stay null if the matching metadata entries are missing; the last
                        // entry with each name wins.
                        Integer reviewCount = null;
                        Double averageReviewScore = null;

                        Collection<LocationMetaData> locationMetaDatas = branch.getLocationMetaDatas();
                        for (LocationMetaData data : locationMetaDatas) {
                            if (data.getParamName().equals("reviewCount")) reviewCount = Integer.valueOf(data.getParamValue());
                            if (data.getParamName().equals("averageReviewScore")) averageReviewScore = Double.valueOf(data.getParamValue());
                        }

                        // Both dialog variants use the fragment tag "store_dialog"; the review
                        // variant also receives the parsed count and average score.
                        MenuDialog menuDialog = new MenuDialog(branch, reviewCount, averageReviewScore, "");
                        menuDialog.show(activity.getSupportFragmentManager(), "store_dialog");
                    } else {
                        MenuDialog menuDialog = new MenuDialog(branch);
                        menuDialog.show(activity.getSupportFragmentManager(), "store_dialog");
                    }
                } else {
                    // On failure the toast is shown and the progress dialog closed, but
                    // activity.branch keeps the value set by the click.
                    Toast.makeText(activity, context.getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Returns the last zone whose zip code equals the search ignoring case, or null if none
     * matches; both strings must be non-null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postcodeSearch) {
        DeliveryZone result = null;
        Collection<DeliveryZone> deliveryZones = branch.getDeliveryZones();
        for (DeliveryZone deliveryZone : deliveryZones) {
            String postCode = deliveryZone.getZipCode();
            if (postCode.toLowerCase().equals(postcodeSearch.toLowerCase())) {
                result = deliveryZone;
            }
        }

        return result;
    }

    /**
     * Returns the last zone whose area and city both equal the given values ignoring case, or null
     * if none matches.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {
        DeliveryZone result = null;
        Collection<DeliveryZone> deliveryZones = branch.getDeliveryZones();
        for (DeliveryZone deliveryZone : deliveryZones) {
            String zoneArea = deliveryZone.getArea();
            String zoneCity = deliveryZone.getCity();
            if (zoneArea.toLowerCase().equals(area.toLowerCase()) && zoneCity.toLowerCase().equals(city.toLowerCase())) {
                result = deliveryZone;
            }
        }

        return result;
    }

    /**
     * First looks for a zone whose outward code and inward character both match; the first such
     * zone's fee is used.
     */
    private String getDeliveryCharge(String strOutCodeSearch, String strSecondPartCodeSearch, Collection<DeliveryZone> deliveryZones) {
        BigDecimal deliveryFee = BigDecimal.ZERO;
        boolean exist = false;
        for (DeliveryZone deliveryZone : deliveryZones) {
            String firstPartZipCode = deliveryZone.getFirstPartZipCode();
            String secondPartZipCode = deliveryZone.getSecondPartZipCode();
            if (firstPartZipCode.toLowerCase().equals(strOutCodeSearch.toLowerCase()) &&
                    secondPartZipCode.toLowerCase().equals(strSecondPartCodeSearch)) {
                deliveryFee = deliveryZone.getDeliveryFee();
                exist = true;
                break;
            }
        }

        // Fall back to the first zone matching only the outward code
        if (!exist) {
            for (DeliveryZone deliveryZone : deliveryZones) {
                if (deliveryZone.getFirstPartZipCode().toLowerCase().equals(strOutCodeSearch.toLowerCase())) {
                    deliveryFee = deliveryZone.getDeliveryFee();
                    break;
                }
            }
        }

        // With no match in either pass the fee stays zero, so an unknown postcode also shows
        // "FREE".
        return !deliveryFee.equals(BigDecimal.ZERO) ? Util.convertStringCurrencyFomatter(context, company, deliveryFee) : "FREE";
    }

    /**
     * Treats the last three characters as the inward code and returns what comes before them with
     * spaces removed: "SW1A 1AA" (length 8) gives substring(0, 5) "SW1A " and so "SW1A". A string
     * of three characters or fewer gives "".
     */
    private String getOutCodeFromPostCode(String postCodeSearch) {
        String strOutCode = "";
        if (!(postCodeSearch == null) && !postCodeSearch.equals("")) {
            int startIndex = 0;
            int endIndex = 3;

            startIndex = 0;
            endIndex = Math.max(0, postCodeSearch.length() - endIndex);
            strOutCode = postCodeSearch.substring(startIndex, endIndex);
            strOutCode = strOutCode.replace(" ", "");
        }
        return strOutCode;
    }

    /**
     * Returns only the first character of the inward code after spaces are removed: "SW1A 1AA"
     * becomes "SW1A1AA" (length 7), and substring(4, 5) gives "1". Null, empty, or under three
     * characters after stripping gives "".
     */
    private String getSecondPartCodeFromPostCode(String postCodeSearch) {
        String strOutCode = "";
        if (!(postCodeSearch == null) && !postCodeSearch.equals("")) {
            strOutCode = postCodeSearch.replace(" ", "");
            strOutCode = strOutCode.length() >= 3 ? strOutCode.substring(strOutCode.length() - 3, strOutCode.length() - 2) : "";
            strOutCode = strOutCode.replace(" ", "");
        }
        return strOutCode;
    }

    /**
     * Holds the looked-up child views of one row, stored in the row's tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder{
        private ImageView imgLogo;
        private TextView tvName, tvAddress, tvDeliveryFee, tvMinOrder, tvPostCode, tvIsOpen, tvDistance;
        private LinearLayout lnDeliveryFee, lnMinOrder, lnDistance;
    }
}
