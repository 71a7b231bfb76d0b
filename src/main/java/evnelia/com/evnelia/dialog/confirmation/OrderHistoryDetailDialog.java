/*
 * Shows the tracking screen for one customer order: the branch logo and name, a four-step status
 * bar, the delivery address, the ordered items with their options and instructions, tax rows, and
 * buttons for support, review, M-Pesa and reorder. The branch, order and customer come from a
 * constructor or, after recreation, from JSON in the saved state. onCreateView runs init (binds
 * views and listeners, decides review visibility), then setData (fills the fields, builds item
 * rows, draws the status, starts the polling thread). It then starts a 20-second Timer. Both
 * pollers call findCustomerOrderByTransId, which refetches the order and redraws it through
 * changeCustomerOrder and setStatus, until onDestroyView stops them. The map markers are read from
 * the subTitle string that setData assembles from the address fields.
 */
package evnelia.com.evnelia.dialog.confirmation;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.api.v2.CustomerOrderService;
import com.selnenix.core.service.api.v2.MenuService;
import com.selnenix.core.service.api.v2.ProductService;
import com.cloudinary.Transformation;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.dialog.MPesaPopupDialog;
import evnelia.com.evnelia.dialog.review.ReviewDialog;
import evnelia.com.evnelia.dialog.review.detail_order.OrderDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.listener.ChangeStatusListener;
import evnelia.com.evnelia.util.Util;

/**
 * Dialog listing a single order's details and live status. It acts as its own click, swipe-refresh
 * and map-ready listener. It needs a MainActivity host, because it reads that activity's customer,
 * company, language and cart.
 */
public class OrderHistoryDetailDialog extends DialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnMapReadyCallback {
    private static View view;
    /**
     * The order being shown. The polling callbacks replace it through changeCustomerOrder, so
     * after the first refresh it holds the server's latest copy.
     */
    private CustomerOrder customerOrder;
    private Branch branch;
    /**
     * Host activity, cast once in onCreateView. init, setData and setStatus read its company,
     * intLanguage and shoppingCart, so they must run after this is assigned.
     */
    private MainActivity activity;
    private RelativeLayout relative_address_delivery;
    private MaterialToolbar frTitle;
    private LinearLayout lnAddressStore, lnOrderDiscount, lnDriverTip, confirm_progress;
    private TextView tvName, tvDeliveryTo, tvStatus, tvOrderHour, tvTransId, tvSubTotal;
    private TextView tvDeliveryCharge, tvCityCountry, tvSpecial, tv_delivery_address, tvAllergy;
    private TextView tvOrderDate, tvOrderTime, tvPriceTotal, tvDriverTip, tvSurCharge, tvStringTime;
    private TextView tvAddress1, tvAddress2, tvAddressBranch, tvTotal, tvOrderDiscount, tvSpecialTitle;
    private TextView tvCustomerPhone, tvPaymentMethod, tvPostCode, tv_canceled;
    private TextView tvDeliveryFrom, tvEstimateTime;
    private LinearLayout lnDeliveryCharge;
    private LinearLayout lnContainerParent;
    private LinearLayout btnContactSupport;
    private CardView btnLiveChat, btnReorder, confirm_card_phone, confirm_order_details;
    private CardView btnReview, btnMPESA;
    private CardView card_address;
    private NestedScrollView nestedScrollView;
    private ImageView imgBack, imgLogo, imgProcessed, imgBike;
    /**
     * True when the dialog opened right after an order was placed. The cart is then emptied on
     * first creation, and the back button opens the order history instead of just closing.
     */
    private boolean isSendOrder = false;
    /**
     * Set by setStatus when the order started as PENDING and a later refresh shows any of
     * ACCEPTED, REJECTED, READYTOPICKUP, ONITSWAY or COMPLETED. The back button then notifies
     * ChangeStatusListener.
     */
    private boolean isChangeStatus = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog mProgressBar;
    private ImageView img_progress1, img_progress2, img_progress3, img_progress4;
    private View progress1, progress2, progress3, progress4;
    private Customer customer;
    /**
     * Confirmation status captured once in setData before any polling. It is the baseline that
     * setStatus compares against to decide whether the status has changed.
     */
    private String statusFirst = "";
    private String locationWebLogoUrl;
    /**
     * Address field values after the first two, joined with no separator. addMarkerForMap splits
     * it on commas and reads elements 1 and 2 as latitude and longitude.
     */
    private String subTitle = "";
    /**
     * Periodic refresh started in onCreateView. It is cancelled in onDestroyView so no fetch is
     * scheduled after the views are gone.
     */
    private Timer statusTimer;
    /**
     * Second refresh loop, created by loopCheckStatus. onDestroyView interrupts it, which ends its
     * sleep loop.
     */
    private Thread statusThread;

    /**
     * Needed for the framework to re-create the fragment. The fields are then filled from the
     * saved state in onCreate rather than from arguments.
     */
    public OrderHistoryDetailDialog() {
    }

    public OrderHistoryDetailDialog(Branch branch, CustomerOrder customerOrder) {
        this.branch = branch;
        this.customerOrder = customerOrder;
    }

