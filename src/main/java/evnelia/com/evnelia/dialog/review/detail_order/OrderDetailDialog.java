/*
 * Shows one customer order, read-only, in a full-screen dialog fragment: its status, order type,
 * date, address, payment method, line items with nested options, taxes and totals. The branch,
 * order and customer come in through the constructor. They survive fragment recreation by being
 * written as JSON in onSaveInstanceState and read back in onCreate. onCreateView registers the
 * signed-in customer's details with the Zendesk chat profile, inflates the layout, binds the views
 * in init and fills them in setData. When the dialog was opened right after an order was placed,
 * it also empties the activity's shopping cart once. Item and tax rows are built in code and
 * appended to containers from the layout, so each run of setData on the same view adds another
 * full set of rows.
 */
package evnelia.com.evnelia.dialog.review.detail_order;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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
import androidx.core.content.res.ResourcesCompat;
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

import zendesk.chat.Chat;
import zendesk.chat.VisitorInfo;

/**
 * Must be hosted by MainActivity: onCreateView casts the host activity to that type and reads its
 * customer, cart, language index and company from it.
 */
public class OrderDetailDialog extends DialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static View view;
    /**
     * Container from the layout that receives three views per order item from setData: the name
     * row, the options block and the instruction block.
     */
    private LinearLayout lnContainerParent;
    private ImageView imgBack, img_progress1, img_progress2, img_progress3, img_progress4, imgLogo;
    private TextView tvName, tvOrderDate, tvAddress1, tvAddressBranch, tvOrderTime, tvCityCountry,
            tvPostCode, tvTransId, tv_order_type, tvSubTotal, tvDeliveryCharge, tvTotal, tvStatus,
            tvDriverTip, tvStringTime, tvOrderService, tvSurCharge, tvVIPDiscount, details_orders_pay_card, delivered_from,
            details_orders_delivered_to, tvCustomerPhone, tv_instruction;
    private RelativeLayout relative_expected, relative_address, relative_delivery_tip, relative_instruction,
            relative_delivery_charge, relative_vip_discount, relative_delivered_to, tv_order_service,
            tv_order_discount, rl_service_fee;
    private TextView tv_order_discoutn_value, tv_service_fee;
    private CardView confirm_card_phone;
    /**
     * lnTaxes is the layout container that getFaxs appends one row to for each tax matching the
     * order type.
     */
    private LinearLayout btnContactSupport, lnTaxes;
    private MainActivity activity;
    private FirebaseAnalytics mFirebaseAnalytics;
    private MaterialToolbar frTitle;
    private GoogleMap googleMap;
    private ProgressDialog mProgressBar;
    /**
     * True when the dialog is shown straight after an order is sent. It is saved and restored with
     * the other state so that a recreated dialog still knows it.
     */
    private boolean isSendOrder = false;
    private NestedScrollView nestedScrollView;
    private View progress1, progress2, progress3;

    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isChangeStatus = false;
    /**
     * The branch, order and customer are set by the second constructor or restored in onCreate.
     * setData dereferences customerOrder and branch in places with no null check, so both must be
     * present before the view is created.
     */
    private Branch branch;
    private CustomerOrder customerOrder;
    private Customer customer;
    /**
     * Holds the raw confirmation status, copied only when the branch's confirmation setting is
     * ORDERCONFIRMATION; it stays empty otherwise.
     */
    private String statusFirst = "";
    /**
     * Collects the delivery address fields after the first two, joined with ", ". It is never
     * reset, so it keeps growing if setData runs again on the same instance.
     */
    private String subTitle = "";

    List<MarkerOptions> markers = new ArrayList<>();

    /**
     * The framework recreates fragments through this no-argument constructor, so after recreation
     * the fields below are empty until onCreate restores them from the saved Bundle.
     */
    public OrderDetailDialog() {
    }

    /**
     * Used when opening the dialog in code. These values are not kept by the framework across
     * recreation, which is why onSaveInstanceState serialises them.
     */
    public OrderDetailDialog(Branch branch,
                             CustomerOrder customerOrder,
                             Customer customer,
                             boolean isSendOrder) {
        this.branch = branch;
        this.customerOrder = customerOrder;
        this.customer = customer;
        this.isSendOrder = isSendOrder;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null Bundle means the fragment is being rebuilt, for example after rotation. The
        // model objects are parsed back with the same Gson setup that wrote them, under the same
        // four keys.
        if (savedInstanceState != null) {
            Gson gson = Util.stateGson();
            branch = gson.fromJson(savedInstanceState.getString("branch"), Branch.class);
            customerOrder = gson.fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
            customer = gson.fromJson(savedInstanceState.getString("customer"), Customer.class);
            isSendOrder = savedInstanceState.getBoolean("isSendOrder");
        }
        // setStyle has to run before the dialog is created, which happens after onCreate.
        // STYLE_NORMAL with this theme gives the dialog's look.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = Util.stateGson();
        // The keys written here must match those read in onCreate exactly. A renamed key would
        // restore null and make setData fail on the next recreation.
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
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is shown as a plain embedded fragment rather
        // than a dialog, so the fade animation is only set on a real dialog window.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails with a ClassCastException for any other host type. The null check only
        // guards the analytics call; the next statement reads activity.customer regardless.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }

        // This local reads the activity's signed-in customer and shadows the customer field passed
        // to the dialog. Missing parts become empty strings, so first name "Ana" with no last name
        // gives the chat name "Ana " with a trailing space.
        Customer customer = activity.customer;
        if (customer != null) {
            VisitorInfo visitorInfo = VisitorInfo.builder()
                    .withPhoneNumber(customer.getPhone() != null ? customer.getPhone() : "")
                    .withEmail(customer.getEmail() != null ? customer.getEmail() : "")
                    .withName((customer.getFirstName() != null ? customer.getFirstName() : "")
                            + " " + (customer.getLastName() != null ? customer.getLastName() : ""))
                    .build();

            // The profile update runs asynchronously through the Zendesk chat providers; neither
            // callback acts on the outcome, so the dialog opens whether or not it succeeds.
            Chat.INSTANCE.providers().profileProvider().setVisitorInfo(visitorInfo, new ZendeskCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onError(ErrorResponse errorResponse) {

                }
            });
        } else {
            // With no signed-in customer only a short toast is shown; the order details are still
            // inflated and filled below.
            Toast.makeText(getActivity(), "Cannot setup chat, please try it later.",
                    Toast.LENGTH_SHORT).show();
        }

        // init must run before setData, because setData writes into the view fields that init
        // assigns from this inflated layout.
        View view = inflater.inflate(R.layout.dialog_order_details, container, false);
        init(view);

        setData();

        if (isSendOrder && savedInstanceState == null) { // emptied once, when the order was sent
            activity.shoppingCart.clear();
            // The cart is cleared before setBasket is called, so anything it reads from the
            // activity's cart already sees the empty state. The savedInstanceState check above
            // keeps a rotation from repeating this.
            AddItemListener.getIntance().setBasket();
        }
        return view;
    }

    /**
     * Looks up every view by its id in dialog_order_details. An id missing from that layout leaves
     * its field null, and the first setText or setVisibility on it in setData throws.
     */
    private void init(View view) {
        details_orders_pay_card = view.findViewById(R.id.details_orders_pay_card_number);
        nestedScrollView = view.findViewById(R.id.nested_scroll);
        frTitle = view.findViewById(R.id.fr_title);
        tvOrderTime = view.findViewById(R.id.tv_time_order_nine);
        tv_order_type = view.findViewById(R.id.tv_order_type);
        details_orders_delivered_to = view.findViewById(R.id.details_orders_delivered_to);
        tv_instruction = view.findViewById(R.id.tv_instruction);
        progress1 = view.findViewById(R.id.view_one);
        confirm_card_phone = view.findViewById(R.id.confirm_card_phone);
        progress2 = view.findViewById(R.id.view_two);
        progress3 = view.findViewById(R.id.view_tree);
        delivered_from = view.findViewById(R.id.delivered_from);
        img_progress1 = view.findViewById(R.id.image_one);
        img_progress2 = view.findViewById(R.id.image_two);
        img_progress3 = view.findViewById(R.id.image_tree);
        img_progress4 = view.findViewById(R.id.image_four);
        imgBack = view.findViewById(R.id.img_back);
        relative_delivered_to = view.findViewById(R.id.relative_delivered_to);
        relative_address = view.findViewById(R.id.relative_address);
        relative_instruction = view.findViewById(R.id.relative_instruction);
        relative_expected = view.findViewById(R.id.relative_expected);
        relative_delivery_charge = view.findViewById(R.id.relative_delivery_charge);
        relative_vip_discount = view.findViewById(R.id.relative_vip_discount);
        relative_delivery_tip = view.findViewById(R.id.relative_delivery_tip);
        imgLogo = view.findViewById(R.id.img_picture);
        tvName = view.findViewById(R.id.tv_name);
        tvStatus = view.findViewById(R.id.tv_status);
        tvOrderDate = view.findViewById(R.id.tv_time_order);
        tvAddress1 = view.findViewById(R.id.tv_address1);
        tvTransId = view.findViewById(R.id.tv_trans_id);
        lnContainerParent = view.findViewById(R.id.ln_container_parent);
        tvSubTotal = view.findViewById(R.id.tv_sub_total);
        tvDeliveryCharge = view.findViewById(R.id.tv_dilivery_charge);
        tvTotal = view.findViewById(R.id.tv_total);
        tvDriverTip = view.findViewById(R.id.tv_driver_tip);
        tvVIPDiscount = view.findViewById(R.id.tv_order_vip);
        btnContactSupport = view.findViewById(R.id.btn_contact_support);
        tvOrderService = view.findViewById(R.id.tv_order_promo_code);
        tv_order_service = view.findViewById(R.id.ln_order_promo_code);
        tv_order_discount = view.findViewById(R.id.tv_order_discount);
        tv_order_discoutn_value = view.findViewById(R.id.tv_order_discount_values);
        lnTaxes = view.findViewById(R.id.ln_taxes);
        rl_service_fee = view.findViewById(R.id.relative_service_fee);
        tv_service_fee = view.findViewById(R.id.tv_service_fee);

        imgBack.setOnClickListener(this);
        confirm_card_phone.setOnClickListener(v -> {
            // Shown through the child fragment manager, so the contact dialog is tied to this
            // dialog's lifecycle and goes away with it.
            new ContactUsDialog(branch).show(getChildFragmentManager(), "");
        });
    }


    /**
     * Fills the views with the order's data.
     */
    private void setData() {
        // Fills every part of the screen in a fixed order: status, date, type, address, payment,
        // items, then totals and taxes. The branch name falls back to an empty string when the
        // branch or its name is missing.
        tvName.setText(branch != null && branch.getName() != null ? branch.getName() : "");

        // Known status codes map to localized, upper-cased strings; any other code is shown as it
        // came. A null status throws inside this try and is swallowed, leaving tvStatus with its
        // layout text. For example, "ACCEPTED" shows R.string.accepted in capitals.
        try {
            if (customerOrder.getOrderConfirmationStatus().equals("ONITSWAY")) {
                tvStatus.setText(activity.getResources().getString(R.string.on_it_way).toUpperCase());
            } else if (customerOrder.getOrderConfirmationStatus().equals("READYTOPICKUP")) {
                tvStatus.setText(activity.getResources().getString(R.string.ready_to_pickup).toUpperCase());
            } else if (customerOrder.getOrderConfirmationStatus().equals("PENDING")) {
                tvStatus.setText(activity.getResources().getString(R.string.pending).toUpperCase());
            } else if (customerOrder.getOrderConfirmationStatus().equals("ACCEPTED")) {
                tvStatus.setText(activity.getResources().getString(R.string.accepted).toUpperCase());
            } else if (customerOrder.getOrderConfirmationStatus().equals("COMPLETED")) {
                tvStatus.setText(activity.getResources().getString(R.string.completed).toUpperCase());
            } else if (customerOrder.getOrderConfirmationStatus().equals("AUTOCONFIRMED")) {
                tvStatus.setText(activity.getResources().getString(R.string.autoconfirmed).toUpperCase());
            } else if (customerOrder.getOrderConfirmationStatus().equals("REJECTED")) {
                tvStatus.setText(activity.getResources().getString(R.string.rejected).toUpperCase());
            } else {
                tvStatus.setText(customerOrder.getOrderConfirmationStatus());
            }

            // statusFirst is recorded only for branches whose confirmation setting is
            // "ORDERCONFIRMATION" and only when the order has a status.
            if (branch != null && branch.getOrderConfirmationSetting() != null
                    && branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")
                    && customerOrder.getOrderConfirmationStatus() != null) {
                statusFirst = customerOrder.getOrderConfirmationStatus().toString();
                "PENDING".equals(customerOrder.getOrderConfirmationStatus().toString());
            }
        } catch (Exception ex) {

        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // The order date's string form is parsed as "yyyy-MM-dd HH:mm". DateFormat.parse may stop
        // before the end of the text, so a trailing ":ss" seconds part is ignored rather than
        // rejected. A missing or unparsable date leaves dateConvert at the current device time, so
        // the label then shows "now".
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date dateConvert = new Date();
        if (customerOrder != null) {
            if (customerOrder.getOrderDate() != null) {
                try {
                    dateConvert = simpleDateFormat2.parse(customerOrder.getOrderDate().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Formatting and parsing both use the device's default time zone, so a parsed date is
        // shown with the same wall-clock value it was read with.
        tvOrderDate.setText(simpleDateFormat2.format(dateConvert));

        // Maps the order type code to a localized, upper-cased label, falling back to the raw
        // code. This chain is outside any try, so getOrderType must not be null here.
        if (customerOrder.getOrderType().equals("ONITSWAY")) {
            tv_order_type.setText(activity.getResources().getString(R.string.on_it_way).toUpperCase());
        } else if (customerOrder.getOrderType().equals("READYTOPICKUP")) {
            tv_order_type.setText(activity.getResources().getString(R.string.ready_to_pickup).toUpperCase());
        } else if (customerOrder.getOrderType().equals("DELIVERY")) {
            tv_order_type.setText(activity.getResources().getString(R.string.delivery).toUpperCase());
        } else if (customerOrder.getOrderType().equals("COLLECTION")) {
            tv_order_type.setText(activity.getResources().getString(R.string.storeinfo_collection).toUpperCase());
        } else if (customerOrder.getOrderType().equals("CURB-SIDE")) {
            tv_order_type.setText(activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase());
        } else {
            tv_order_type.setText(customerOrder.getOrderType());
        }


        // For the two pickup types, the "delivered from" and "delivered to" headings are
        // relabelled as collection wording. If getContext returns null, the exception is swallowed
        // and the layout's headings stay.
        if (customerOrder.getOrderType().equals("COLLECTION") ||
                customerOrder.getOrderType().equals("CURB-SIDE")) {
            try {
                delivered_from.setText(getContext().getResources().getString(R.string.storeinfo_collection) + " " +
                        getContext().getResources().getString(R.string.from));
                details_orders_delivered_to.setText(getContext().getResources().getString(R.string.storeinfo_collection) + " " +
                        getContext().getResources().getString(R.string.location));
            } catch (Exception ignored) {}

        }

        // Prefixes the id with "#": id 42 gives "#42", and a missing id gives just "#".
        tvTransId.setText("#" + ((customerOrder != null && customerOrder.getId() != null) ? customerOrder.getId() : ""));

        if (customerOrder != null) {
            // Pickup orders show the branch's address rather than the customer's. The second line
            // is "City - Country" when both are set and empty otherwise, and a non-empty post code
            // is added on a third line.
            if (customerOrder.getOrderType().equals("COLLECTION") ||
                    customerOrder.getOrderType().equals("CURB-SIDE")) {
                tvAddress1.setText(
                        branch.getAddressLine1()
                        + "\n" +
                                (branch != null && branch.getCity() != null & branch.getCountry() != null ?
                                        branch.getCity()
                                + " - " + branch.getCountry() : ""));

                if (branch != null && branch.getPostCode() != null && !branch.getPostCode().equals("")) {
                    // Appends the post code on its own line when the label already has text;
                    // otherwise the post code becomes the whole label.
                    if (tvAddress1.getText() != null && !tvAddress1.getText().toString().isEmpty())
                        tvAddress1.setText(tvAddress1.getText() + "\n" + branch.getPostCode());
                    else
                        tvAddress1.setText(branch.getPostCode());
                }
            } else {
                // Delivery orders build the address from the order's address fields in iteration
                // order, and the customer order address must be non-null. Fields 0 and 1 are
                // joined with ", ". A later field named "postCode" goes on a new line, and every
                // later field, post code included, is added to subTitle. Example: street "1 Main
                // St", city "Town", postCode "AB1", note "Gate" gives "1 Main St, Town\nAB1" and a
                // subTitle of "AB1, Gate".
                Collection<CustomerOrderAddressField> customerOrderAddressFields =
                        customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                String address = "";
                for (int i = 0; i < customerOrderAddressFields.size(); i++) {
                    CustomerOrderAddressField customerOrderAddressField = (CustomerOrderAddressField) customerOrderAddressFields.toArray()[i];
                    if ((i == 0 || i == 1)) {
                        if (address.equals(""))
                            address = customerOrderAddressField.getFieldValue();
                        else
                            address = address + ", " + customerOrderAddressField.getFieldValue();
                    } else {
                        if (customerOrderAddressField.getFieldName().equals("postCode")) {
                            address = address + "\n" + customerOrderAddressField.getFieldValue();
                        }
                        if (subTitle.equals(""))
                            subTitle = customerOrderAddressField.getFieldValue();
                        else
                            subTitle = subTitle + ", " + customerOrderAddressField.getFieldValue();
                    }

                }

                tvAddress1.setText(address);
            }
        }

        // Maps the payment type code to a localized label; unknown codes are shown as they are,
        // and a null type leaves the layout text.
        if (customerOrder != null) {
            if (customerOrder.getPaymentType() != null) {
                if (customerOrder.getPaymentType().equals("CASH")) {
                    details_orders_pay_card.setText(activity.getResources().getString(R.string.cash));
                } else if (customerOrder.getPaymentType().equals("CARD")) {
                    details_orders_pay_card.setText(activity.getResources().getString(R.string.card));
                } else if (customerOrder.getPaymentType().equals("CARDTERMINAL")) {
                    details_orders_pay_card.setText(activity.getResources().getString(R.string.card_terminal));
                } else {
                    details_orders_pay_card.setText(customerOrder.getPaymentType());
                }
            }
        }

        // An empty order time hides the expected-time row altogether. Otherwise the phrases in the
        // server's text are swapped for localized strings and shown in capitals via setAllCaps.
        if (!customerOrder.getOrderTime().equals("")) {

            tvOrderTime.setAllCaps(true);
            try {
                // The order of the replacements matters: "ASAP (AROUND" must be replaced before
                // the bare "ASAP", or the shorter match would change its prefix first and the
                // longer phrase would never match. "ASAP (AROUND 30 minutes)" becomes asap_around
                // + " 30 " + minutes. Matching is case-sensitive.
                tvOrderTime.setText(customerOrder.getOrderTime()
                        .replace("ASAP (AROUND", getResources().getString(R.string.asap_around))
                        .replace("minutes)", getResources().getString(R.string.minutes))
                        .replace("ASAP", getResources().getString(R.string.asap))
                        .replace("or earlier", getResources().getString(R.string.or_earlier)));
            } catch (Exception ignored) {}
            customerOrder.getSpecialInstructions().equals("");
        } else {
            relative_expected.setVisibility(View.GONE);
        }


        // A missing item collection leaves orders null and skips all item rendering; an empty
        // collection simply adds no rows.
        Collection<OrderItem> orders = null;
        if (customerOrder != null) {
            if (customerOrder.getOrderItems() != null) {
                orders = customerOrder.getOrderItems();
            }
        }

        if (orders != null) {

            // For each item, three views are appended to lnContainerParent in this order: a
            // horizontal row with a check icon and the product name, a vertical block of options,
            // and a vertical block for the item's instruction.
            for (int i = 0; i < orders.size(); i++) {
                OrderItem order = (OrderItem) orders.toArray()[i];
                /* Main Layout */
                LinearLayout.LayoutParams lnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lnParams.setMargins(Util.dpAsPixels(activity, 10), 0, Util.dpAsPixels(activity, 10), 0);

                LinearLayout.LayoutParams linearLayoutParamsImage = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A zero width with a weight lets the name take whatever width the icon leaves in
                // the row, since the name is the only weighted child added to it.
                LinearLayout.LayoutParams linearLayoutParamsName = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.6f);
                LinearLayout.LayoutParams linearLayoutParamsAmount = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f);
                linearLayoutParamsName.setMargins(Util.dpAsPixels(activity, 10), 0, Util.dpAsPixels(activity, 10), 0);
                LinearLayout lnOrderItems = new LinearLayout(activity);
                lnOrderItems.setOrientation(LinearLayout.HORIZONTAL);
                lnOrderItems.setLayoutParams(lnParams);

                LinearLayout lnReply = new LinearLayout(activity);
                lnReply.setOrientation(LinearLayout.VERTICAL);

                ImageView imageView = new ImageView(activity);
                imageView.setPadding(0, Util.dpAsPixels(activity, 3), 0, 0);
                imageView.setLayoutParams(linearLayoutParamsImage);
                imageView.setImageResource(R.drawable.ic_check_box_two);


                TextView txtName = new TextView(activity);
                txtName.setLayoutParams(linearLayoutParamsName);
                txtName.setTextSize(14);
                txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
                txtName.setTextColor(getResources().getColor(R.color.black));

                // intLanguage 2 uses the product's name2 and 3 uses name3. Each falls back to the
                // main name when the alternative is null or empty, and any other value uses the
                // main name.
                if (this.activity.intLanguage == 2) {
                    if (order.getProduct().getName2() != null && !order.getProduct().getName2().equals("")) {
                        txtName.setText("" + order.getProduct().getName2());
                    } else {
                        txtName.setText("" + order.getProduct().getName());
                    }
                } else if (this.activity.intLanguage == 3) {
                    if (order.getProduct().getName3() != null && !order.getProduct().getName3().equals("")) {
                        txtName.setText("" + order.getProduct().getName3());
                    } else {
                        txtName.setText("" + order.getProduct().getName());
                    }
                } else {
                    txtName.setText("" + order.getProduct().getName());
                }

                // getDisplayLanguage returns the language name in the default locale. The text is
                // aligned to the end only when that name equals Arabic's own name, that is when
                // the device runs in Arabic.
                if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                    txtName.setGravity(Gravity.END);
                }


                TextView txtPrice = new TextView(activity);
                txtPrice.setLayoutParams(linearLayoutParamsAmount);
                txtPrice.setGravity(Gravity.END);
                txtPrice.setTextSize(14);
                txtPrice.setTextColor(getResources().getColor(R.color.green));
                txtPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, order.getPurchaseSubTotal()));

                LinearLayout.LayoutParams linearLayoutParamsOption = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                linearLayoutParamsOption.setMargins(Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 5), 0, 0);
                LinearLayout lnOptions = new LinearLayout(activity);
                lnOptions.setOrientation(LinearLayout.VERTICAL);
                lnOptions.setLayoutParams(linearLayoutParamsOption);
                Collection<OrderItemOption> orderItemOptions = order.getOrderItemOptions();
                // The outer loop writes each top-level option (option set, no parent) as " -
                // name". For each option, the inner loop then scans all options for those whose
                // parent id matches it and writes them as "     + name" right beneath. Example: A,
                // B with parent A, and C give " - A", "     + B", " - C". Ids are compared as
                // strings, so boxed numbers match by value.
                for (int j = 0; j < order.getOrderItemOptions().size(); j++) {
                    OrderItemOption orderItemOption = (OrderItemOption) orderItemOptions.toArray()[j];
                    if (orderItemOption.getOption() != null && orderItemOption.getParentOption() == null) {
                        LinearLayout.LayoutParams linearLayoutParamsOptionOne = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        linearLayoutParamsOptionOne.setMargins(Util.dpAsPixels(activity, 30), 0, 0, 0);
                        TextView txtOptionOne = new TextView(activity);
                        txtOptionOne.setLayoutParams(linearLayoutParamsOptionOne);
                        txtOptionOne.setText(" - " + orderItemOption.getOption().getName().toString());

                        if (this.activity.intLanguage == 2) {
                            if (orderItemOption.getOption().getName2() != null && !orderItemOption.getOption().getName2().equals("")) {
                                txtOptionOne.setText(" - " + orderItemOption.getOption().getName2().toString());
                            } else {
                                txtOptionOne.setText(" - " + orderItemOption.getOption().getName());
                            }
                        } else if (this.activity.intLanguage == 3) {
                            if (orderItemOption.getOption().getName3() != null && !orderItemOption.getOption().getName3().equals("")) {
                                txtOptionOne.setText(" - " + orderItemOption.getOption().getName3().toString());
                            } else {
                                txtOptionOne.setText(" - " + orderItemOption.getOption().getName());
                            }
                        } else {
                            txtOptionOne.setText(" - " + orderItemOption.getOption().getName().toString());
                        }
                        txtOptionOne.setTextSize(14);

                        lnOptions.addView(txtOptionOne);
                    }

                    for (int k = 0; k < order.getOrderItemOptions().size(); k++) {
                        OrderItemOption orderItemOptionChild = (OrderItemOption) order.getOrderItemOptions().toArray()[k];
                        if (orderItemOptionChild.getOption() != null && orderItemOptionChild.getParentOption() != null) {
                            if (orderItemOptionChild.getParentOption().getId().toString().equals(orderItemOption.getOption().getId().toString())) {
                                LinearLayout.LayoutParams linearLayoutParamsOptionTwo = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                linearLayoutParamsOptionTwo.setMargins(Util.dpAsPixels(activity, 30), 0, 0, 0);
                                TextView txtOptionTwo = new TextView(activity);
                                txtOptionTwo.setLayoutParams(linearLayoutParamsOptionTwo);
                                txtOptionTwo.setText("     + " + orderItemOptionChild.getOption().getName().toString());

                                if (this.activity.intLanguage == 2) {
                                    if (orderItemOptionChild.getOption().getName2() != null && !orderItemOptionChild.getOption().getName2().equals("")) {
                                        txtOptionTwo.setText("     + " + orderItemOptionChild.getOption().getName2().toString());
                                    } else {
                                        txtOptionTwo.setText("     + " + orderItemOptionChild.getOption().getName().toString());
                                    }
                                } else if (this.activity.intLanguage == 3) {
                                    if (orderItemOptionChild.getOption().getName3() != null && !orderItemOptionChild.getOption().getName3().equals("")) {
                                        txtOptionTwo.setText("     + " + orderItemOptionChild.getOption().getName3().toString());
                                    } else {
                                        txtOptionTwo.setText("     + " + orderItemOptionChild.getOption().getName().toString());
                                    }
                                } else {
                                    txtOptionTwo.setText("     + " + orderItemOptionChild.getOption().getName().toString());
                                }
                                txtOptionTwo.setTextSize(14);
                                // Child options use the lighter white_dark colour to set them
                                // apart from their parent line.
                                txtOptionTwo.setTextColor(this.activity.getResources().getColor(R.color.white_dark));

                                lnOptions.addView(txtOptionTwo);

                            }

                        }
                    }
                    txtPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, order.getPurchaseSubTotal()));
                }

                // Only a non-null, non-empty instruction produces a view. The "Instruction: "
                // label is bold through Html.fromHtml, and the block is padded 10dp on every side.
                if (order.getInstructions() != null) {
                    if (order.getInstructions().length() > 0) {
                        LinearLayout.LayoutParams linearLayoutParamsTest = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        TextView textView = new TextView(activity);
                        textView.setPadding(Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 10), Util.dpAsPixels(activity, 10));
                        textView.setText(Html.fromHtml("<b><font color='black'>" + "Instruction: " + "</font></b>" + "<font color='black'>" + order.getInstructions() + "</font>"));
                        lnReply.addView(textView);
                    }
                }


                // The icon goes in before the name so it sits at the row's start. The three blocks
                // are then added to the parent in a fixed order, so each item's options and
                // instruction follow its own row.
                lnOrderItems.addView(imageView);
                lnOrderItems.addView(txtName);

                lnContainerParent.addView(lnOrderItems);
                lnContainerParent.addView(lnOptions);
                lnContainerParent.addView(lnReply);
            }
        }

        // set data to Total
        if (customerOrder != null) {
            // Each optional charge or discount row is shown only when its value is non-null and
            // not zero, and hidden otherwise. Discount amounts are shown as "-" followed by the
            // formatted currency amount.
            if (customerOrder.getSubTotal() != null) {
                tvSubTotal.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal()));
            }
            if (customerOrder.getDeliveryCharge() != null &&
                    customerOrder.getDeliveryCharge().doubleValue() != 0) {
                relative_delivery_charge.setVisibility(View.VISIBLE);
                tvDeliveryCharge.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getDeliveryCharge()));
            } else {
                relative_delivery_charge.setVisibility(View.GONE);
            }

            if (customerOrder.getOrderDiscount() != null &&
                    customerOrder.getOrderDiscount().doubleValue() != 0) {
                tv_order_discount.setVisibility(View.VISIBLE);
                tv_order_discoutn_value.setText("-" + Util.convertStringCurrencyFomatter(activity,
                        activity.company, customerOrder.getOrderDiscount()));
            } else {
                tv_order_discount.setVisibility(View.GONE);
            }
            if (customerOrder.getPromoCodeDiscount() != null &&
                    customerOrder.getPromoCodeDiscount().doubleValue() != 0) {
                tv_order_service.setVisibility(View.VISIBLE);
                tvOrderService.setText("-" + Util.convertStringCurrencyFomatter(activity,
                        activity.company, customerOrder.getPromoCodeDiscount()));
            } else {
                tv_order_service.setVisibility(View.GONE);
            }
            if (customerOrder.getVipDiscount() != null
                    && customerOrder.getVipDiscount().doubleValue() != 0) {
                relative_vip_discount.setVisibility(View.VISIBLE);
                tvVIPDiscount.setText("-" + Util.convertStringCurrencyFomatter(activity,
                        activity.company, customerOrder.getVipDiscount()));
            } else {
                relative_vip_discount.setVisibility(View.GONE);
            }

            if (customerOrder != null) {
                if (customerOrder.getPaymentType() != null) {
                    if (customerOrder.getPaymentType().equals("CARD")) {
                        String.valueOf(customerOrder.getSurCharge()).equals("0.00");
                    }
                }
            }

            // The driver tip row follows the same rule: visible with the formatted amount only
            // when the tip is non-null and non-zero.
            if (customerOrder.getDriverTip() != null &&
                    customerOrder.getDriverTip().doubleValue() != 0) {
                relative_delivery_tip.setVisibility(View.VISIBLE);
                tvDriverTip.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getDriverTip()));
            } else {
                relative_delivery_tip.setVisibility(View.GONE);
            }

            // Tax rows are added before the final totals are written. The subtotal view is then
            // set from getAmount, replacing the value set above, and the total view from
            // getSubTotal.
            getFaxs();
            tvSubTotal.setText(Util.convertStringCurrencyFomatter(activity,
                    activity.company, customerOrder.getAmount()));
            tvTotal.setText(Util.convertStringCurrencyFomatter(activity,
                    activity.company, customerOrder.getSubTotal()));

            // Calendar.getTime returns the current instant, which does not depend on the zone
            // passed in. An unknown time zone id makes TimeZone.getTimeZone fall back to GMT, and
            // branch must be non-null here.
            Date localTime = Calendar.getInstance(TimeZone.getTimeZone(branch.getTimeZone())).getTime();

            long diff = localTime.getTime() - dateConvert.getTime();

            // toHours truncates, so a gap of 3 hours 59 minutes gives 3.
            long hours = TimeUnit.MILLISECONDS.toHours(diff);
            try {
                if (customerOrder.getOrderConfirmationStatus() != null) {
                    if (hours <= 3) {
                        if ("PENDING".equals(customerOrder.getOrderConfirmationStatus().toString())) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                }
                            }, 2500);
                        }
                    }

                }
            } catch (Exception ex) {

            }
        }

    }

    private void loopCheckStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted())
                    try {
                        Thread.sleep(45000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } catch (InterruptedException e) {
                    }
            }
        }).start();
    }

    private void findCustomerOrderByTransId() {
        final CustomerOrderService customerOrderService = new CustomerOrderService();
        AsyncTask<Void, Void, Collection<CustomerOrder>> customerOrders =
                new AsyncTask<Void, Void, Collection<CustomerOrder>>() {
                    @Override
                    protected Collection<CustomerOrder> doInBackground(Void... voids) {
                        try {
                            return customerOrderService.findCustomerOrders(customerOrder.getTransId(),
                                    customer);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Collection<CustomerOrder> customerOrders) {
                        if (customerOrders != null) {
                            customerOrders.size();
                        }
                    }
                }.execute();
    }

    /**
     * Adds one row to lnTaxes for each tax whose order type equals the order's own type; taxes for
     * other order types are skipped. getCustomerOrderTaxes must not return null, or the loop
     * throws.
     */
    private void getFaxs() {
        for (CustomerOrderTax tax : customerOrder.getCustomerOrderTaxes()) {
            if (customerOrder.getOrderType().equals(tax.getOrderType())) {
                LinearLayout.LayoutParams lincontain = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lincontain.setMargins(0, 0, 0, Util.dpAsPixels(activity, 8));
                LinearLayout lnProfile = new LinearLayout(activity);
                lnProfile.setOrientation(LinearLayout.HORIZONTAL);
                lnProfile.setLayoutParams(lincontain);
                lnProfile.setBackgroundColor(activity.getResources().getColor(R.color.white));

                LinearLayout.LayoutParams linearLayoutParamsText = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView textViewPrice = new TextView(activity);
                textViewPrice.setLayoutParams(linearLayoutParamsText);

                textViewPrice.setTextSize(16);

                try {
                    Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.nunito);
                    textViewPrice.setTypeface(typeface);
                } catch (Exception ex) {

                }

                // Charge mode 2 adds the rate as a percentage rounded to a whole number. A rate of
                // 0.125 gives 12.5, which Math.round makes 13, so the label reads "<label> (13%)".
                // Other modes show only the label.
                if (tax.getChargeMode() == 2) {
                    String taxForAdd = tax.getTaxLabel() + " (" + Math.round(tax.getRate().floatValue() * 100) + "%)";
                    textViewPrice.setText(taxForAdd);
                } else {
                    textViewPrice.setText("" + tax.getTaxLabel());
                }

                // Zero width with weight 1 makes the amount fill the rest of the row, and END
                // gravity pushes its text to the far edge, opposite the label.
                LinearLayout.LayoutParams linearLayoutParamsPrice = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                TextView textViewRightPrice = new TextView(activity);
                textViewRightPrice.setLayoutParams(linearLayoutParamsPrice);
                textViewRightPrice.setGravity(Gravity.END);

                textViewRightPrice.setTextSize(16);
                Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.nunito);
                textViewRightPrice.setTypeface(typeface);
                textViewRightPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, tax.getTaxAmount()));


                lnProfile.addView(textViewPrice);
                lnProfile.addView(textViewRightPrice);
                lnTaxes.addView(lnProfile);


            }
        }

    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields bound in init; the back image closes
        // this dialog.
        if (view == imgBack) {
            dismiss();
        } else if (view == btnContactSupport) {
            activity.checkPerCallSuport(customerOrder != null && customerOrder.getCustomerPhone() != null ?
                    customerOrder.getCustomerPhone() : "");
        }
    }

    private void emailSupport() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + ""));
        try {
            startActivity(Intent.createChooser(intent, "Send email using..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void getMenu() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final MenuService menuService = new MenuService();
        AsyncTask<Void, Void, Collection<Menu>> menuCollection = new AsyncTask<Void, Void, Collection<Menu>>() {
            @Override
            protected Collection<Menu> doInBackground(Void... voids) {
                try {
                    return menuService.findMenus(
                            0,
                            1,
                            null,
                            branch.getId(),
                            "optiongroups,productoptiongroups,optionoptiongroups", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Menu> menu) {
                if (menu != null) {
                    if (menu.size() > 0) {
                        Menu menu_order = (Menu) menu.toArray()[0];
                        Collection<OrderItem> orders = customerOrder.getOrderItems();
                        Gson gson = new Gson();
                        out:
                        for (Category cat : menu_order.getCategories()) {
                            for (Product operations : cat.getProducts()) {
                                for (OrderItem ord : orders) {
                                    if (ord.getProduct().getCategoryId().toString().equals(operations.getCategoryId().toString())) {
                                        getProductMenu(operations.getId(), ord);
                                        break out;
                                    }
                                }
                            }
                        }
                    } else {
                        mProgressBar.cancel();
                        Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void getProductMenu(int id, OrderItem ord) {
        final ProductService productService = new ProductService();
        AsyncTask<Void, Void, Product> products = new AsyncTask<Void, Void, Product>() {
            @Override
            protected Product doInBackground(Void... voids) {
                try {
                    return productService.findProductByProductId(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Product product) {
                if (product != null) {
                    mProgressBar.cancel();
                    boolean isEdit = false;
                    if (!ord.getProduct().getName().equals(product.getName()) ||
                            !ord.getProduct().getPrice().toString().equals(product.getPrice().toString())) {
                        isEdit = true;
                    }

                    ShoppingCart shoppingCart = new ShoppingCart();
                    shoppingCart.setItems(customerOrder.getOrderItems());

                    BasketDialog basketDialog = new BasketDialog(shoppingCart, branch, true, isEdit);
                    basketDialog.show(getChildFragmentManager(), "");
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onRefresh() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2500);

    }
}
