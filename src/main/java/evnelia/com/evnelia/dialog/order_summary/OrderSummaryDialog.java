/*
 * Shows a full-screen summary of a cart order (items, subtotal, delivery charge, discounts, tip,
 * surcharge and taxes for the order type) and places the order when submit is tapped. Placing runs
 * a chain of background requests, in which each AsyncTask's onPostExecute starts the next step.
 * Cash and card-terminal orders recheck the branch, check the transaction id, may confirm a
 * pre-order slot, create the order and open a confirmation. Card orders create a pending order,
 * check idempotency keys and hand off to a card dialog. All steps share the customerOrder field
 * and the button label saved in button_tv, and a failing step restores the button or shows the
 * error panel.
 */
package evnelia.com.evnelia.dialog.order_summary;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.paypal.model.Charge;
import com.selnenix.core.paymentgateway.fenretia.model.Card;
import com.selnenix.core.paymentgateway.fenretia.service.FenreTiaService;
import com.selnenix.core.paymentgateway.stripe.model.StripeUser;
import com.selnenix.core.paymentgateway.stripe.service.StripeService;
import com.selnenix.core.paymentgateway.stripe.service.StripeUserService;
import com.selnenix.core.service.MobilinkService;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.CustomerOrderService;
import com.selnenix.core.service.api.v2.IdempotencyKeyService;
import com.selnenix.core.service.api.v2.PayPalService;
import com.selnenix.core.service.api.v2.PreOrderingService;
import com.selnenix.core.util.DateUtil;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ordertiger.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.CardBookDialog;
import evnelia.com.evnelia.dialog.CardBookFenreTiaDialog;
import evnelia.com.evnelia.dialog.PayByFenreTiaDialog;
import evnelia.com.evnelia.dialog.PayByStripeDialog;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.listener.ResetPreOrderDateTimeListener;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * Data reaches this dialog only through its constructors, and onCreateView dereferences
 * shoppingCart, customerOrder, paymentMethod and the host activity's company right away. An
 * instance built with the empty constructor therefore has nothing to render. The class listens for
 * clicks on the back image, the submit card and the three buttons of the error and duplicate
 * panels.
 */