    /**
     * Used when the dialog follows a fresh checkout. isSendOrder then triggers the cart clear in
     * onCreateView and the history redirect in onClick.
     */
    public OrderHistoryDetailDialog(Branch mBranch, CustomerOrder customerOrder, Customer customer, boolean isSendOrder) {
        this.branch = mBranch;
        this.customerOrder = customerOrder;
        this.customer = customer;
        this.isSendOrder = isSendOrder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the three model objects come back from the JSON strings that
        // onSaveInstanceState wrote under the same keys. A key that is missing yields null from
        // getString, and Gson returns null for null input, so a field can end up null.
        if (savedInstanceState != null) {
            Gson gson = Util.stateGson();
            branch = gson.fromJson(savedInstanceState.getString("branch"), Branch.class);
            customerOrder = gson.fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
            customer = gson.fromJson(savedInstanceState.getString("customer"), Customer.class);
            isSendOrder = savedInstanceState.getBoolean("isSendOrder");
        }
        // Full-screen theme style rather than a floating dialog frame; the fade animation is
        // applied later, in onStart.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Util.stateGson is used for both writing and reading, so the JSON stays symmetric with
        // the parsing in onCreate.
        Gson gson = Util.stateGson();
        outState.putString("branch", gson.toJson(branch));
        outState.putString("customerOrder", gson.toJson(customerOrder));
        outState.putString("customer", gson.toJson(customer));
        outState.putBoolean("isSendOrder", isSendOrder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Both pollers must stop here. Otherwise their callbacks would keep calling setStatus on
        // views that belong to a destroyed layout.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (statusThread != null) {
            // Interrupting wakes the loop's Thread.sleep with an InterruptedException, and the
            // loop returns.
            statusThread.interrupt();
            statusThread = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() can be null when the fragment is embedded rather than shown as a dialog, so
        // the window animation is set only when a dialog exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        if(activity !=null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }

        // The chat SDK is initialised each time the view is created, before visitor details are
        // attached to it.
        ZopimChat.init(getString(R.string.zopim_key));

        // The visitor name is first and last name joined by a space, with each null replaced by an
        // empty string. For example, first "Ann" and last null give "Ann ".
        if (activity.customer != null) {
            Customer customer = activity.customer;
            ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                    .name(
                            (customer.getFirstName() != null ? customer.getFirstName() : "") + " " +
                                    (customer.getLastName() != null ? customer.getLastName() : ""))
                    .email(customer.getEmail() != null ? customer.getEmail() : "")
                    .phoneNumber(customer.getPhone() != null ? customer.getPhone() : "")
                    .build());
        } else {
            Toast.makeText(getActivity(), "Cannot setup chat, please try it later.", Toast.LENGTH_SHORT).show();
        }

        View view = inflater.inflate(R.layout.dialog_history_order_details, container, false);

        // The order matters. init binds the views that setData writes into, and setData fills
        // subTitle before the map callback reads it.
        init(view);
        createGoogleMap(view);
        setData();


        statusTimer = new Timer();

        // A delay of 0 makes the first refetch start at once, then every 20 000 ms at a fixed
        // rate. The task runs on the Timer's own background thread.
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                findCustomerOrderByTransId();
                Log.d("ololo", "test");
            }
        }, 0, 20000);

        // Requiring savedInstanceState == null keeps a rotation or process restore from clearing
        // the cart again. AddItemListener.setBasket then lets the basket display pick up the empty
        // cart.
        if (isSendOrder && savedInstanceState == null) { // emptied once, when the order was sent

            activity.shoppingCart.clear();
            AddItemListener.getIntance().setBasket();
        }

        return view;
    }

    /**
     * Looks up every view used later, attaches the click and refresh listeners, works out whether
     * the review button shows, and opens the M-Pesa popup for M-Pesa orders.
     */
    private void init(View view) {
        nestedScrollView = view.findViewById(R.id.nested_scroll);
        frTitle = view.findViewById(R.id.fr_title);
        card_address = view.findViewById(R.id.card_address);
        tv_delivery_address = (TextView) view.findViewById(R.id.tv_delivery_address);

        progress4 = view.findViewById(R.id.view_four);
        tv_canceled = (TextView) view.findViewById(R.id.tv_canceled);
        progress1 = view.findViewById(R.id.view_one);
        confirm_card_phone = (CardView) view.findViewById(R.id.confirm_card_phone);
        progress2 = view.findViewById(R.id.view_two);
        confirm_order_details = (CardView) view.findViewById(R.id.confirm_order_details);
        progress3 = view.findViewById(R.id.view_tree);
        img_progress1 = (ImageView) view.findViewById(R.id.image_one);
        img_progress2 = (ImageView) view.findViewById(R.id.image_two);
        img_progress3 = (ImageView) view.findViewById(R.id.image_tree);
        img_progress4 = (ImageView) view.findViewById(R.id.image_four);
        confirm_progress = (LinearLayout) view.findViewById(R.id.confirm_progress);
        imgBack = view.findViewById(R.id.img_back);
        imgLogo = view.findViewById(R.id.img_picture);
        imgProcessed = view.findViewById(R.id.image_status);
        tvName = view.findViewById(R.id.tv_name);
        tvOrderHour = view.findViewById(R.id.tv_hour_order);
        tvStatus = view.findViewById(R.id.tv_status);
        tvDeliveryTo = view.findViewById(R.id.tv_to);
        tvAddress1 = view.findViewById(R.id.tv_address1);
        tvTransId = view.findViewById(R.id.tv_trans_id);
        lnContainerParent = view.findViewById(R.id.ln_container_parent);
        tvDeliveryCharge = view.findViewById(R.id.tv_dilivery_charge);
        tvOrderDiscount = view.findViewById(R.id.tv_order_discount);
        tvDriverTip = view.findViewById(R.id.tv_driver_tip);

        btnContactSupport = (LinearLayout) view.findViewById(R.id.btn_contact_support);
        btnReview = (CardView) view.findViewById(R.id.btn_review);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        if (activity.company != null && activity.company.getCompanyType() != null) {
            if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            }
        }

        // First pass on review visibility: shown only for AUTOCONFIRMED or COMPLETED orders. Any
        // exception from the status lookup is swallowed and leaves the layout's default
        // visibility.
        try {
            if(customerOrder != null && customerOrder.getOrderConfirmationStatus() != null) {
                if (customerOrder.getOrderConfirmationStatus().equals("AUTOCONFIRMED") || customerOrder.getOrderConfirmationStatus().equals("COMPLETED")) {
                    btnReview.setVisibility(View.VISIBLE);
                } else {
                    btnReview.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }

        // Second pass narrows the first. The button stays visible only if the branch has reviews
        // enabled, the order has no review yet, and the first pass left it visible. Every other
        // case hides it.
        if (branch != null && branch.getHasReviews() && customerOrder.getReview() == null && btnReview.getVisibility() == View.VISIBLE) {
            btnReview.setVisibility(View.VISIBLE);
        } else {
            btnReview.setVisibility(View.GONE);
        }

        // The popup opens whenever init runs for an M-Pesa order, which includes each re-creation
        // of the view.
        if (customerOrder != null && customerOrder.getPaymentType() != null && customerOrder.getPaymentType().equals("MPESA")) {
           MPesaPopupDialog frag = new MPesaPopupDialog();
            frag.show(getChildFragmentManager(), "");
        }


        imgBack.setOnClickListener(this);
        btnContactSupport.setOnClickListener(this);
        btnReview.setOnClickListener(this);
        // Contact card opens the branch's contact dialog as a child fragment, so it is tied to
        // this dialog's lifetime.
        confirm_card_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ContactUsDialog(branch).show(getChildFragmentManager(), "");
            }
        });

        confirm_order_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a recreated instance whose order could not be restored.
                if (customerOrder == null) return;

                OrderDetailDialog orderDetailDialog = new OrderDetailDialog(branch, customerOrder, customer, true);
                orderDetailDialog.show(getChildFragmentManager(), "");
            }
        });
    }

    /**
     * Fills every static part of the screen from branch, company and customerOrder, draws the
     * first status, and starts the 30-second status loop. It also builds one row group per order
     * item and runs the totals through getFaxs. Everything from the status line down is skipped
     * when customerOrder is null.
     */
    private void setData() {
        // Restaurant companies show the company-wide logo; every other company type shows the
        // branch's own logo.
        if (activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("RESTAURANT")) {
            if (activity.company.getLocationWebLogoUrl() != null && !activity.company.getLocationWebLogoUrl().isEmpty() && activity.company.getLocationWebLogoUrl().length() > 0) {
                locationWebLogoUrl = activity.company.getLocationWebLogoUrl();
                // The image public ID is the last path segment of the stored logo URL. For
                // example, "a/b/logo.png" gives "logo.png".
                String[] split = locationWebLogoUrl.split("/");
                String logoName = split[split.length - 1];
                imgLogo.setVisibility(View.VISIBLE);
                Url transformatedUrl = MediaManager.get().url().secure(true).transformation(
                        new Transformation().quality("auto").fetchFormat("auto")).publicId(logoName);
                // The responsive URL is sized to imgLogo's dimensions. Picasso then loads it with
                // the no_image drawable as both placeholder and error image.
                MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(transformatedUrl, imgLogo, new ResponsiveUrl.Callback() {
                    @Override
                    public void onUrlReady(Url url) {
                        Picasso.get().load(url.generate()).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                    }
                });
            }
        } else {
            if (branch != null && branch.getLocationWebLogoUrl() != null && !branch.getLocationWebLogoUrl().isEmpty() && branch.getLocationWebLogoUrl().length() > 0) {
                locationWebLogoUrl = branch.getLocationWebLogoUrl();
                String[] split = locationWebLogoUrl.split("/");
                String logoName = split[split.length - 1];
                imgLogo.setVisibility(View.VISIBLE);
                Url transformatedUrl = MediaManager.get().url().secure(true).transformation(
                        new Transformation().quality("auto").fetchFormat("auto")).publicId(logoName);
                MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(transformatedUrl, imgLogo, new ResponsiveUrl.Callback() {
                    @Override
                    public void onUrlReady(Url url) {
                        Picasso.get().load(url.generate()).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgLogo);
                    }
                });
            }
        }

        tvName.setText((branch != null && branch.getName() != null ? branch.getName() : ""));
        if (customerOrder == null) return;
        tvStatus.setText(customerOrder.getOrderStatus());
        // Captured before setStatus and before any refresh, so it records the status the dialog
        // opened with.
        statusFirst = customerOrder.getOrderConfirmationStatus();
        setStatus();

        // The polling thread starts only for a non-null order, because the early return above
        // skips this call when the order is missing.
        loopCheckStatus();
        SimpleDateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat dateFormatTime = new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.ENGLISH);

        // Both dates default to "now". If parsing fails, the elapsed-time check further down
        // measures from the current moment and so sees roughly zero hours.
        Date orderDate = new Date();
        Date orderTime = new Date();
        if (customerOrder != null && customerOrder.getOrderDate() != null) {

            try {
                // The time pattern expects "yyyy-MM-dd hh:mm" text from getOrderTime. A
                // ParseException is only logged, keeping the defaults set above.
                orderDate = dateFormatDate.parse(customerOrder.getOrderDate().toString());
                orderTime = dateFormatTime.parse(customerOrder.getOrderTime().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        tvDeliveryTo.setText((customerOrder != null && customerOrder.getCustomerFirstName() != null ? customerOrder.getCustomerFirstName() : "") + " " +
                (customerOrder != null && customerOrder.getCustomerLastName() != null ? customerOrder.getCustomerLastName() : ""));
        tvTransId.setText("#" + (customerOrder != null && customerOrder.getId() != null ? customerOrder.getId() : ""));
        String strAddress = "";
        if (customerOrder != null) {
            // Pickup order types have no delivery destination, so the address text and its card
            // are hidden.
            if (customerOrder.getOrderType().equals("COLLECTION") || customerOrder.getOrderType().equals("CURB-SIDE")) {
                tv_delivery_address.setVisibility(View.GONE);
                card_address.setVisibility(View.GONE);
            } else {
                Collection<CustomerOrderAddressField> addressField = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                // The first two fields (indices 0 and 1) form the address line, joined by ", ",
                // and an empty second value is skipped. A later field named postCode goes on a new
                // line, and every later value is also appended to subTitle. For example, the
                // fields "1 Main", "Town", postCode "AB1" and "x,51.5,-0.1" give strAddress "1
                // Main, Town\nAB1" and subTitle "AB1x,51.5,-0.1".
                for (int j = 0; j < addressField.size(); j++) {
                    CustomerOrderAddressField address = (CustomerOrderAddressField) addressField.toArray()[j];

                    if (j != 0 && j != 1) {
                        if (address.getFieldName().equals("postCode")) {
                            strAddress += "\n" + address.getFieldValue();
                        }
                        if (subTitle.equals("")) {
                            subTitle = address.getFieldValue();
                        } else {
                            subTitle += address.getFieldValue();
                        }
                    } else {
                        if (strAddress.equals("")) {
                            strAddress = address.getFieldValue();
                        } else if (!address.getFieldValue().isEmpty()) {
                            strAddress += ", " + address.getFieldValue();
                        }
                    }
                }

                tvAddress1.setText(strAddress);
            }
        }

        String strCity = "";
        if (branch != null) {
            strCity = branch.getCity();
            String strCountry = branch.getCountry();
        }


        if (customerOrder != null && customerOrder.getPaymentType() != null
                && !customerOrder.getPaymentType().equals("CASH") && !customerOrder.getPaymentType().equals("CARD")) {
            customerOrder.getPaymentType().equals("CARDTERMINAL");
        }

        if (customerOrder != null) {
            customerOrder.getSpecialInstructions().equals("");
        }

        Collection<OrderItem> orderItems = null;
        if (customerOrder != null && customerOrder.getOrderItems() != null) {
            orderItems = customerOrder.getOrderItems();
        }
        if (orderItems != null) {
            // Each item produces three children of lnContainerParent in order: a horizontal row
            // (check icon plus name), a vertical block of options and sub-options, and a block
            // holding the optional instruction.
            for (int i = 0; i < orderItems.size(); i++) {
                OrderItem orderItem = (OrderItem) orderItems.toArray()[i];

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lp.setMargins(Util.dpAsPixels(activity, 10), 0, Util.dpAsPixels(activity, 10), 0);

                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // The weights 3.6 and 1.5 split the free row width about 70/30 between the name
                // and the price.
                LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 3.6f
                );
                LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f
                );
                lparams2.setMargins(Util.dpAsPixels(activity, 10), 0, Util.dpAsPixels(activity, 10), 0);

                LinearLayout lhorizontal = new LinearLayout(activity);
                lhorizontal.setOrientation(LinearLayout.HORIZONTAL);
                lhorizontal.setLayoutParams(lp);

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                ImageView imageView = new ImageView(activity);
                imageView.setPadding(0, Util.dpAsPixels(activity, 3), 0, 0);
                imageView.setLayoutParams(lparams);
                imageView.setImageResource(R.drawable.ic_check_box_two);

                TextView tvItem = new TextView(activity);
                tvItem.setLayoutParams(lparams2);
                tvItem.setTextSize(14);
                tvItem.setTypeface(tvItem.getTypeface(), Typeface.BOLD);
                tvItem.setTextColor(getResources().getColor(R.color.black));


                // intLanguage 2 and 3 select getName2 and getName3. A null or empty translation
                // falls back to the default name, and any other language value uses the default
                // name directly.
                if(activity.intLanguage == 2){
                    if(orderItem.getProduct().getName2() == null || orderItem.getProduct().getName2().equals("")) {
                        tvItem.setText("" + orderItem.getProduct().getName());
                    }
                    else{
                        tvItem.setText("" + orderItem.getProduct().getName2());
                    }
                }
                else if(activity.intLanguage == 3){
                    if(orderItem.getProduct().getName3() == null || orderItem.getProduct().getName3().equals("")) {
                        tvItem.setText("" + orderItem.getProduct().getName());
                    }
                    else{
                        tvItem.setText("" + orderItem.getProduct().getName3());
                    }
                }
                else{
                    tvItem.setText("" + orderItem.getProduct().getName());
                }

                // When the device's default language displays as Arabic, the item name is aligned
                // to the end edge, which suits right-to-left text.
                if(Locale.getDefault().getDisplayLanguage().equals("العربية")){
                    tvItem.setGravity(Gravity.END);
                }

                TextView tvPrice = new TextView(activity);
                tvPrice.setLayoutParams(lparams3);
                tvPrice.setGravity(Gravity.END);
                tvPrice.setTextSize(14);
                tvPrice.setTextColor(getResources().getColor(R.color.green));

                tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, orderItem.getPurchaseSubTotal()));

                LinearLayout.LayoutParams lparams4 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lparams4.setMargins(Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 5), 0, 0);

                LinearLayout lm = new LinearLayout(activity);
                lm.setOrientation(LinearLayout.VERTICAL);
                lm.setLayoutParams(lparams4);

                Collection<OrderItemOption> orderItemOptions = orderItem.getOrderItemOptions();
                for (int j = 0; j < orderItem.getOrderItemOptions().size(); j++) {
                    OrderItemOption orderItemOption = (OrderItemOption) orderItemOptions.toArray()[j];
                    // Only top-level options (an option with no parent option) get a " - " line,
                    // with the same language fallback as item names.
                    if (orderItemOption.getOption() != null && orderItemOption.getParentOption() == null) {

                        LinearLayout.LayoutParams lparams5 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        lparams5.setMargins(Util.dpAsPixels(activity, 30), 0, 0, 0);

                        TextView optionName = new TextView(activity);
                        optionName.setLayoutParams(lparams5);
                        optionName.setText(" - " + orderItemOption.getOption().getName().toString());

                        if(activity.intLanguage == 2){
                            if(orderItemOption.getOption().getName2() == null || orderItemOption.getOption().getName2().equals("")){
                                optionName.setText(" - " + orderItemOption.getOption().getName());
                            }
                            else{
                                optionName.setText(" - " + orderItemOption.getOption().getName2().toString());
                            }
                        }
                        else if(activity.intLanguage == 3){
                            if(orderItemOption.getOption().getName3() == null || orderItemOption.getOption().getName3().equals("")){
                                optionName.setText(" - " + orderItemOption.getOption().getName());
                            }
                            else{
                                optionName.setText(" - " + orderItemOption.getOption().getName3().toString());
                            }
                        }
                        else{
                            optionName.setText(" - " + orderItemOption.getOption().getName().toString());
                        }
                        optionName.setTextSize(14);

                        lm.addView(optionName);
                    }

                    // For each option, the whole option list is scanned again for sub-options
                    // whose parent id matches this option's id, compared as strings. The matches
                    // are listed under it, indented with "     + " and a lighter colour.
                    for (int k = 0; k < orderItem.getOrderItemOptions().size(); k++) {
                        OrderItemOption orderItemSubOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[k];
                        if (orderItemSubOption.getOption() != null &&
                                orderItemSubOption.getParentOption() != null &&
                                orderItemSubOption.getParentOption().getId().toString().equals(orderItemOption.getOption().getId().toString())) {
                            LinearLayout.LayoutParams lparams6 = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            lparams6.setMargins(Util.dpAsPixels(activity, 30), 0, 0, 0);

                            TextView tvItemSelect = new TextView(activity);
                            tvItemSelect.setLayoutParams(lparams6);
                            tvItemSelect.setText("     + " + orderItemSubOption.getOption().getName().toString());

                            if(activity.intLanguage == 2){
                                if(orderItemSubOption.getOption().getName2() == null || orderItemSubOption.getOption().getName2().equals("")) {
                                    tvItemSelect.setText("     + " + orderItemSubOption.getOption().getName().toString());
                                }
                                else{
                                    tvItemSelect.setText("     + " + orderItemSubOption.getOption().getName2().toString());
                                }
                            }
                            else if(activity.intLanguage == 3){
                                if(orderItemSubOption.getOption().getName3() == null || orderItemSubOption.getOption().getName3().equals("")) {
                                    tvItemSelect.setText("     + " + orderItemSubOption.getOption().getName().toString());
                                }
                                else{
                                    tvItemSelect.setText("     + " + orderItemSubOption.getOption().getName3().toString());
                                }
                            }
                            else{
                                tvItemSelect.setText("     + " + orderItemSubOption.getOption().getName().toString());
                            }
                            tvItemSelect.setTextSize(14);
                            tvItemSelect.setTextColor(activity.getResources().getColor(R.color.white_dark));

                            lm.addView(tvItemSelect);
                        }
                    }

                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, orderItem.getPurchaseSubTotal()));
                }
                String strInstruction = "";
                // The instruction is rendered from a small HTML string so that the "Instruction:"
                // label is bold while the text after it is not.
                if (orderItem.getInstructions() != null && orderItem.getInstructions().length() > 0) {
                    strInstruction = "<b><font color='black'>Instruction: </font></b><font color='black'>" + orderItem.getInstructions() + "</font>";

                    LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );

                    TextView tvInstruction = new TextView(activity);
                    tvInstruction.setPadding(Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 10));
                    tvInstruction.setText(Html.fromHtml(strInstruction));

                    linearLayout.addView(tvInstruction);
                }


                lhorizontal.addView(imageView);

                lhorizontal.addView(tvItem);

                lnContainerParent.addView(lhorizontal);

                lnContainerParent.addView(lm);
                lnContainerParent.addView(linearLayout);
            }
        }

        if (customerOrder != null) {

            BigDecimal subTotal = customerOrder.getSubTotal();
            BigDecimal deliveryFees = customerOrder.getDeliveryCharge();
            BigDecimal promoCode = customerOrder.getOrderDiscount();
            BigDecimal promoCodeDiscount = customerOrder.getPromoCodeDiscount();
            BigDecimal driverTip = customerOrder.getDriverTip() != null ? customerOrder.getDriverTip() : BigDecimal.valueOf(0);

            BigDecimal extraAmount = BigDecimal.ZERO;
            boolean isFirstCustomerOrder = customerOrder.isFirstCustomerOrder();

            promoCodeDiscount = customerOrder.getPromoCodeDiscount();
            BigDecimal deliveryCharge = customerOrder.getDeliveryCharge();
            BigDecimal orderDiscount = customerOrder.getOrderDiscount();
            BigDecimal surCharge = customerOrder.getSurCharge();

            // Each of the four adjustments is applied and then reversed, so the value passed to
            // getFaxs equals getAmount() plus extraAmount, which is zero here. For example, an
            // amount of 30.00 goes in as 30.00 whatever the delivery charge, discounts or
            // surcharge are.
            BigDecimal getFax = customerOrder.getAmount();
            getFax = getFax.subtract(deliveryCharge);
            getFax = getFax.add(orderDiscount);
            getFax = getFax.subtract(surCharge);
            getFax = getFax.add(promoCodeDiscount);
            getFax = getFax.add(extraAmount);
            getFax = getFax.add(deliveryCharge);
            getFax = getFax.subtract(orderDiscount);
            getFax = getFax.add(surCharge);
            getFax = getFax.subtract(promoCodeDiscount);
            getFaxs(getFax);

            // The refresh spinner shows only for recent pending orders. toHours truncates, so 2 h
            // 59 min gives 2 and 3 h 59 min gives 3, and both pass the test, while 4 h fails it.
            // An order time in the future gives a negative value, which also passes.
            Date currentTime = Calendar.getInstance(TimeZone.getTimeZone(branch.getTimeZone())).getTime();
            long diff = currentTime.getTime() - orderTime.getTime();
            long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
            if (customerOrder.getOrderConfirmationStatus() != null && diffHours <= 3 && "PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                swipeRefreshLayout.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2500);
            }
        }
    }

    /**
     * Called on the main thread from the fetch's onPostExecute. It swaps in the refreshed order
     * and redraws only the status area; the item rows and totals stay as first built.
     */
    private void changeCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
        setStatus();
    }

    /**
     * Maps the order's confirmation status, type and the branch's tracking settings onto the
     * status text, the progress segments and the status icon. Later blocks deliberately override
     * earlier ones. Any exception, for example a null status or a detached fragment whose
     * getContext() is null, is swallowed and leaves the screen partly updated.
     */
    private void setStatus() {
        try {
            tvOrderHour.setAllCaps(true);
            // The longer phrase "ASAP (AROUND" is replaced before the bare "ASAP". If the order
            // were reversed, "ASAP" would be swapped first and the longer phrase would no longer
            // match.
            tvOrderHour.setText(customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("ASAP", getResources().getString(R.string.asap)).replace("or earlier", getResources().getString(R.string.or_earlier)));

            System.out.println("LOOP");
            // For pending orders the first segment is drawn half filled and the first two step
            // icons are tinted, showing that the order waits for the store.
            if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                tvStatus.setText(getContext().getResources().getString(R.string.confirmation_from_store));
                progress1.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress_part));
                img_progress2.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress1.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_box_status));
            } else if ("ACCEPTED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                if (statusFirst.equals("PENDING")) {
                    isChangeStatus = true;
                }
                tvStatus.setText(getContext().getResources().getString(R.string.confirmation_order_is_prepared));
                progress1.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                img_progress2.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress1.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));

                imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_box_status));
            } else if ("REJECTED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                if (statusFirst.equals("PENDING")) {
                    isChangeStatus = true;
                }

                btnReview.setVisibility(View.GONE);
                // With a rejection message, the cancel text shows the rejection string followed by
                // the message on a new line. Without one, tv_canceled keeps its layout text but is
                // still made visible below.
                if (customerOrder.getOrderConfirmationStatusMessage() != null) {
                    confirm_progress.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.GONE);
                    tv_canceled.setText(getContext().getResources().getString(R.string.confirmation_rejected) + "\n" + customerOrder.getOrderConfirmationStatusMessage());
                }
                confirm_progress.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tv_canceled.setVisibility(View.VISIBLE);
            } else if ("READYTOPICKUP".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                if (statusFirst.equals("PENDING")) {
                    isChangeStatus = true;
                }
                String confirmationStatusMessage = customerOrder.getOrderConfirmationStatusMessage();

                tvStatus.setText(getContext().getResources().getString(R.string.confirmation_ready_driver));
                progress1.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                progress2.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress_part));
                imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_courier));
                img_progress2.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress1.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress3.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
            } else if ("ONITSWAY".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                if (statusFirst.equals("PENDING")) {
                    isChangeStatus = true;
                }
                String confirmationStatusMessage = customerOrder.getOrderConfirmationStatusMessage();

                tvStatus.setText(getContext().getResources().getString(R.string.confirmation_on_it_way));
                progress1.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                progress2.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                progress3.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress_part));
                imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_courier));
                img_progress2.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress1.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress3.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress4.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
            } else if ("COMPLETED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                if (statusFirst.equals("PENDING")) {
                    isChangeStatus = true;
                }
                String confirmationStatusMessage = customerOrder.getOrderConfirmationStatusMessage();

                tvStatus.setText(getContext().getResources().getString(R.string.confirmation_received_order));
                progress1.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                progress2.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                progress3.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_home_status));
                img_progress2.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress1.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress3.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
                img_progress4.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));
            } else if ("SUBMITTED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                tvStatus.setText(activity.getResources().getString(R.string.submitted));
            }

            // Delivery and catering orders keep the four-step bar; only the on-its-way text is set
            // again here.
            if (customerOrder.getOrderType().equals("DELIVERY") || customerOrder.getOrderType().equals("CATERING")) {
                if ("ONITSWAY".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(getContext().getResources().getString(R.string.confirmation_on_it_way));
                }
            } else if (customerOrder.getOrderType().equals("COLLECTION") || customerOrder.getOrderType().equals("CURB-SIDE")) {
                // For pickup, ready-to-pickup is the final stage: the third segment and icon are
                // hidden, the last icon is tinted, and the home icon shows.
                if ("READYTOPICKUP".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                    tvStatus.setText(getContext().getResources().getString(R.string.confirmation_ready_picked));

                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 115;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 115;

                    progress3.setVisibility(View.GONE);
                    img_progress3.setVisibility(View.GONE);
                    img_progress4.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));

                    imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_home_status));
                } else {
                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 77;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 77;
                }


                if ("COMPLETED".equals(customerOrder.getOrderConfirmationStatus().toString())) {

                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 115;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 115;

                    progress2.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress));
                    progress3.setVisibility(View.GONE);
                    img_progress3.setVisibility(View.GONE);
                    img_progress4.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress_confirm));

                    imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_home_status));
                } else {
                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 77;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 77;
                }

                // Here the status is compared without toString(). For a pickup order on its way,
                // segment 2 is hidden, segment 3 is shown as an empty track, and the last icon
                // returns to the untinted colour.
                if ("ONITSWAY".equals(customerOrder.getOrderConfirmationStatus())) {
                    progress1.setVisibility(View.VISIBLE);
                    progress3.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 115;

                    ViewGroup.LayoutParams progressParams = progress3.getLayoutParams();
                    progressParams.width = 115;

                    progress3.setBackground(activity.getDrawable(R.drawable.bg_confirm_progress_empty));
                    progress2.setVisibility(View.GONE);
                    img_progress2.setVisibility(View.VISIBLE);
                    img_progress3.setVisibility(View.GONE);
                    img_progress4.setColorFilter(ContextCompat.getColor(activity, R.color.image_progress));

                    imgProcessed.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_box_status));
                } else {
                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 77;

                    ViewGroup.LayoutParams progressParams = progress3.getLayoutParams();
                    progressParams.width = 77;
                }

                if ("ACCEPTED".equals(customerOrder.getOrderConfirmationStatus())) {
                    tvStatus.setText(getContext().getResources().getString(R.string.confirmation_order_is_prepared));

                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 115;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 115;

                    progress3.setVisibility(View.GONE);
                    img_progress3.setVisibility(View.GONE);

                } else {
                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 77;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 77;
                }

                if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 115;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 115;

                    progress3.setVisibility(View.GONE);
                    img_progress3.setVisibility(View.GONE);
                    img_progress2.setVisibility(View.VISIBLE);
                    progress2.setVisibility(View.VISIBLE);
                } else {
                    ViewGroup.LayoutParams lim = progress1.getLayoutParams();
                    lim.width = 77;

                    ViewGroup.LayoutParams progressParams = progress2.getLayoutParams();
                    progressParams.width = 77;
                }

            }

            // Auto-confirmed orders skip tracking: every segment and step icon is hidden, leaving
            // only the "processed" text.
            if ("AUTOCONFIRMED".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                tvStatus.setText(getResources().getString(R.string.you_order_processed));

                img_progress4.setVisibility(View.GONE);
                img_progress3.setVisibility(View.GONE);
                progress4.setVisibility(View.GONE);
                progress3.setVisibility(View.GONE);
                progress2.setVisibility(View.GONE);
                progress1.setVisibility(View.GONE);
                img_progress2.setVisibility(View.GONE);
                img_progress1.setVisibility(View.GONE);

                if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
                    if (!branch.getOrderTracking() && customerOrder.getOrderConfirmationStatus().equals("ACCEPTED")) {
                        tvStatus.setText(getString(R.string.you_order_accepted));
                    }
                }
            }


       // A branch that confirms orders but doesn't track them shows a plain "accepted" text and
       // collapses the bar into one 230 px segment once the order is accepted.
       if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
           if (!branch.getOrderTracking() && customerOrder.getOrderConfirmationStatus().equals("ACCEPTED")) {
               tvStatus.setText(getString(R.string.you_order_accepted));

               img_progress4.setVisibility(View.GONE);
               img_progress3.setVisibility(View.GONE);
               progress4.setVisibility(View.GONE);
               progress3.setVisibility(View.GONE);
               progress2.setVisibility(View.GONE);
               ViewGroup.LayoutParams lparams = progress1.getLayoutParams();
               lparams.width = 230;
           }
       }
        // Without tracking, the bar is collapsed to the first segment at 230 px whatever the
        // status, overriding the layouts above.
        if (!branch.getOrderTracking()) {
            img_progress4.setVisibility(View.GONE);
            img_progress3.setVisibility(View.GONE);
            progress4.setVisibility(View.GONE);
            progress3.setVisibility(View.GONE);
            progress2.setVisibility(View.GONE);
            ViewGroup.LayoutParams lparams = progress1.getLayoutParams();
            lparams.width = 230;
        }
    } catch (Exception e) {
        }

    }

    /**
     * Starts a background loop that waits 30 s and then posts a refetch to the main thread, so the
     * AsyncTask is created there and its result is delivered there. The loop ends on interrupt,
     * whether the interrupt lands during the sleep (caught and return) or between rounds
     * (Thread.interrupted()).
     */
    private void loopCheckStatus(){
        statusThread = new Thread(new Runnable() {
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        Thread.sleep(30000);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                findCustomerOrderByTransId();
                            }
                        });
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        statusThread.start();
    }

    /**
     * Fetches the order again by the current order's id on a background thread. Any exception is
     * printed and turned into null, and a null result leaves the screen unchanged.
     */
    private void findCustomerOrderByTransId() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    // Reads the field customerOrder. After each successful refresh this is the
                    // latest copy, so the same id keeps being used.
                    return customerOrderService.findCustomerOrders(customerOrder.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder) {
                if (customerOrder != null) {
                    changeCustomerOrder(customerOrder);
                }
            }
        }.execute();
    }

    /**
     * Walks the order's taxes and handles only those whose order type equals the order's own type.
     * For each, it builds a label-and-amount row and subtracts the amount from the running value.
     * For example, an input of 50.00 on a DELIVERY order with taxes DELIVERY 2.50 and COLLECTION
     * 1.00 returns 47.50.
     */
    private BigDecimal getFaxs(BigDecimal faxs) {
        BigDecimal faxsReturn = faxs;
        for (CustomerOrderTax customerOrderTax : customerOrder.getCustomerOrderTaxes()) {
            if (customerOrder.getOrderType().equals(customerOrderTax.getOrderType())) {
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lparams.setMargins(Util.dpAsPixels(activity, 10), 0, Util.dpAsPixels(activity, 10), 0);

                LinearLayout lmhorizontal = new LinearLayout(activity);
                lmhorizontal.setOrientation(LinearLayout.HORIZONTAL);
                lmhorizontal.setLayoutParams(lparams);

                LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                lparams2.setMargins(Util.dpAsPixels(activity, 10), 0, 0, 0);

                TextView product = new TextView(activity);
                product.setLayoutParams(lparams2);
                product.setTextSize(14);
                product.setTextColor(activity.getResources().getColor(R.color.bg_edittext));

                // Charge mode 2 adds a percentage to the label. A rate of 0.075 gives 7.5, which
                // Math.round turns into 8, so the label reads "VAT (8%):". Other modes show the
                // label alone.
                if (customerOrderTax.getChargeMode() == 2) {
                    product.setText((customerOrderTax.getTaxLabel() + " (" + Math.round(customerOrderTax.getRate().floatValue() * 100) + "%):"));
                } else {
                    product.setText((customerOrderTax.getTaxLabel() + ":"));
                }

                LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                );
                lparams3.setMargins(0, 0, Util.dpAsPixels(activity, 10), 0);

                TextView qntProduct = new TextView(activity);
                qntProduct.setLayoutParams(lparams3);
                qntProduct.setGravity(Gravity.END);
                qntProduct.setTextSize(14);
                qntProduct.setTextColor(activity.getResources().getColor(R.color.bg_edittext));
                qntProduct.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrderTax.getTaxAmount()));
                lmhorizontal.addView(product);
                lmhorizontal.addView(qntProduct);

                faxsReturn = faxsReturn.subtract(customerOrderTax.getTaxAmount());
            }
        }

        return faxsReturn;
    }

    @Override
    public void onClick(View view) {
        // Back closes this dialog first. After a fresh order it then opens the order history for
        // the customer; otherwise it only notifies ChangeStatusListener when setStatus saw the
        // status move on from PENDING.
        if (view == imgBack) {
            dismiss();
            if (isSendOrder) {
                OrdersDialog frag = new OrdersDialog(customer, true, 0);
                frag.show(activity.getSupportFragmentManager(), "order_history");
            } else if (isChangeStatus) {

                ChangeStatusListener.getIntance().changeStatus();
            }
        } else if (view == btnContactSupport) {
            // The support call uses the phone number stored on the order, or an empty string when
            // the order or its phone is missing.
            activity.checkPerCallSuport(customerOrder != null && customerOrder.getCustomerPhone() != null ? customerOrder.getCustomerPhone() : "");


        } else if (view == btnLiveChat) {
            Intent intent = new Intent(activity, ZopimChatActivity.class);
            startActivity(intent);


        } else if (view == btnReorder) {
            getMenu();
        } else if (view == btnReview) {
            // The review dialog is shown on the activity's fragment manager, not as a child of
            // this dialog.
            ReviewDialog orderDetailDialog = new ReviewDialog(branch, customerOrder);
            orderDetailDialog.show(activity.getSupportFragmentManager(), "");
        }else if(view == btnMPESA){
            MPesaPopupDialog popMPesa = new MPesaPopupDialog();
            popMPesa.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Opens the system chooser for a mailto: intent with an empty recipient. When no app can
     * handle it, a toast is shown instead of crashing.
     */
    private void emailSupport() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + "";

        intent.setData(Uri.parse(uriText));
        try {
            startActivity(Intent.createChooser(intent, "Send email using..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setBtnReviewVisible(boolean visible) {
        if (visible) {
            btnReview.setVisibility(View.VISIBLE);
        } else {
            btnReview.setVisibility(View.GONE);
        }
    }

    /**
     * Reorder, first step. It shows a blocking progress dialog and loads the branch's menus in the
     * background. In the first menu it finds the first catalogue product whose id matches any
     * ordered item and hands that pair to getProductMenu. When nothing matches, or the menu list
     * is empty or null, it closes the progress dialog here.
     */
    private void getMenu() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        MenuService menuService = new MenuService();
        new AsyncTask<Void, Void, Collection<Menu>>() {
            @Override
            protected Collection<Menu> doInBackground(Void... params) {
                try {
                    // The include string asks for option groups at product and option level along
                    // with the menu. The numeric arguments are passed through unchanged.
                    return menuService.findMenus(0, 1, null, branch.getId(), "optiongroups,productoptiongroups,optionoptiongroups", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<Menu> menus) {
                if (menus != null) {
                    if (menus.size() > 0) {

                        Menu menu = (Menu) menus.toArray()[0];

                        Collection<OrderItem> Items = customerOrder.getOrderItems();


                        Gson gson = new Gson();

                        for (Category category : menu.getCategories()) {
                            Collection<Product> products = category.getProducts();

                            for (Product product : products) {
                                for (OrderItem orderItem : Items) {
                                    // Ids are compared through String.valueOf, so boxed and
                                    // primitive ids with the same value match.
                                    if (String.valueOf(orderItem.getProduct().getId()).equals(String.valueOf(product.getId()))) {
                                        getProductMenu(product.getId(), orderItem);
                                        // The method returns at the first match without cancelling
                                        // the progress dialog; getProductMenu cancels it when its
                                        // own fetch completes.
                                        return;
                                    }

                                }
                            }
                        }
                        mProgressBar.cancel();
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Reorder, second step. It fetches the current version of one product and flags an update when
     * its name or price text differs from the ordered copy. It then opens the basket with every
     * item of the old order plus that flag.
     */
    private void getProductMenu(final int productId, final OrderItem orderItem) {
        ProductService productService = new ProductService();
        new AsyncTask<Void, Void, Product>() {
            @Override
            protected Product doInBackground(Void... params) {
                try {
                    return productService.findProductByProductId(productId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Product product) {
                if (product != null) {
                    mProgressBar.cancel();
                    Boolean isThereProductUpdate = true;
                    // The price is compared as text, so two equal amounts written with a different
                    // scale, such as "9.9" and "9.90", count as an update.
                    if (orderItem.getProduct().getName().equals(product.getName())
                            && orderItem.getProduct().getPrice().toString().equals(product.getPrice().toString())) {
                        isThereProductUpdate = false;
                    }

                    // The new cart holds all of the order's items, not only the product that was
                    // checked.
                    ShoppingCart shoppingCart = new ShoppingCart();
                    shoppingCart.setItems(customerOrder.getOrderItems());
                    BasketDialog basketDialog = new BasketDialog(shoppingCart, branch, true, isThereProductUpdate);
                    basketDialog.show(getChildFragmentManager(), "");
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Pull-to-refresh only hides the spinner after 2.5 s. The actual refetching is left to the two
     * pollers.
     */
    @Override
    public void onRefresh() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 2500);
    }


    /**
     * GOOGLE MAP
     */
    private GoogleMap googleMap;
    /**
     * Positions used only to compute the camera bounds. The visible markers are added to the map
     * separately in addMarkerForMap.
     */
    List<MarkerOptions> markers = new ArrayList<>();

    private void createGoogleMap(View view){
    }

    /**
     * Stores the map, applies the raw JSON style, places the markers, and fits the camera to them.
     * With no entries in markers, the camera is left where it is.
     */
    @Override
    public void onMapReady(final  GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_map_json));

        addMarkerForMap();

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(int i = 0; i<markers.size();i++){
            LatLng position = markers.get(i).getPosition();
            builder.include(new LatLng(position.latitude, position.longitude));
        }
        if(markers.size()>0){
            final LatLngBounds bounds = builder.build();
            // The camera move waits for the map-loaded callback, because newLatLngBounds needs a
            // map that has been laid out. The 13 px value is the padding kept around the bounds.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 13));
                }
            });
        }
    }


    /**
     * Adds the courier/user marker and the branch marker to the map. The user position comes from
     * subTitle. For example, "x,51.5,-0.1" splits into three parts and places the user at latitude
     * 51.5, longitude -0.1. With fewer than three parts, no user marker or camera bounds are
     * added.
     */
    private void addMarkerForMap(){

        String[] location_address = subTitle.split(",");
        if(location_address.length > 2){
            // The 220 px top and bottom padding keeps markers clear of the overlays above and
            // below the map.
            googleMap.setPadding(0, 220, 0, 220);

            MarkerOptions user_mark = new MarkerOptions().position(new LatLng(Double.parseDouble(location_address[1].trim()), Double.parseDouble(location_address[2].trim())));
            // Both the user and the store positions go into markers so the camera fits both of
            // them. On the map itself, only the user position gets an icon in this block.
            markers.add(user_mark);

            MarkerOptions store_mark = new MarkerOptions().position(new LatLng(Double.parseDouble(branch.getLatitude()), Double.parseDouble(branch.getLongitude())));
            markers.add(store_mark);

            googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(location_address[1].trim()), Double.parseDouble(location_address[2].trim()))).icon(getBitmapDescriptor(R.drawable.ic_courier_location)));

        }

        // The branch marker is drawn whenever both coordinates are non-empty strings,
        // independently of whether a user position was found.
        if(!branch.getLatitude().isEmpty() && !branch.getLongitude().isEmpty()) {
            googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(branch.getLatitude()), Double.parseDouble(branch.getLongitude()))).icon(getBitmapDescriptor(R.drawable.ic_marker_map)));
        }
    }

    /**
     * Converts a drawable resource, vector drawables included, into a map icon. It draws the
     * drawable into an ARGB_8888 bitmap at its intrinsic size, and createBitmap requires that size
     * to be positive.
     */
    private BitmapDescriptor getBitmapDescriptor(int id) {
        Drawable vectorDrawable = getContext().getDrawable(id);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bm = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }
}