public class OrderSummaryDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Linear indicator shown when the user chooses to process a new order despite a
     * duplicate-payment warning. It is hidden again once the saved-card lookup for the second card
     * processor returns.
     */
    private LinearProgressIndicator mProgressBar;

    public static final int REQUEST_PAYPORT = 10;

    private MainActivity activity;
    private ImageView imgBack;
    private RecyclerView listView;
    private LinearLayout lnTaxes;
    private Toolbar frTitle;
    /**
     * tv_submit_btn is the label inside the submit card. Each long-running step blanks it while a
     * spinner shows, then restores it from button_tv.
     */
    private TextView tvInstructionsTitle,tvPaymentType, tvViewLastOrder, tvTitleDuplicate, tvProcessOrder, tvSecurityMessage, tv_submit_btn, tv_order_promo_code;
    private TextView tvSubTotal;
    private TextView tvInstructions;
    private TextView tv_title_time;
    private TextView tvDelivery;
    private TextView tvTotal, tv_special;
    private TextView tvDeliveryCharge, tvErrorMessage;
    private TextView tvOrderDiscount;
    private TextView tvVIPDiscount;
    private TextView tvSurCharge, tvDriverTip;
    private TextView tv_title_button;
    /**
     * btnSubmitOrder is disabled on tap so a second tap cannot start a parallel order chain; every
     * failure path and the card dialogs re-enable it. tvTryAgain is the action button of the error
     * panel.
     */
    private CardView btnSubmitOrder, tvTryAgain;
    private RelativeLayout lnDeliveryCharge, ln_order_promo_code;
    private RelativeLayout lnErrorMessage;
    /**
     * Panel revealed when the server already holds an idempotency key for this customer. It offers
     * viewing the last order or processing a new one.
     */
    private LinearLayout lnDuplicateIdempotencykey;
    private RelativeLayout lnVIPDiscount, lnDriverTip;
    private RelativeLayout lnOrderDiscount;
    private View details_line_delivery;
    private RelativeLayout lnSurCharge, fo_delivery_special;

    private OrderSummaryAdapter adapter;
    private ShoppingCart shoppingCart;
    private Branch branch;
    /**
     * isPayStripe and isFenreTia are set once in onCreateView from the payment processor name, and
     * onClick uses them to pick the card flow. blBackToHome is written by refreshGetApiFailed and
     * decides how far the try-again button unwinds the dialog stack.
     */
    private boolean isPayFort = false, isPayPal = false, isPayStripe = false, isFenreTia = false, blBackToHome = false;
    private Customer customer;
    /**
     * Starts as the order passed in, then is replaced by the server's saved copy in
     * findIdempotencyKeysCard, getLastOrderDate and sendOrderPaypal. Later steps and the SMS text
     * read whichever copy is current.
     */
    private CustomerOrder customerOrder;
    private PaymentMethod paymentMethod;
    private CircularProgressIndicator circularProgressIndicator;
    private String paymentMethodNonce = "";
    /**
     * Holds the submit label while the button shows a spinner, so the same text can be put back
     * when a step ends or fails.
     */
    private String button_tv = "";
    String deviceId = "";
    String sdkToken = "";
    private CheckConnectInternet checkConnectInternet;
    private boolean clickOne = false;

    /**
     * Set only by the six-argument constructor. When it is null, the pre-order path skips slot
     * confirmation and creates the order directly.
     */
    private PreOrderTimeSlot preOrderTimeSlot;

    private static List<OrderSummaryDialog> instances = new ArrayList<OrderSummaryDialog>();

    public OrderSummaryDialog() {
    }

    /**
     * Builds the dialog for an order that has no reserved pre-order slot.
     */
    public OrderSummaryDialog(ShoppingCart shoppingCart, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Same as the five-argument form, but also keeps the reserved time slot that must be confirmed
     * before a pre-order is created.
     */
    public OrderSummaryDialog(ShoppingCart shoppingCart, Branch branch, Customer customer, CustomerOrder customerOrder, PaymentMethod paymentMethod, PreOrderTimeSlot preOrderTimeSlot) {
        this.shoppingCart = shoppingCart;
        this.branch = branch;
        this.customer = customer;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    /**
     * Applies the app theme and normal style. setStyle only takes effect when called before the
     * dialog window is created, so it is done here rather than in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * getDialog() is null when the fragment is hosted without a dialog window, so the fade
     * animation is set only when a window exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is cast to MainActivity because the company record it exposes drives currency
        // formatting, the adapter and the grocery-portal and SMS checks below.
        activity = (MainActivity) getActivity();
        View v = inflater.inflate(R.layout.dialog_order_summary, container, false);

        frTitle = (Toolbar) v.findViewById(R.id.fr_title);

        circularProgressIndicator = (CircularProgressIndicator) v.findViewById(R.id.au_linear_progress);
        // Spinner starts hidden and is shown only while a submit chain is running.
        circularProgressIndicator.hide();

        checkConnectInternet = new CheckConnectInternet(activity);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter lists the cart's items directly. The same list is later attached to the
        // order being created, so both show the same items.
        adapter = new OrderSummaryAdapter(getActivity(), shoppingCart.getItems(), activity.company, activity);
        listView.setAdapter(adapter);

        imgBack = (ImageView) v.findViewById(R.id.img_back);
        btnSubmitOrder = (CardView) v.findViewById(R.id.btn_submit_order);
        tvSubTotal = (TextView) v.findViewById(R.id.tv_sub_total);


        mProgressBar = (LinearProgressIndicator) v.findViewById(R.id.ao_linear_progress);
        // Hidden until the duplicate-panel "process new order" action is used.
        mProgressBar.hide();

        tv_special = (TextView) v.findViewById(R.id.tv_special);
        tv_special.setText(Util.capitalize(getResources().getString(R.string.special_instruction)));
        tvDeliveryCharge = (TextView) v.findViewById(R.id.tv_dilivery_charge);


        tvOrderDiscount = (TextView) v.findViewById(R.id.tv_order_discount);
        tvVIPDiscount = (TextView) v.findViewById(R.id.tv_order_vip);
        tvTotal = (TextView) v.findViewById(R.id.tv_total_price);
        tvSurCharge = (TextView) v.findViewById(R.id.tv_sur_charge);
        tvDriverTip = (TextView) v.findViewById(R.id.tv_driver_tip);

        lnSurCharge = (RelativeLayout) v.findViewById(R.id.ln_sur_charge);

        tv_submit_btn = (TextView) v.findViewById(R.id.tv_submit_btn);
        lnDeliveryCharge = (RelativeLayout) v.findViewById(R.id.ln_delivery_charge);
        lnOrderDiscount = (RelativeLayout) v.findViewById(R.id.ln_order_discount);
        lnVIPDiscount = (RelativeLayout) v.findViewById(R.id.relative_vip_discount);
        lnDriverTip = (RelativeLayout) v.findViewById(R.id.ln_driver_tip);
        details_line_delivery = v.findViewById(R.id.details_line_delivery);

        lnTaxes = (LinearLayout) v.findViewById(R.id.ln_taxes);

        tvPaymentType = (TextView) v.findViewById(R.id.tv_payment_type);

        tvDelivery = (TextView) v.findViewById(R.id.tv_delivery);
        tvInstructions = (TextView) v.findViewById(R.id.tv_instruction);
        tv_title_button = (TextView) v.findViewById(R.id.tv_title_button);
        tvInstructionsTitle = (TextView) v.findViewById(R.id.tv_instruction_title);


        fo_delivery_special = (RelativeLayout) v.findViewById(R.id.fo_delivery_special);

        tv_title_time = (TextView) v.findViewById(R.id.tv_title_time);
        tv_order_promo_code = (TextView) v.findViewById(R.id.tv_order_promo_code);
        ln_order_promo_code = (RelativeLayout) v.findViewById(R.id.ln_order_promo_code);

        lnErrorMessage = (RelativeLayout) v.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = (LinearLayout) v.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = (TextView) v.findViewById(R.id.tv_error_message);
        tvViewLastOrder = (TextView) v.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = (TextView) v.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = (TextView) v.findViewById(R.id.tv_title_duplicate);

        tvTryAgain = (CardView) v.findViewById(R.id.tv_try_again);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);


        // The instructions panel and its divider appear only when the order carries non-empty
        // special instructions. Null and "" both hide them.
        if (customerOrder.getSpecialInstructions() != null && customerOrder.getSpecialInstructions().isEmpty() == false) {
            fo_delivery_special.setVisibility(View.VISIBLE);
            details_line_delivery.setVisibility(View.VISIBLE);
            tvInstructionsTitle.setText(customerOrder.getSpecialInstructions());
        } else {
            details_line_delivery.setVisibility(View.GONE);
            fo_delivery_special.setVisibility(View.GONE);
        }


        // Grocery-portal companies never show the special-instructions panel, even when
        // instructions exist, so this check must stay after the one above.
        if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
            fo_delivery_special.setVisibility(View.GONE);
        }

        // The payment type chooses the button label. CARD and PAYPAL look at the processor name:
        // STRIPE or FENRETIA sets the matching flag and a "pay by card" label, and any other name
        // gives "submit order". If the processor name is missing or blank, no text is set and the
        // layout's label stays.
        if (paymentMethod.getPaymentType().equals("CASH") || paymentMethod.getPaymentType().equals("CARDTERMINAL")) {
            tv_submit_btn.setText(getString(R.string.submit_order));
        } else if (paymentMethod.getPaymentType().equals("CARD") || paymentMethod.getPaymentType().equals("PAYPAL")) {
            String processorName = null;
            PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
            if (paymentMethodIntegration != null) {
                processorName = paymentMethodIntegration.getProcessorName();
            }

            if (StringUtils.hasText(processorName)) {
                switch (processorName) {
                    case "STRIPE":
                        isPayStripe = true;
                        tv_submit_btn.setText(getString(R.string.pay_by_card));
                        break;

                    case "FENRETIA":
                        isFenreTia = true;
                        tv_submit_btn.setText(getString(R.string.pay_by_card));
                        break;

                    default:
                        tv_submit_btn.setText(getString(R.string.submit_order));
                        break;
                }
            }
        } else tv_submit_btn.setText(getString(R.string.submit_order));


        // The surcharge row shows only for CARD orders whose surcharge does not print as exactly
        // "0.00". The test is on BigDecimal's string form, so a zero with scale 2 hides the row,
        // while a zero with scale 0 prints "0" and shows it.
        if (customerOrder.getPaymentType().equals("CARD") && !String.valueOf(customerOrder.getSurCharge()).equals("0.00")) {
            lnSurCharge.setVisibility(View.VISIBLE);
            tvSurCharge.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSurCharge()));
        } else {
            lnSurCharge.setVisibility(View.GONE);
        }

        // Known payment types get a localized label, and anything else is shown as the raw type
        // string.
        if (customerOrder.getPaymentType().equals("CARD")) {
            tvPaymentType.setText(getResources().getString(R.string.card));
        } else if (customerOrder.getPaymentType().equals("CASH")) {
            tvPaymentType.setText(getResources().getString(R.string.cash));
        } else if (customerOrder.getPaymentType().equals("CARDTERMINAL")) {
            tvPaymentType.setText(getResources().getString(R.string.card_terminal));
        } else {
            tvPaymentType.setText(customerOrder.getPaymentType());
        }

        // All four branches format the order time the same way: the English "ASAP (AROUND" and
        // "minutes)" fragments become localized strings and line breaks become spaces. So "ASAP
        // (AROUND 30 minutes)" reads as asap_around + " 30 " + minutes. Only the title differs by
        // order type, and unknown types fall back to the catering title.
        if (customerOrder.getOrderType().equals("DELIVERY")) {
            tvDelivery.setText("" + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));
            tv_title_time.setText(capitalize(activity.getResources().getString(R.string.storeinfo_delivery)) + activity.getResources().getString(R.string.order_summary_time));
        } else if (customerOrder.getOrderType().equals("COLLECTION")) {
            tvDelivery.setText("" + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));
            tv_title_time.setText(capitalize(activity.getResources().getString(R.string.storeinfo_collection)) + activity.getResources().getString(R.string.order_summary_time));
        } else if (customerOrder.getOrderType().equals("CURB-SIDE")) {
            tvDelivery.setText("" + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));
            tv_title_time.setText(capitalize(activity.getResources().getString(R.string.storeinfo_curb_side)) + activity.getResources().getString(R.string.order_summary_time));
        } else {
            tvDelivery.setText("" + customerOrder.getOrderTime().replace("ASAP (AROUND", getResources().getString(R.string.asap_around)).replace("minutes)", getResources().getString(R.string.minutes)).replace("\n", " "));
            tv_title_time.setText(capitalize(activity.getResources().getString(R.string.storeinfo_catering)) + activity.getResources().getString(R.string.order_summary_time));
        }


        // The instruction text shows a "no special instruction" message for null or empty
        // instructions. This stays true even when the panel above is hidden.
        if (customerOrder.getSpecialInstructions() == null || customerOrder.getSpecialInstructions().equals("")) {
            tvInstructions.setText(getString(R.string.no_special_instruction));
        } else {
            tvInstructions.setText(customerOrder.getSpecialInstructions());
        }
        // Runs after every view is bound, because setValue fills the amount rows and appends tax
        // rows to lnTaxes.
        setValue();

        imgBack.setOnClickListener(this);
        btnSubmitOrder.setOnClickListener(this);


        return v;
    }

    /**
     * Rewrites each run of letters as one capital followed by lower case, and keeps everything
     * else as it is. With CASE_INSENSITIVE, [a-z] also matches capitals, so "DELIVERY time"
     * becomes "Delivery Time". appendReplacement and appendTail copy the text between and after
     * the matches.
     */
    private String capitalize(String capString) {
        StringBuffer capBuffer = new StringBuffer();
        Matcher capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString);
        while (capMatcher.find()) {
            capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase());
        }
        return capMatcher.appendTail(capBuffer).toString();
    }

    /**
     * Fills the subtotal, optional charge and discount rows, the tax rows and the total. The order
     * discount, promo code discount, VIP discount and driver tip may be null and then count as
     * zero. The delivery charge is read without a null check, so the order must carry one.
     */
    private void setValue() {
        BigDecimal subTotal;
        BigDecimal deliveryCharge = BigDecimal.ZERO;
        BigDecimal vipDiscount = BigDecimal.ZERO;
        BigDecimal orderDiscount = BigDecimal.ZERO;
        BigDecimal promoCodeDiscount = BigDecimal.ZERO;
        BigDecimal driverTip = BigDecimal.ZERO;

        subTotal = customerOrder.getAmount();
        deliveryCharge = customerOrder.getDeliveryCharge();

        if (customerOrder.getOrderDiscount() != null) {
            orderDiscount = customerOrder.getOrderDiscount();
        }
        if (customerOrder.getPromoCodeDiscount() != null) {
            promoCodeDiscount = customerOrder.getPromoCodeDiscount();
        }
        if (customerOrder.getVipDiscount() != null) {
            vipDiscount = customerOrder.getVipDiscount();
        }
        if (customerOrder.getDriverTip() != null) {
            driverTip = customerOrder.getDriverTip();
        }


        // Subtotal shows the order's amount before charges and discounts.
        tvSubTotal.setText(Util.convertStringCurrencyFomatter(activity, activity.company, subTotal));


        // compareTo is used instead of equals so any zero hides the row regardless of scale.
        // BigDecimal 0.00 and 0 compare equal but are not equals().
        if (deliveryCharge.compareTo(BigDecimal.ZERO) != 0) {
            lnDeliveryCharge.setVisibility(View.VISIBLE);
            tvDeliveryCharge.setText(Util.convertStringCurrencyFomatter(activity, activity.company, deliveryCharge));
        } else {
            lnDeliveryCharge.setVisibility(View.GONE);
        }

        if (orderDiscount.compareTo(BigDecimal.ZERO) != 0) {
            lnOrderDiscount.setVisibility(View.VISIBLE);
            // Discounts are shown with a leading minus sign in front of the formatted currency.
            tvOrderDiscount.setText("-" + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscount));
        } else {
            lnOrderDiscount.setVisibility(View.GONE);
        }

        if (promoCodeDiscount.compareTo(BigDecimal.ZERO) != 0) {
            ln_order_promo_code.setVisibility(View.VISIBLE);
            tv_order_promo_code.setText("-" + Util.convertStringCurrencyFomatter(activity, activity.company, promoCodeDiscount));
        } else {
            ln_order_promo_code.setVisibility(View.GONE);
        }

        if (vipDiscount.compareTo(BigDecimal.ZERO) != 0) {
            lnVIPDiscount.setVisibility(View.VISIBLE);
            tvVIPDiscount.setText("-" + Util.convertStringCurrencyFomatter(activity, activity.company, vipDiscount));
        } else {
            lnVIPDiscount.setVisibility(View.GONE);
        }

        if (driverTip != null && driverTip.compareTo(BigDecimal.ZERO) != 0) {
            lnDriverTip.setVisibility(View.VISIBLE);
            tvDriverTip.setText(Util.convertStringCurrencyFomatter(activity, activity.company, driverTip));
        } else {
            lnDriverTip.setVisibility(View.GONE);
        }

        // Order matters: getTaxes adds each matching tax amount into customerOrder's subtotal, and
        // the total line reads that subtotal straight after. A subtotal of 20.00 with one 1.50 tax
        // therefore shows a total of 21.50.
        getTaxes();
        tvTotal.setText(Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal()));
    }

    private void checkFirstCustomerOrder() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> customerOrder) {
                if (!isAdded()) return;
                if (customerOrder != null) {
                    btnSubmitOrder.setEnabled(true);
                    customerOrder.isEmpty();
                    setValue();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }

        }.execute();

    }

    /**
     * Adds one row per tax whose order type equals this order's type, and skips taxes meant for
     * other order types. Each added row also adds its tax amount to customerOrder's subtotal,
     * which setValue then shows as the total.
     */
    private void getTaxes() {
        for (CustomerOrderTax orderTax : customerOrder.getCustomerOrderTaxes()) {
            if (customerOrder.getOrderType().equals(orderTax.getOrderType())) {
                // one row per tax: label on the left, amount on the right
                LinearLayout.LayoutParams paramLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // 8 dp bottom margin, converted to pixels, separates stacked tax rows.
                paramLinear.setMargins(0, 0, 0, Util.dpAsPixels(activity, 8));

                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(paramLinear);
                layout.setBackgroundColor(activity.getResources().getColor(R.color.white));

                LinearLayout.LayoutParams taxesTxtName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView tvTaxesNames = new TextView(activity);
                tvTaxesNames.setLayoutParams(taxesTxtName);
                tvTaxesNames.setTextSize(16);
                // A failure to load the custom font is ignored, so the label keeps the default
                // typeface.
                try{
                    tvTaxesNames.setTypeface(ResourcesCompat.getFont(getContext(), R.font.nunito));
                }catch (Exception e){}

                // Charge mode 2 appends the rate as a rounded percentage. A rate of 0.125 gives
                // 12.5, which Math.round turns into "(13%)". Other modes show only the label.
                if (orderTax.getChargeMode() == 2) {
                    tvTaxesNames.setText(orderTax.getTaxLabel() + " (" + Math.round(orderTax.getRate().floatValue() * 100) + "%)");
                } else {
                    tvTaxesNames.setText("" + orderTax.getTaxLabel());
                }

                // Zero width with weight 1 makes the amount take all width left after the label,
                // and END gravity pushes the figure to the right edge.
                LinearLayout.LayoutParams taxesTxtValue = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                TextView tvTaxesVal = new TextView(activity);
                tvTaxesVal.setLayoutParams(taxesTxtValue);
                tvTaxesVal.setGravity(Gravity.END);
                tvTaxesVal.setTextSize(16);
                tvTaxesVal.setTypeface(ResourcesCompat.getFont(getContext(), R.font.nunito));

                tvTaxesVal.setText(Util.convertStringCurrencyFomatter(activity, activity.company, orderTax.getTaxAmount()));
                // Must run once per matching tax, and before setValue reads the subtotal for the
                // total line.
                customerOrder.setSubTotal(customerOrder.getSubTotal().add( orderTax.getTaxAmount()));

                layout.addView(tvTaxesNames);
                layout.addView(tvTaxesVal);
                lnTaxes.addView(layout);
            }
        }
    }

    /**
     * Starts the cash and card-terminal chain by fetching the branch again, since its open state
     * may have changed since checkout. The label is saved in button_tv and blanked while the
     * spinner runs. A failed fetch restores the button and shows a response error.
     */
    private void checkBranchOpen() {
        //Call api Branch again for checking branch if it is open
        circularProgressIndicator.show();
        button_tv = tv_submit_btn.getText().toString();
        tv_submit_btn.setText("");
        BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... params) {
                try {
                    return newBranchService.findBranchByID(false, branch.getId(), false);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Branch _branch) {
                // isAdded guards against touching views and resources after the fragment has left
                // its activity while the request was running.
                if (!isAdded()) return;
                if (_branch != null) {
                    setOpenStatuses(_branch);
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    btnSubmitOrder.setEnabled(true);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }

    /**
     * Accepts the order only if the branch is active, not offline and not archived. An immediate
     * order also needs the order type to allow NOW, and a pre-order needs it to allow LATER. The
     * pre-order flag is passed on so transIDExists can choose between slot confirmation and direct
     * creation. Every rejection restores the button and shows a toast.
     */
    private void setOpenStatuses(Branch _branch) {
        boolean isOrderTypeNow = Util.canOrderWithOrderType(_branch, customerOrder.getOrderType(), "NOW");
        boolean isOrderTypeLater = Util.canOrderWithOrderType(_branch, customerOrder.getOrderType(), "LATER");
        if (_branch.isActive() == true && _branch.isOffline() == false && _branch.isArchive() == false) {
            if (isOrderTypeNow == true && customerOrder.isPreOrdered() == false) {
                transIDExists(false);
            } else if (isOrderTypeLater == true && customerOrder.isPreOrdered() == true) {
                transIDExists(true);
            } else {
                circularProgressIndicator.hide();
                tv_submit_btn.setText(button_tv);
                btnSubmitOrder.setEnabled(true);
                Toast.makeText(activity, getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
            }
        } else {
            circularProgressIndicator.hide();
            tv_submit_btn.setText(button_tv);
            btnSubmitOrder.setEnabled(true);
            Toast.makeText(activity, getResources().getString(R.string.text_not_accepting_orders), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes clicks from the back image, the submit card and the buttons of the error and
     * duplicate panels.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnSubmitOrder) {
            // Connectivity is checked before anything else. The button is disabled at once, so a
            // double tap cannot start two chains.
            if (checkConnectInternet.checkMobileInternetConnect()) {
                btnSubmitOrder.setEnabled(false);
                // Card processors skip the branch recheck and go straight to the transaction-id
                // lookup. Every other payment type starts with checkBranchOpen.
                if (isPayStripe || isFenreTia) {
                    transIDExistsCard();
                } else {
                    checkBranchOpen();
                }
            } else {
                Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }

        } else if (v == tvTryAgain) {
            // Without the back-to-home flag, try again closes the dialog tagged "order_summary"
            // and this one, which returns the user to checkout. With the flag, it also closes the
            // store-info, select-store, store and checkout dialogs found by tag. Tags with no
            // fragment are skipped.
            if (blBackToHome == false) {
                Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (frag != null)
                    ((DialogFragment) frag).dismiss();
                dismiss();
            } else {
                Fragment fragmentStoreInfo = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment fragmentSelectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment fragmentStore = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment fragmentCheckout = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragmentStoreInfo != null) {
                    ((DialogFragment) fragmentStoreInfo).dismiss();
                }
                if (fragmentSelectStore != null) {
                    ((DialogFragment) fragmentSelectStore).dismiss();
                }
                if (fragmentStore != null) {
                    ((DialogFragment) fragmentStore).dismiss();
                }
                if (fragmentCheckout != null) {
                    ((DialogFragment) fragmentCheckout).dismiss();
                }
                if (fragmentOrderSummary != null) {
                    ((DialogFragment) fragmentOrderSummary).dismiss();
                }
                dismiss();
            }

        } else if (v == tvViewLastOrder) {
            Fragment fragmentStoreInfo = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
            Fragment fragmentSelectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment fragmentStore = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment fragmentCheckout = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
            if (fragmentStoreInfo != null) {
                ((DialogFragment) fragmentStoreInfo).dismiss();
            }
            if (fragmentSelectStore != null) {
                ((DialogFragment) fragmentSelectStore).dismiss();
            }
            if (fragmentStore != null) {
                ((DialogFragment) fragmentStore).dismiss();
            }
            if (fragmentCheckout != null) {
                ((DialogFragment) fragmentCheckout).dismiss();
            }
            if (fragmentOrderSummary != null) {
                ((DialogFragment) fragmentOrderSummary).dismiss();
            }
            dismiss();
            OrdersDialog ordersDialog = new OrdersDialog(customer, true, 0);
            ordersDialog.show(activity.getSupportFragmentManager(), "order_history");
        } else if (v == tvProcessOrder) {
            mProgressBar.show();
            button_tv = tv_submit_btn.getText().toString();
            tv_submit_btn.setText("");

            if (isPayPal) {
                processThreadPaypal();
            } else if (isPayStripe) {
                findStripeUserByCustomerID();
            } else if (isFenreTia) {
                findCardsFenreTia();
            }
        }
    }

    /**
     * First step of the card chain. Only a failed lookup stops it here. Any returned collection,
     * empty or not, moves on to the placed-orders check, unlike transIDExists, which stops on a
     * non-empty result. A failure shows the error panel with the checkout option.
     */
    private void transIDExistsCard() {
        circularProgressIndicator.show();
        button_tv = tv_submit_btn.getText().toString();
        tv_submit_btn.setText("");
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {
            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.findCustomerOrders(customerOrder.getTransId(), customer);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> ordersWithTransId) {
                if (!isAdded()) return;
                if (ordersWithTransId != null) {
                    hasPlacedCustomerOrderCard();
                } else {
                    btnSubmitOrder.setEnabled(true);
                    clickOne = false;
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    circularProgressIndicator.hide();
                }
            }
        }.execute();
    }

    /**
     * An empty collection of earlier orders means this is the customer's first order. That boolean
     * is passed on negated as hasPlacedOrders. A failed request restores the button and shows the
     * error panel.
     */
    private void hasPlacedCustomerOrderCard() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> placedOrders) {
                if (!isAdded()) return;
                if (placedOrders != null) {
                    createCustomerOrderCard(customerOrder, !placedOrders.isEmpty());
                } else {
                    clickOne = false;
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    btnSubmitOrder.setEnabled(true);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * Creates the order on the server as PENDING before any card is charged. The gateway name
     * follows the processor flag. Confirmation status is PENDING when the branch requires
     * confirmation and AUTOCONFIRMED otherwise. Every item option is reset to a zero purchase
     * subtotal and quantity 1, and the first-order flag is set before sending.
     */
    private void createCustomerOrderCard(final CustomerOrder customerOrder, Boolean hasPlacedOrders) {
        final Boolean isFirstOrder = !hasPlacedOrders;
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PENDING");
        // DateUtil gives the current time as text in the branch's time zone, which is parsed and
        // reformatted with the same pattern. If parsing fails, d keeps the device's current time,
        // so an order date is always set.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
        Date d;
        d = new Date();
        try {
            d = simpleDateFormat.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        customerOrder.setOrderDate(simpleDateFormat.format(d).toString());
        customerOrder.setSitePreference("Android");
        if (isFenreTia) {
            customerOrder.setPaymentGateway("FenreTia");
        } else {
            customerOrder.setPaymentGateway("Stripe");
        }
        customerOrder.setCustomerType("MEMBER");
        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus("PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }
        for (OrderItem item : customerOrder.getOrderItems()) {
            for (OrderItemOption orderItemOption : item.getOrderItemOptions()) {
                orderItemOption.setPurchaseSubTotal(BigDecimal.ZERO);
                orderItemOption.setQuantity(1);
            }
        }
        customerOrder.setFirstCustomerOrder(isFirstOrder);
        customerOrder.setOrderItems(shoppingCart.getItems());

        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.createCustomerOrder(customerOrder);
                } catch (Exception error) {
                    error.printStackTrace();
                    System.out.println("==========================================");
                    System.out.println("\nERROR: " + error.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder savedOrder) {
                // Stops when the fragment is detached. On success the saved order moves on to the
                // idempotency-key check; on failure the button is restored and the error panel
                // offers going back to checkout.
                if (isDetached()) return;
                if (savedOrder != null) {
                    findIdempotencyKeysCard(savedOrder);
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    btnSubmitOrder.setEnabled(true);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }

        }.execute();
    }

    /**
     * Replaces the customerOrder field with the server's saved copy, so the card dialogs opened
     * later receive that version. It then asks for idempotency keys already stored for the
     * customer.
     */
    private void findIdempotencyKeysCard(final CustomerOrder savedOrder) {
        customerOrder = savedOrder;
        IdempotencyKeyService idempotencyKeyService = new IdempotencyKeyService();
        new AsyncTask<Void, Void, Collection<IdempotencyKey>>() {

            @Override
            protected Collection<IdempotencyKey> doInBackground(Void... params) {
                try {
                    return idempotencyKeyService.findIdempotencyKeys(customer.getId());
                } catch (Exception error) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<IdempotencyKey> idempotencyKey) {
                if (idempotencyKey != null) {
                    createChargeCard(idempotencyKey, savedOrder);
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    btnSubmitOrder.setEnabled(true);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * No stored keys lets the flow continue to the chosen processor's card lookup. Any stored key
     * means an earlier payment went through: the button comes back and the duplicate panel shows
     * the creation date of the first key in iteration order.
     */
    private void createChargeCard(Collection<IdempotencyKey> idempotencyKey, CustomerOrder savedOrder) {
        if (idempotencyKey.size() == 0) {
            if (isFenreTia) {
                findCardsFenreTia();
            } else {
                findStripeUserByCustomerID();
            }
        } else {
            circularProgressIndicator.hide();
            tv_submit_btn.setText(button_tv);
            btnSubmitOrder.setEnabled(true);
            lnDuplicateIdempotencykey.setVisibility(View.VISIBLE);
            IdempotencyKey key = (IdempotencyKey) idempotencyKey.toArray()[0];
            tvTitleDuplicate.setText(getResources().getString(R.string.you_have_already_made_successful) + " " + key.getCustomerDateCreated());
        }
    }

    /**
     * Fetches the customer's saved cards for this payment method from the second card processor.
     * One or more cards open the card book as a child dialog. None, or a failed request, opens the
     * pay-by-card dialog on the activity, given the total exactly as displayed.
     * commitAllowingStateLoss lets the dialog be added even if state has already been saved.
     */
    private void findCardsFenreTia() {
        FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, List<Card>>() {

            @Override
            protected List<Card> doInBackground(Void... params) {
                try {
                    return fenreTiaService.findCards(customer.getId(), paymentMethod.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Card> cards) {
                if (isDetached()) return;
                mProgressBar.hide();
                if (cards != null && cards.size() > 0) {
                    CardBookFenreTiaDialog cardBookDialog = new CardBookFenreTiaDialog(cards, shoppingCart, paymentMethod, customerOrder, customer, branch, 0, preOrderTimeSlot);
                    getChildFragmentManager().beginTransaction().add(cardBookDialog, "").commitAllowingStateLoss();

                } else {
                    PayByFenreTiaDialog payByFenreTiaDialog = new PayByFenreTiaDialog(shoppingCart, customer, paymentMethod, branch, tvTotal.getText().toString(), customerOrder, preOrderTimeSlot);
                    activity.getSupportFragmentManager().beginTransaction().add(payByFenreTiaDialog, "pay_by_card").commitAllowingStateLoss();
                }
            }

        }.execute();
    }

    /**
     * Looks up the Stripe user stored for the customer. A missing user or failed lookup falls
     * through to processStripeSCA with an empty list, which opens the new-card dialog.
     */
    private void findStripeUserByCustomerID() {
        StripeUserService stripeUserService = new StripeUserService();

        new AsyncTask<Void, Void, StripeUser>() {
            @Override
            protected StripeUser doInBackground(Void... params) {
                try {
                    return stripeUserService.findStripeUserByCustomerID(customer.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeUser stripeUser) {
                if (isDetached()) return;
                if (stripeUser != null) {
                    findStripeCustomer(stripeUser);
                } else {
                    try {
                        processStripeSCA(new LinkedList<com.selnenix.core.paymentgateway.stripe.model.PaymentMethod>(), "");
                    } catch (Exception e) {
                    }
                }
            }
        }.execute();
    }

    /**
     * Fetches the Stripe customer record for the stored id under this payment method. A result
     * without an id is treated like a missing customer, which leads to the new-card dialog.
     */
    private void findStripeCustomer(final StripeUser stripeUser) {
        StripeService stripeService = new StripeService();

        new AsyncTask<Void, Void, com.selnenix.core.paymentgateway.stripe.model.Customer>() {
            @Override
            protected com.selnenix.core.paymentgateway.stripe.model.Customer doInBackground(Void... params) {
                try {
                    return stripeService.findCustomer(stripeUser.getStripeCustomerId(), paymentMethod.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(com.selnenix.core.paymentgateway.stripe.model.Customer _customer) {
                if (isDetached()) return;
                if (_customer != null && _customer.getId() != null) {
                    findCustomerPaymentMethods(_customer.getId().toString());
                } else {
                    try {
                        processStripeSCA(new LinkedList<com.selnenix.core.paymentgateway.stripe.model.PaymentMethod>(), "");
                    } catch (Exception e) {
                    }
                }
            }
        }.execute();

    }

    /**
     * Lists the customer's saved Stripe payment methods. A failed request passes an empty list and
     * an empty customer id, so the new-card dialog opens instead of the card book.
     */
    private void findCustomerPaymentMethods(final String stripeCustomerId) {
        StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, List<com.selnenix.core.paymentgateway.stripe.model.PaymentMethod>>() {
            @Override
            protected List<com.selnenix.core.paymentgateway.stripe.model.PaymentMethod> doInBackground(Void... params) {
                try {
                    return stripeService.findPaymentMethods(stripeCustomerId, paymentMethod.getId(), null);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<com.selnenix.core.paymentgateway.stripe.model.PaymentMethod> _paymentMethods) {
                if (isDetached()) return;
                try {
                    if (_paymentMethods != null) {
                        processStripeSCA(_paymentMethods, stripeCustomerId);
                    } else {
                        processStripeSCA(new LinkedList<com.selnenix.core.paymentgateway.stripe.model.PaymentMethod>(), "");
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Ends the Stripe chain. The spinner stops and the label comes back. Saved payment methods
     * open the card book with the Stripe customer id, and an empty list opens the pay-by-Stripe
     * dialog with the displayed total. Both are child dialogs, and the submit button is re-enabled
     * one second later.
     */
    private void processStripeSCA(final List<com.selnenix.core.paymentgateway.stripe.model.PaymentMethod> _paymentMethods, final String stripeCustomerId) {
        circularProgressIndicator.hide();
        tv_submit_btn.setText(button_tv);
        try {
            if (_paymentMethods.size() > 0) {
                CardBookDialog cardBookDialog = new CardBookDialog(stripeCustomerId, _paymentMethods, shoppingCart, paymentMethod, customerOrder, customer, branch, 0, preOrderTimeSlot);
                cardBookDialog.show(getChildFragmentManager(), "");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        btnSubmitOrder.setEnabled(true);
                    }
                }, 1000);
            } else {
                PayByStripeDialog payByStripeDialog = new PayByStripeDialog(shoppingCart, customer, paymentMethod, branch, tvTotal.getText().toString(), customerOrder, preOrderTimeSlot);
                payByStripeDialog.show(getChildFragmentManager(), "");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        btnSubmitOrder.setEnabled(true);
                    }
                }, 1000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up orders already stored under this order's transaction id. An empty result continues
     * to the placed-orders check, and a non-empty one means the order was already submitted, so
     * the chain stops with an "order already" toast. A failed lookup restores the button and shows
     * a response error.
     */
    private void transIDExists(final boolean isPreOrderFlow) {
        CustomerOrderService customerOrderService = new CustomerOrderService();

        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.findCustomerOrders(customerOrder.getTransId(), customer);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> ordersWithTransId) {
                if (!isAdded()) return;
                if (ordersWithTransId != null) {
                    if (ordersWithTransId.isEmpty()) {
                        hasPlacedCustomerOrder(isPreOrderFlow);
                    } else {
                        circularProgressIndicator.hide();
                        tv_submit_btn.setText(button_tv);
                        btnSubmitOrder.setEnabled(true);
                        Toast.makeText(activity, getResources().getString(R.string.order_already), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    btnSubmitOrder.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * Asks whether the customer has placed orders before, for the first-order flag. A pre-order
     * that carries a reserved slot must confirm that slot first; every other case creates the
     * order at once.
     */
    private void hasPlacedCustomerOrder(final boolean isPreOrderFlow) {
        CustomerOrderService customerOrderService = new CustomerOrderService();

        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> placedOrders) {
                if (!isAdded()) return;
                if (placedOrders != null) {
                    if (isPreOrderFlow && preOrderTimeSlot != null) {
                        confirmPreOrderTimeSlot(customerOrder, !placedOrders.isEmpty());
                    } else {
                        createCustomerOrder(customerOrder, !placedOrders.isEmpty());
                    }
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    btnSubmitOrder.setEnabled(true);
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }

    /**
     * Confirms the reserved pre-order slot for the customer. True creates the order. False shows
     * the slot-unavailable alert, which leaves this dialog when acknowledged. A failed request
     * restores the button and shows a response error.
     */
    private void confirmPreOrderTimeSlot(final CustomerOrder customerOrder, final Boolean hasPlacedCustomerOrder) {
        PreOrderingService preOrderingService = new PreOrderingService();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean confirmed) {
                if (!isAdded()) return;
                if (confirmed != null) {
                    if (confirmed) {
                        createCustomerOrder(customerOrder, hasPlacedCustomerOrder);
                    } else {
                        circularProgressIndicator.hide();
                        tv_submit_btn.setText(button_tv);
                        showTimeSlotNotAvailableDialog();
                    }
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    btnSubmitOrder.setEnabled(true);
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * The alert cannot be cancelled, so the user must press OK. That resets the pre-order date and
     * time through the shared listener and closes this summary.
     */
    private void showTimeSlotNotAvailableDialog() {
        new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.time_slot_not_available_order)).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int in) {
                ResetPreOrderDateTimeListener.getIntance().resetPreOrderDateTime();
                dismiss();
            }
        }).create().show();
    }


    /**
     * Creates the order directly as PROCESSED, since no online payment follows for these payment
     * types. Dates, site, customer type, confirmation status and option resets follow the same
     * rules as the card version. The first-order flag is applied afterwards to the saved order in
     * getLastOrderDate rather than here.
     */
    private void createCustomerOrder(final CustomerOrder customerOrder, Boolean hasPlacedOrders) {
        final Boolean isFirstOrder = !hasPlacedOrders;
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PROCESSED");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
        Date d;
        d = new Date();
        try {
            d = simpleDateFormat.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        customerOrder.setOrderDate(simpleDateFormat.format(d).toString());
        customerOrder.setSitePreference("Android");
        customerOrder.setCustomerType("MEMBER");
        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus("PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }
        for (OrderItem item : customerOrder.getOrderItems()) {
            for (OrderItemOption orderItemOption : item.getOrderItemOptions()) {
                orderItemOption.setPurchaseSubTotal(BigDecimal.ZERO);
                orderItemOption.setQuantity(1);
            }
        }

        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.createCustomerOrder(customerOrder);
                } catch (Exception error) {
                    error.printStackTrace();
                    System.out.println("==========================================");
                    System.out.println("\nERROR: " + error.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder savedOrder) {
                // On success the saved order and first-order flag go to getLastOrderDate. A
                // failure re-enables the button and shows a toast. The toast is wrapped in try
                // because resources may be unavailable once the fragment has left its activity.
                if (isDetached()) return;
                if (savedOrder != null) {
                    getLastOrderDate(savedOrder, isFirstOrder);
                } else {
                    btnSubmitOrder.setEnabled(true);
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    try {
                        Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            }

        }.execute();
    }

    /**
     * Marks the saved order with the first-order flag, reattaches the cart items and makes it the
     * current order. It then fetches the customer's last order date at this branch. Only a
     * non-empty result opens the confirmation; an empty or failed result shows a response error.
     */
    private void getLastOrderDate(final CustomerOrder savedOrder, Boolean firstOrderStatus) {
        savedOrder.setFirstCustomerOrder(firstOrderStatus);
        savedOrder.setOrderItems(shoppingCart.getItems());
        customerOrder = savedOrder;
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {
            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> date) {
                if (date != null && date.size() > 0) {
                    if (isDetached()) return;
                    try {
                        goToOrderCofirmation(savedOrder);
                    } catch (Exception e) {
                    }
                    // The SMS step runs only for the six company ids listed here. All other
                    // companies go straight to the confirmation without messages.
                    if (activity.company.getId() == 48 || activity.company.getId() == 82 || activity.company.getId() == 68 || activity.company.getId() == 83 || activity.company.getId() == 100 || activity.company.getId() == 106) {
                        setSMS();
                    }

                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Phone numbers starting with "03" get a message whose wording depends on the order type:
     * delivery orders get the door-step text and all others the collection text. Both quote the
     * subtotal and order time. Any other number skips the customer and sends the customer-care
     * message saying the customer was not notified.
     */
    private void setSMS() {
        if (customerOrder.getCustomerPhone().startsWith("03")) {
            String customerSMS = "Thank you for ordering with " + activity.company.getName() + ". Your order of Rs. " + customerOrder.getSubTotal() + " has been received. Please collect your food " + customerOrder.getOrderTime() + ".";
            if (customerOrder.getOrderType().equalsIgnoreCase("DELIVERY")) {
                customerSMS = "Thank you for ordering with " + activity.company.getName() + ". Your order of Rs. " + customerOrder.getSubTotal() + " has been received. Your food will be delivered " + customerOrder.getOrderTime() + " at your door-step.";
            }
            sendSMS(customerSMS);
        } else {
            sendSMSToCustomerCareMessageNotSent();
        }
    }

    /**
     * The background step returns a Future, and onPostExecute calls get() on it, waiting for the
     * send result there. On success customer care is notified, and a branch phone containing "03"
     * may also get a notice. A false result sends the "not sent" message to customer care instead.
     */
    private void sendSMS(final String customerSMS) {
        MobilinkService mobilinkService = new MobilinkService();
        new AsyncTask<Void, Void, Future<Boolean>>() {
            @Override
            protected Future<Boolean> doInBackground(Void... params) {
                return mobilinkService.sendSMS(customerOrder.getCustomerPhone(), customerSMS);
            }

            @Override
            protected void onPostExecute(Future<Boolean> futureResult) {
                try {
                    Boolean smsResult = futureResult.get();
                    if (smsResult.booleanValue()) {
                        sendSMSToCustomerCare();
                        if (StringUtils.hasText(branch.getPhone()) && branch.getPhone().contains("03")) {
                            // Takes up to 12 characters starting at the first "03" in the branch
                            // phone. A notice goes out only when that slice contains a dash; the
                            // dashes are stripped first. A number written as four digits, a dash
                            // and seven digits therefore becomes eleven digits. A dash-free slice
                            // sends nothing to the branch.
                            String branchPhone = branch.getPhone().substring(branch.getPhone().indexOf("03"), Math.min(branch.getPhone().indexOf("03") + 12, branch.getPhone().length()));
                            if (branchPhone.contains("-")) {
                                branchPhone = branchPhone.replaceAll("-", "");
                                mobilinkService.sendSMS(branchPhone, "You have an order from SAMPLEEATS, please check your email or SampleEats Customer Care will call you shortly.");
                            }
                        }
                    } else {
                        sendSMSToCustomerCareMessageNotSent();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (ExecutionException e1) {
                    e1.printStackTrace();
                }
                return;
            }
        }.execute();
    }

    /**
     * Notifies the fixed customer-care number of the order with its branch and subtotal. The
     * result is ignored.
     */
    private void sendSMSToCustomerCare() {
        MobilinkService mobilinkService = new MobilinkService();
        new AsyncTask<Void, Void, Future<Boolean>>() {
            @Override
            protected Future<Boolean> doInBackground(Void... params) {
                return mobilinkService.sendSMS("03001234567", "Order for " + branch.getName() + " of Rs. " + customerOrder.getSubTotal() + " received, please follow the procedure immediately.");
            }

            @Override
            protected void onPostExecute(Future<Boolean> futureResult) {
            }
        }.execute();
    }

    /**
     * Same notice as sendSMSToCustomerCare, plus a note that the customer got no message. Used
     * when the customer's number fails the "03" test or the customer send returns false.
     */
    private void sendSMSToCustomerCareMessageNotSent() {
        MobilinkService mobilinkService = new MobilinkService();
        new AsyncTask<Void, Void, Future<Boolean>>() {
            @Override
            protected Future<Boolean> doInBackground(Void... params) {
                return mobilinkService.sendSMS("03001234567", "Order for " + branch.getName() + " of Rs. " + customerOrder.getSubTotal() + " received, please follow the procedure immediately. NOTE: message not sent to the customer.");
            }

            @Override
            protected void onPostExecute(Future<Boolean> futureResult) {
            }
        }.execute();
    }

    /**
     * PayPal entry that stops the spinner, then looks up orders under the transaction id. No
     * existing order leads to creating one, and an existing order skips creation and goes straight
     * to the idempotency-key check. A failed lookup shows the connection error panel.
     */
    private void transCheckIDExistsPayPal() {
        circularProgressIndicator.hide();
        tv_submit_btn.setText(button_tv);
        CustomerOrderService customerOrderService = new CustomerOrderService();

        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.findCustomerOrders(customerOrder.getTransId(), customer);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> ordersWithTransId) {
                if (isDetached()) return;
                if (ordersWithTransId != null) {
                    if (ordersWithTransId.isEmpty()) {
                        hasPlacedCustomerOrderPayPal();
                    } else {
                        findIdempotencyKeys();
                    }
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }

        }.execute();
    }

    /**
     * Computes the first-order flag for the PayPal path from the customer's earlier orders, then
     * creates the pending PayPal order. A failed request restores the label and shows a toast.
     */
    private void hasPlacedCustomerOrderPayPal() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.hasPlacedCustomerOrder(customer.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> placedOrders) {
                if (isDetached()) return;
                if (placedOrders != null) {
                    createCustomerOrderPaypal(customerOrder, !placedOrders.isEmpty());
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    /**
     * Saves the order as PENDING with the PayPal gateway, the branch-time order date, the
     * first-order flag and reset item options, before any charge. Only a successful save moves on
     * to the idempotency-key check.
     */
    private void createCustomerOrderPaypal(final CustomerOrder customerOrder, Boolean hasPlacedOrders) {
        final Boolean isFirstOrder = !hasPlacedOrders;
        customerOrder.setFirstCustomerOrder(isFirstOrder);
        customerOrder.setOrderItems(shoppingCart.getItems());
        customerOrder.setOrderStatus("PENDING");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
        Date d;
        d = new Date();
        try {
            d = simpleDateFormat.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        customerOrder.setOrderDate(simpleDateFormat.format(d).toString());
        customerOrder.setSitePreference("Android");
        customerOrder.setPaymentGateway("PayPal");
        customerOrder.setCustomerType("MEMBER");
        if (branch.getOrderConfirmationSetting().equals("ORDERCONFIRMATION")) {
            customerOrder.setOrderConfirmationStatus("PENDING");
        } else {
            customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
        }
        for (OrderItem item : customerOrder.getOrderItems()) {
            for (OrderItemOption orderItemOption : item.getOrderItemOptions()) {
                orderItemOption.setPurchaseSubTotal(BigDecimal.ZERO);
                orderItemOption.setQuantity(1);
            }
        }

        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... params) {
                try {
                    return customerOrderService.createCustomerOrder(customerOrder);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CustomerOrder savedOrder) {
                if (isDetached()) return;
                if (savedOrder != null) {
                    findIdempotencyKeys();
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }

        }.execute();
    }

    /**
     * Fetches idempotency keys stored for the customer before charging through PayPal. A failed
     * request shows the connection error panel with the checkout option.
     */
    private void findIdempotencyKeys() {
        IdempotencyKeyService idempotencyKeyService = new IdempotencyKeyService();
        new AsyncTask<Void, Void, Collection<IdempotencyKey>>() {

            @Override
            protected Collection<IdempotencyKey> doInBackground(Void... params) {
                try {
                    return idempotencyKeyService.findIdempotencyKeys(customer.getId());
                } catch (Exception error) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<IdempotencyKey> idempotencyKey) {
                if (isDetached()) return;
                if (idempotencyKey != null) {
                    createCharge(idempotencyKey);
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }
        }.execute();
    }

    /**
     * With no stored keys, a pre-order whose slot has an id confirms the slot before charging, and
     * any other order charges at once. Any stored key shows the duplicate panel with the first
     * key's creation date instead of charging.
     */
    private void createCharge(Collection<IdempotencyKey> idempotencyKey) {
        if (idempotencyKey.size() == 0) {
            if (preOrderTimeSlot != null && preOrderTimeSlot.getId() != null) {
                confirmPreOrderTimeSlotPaypal();
            } else {
                processThreadPaypal();
            }
        } else {
            circularProgressIndicator.hide();
            tv_submit_btn.setText(button_tv);
            lnDuplicateIdempotencykey.setVisibility(View.VISIBLE);
            IdempotencyKey key = (IdempotencyKey) idempotencyKey.toArray()[0];
            tvTitleDuplicate.setText(getResources().getString(R.string.you_have_already_made_successful) + " " + key.getCustomerDateCreated());
        }
    }

    /**
     * PayPal version of slot confirmation. True charges, false shows the slot-unavailable alert,
     * and a failed request shows a response error.
     */
    private void confirmPreOrderTimeSlotPaypal() {
        PreOrderingService preOrderingService = new PreOrderingService();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean confirmed) {
                if (isDetached()) return;
                if (confirmed != null) {
                    if (confirmed) {
                        processThreadPaypal();
                    } else {
                        circularProgressIndicator.hide();
                        tv_submit_btn.setText(button_tv);
                        showTimeSlotNotAvailableDialog();
                    }
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Builds the PayPal charge from the order subtotal, payment method, customer, transaction id,
     * order date, branch time zone and company currency. A new random UUID is generated as the
     * idempotency key on each call, so every attempt carries a different key. A "success" of true
     * continues to order verification. Otherwise the returned message, or a generic payment error
     * when it is empty, appears in the decline panel.
     */
    private void processThreadPaypal() {
        Charge paypalChargeRequest = new Charge();
        paypalChargeRequest.setAmount(customerOrder.getSubTotal());
        paypalChargeRequest.setPaymentMethodID(paymentMethod.getId());
        paypalChargeRequest.setCustomerID(customer.getId());
        paypalChargeRequest.setCustomerOrderID(customerOrder.getTransId());
        paypalChargeRequest.setDate(customerOrder.getOrderDate());
        paypalChargeRequest.setTimeZone(branch.getTimeZone());
        paypalChargeRequest.setIdempotencyKey(UUID.randomUUID().toString());
        paypalChargeRequest.setPaymentMethodNonce(paymentMethodNonce);
        paypalChargeRequest.setCurrency(Util.getCompanyCurrency(activity.company));
        paypalChargeRequest.setDeviceData("");


        PayPalService payPalService = new PayPalService();
        new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                try {
                    return payPalService.createTransaction(paypalChargeRequest);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                if (isDetached()) return;
                if (result != null) {
                    if ((Boolean) result.get("success") == true) {
                        transIDExistsSubmitPaypal();
                    } else {
                        circularProgressIndicator.hide();
                        tv_submit_btn.setText(button_tv);
                        String ErrorMsg = (String) result.get("message");
                        if (ErrorMsg.equals("")) {
                            ErrorMsg = getResources().getString(R.string.error_stripe_paymentsystem_error);
                        }
                        refreshGetApiFailed("Your card was declined for the following reason: " + ErrorMsg + "\nPlease try another payment method or another card", false);
                    }
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();


    }


    /**
     * After a successful charge the order must exist under its transaction id. If none is found,
     * the charge went through without a matching order, and the error panel's button is set to go
     * back home. A failed lookup offers going back to checkout instead.
     */
    private void transIDExistsSubmitPaypal() {
        CustomerOrderService customerOrderService = new CustomerOrderService();

        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.findCustomerOrders(customerOrder.getTransId(), customer);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> ordersWithTransId) {
                if (isDetached()) return;
                if (ordersWithTransId != null) {
                    if (!ordersWithTransId.isEmpty()) {
                        findByTransIdPaypal();
                    } else {
                        circularProgressIndicator.hide();
                        tv_submit_btn.setText(button_tv);
                        refreshGetApiFailed(getResources().getString(R.string.trans_id_unknown) + "\n " + getResources().getString(R.string.please_call_our), true);
                    }
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_connection_error), false);
                }
            }

        }.execute();
    }

    /**
     * Looks the order up again and continues with the first match. No match or a failed request
     * shows the problem message with the back-to-home option.
     */
    private void findByTransIdPaypal() {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {

            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.findCustomerOrders(customerOrder.getTransId(), customer);
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> ordersWithTransId) {
                if (isDetached()) return;
                if (ordersWithTransId != null && ordersWithTransId.size() > 0) {
                    final CustomerOrder firstCustomerOrder = (CustomerOrder) ordersWithTransId.toArray()[0];
                    sendOrderPaypal(firstCustomerOrder);
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    refreshGetApiFailed(getResources().getString(R.string.there_was_a_problems) + "\n " + getResources().getString(R.string.please_call_our), true);
                }
            }

        }.execute();
    }

    /**
     * Makes the fetched order current. A PENDING order becomes PROCESSED with a fresh order date
     * in branch time. Only a branch setting equal to AUTOCONFIRMED marks it autoconfirmed and
     * checks the last order date first; any other setting marks it PENDING and updates it
     * directly. An order no longer PENDING goes straight to the confirmation.
     */
    private void sendOrderPaypal(final CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
        if ("PENDING".equals(customerOrder.getOrderStatus())) {
            customerOrder.setOrderStatus("PROCESSED");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
            Date d;
            d = new Date();
            try {
                d = simpleDateFormat.parse(currentDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            customerOrder.setOrderDate(simpleDateFormat.format(d).toString());

            if (branch.getOrderConfirmationSetting().equals("AUTOCONFIRMED")) {
                customerOrder.setOrderConfirmationStatus("AUTOCONFIRMED");
                getLastOrderDatePaypal(customerOrder);
            } else {
                customerOrder.setOrderConfirmationStatus("PENDING");
                updateCustomerOrderOrderDateAndStatus(customerOrder);
            }
        } else {
            try {
                goToOrderCofirmation(customerOrder);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requires a non-empty last-order-date result before updating the order's date and status; an
     * empty or failed result shows a response error and stops.
     */
    private void getLastOrderDatePaypal(final CustomerOrder c_order) {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Collection<CustomerOrder>>() {
            @Override
            protected Collection<CustomerOrder> doInBackground(Void... params) {
                try {
                    return customerOrderService.getLastOrderDateByCustomerIdAndBranchId(customer.getId(), branch.getId());
                } catch (Exception error) {
                    error.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<CustomerOrder> date) {
                if (date != null && date.size() > 0) {
                    if (isDetached()) return;
                    updateCustomerOrderOrderDateAndStatus(c_order);
                } else {
                    circularProgressIndicator.hide();
                    tv_submit_btn.setText(button_tv);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Sends the new order date and status to the server. Any error is printed and ignored, so the
     * confirmation opens whether or not the update succeeded.
     */
    private void updateCustomerOrderOrderDateAndStatus(final CustomerOrder customerOrder) {
        CustomerOrderService customerOrderService = new CustomerOrderService();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    customerOrderService.updateCustomerOrderOrderDateAndStatus(customerOrder);
                } catch (Exception error) {
                    error.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void arg0) {
                if (isDetached()) return;
                try {
                    goToOrderCofirmation(customerOrder);
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Shows the order detail dialog on the activity's fragment manager, so it outlives this
     * dialog. After 500 ms, the flow dialogs found by tag and this one are dismissed. By then the
     * detail dialog's show transaction has been queued, and any failure during the dismissals is
     * ignored.
     */
    private void goToOrderCofirmation(final CustomerOrder c_order) {
        circularProgressIndicator.hide();
        tv_submit_btn.setText(button_tv);
        OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, c_order, customer, true);
        orderHistoryDetailDialog.show(activity.getSupportFragmentManager(), "");
        new Handler().postDelayed(() -> {
            try {
                Fragment fragmentStoreInfo = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment fragmentSelectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment fragmentStore = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment fragmentCheckout = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragmentStoreInfo != null) {
                    ((DialogFragment) fragmentStoreInfo).dismiss();
                }
                if (fragmentSelectStore != null) {
                    ((DialogFragment) fragmentSelectStore).dismiss();
                }
                if (fragmentStore != null) {
                    ((DialogFragment) fragmentStore).dismiss();
                }
                if (fragmentCheckout != null) {
                    ((DialogFragment) fragmentCheckout).dismiss();
                }
                if (fragmentOrderSummary != null) {
                    ((DialogFragment) fragmentOrderSummary).dismiss();
                }
                dismiss();
            } catch (Exception e) {
            }
        }, 500);
    }

    /**
     * Reveals the error panel with the given message. The backToHome value is stored in
     * blBackToHome and sets the try-again label: back to home unwinds every flow dialog, back to
     * checkout closes only the summary dialogs.
     */
    private void refreshGetApiFailed(String msg, boolean backToHome) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(msg);
        if (backToHome) {
            blBackToHome = true;
            tv_title_button.setText(getResources().getString(R.string.back_to_home));
        } else {
            blBackToHome = false;
            tv_title_button.setText(getResources().getString(R.string.back_to_checkout));
        }
    }

}
