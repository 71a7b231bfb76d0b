/*
 * Takes card details for an already built customer order, charges it through Stripe and then opens
 * an order detail screen. A pay tap starts a chain of steps: input checks in loadData, a fresh
 * branch fetch judged by setOpenStatuses, an optional pre-order slot confirmation, and a backend
 * payment intent. The SDK then creates a payment method and confirms the intent, and the outcome
 * arrives in onActivityResult. Each step either calls the next one or restores the pay button and
 * shows a message, mostly through refreshGetApiFailed. The Stripe instance built in confirmPayment
 * is shared with onActivityResult, so a confirmation must have started first; when the save-card
 * box is ticked, a separate background chain links the card to a Stripe customer after success.
 */
package evnelia.com.evnelia.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.stripe.model.PaymentIntent;
import com.selnenix.core.paymentgateway.stripe.model.SetupIntent;
import com.selnenix.core.paymentgateway.stripe.model.StripeUser;
import com.selnenix.core.paymentgateway.stripe.service.StripeService;
import com.selnenix.core.paymentgateway.stripe.service.StripeUserService;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.PreOrderingService;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ordertiger.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.ShippingInformation;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;
import com.stripe.android.view.ShippingInfoWidget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.listener.ResetPreOrderDateTimeListener;
import evnelia.com.evnelia.util.Util;

/**
 * Dialog fragment that handles its own clicks and closes the other checkout dialogs through the
 * activity's fragment manager by tag ("business_dialog", "select_store_dialog", "store_dialog",
 * "checkout_dialog", "order_summary"), so those tags must match the ones used when those dialogs
 * were shown.
 */
public class PayByStripeDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private CardMultilineWidget mCardMultilineWidget;
    private Token stripeToken;
    private int timesRefresh = 0;
    /**
     * Built in confirmPayment from the publishable key and read again in onActivityResult, so it
     * is only set once a payment confirmation has been started in this fragment instance.
     */
    private Stripe stripe;
    private WebView htmlWebView;
    private ShippingInfoWidget shippingInfoWidget;
    private TextView btnPay;
    private LinearLayout lnErrorMessage;
    private TextView tvErrorMessage;

    private TextView tvViewLastOrder, tvProcessOrder, tvTitleDuplicate;
    private Button tvTryAgain;
    private CustomerOrder customerOrder;
    private PaymentMethod paymentMethod;
    private StripeUser stripeUser;
    /**
     * True only when the payment method's require_billing_postal_code parameter is exactly "true";
     * loadData then also validates the billing widget, and confirmPayment attaches billing details
     * to the card.
     */
    private boolean shippingInformationEnable = false;
    private TextView tvContent;
    private Branch branch;
    private String totalPrice;
    /**
     * Set by refreshGetApiFailed; when true the try-again button closes the whole dialog chain
     * back to home, otherwise it closes only the order summary and this dialog.
     */
    private boolean blBackToHome = false;
    /**
     * stripePaymentMethodId holds the id of the payment method the SDK created in confirmPayment
     * and feeds the save-card chain; only stripeCustomerId receives the empty-string initializer.
     */
    private String stripePaymentMethodId, stripeCustomerId = "";
    private CircularProgressIndicator mProgressBar;
    /**
     * A non-null slot means the server must confirm the pre-order time before charging; see
     * setOpenStatuses and confirmPreOrderTimeSlotCard.
     */
    private PreOrderTimeSlot preOrderTimeSlot;
    private FirebaseAnalytics mFirebaseAnalytics;
    private CheckBox ckbSaveCard;
    private ShoppingCart shoppingCart;
    private Customer customer;
    private LinearLayout lnDuplicateIdempotencykey;

    /**
     * Used when no StripeUser is known, so stripeUser stays null; customerOrder, paymentMethod and
     * customer must be non-null because init and the payment steps read them without checks.
     */
    public PayByStripeDialog(ShoppingCart shoppingCart, Customer customer,
            PaymentMethod paymentMethod, Branch branch, String totalPrice,
            CustomerOrder customerOrder, PreOrderTimeSlot preOrderTimeSlot) {
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    /**
     * Same as the other constructor but also keeps the given StripeUser, which is saved and
     * restored along with the rest of the state.
     */
    public PayByStripeDialog(StripeUser stripeUser, ShoppingCart shoppingCart,
            Customer customer,
            PaymentMethod paymentMethod, Branch branch, String totalPrice,
            CustomerOrder customerOrder, PreOrderTimeSlot preOrderTimeSlot) {
        this.stripeUser = stripeUser;
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor; the fields are
     * then filled from the saved state in onCreate instead of through a constructor.
     */
    public PayByStripeDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key mirrors one written in onSaveInstanceState; a value saved as null comes back as
        // null because Gson returns null for a null JSON string. Without this restore a recreated
        // dialog would reach init with no customerOrder or paymentMethod.
        if (savedInstanceState != null) {
            Gson gson = Util.stateGson();
            stripeUser = gson.fromJson(savedInstanceState.getString("stripeUser"), StripeUser.class);
            shoppingCart = gson.fromJson(savedInstanceState.getString("shoppingCart"), ShoppingCart.class);
            customer = gson.fromJson(savedInstanceState.getString("customer"), Customer.class);
            paymentMethod = gson.fromJson(savedInstanceState.getString("paymentMethod"), PaymentMethod.class);
            branch = gson.fromJson(savedInstanceState.getString("branch"), Branch.class);
            totalPrice = savedInstanceState.getString("totalPrice");
            customerOrder = gson.fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
            preOrderTimeSlot = gson.fromJson(savedInstanceState.getString("preOrderTimeSlot"), PreOrderTimeSlot.class);
        }
        // Applies the app's full theme to the dialog; setStyle must run before the dialog is
        // created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Model objects are stored as JSON strings with the same Gson setup that onCreate reads
        // them with, so both methods must change together when a new piece of state is added.
        Gson gson = Util.stateGson();
        outState.putString("stripeUser", gson.toJson(stripeUser));
        outState.putString("shoppingCart", gson.toJson(shoppingCart));
        outState.putString("customer", gson.toJson(customer));
        outState.putString("paymentMethod", gson.toJson(paymentMethod));
        outState.putString("branch", gson.toJson(branch));
        outState.putString("totalPrice", totalPrice);
        outState.putString("customerOrder", gson.toJson(customerOrder));
        outState.putString("preOrderTimeSlot", gson.toJson(preOrderTimeSlot));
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
        // getDialog can be null, so the fade animation is applied only when a dialog window
        // exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // init formats prices with activity.company, so the host is expected to be MainActivity;
        // analytics is only set up when an activity is present, which is why
        // logAddPaymentInfoFirebaseEvent checks mFirebaseAnalytics for null.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        View view = inflater.inflate(R.layout.dialog_pay_by_stripe, container, false);
        // init must run after inflation because it looks up views in this layout and reads
        // paymentMethod, customerOrder and customer to set them up.
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        mCardMultilineWidget = view.findViewById(R.id.card_multiline_widget);
        shippingInfoWidget = view.findViewById(R.id.billing_address_widget);
        btnPay = view.findViewById(R.id.tv_pay_btn);
        lnErrorMessage = view.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = view.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        tvViewLastOrder = view.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = view.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = view.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = view.findViewById(R.id.tv_try_again);
        mProgressBar = view.findViewById(R.id.au_linear_progress);
        // The indicator starts hidden and is shown only while a payment attempt is running.
        mProgressBar.hide();
        ckbSaveCard = view.findViewById(R.id.ckb_save_card);
        // The label is the pay-now text plus the formatted order subtotal; the same expression is
        // rebuilt whenever an attempt ends and the button is re-enabled, because checkBranchOpen
        // blanks the label while working.
        btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                activity.company, customerOrder.getSubTotal()) + ")");
        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        btnPay.setOnClickListener(this);
        // Scans the integration parameters for require_billing_postal_code and stops at the first
        // match; with no integration, no parameter list or no match, requiredAddres stays "" and
        // the billing widget is hidden.
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        String requiredAddres = "";
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam paymentMethodIntegrationParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (paymentMethodIntegrationParam.getKey().equals("require_billing_postal_code")) {
                    requiredAddres = paymentMethodIntegrationParam.getValue();
                    break;
                }
            }
        }
        // Only the exact lowercase string "true" turns billing entry on; values such as "TRUE" or
        // "1" leave it off.
        if (requiredAddres.equals("true")) {
            shippingInfoWidget.setVisibility(View.VISIBLE);
            shippingInformationEnable = true;
            // City, state and phone are hidden in the billing widget; city and state are also
            // passed as null in the prefilled address below.
            List<String> lstString = new ArrayList<>();
            lstString.add("city");
            lstString.add("state");
            lstString.add("phone");
            shippingInfoWidget.setHiddenFields(lstString);
            String address1 = "";
            String address2 = "";
            String postCode = "";
            // Prefills from the order's own address first and falls back to the customer's default
            // address only when the order has no address or no field list. Field names are matched
            // ignoring case, and a later field with the same name overwrites an earlier one.
            if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields() != null) {
                for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                    if (customerOrderAddressField.getFieldName().equalsIgnoreCase("addressline1")) {
                        address1 = customerOrderAddressField.getFieldValue();
                    }
                    if (customerOrderAddressField.getFieldName().equalsIgnoreCase("addressline2")) {
                        address2 = customerOrderAddressField.getFieldValue();
                    }
                    if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                        postCode = customerOrderAddressField.getFieldValue();
                    }
                }
            } else if (customer != null && customer.getAddresses() != null) {
                for (Address address : customer.getAddresses()) {
                    // Null addresses are skipped; the first address marked as default is the one
                    // used.
                    if (address != null && address.getIsDefault()) {
                        if (address.getAddressFields() != null) {
                            for (AddressField addressField : address.getAddressFields()) {
                                if (addressField.getFieldName().equalsIgnoreCase("addressline1")) {
                                    address1 = addressField.getFieldValue();
                                }
                                if (addressField.getFieldName().equalsIgnoreCase("addressline2")) {
                                    address2 = addressField.getFieldValue();
                                }
                                if (addressField.getFieldName().equalsIgnoreCase("postcode")) {
                                    postCode = addressField.getFieldValue();
                                }
                            }
                        }
                        // Stops at the first default address even when it has no fields, in which
                        // case the prefilled values stay empty.
                        break;
                    }
                }
            }
            // City and state are null, the country comes from the company locale rather than from
            // the address fields, and the two address lines and postcode come from the scan above.
            com.stripe.android.model.Address address = new com.stripe.android.model.Address(null, activity.company.getCompanyLocale().getCountry(), address1, address2, postCode, null);
            // The name is first and last name joined by a space, with a missing part turned into
            // an empty string; for example, first "Ann" and last null give "Ann ". customer must
            // be non-null here.
            ShippingInformation shippingInformation = new ShippingInformation(address, (customer.getFirstName() != null ? customer.getFirstName() : "") + " " + (customer.getLastName() != null ? customer.getLastName() : ""), null);
            shippingInfoWidget.populateShippingInfo(shippingInformation);
        } else {
            shippingInfoWidget.setVisibility(View.GONE);
            shippingInformationEnable = false;
        }
    }

    @Override
    public void onClick(View view) {
        // The back arrow closes only this dialog and leaves the checkout dialogs beneath it open.
        if (view == imgBack) {
            this.dismiss();
        } else if (view == tvTryAgain) {
            // In back-to-checkout mode, closing the order summary and this dialog returns the user
            // to the checkout dialog beneath them.
            if (!blBackToHome) {
                Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (orderSummaryDialog != null) {
                    ((DialogFragment) orderSummaryDialog).dismiss();
                }
                this.dismiss();
            } else {
                Fragment businessDialog = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storedialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (businessDialog != null) {
                    ((DialogFragment) businessDialog).dismiss();
                }
                if (selectStoreDialog != null) {
                    ((DialogFragment) selectStoreDialog).dismiss();
                }
                if (storedialog != null) {
                    ((DialogFragment) storedialog).dismiss();
                }
                if (checkoutDialog != null) {
                    ((DialogFragment) checkoutDialog).dismiss();
                }
                if (orderSummaryDialog != null) {
                    ((DialogFragment) orderSummaryDialog).dismiss();
                }
                this.dismiss();
            }
        } else if (view == btnPay) {
            // hideSoftInputFromWindow needs a window token from a view in the window that owns the
            // keyboard, and the card widget supplies one.
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // hide the keyboard
            inputManager.hideSoftInputFromWindow(mCardMultilineWidget.getWindowToken(), 0);
            // loadData decides whether an attempt starts; the button is disabled only later, in
            // checkBranchOpen, so rejected input leaves it usable.
            loadData();
        } else if (view == tvViewLastOrder) {
            // Closes the same chain as back-to-home mode and then shows the order history dialog
            // on the activity's fragment manager rather than on this dialog's.
            Fragment businessDialog = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
            Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment storedialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
            if (businessDialog != null) {
                ((DialogFragment) businessDialog).dismiss();
            }
            if (selectStoreDialog != null) {
                ((DialogFragment) selectStoreDialog).dismiss();
            }
            if (storedialog != null) {
                ((DialogFragment) storedialog).dismiss();
            }
            if (checkoutDialog != null) {
                ((DialogFragment) checkoutDialog).dismiss();
            }
            if (orderSummaryDialog != null) {
                ((DialogFragment) orderSummaryDialog).dismiss();
            }
            this.dismiss();
            OrdersDialog ordersDialog = new OrdersDialog(customer, true, 0);
            ordersDialog.show(activity.getSupportFragmentManager(), "order_history");
        }
    }

    private void loadData() {
        // getCard returns null when the widget does not hold a complete, valid card, so nothing is
        // sent and a toast is shown instead.
        if (mCardMultilineWidget.getCard() == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data),
                    Toast.LENGTH_LONG).show();
        } else {
            // With billing entry on, all billing fields must validate; a failure there shows the
            // same invalid-card message as a bad card.
            if (shippingInformationEnable) {
                if (shippingInfoWidget.validateAllFields()) {
                    checkBranchOpen();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                checkBranchOpen();
            }
        }
    }

    private void checkBranchOpen() {
        // Shows progress and disables and blanks the pay button, so further taps are ignored until
        // the attempt ends; each path that ends it below restores the label and re-enables the
        // button.
        mProgressBar.show();
        btnPay.setText("");
        btnPay.setEnabled(false);
        BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                try {
                    // Fetches the branch again instead of using the copy passed in, so its status
                    // and hours are current at payment time; any exception becomes null.
                    return newBranchService.findBranchByID(false, branch.getId(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Branch newBranch) {
                // The result arrives on the main thread, possibly after the dialog has closed;
                // getResources throws on a fragment that is no longer attached, so nothing is done
                // then.
                if (!isAdded()) {
                    return;
                }
                // A null branch means the request failed, so the attempt ends with a
                // response-error toast.
                if (newBranch != null) {
                    setOpenStatuses(newBranch);
                } else {
                    mProgressBar.hide();
                    btnPay.setEnabled(true);
                    btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                            activity.company, customerOrder.getSubTotal()) + ")");
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void setOpenStatuses(Branch newBranch) {
        // Both flags are computed for the order's own type: "NOW" for ordering right away and
        // "LATER" for pre-ordering.
        boolean deliveryOpen = Util.canOrderWithOrderType(newBranch, customerOrder.getOrderType(), "NOW");
        boolean deliveryPreOrderOpen = Util.canOrderWithOrderType(newBranch, customerOrder.getOrderType(), "LATER");
        // The branch must be active, online and not archived before any timing check; otherwise
        // the user gets the not-accepting-orders toast.
        if (newBranch.isActive() && !newBranch.isOffline() && !newBranch.isArchive()) {
            // Immediate orders need the NOW flag and pre-orders need the LATER flag. For example,
            // a pre-order with LATER open and a chosen slot goes to confirmPreOrderTimeSlotCard,
            // the same pre-order with no slot goes straight to createPaymentIntent, and an
            // immediate order with only LATER open gets the closed toast.
            if (deliveryOpen && !customerOrder.isPreOrdered()) {
                createPaymentIntent();
            } else if (deliveryPreOrderOpen && customerOrder.isPreOrdered()) {
                if (preOrderTimeSlot != null) {
                    confirmPreOrderTimeSlotCard();
                } else {
                    createPaymentIntent();
                }
            } else {
                mProgressBar.hide();
                btnPay.setEnabled(true);
                btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                        activity.company, customerOrder.getSubTotal()) + ")");
                Toast.makeText(activity, getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
            }
        } else {
            mProgressBar.hide();
            btnPay.setEnabled(true);
            btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                    activity.company, customerOrder.getSubTotal()) + ")");
            Toast.makeText(activity, getResources().getString(R.string.text_not_accepting_orders), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmPreOrderTimeSlotCard() {
        PreOrderingService preOrderingService = new PreOrderingService();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Asks the server whether the chosen slot can still be taken for this
                    // customer; an exception yields null, which is handled differently from a
                    // plain false.
                    return preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (!isAdded()) {
                    return;
                }
                // There are three outcomes: true continues to the payment intent, false shows the
                // slot-unavailable dialog, and null, a failed request, shows the generic payment
                // error panel.
                if (aBoolean != null) {
                    if (aBoolean) {
                        createPaymentIntent();
                    } else {
                        mProgressBar.hide();
                        btnPay.setEnabled(true);
                        btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                                activity.company, customerOrder.getSubTotal()) + ")");
                        showTimeSlotNotAvailableDialog();
                    }
                } else {
                    mProgressBar.hide();
                    btnPay.setEnabled(true);
                    btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                            activity.company, customerOrder.getSubTotal()) + ")");
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    private void showTimeSlotNotAvailableDialog() {
        // The alert cannot be cancelled, so the user must press OK; that closes the order summary,
        // clears the chosen pre-order date and time, and closes this dialog so a new slot can be
        // picked.
        new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.time_slot_not_available_order))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                                if (orderSummaryDialog != null) {
                                    ((DialogFragment) orderSummaryDialog).dismiss();
                                }
                                //reset datetime pre order
                                ResetPreOrderDateTimeListener.getIntance().resetPreOrderDateTime();
                                // This dismiss belongs to the enclosing fragment and closes the
                                // payment dialog, not the alert.
                                dismiss();
                            }
                        }).create().show();
    }

    private void createPaymentIntent() {
        // The amount is sent in the currency's minor units as a whole-number string, which is why
        // the subtotal is multiplied by 100.
        BigDecimal subTotal = customerOrder.getSubTotal();
        subTotal = subTotal.multiply(new BigDecimal("100"));
        subTotal.setScale(0, RoundingMode.UP);
        final PaymentIntent paymentIntent = new PaymentIntent();
        // toBigInteger drops any fraction; for example, a subtotal of 12.50 times 100 gives
        // 1250.00, which is sent as "1250".
        paymentIntent.setAmount(String.valueOf(subTotal.toBigInteger()));
        // The intent carries the order date, the app's payment method id, the customer id and the
        // order's transaction id, which tie the charge to this order.
        paymentIntent.setDate(customerOrder.getOrderDate());
        paymentIntent.setPaymentMethodID(paymentMethod.getId());
        paymentIntent.setCustomerID(customerOrder.getCustomerId());
        paymentIntent.setCustomerOrderID(customerOrder.getTransId());
        StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, ResponseEntity<PaymentIntent>>() {
            @Override
            protected ResponseEntity<PaymentIntent> doInBackground(Void... voids) {
                try {
                    // The backend creates the intent and returns it with a client secret, which
                    // confirmPayment needs to confirm the payment through the SDK.
                    return stripeService.createPaymentIntent(paymentIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ResponseEntity<PaymentIntent> responseEntity) {
                if (!isAdded()) {
                    return;
                }
                if (responseEntity != null) {
                    PaymentIntent paymentIntentResponse = responseEntity.getBody();
                    // Continues only with a body that carries a client secret; a missing body, a
                    // missing secret or a failed request all show the generic payment error.
                    if (paymentIntentResponse != null && paymentIntentResponse.getClientSecret() != null) {
                        confirmPayment(paymentIntentResponse);
                    } else {
                        mProgressBar.hide();
                        btnPay.setEnabled(true);
                        btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                                activity.company, customerOrder.getSubTotal()) + ")");
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    mProgressBar.hide();
                    btnPay.setEnabled(true);
                    btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                            activity.company, customerOrder.getSubTotal()) + ")");
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    private void confirmPayment(final PaymentIntent paymentIntentResponse) {
        // Reads public_api_key from the integration parameters; the loop has no break, so the last
        // matching parameter wins, and with no match the key stays null.
        String stripePublicApiKey = null;
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam paymentMethodIntegrationParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (paymentMethodIntegrationParam.getKey().equals("public_api_key")) {
                    stripePublicApiKey = paymentMethodIntegrationParam.getValue();
                }
            }
        }
        // Sets the SDK's process-wide configuration to this payment method's key right before the
        // Stripe instance reads it back, so the charge uses the key of the method in hand.
        PaymentConfiguration.init(
                activity,
                stripePublicApiKey
        );
        stripe = new Stripe(
                activity,
                PaymentConfiguration.getInstance(activity).getPublishableKey()
        );
        // The card is read from the widget again here; loadData already checked that it was
        // non-null when pay was tapped.
        PaymentMethodCreateParams.Card card = mCardMultilineWidget.getCard().toPaymentMethodParamsCard();
        // Address and name come from the billing widget when it returns them; email and phone stay
        // null.
        com.stripe.android.model.PaymentMethod.BillingDetails billingDetails = new com.stripe.android.model.PaymentMethod.BillingDetails(
                shippingInfoWidget.getShippingInformation() != null && shippingInfoWidget.getShippingInformation().getAddress() != null ?
                        shippingInfoWidget.getShippingInformation().getAddress() : null,
                null, shippingInfoWidget.getShippingInformation() != null && shippingInfoWidget.getShippingInformation().getName() != null ?
                shippingInfoWidget.getShippingInformation().getName() : null,
                null
        );
        // Billing details are attached only when billing entry is on; otherwise only the card goes
        // to Stripe.
        PaymentMethodCreateParams params = PaymentMethodCreateParams.create(
                card,
                shippingInformationEnable ? billingDetails : null
        );
        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization =
                new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder().build();
        // Configures 3D Secure 2 authentication process-wide, with default UI customization and
        // the timeout below, before the payment is confirmed, so any challenge screen uses these
        // settings.
        PaymentAuthConfig.init(
                new PaymentAuthConfig.Builder().set3ds2Config(
                        new PaymentAuthConfig.Stripe3ds2Config.Builder()
                                .setTimeout(5)
                                .setUiCustomization(uiCustomization)
                                .build()
                ).build()
        );
        // The first SDK step turns the card into a Stripe payment method; the intent is confirmed
        // with it only if that step succeeds.
        stripe.createPaymentMethod(params, new ApiResultCallback<com.stripe.android.model.PaymentMethod>() {
            @Override
            public void onSuccess(@NonNull com.stripe.android.model.PaymentMethod result) {
                // The id is kept for the save-card chain, which starts only after a successful
                // confirmation.
                stripePaymentMethodId = result.id;
                ConfirmPaymentIntentParams confirmPaymentIntentParams =
                        ConfirmPaymentIntentParams.createWithPaymentMethodId(
                                result.id, paymentIntentResponse.getClientSecret(),
                                "yourapp://post-authentication-return-url");
                // Passing this fragment makes the SDK deliver the confirmation result, including
                // the result of any authentication step, to this fragment's onActivityResult.
                stripe.confirmPayment(PayByStripeDialog.this, confirmPaymentIntentParams);
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Creating the payment method failed, so the attempt ends here with the generic
                // payment error.
                mProgressBar.hide();
                btnPay.setEnabled(true);
                btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                        activity.company, customerOrder.getSubTotal()) + ")");
                refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handle the result of stripe.confirmPayment
        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(@NonNull PaymentIntentResult result) {
                com.stripe.android.model.PaymentIntent paymentIntent = result.getIntent();
                StripeIntent.Status status = paymentIntent.getStatus();
                // A RequiresCapture status, meaning authorised and awaiting capture, is handled
                // the same as Succeeded: the order counts as paid.
                if (status == StripeIntent.Status.Succeeded || status == StripeIntent.Status.RequiresCapture) {
                    // Payment completed successfully
                    if (ckbSaveCard.isChecked()) {
                        // The save-card chain starts in the background and runs on its own; the
                        // confirmation screen opens without waiting for it.
                        createSetupIntent();
                    }
                    // This passes the field customerOrder, which the method's parameter of the
                    // same name then shadows.
                    goToOrderCofirmation(customerOrder);
                } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                    // Payment failed, allow retrying using a different payment method
                    mProgressBar.hide();
                    // RequiresPaymentMethod means this card was not accepted; the restored button
                    // lets the user change the card and tap pay again.
                    btnPay.setEnabled(true);
                    btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                            activity.company, customerOrder.getSubTotal()) + ")");
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                } else {
                    // Any other status ends the attempt with the generic payment error.
                    mProgressBar.hide();
                    btnPay.setEnabled(true);
                    btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                            activity.company, customerOrder.getSubTotal()) + ")");
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Payment request failed; map the Stripe error code to a message
                mProgressBar.hide();
                // The attempt is over, so the pay button is restored before the error code is
                // mapped to a message.
                btnPay.setEnabled(true);
                btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                        activity.company, customerOrder.getSubTotal()) + ")");
                // The exception is serialized to JSON with a plain Gson instance, and its "cause"
                // object is read; the message shown depends on that object's "code" member.
                Gson gson = new Gson();
                JsonElement jsonElement = gson.fromJson(gson.toJson(e), JsonElement.class);
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                JsonObject causeObject = jsonObject.getAsJsonObject("cause");
                if (causeObject != null && causeObject.get("code") != null) {
                    // toString on the code keeps the JSON quotes, which replace strips; for
                    // example, the quoted "card_declined" becomes card_declined and selects
                    // R.string.card_declined. Most codes map to a string resource of the same
                    // name.
                    if (causeObject.get("code").toString().replace("\"", "").equals("account_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_already_exists), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("account_country_invalid_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_country_invalid_address), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("account_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_invalid), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("account_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_number_invalid), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("alipay_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.alipay_upgrade_required), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("amount_too_large")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_large), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("amount_too_small")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_small), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.api_key_expired), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("authentication_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.authentication_required), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("balance_insufficient")) {
                        refreshGetApiFailed(getResources().getString(R.string.balance_insufficient), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("bank_account_declined")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_declined), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("bank_account_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_exists), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("bank_account_unusable")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unusable), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("bank_account_unverified")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unverified), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("bank_account_verification_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_verification_failed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("bitcoin_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.bitcoin_upgrade_required), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("card_declined")) {
                        refreshGetApiFailed(getResources().getString(R.string.card_declined), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("charge_already_captured")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_captured), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("charge_already_refunded")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_refunded), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("charge_disputed")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_disputed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("charge_exceeds_source_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_exceeds_source_limit), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("charge_expired_for_capture")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_expired_for_capture), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("charge_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_invalid_parameter), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("country_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.country_unsupported), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("coupon_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.coupon_expired), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("customer_max_subscriptions")) {
                        refreshGetApiFailed(getResources().getString(R.string.customer_max_subscriptions), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("email_invalid")) {
                        // This code maps to a resource with a stripe_ prefix rather than one with
                        // the bare code name.
                        refreshGetApiFailed(getResources().getString(R.string.stripe_email_invalid), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("expired_card")) {
                        refreshGetApiFailed(getResources().getString(R.string.expired_card), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("idempotency_key_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.idempotency_key_in_use), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("incorrect_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_address), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("incorrect_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_cvc), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("incorrect_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_number), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("incorrect_zip")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_zip), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("instant_payouts_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.instant_payouts_unsupported), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invalid_card_type")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_card_type), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invalid_charge_amount")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_charge_amount), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invalid_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_cvc), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invalid_expiry_month")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_month), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invalid_expiry_year")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_year), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invalid_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_number), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invalid_source_usage")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_source_usage), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invoice_no_customer_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_customer_line_items), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invoice_no_subscription_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_subscription_line_items), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invoice_not_editable")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_not_editable), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invoice_payment_intent_requires_action")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_payment_intent_requires_action), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("invoice_upcoming_none")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_upcoming_none), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("livemode_mismatch")) {
                        refreshGetApiFailed(getResources().getString(R.string.livemode_mismatch), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("lock_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.lock_timeout), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.missing), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("not_allowed_on_standard_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.not_allowed_on_standard_account), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_creation_failed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("order_required_settings")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_required_settings), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("order_status_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_status_invalid), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("order_upstream_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_upstream_timeout), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("out_of_inventory")) {
                        refreshGetApiFailed(getResources().getString(R.string.out_of_inventory), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("parameter_invalid_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_empty), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("parameter_invalid_integer")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_integer), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("parameter_invalid_string_blank")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_blank), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("parameter_invalid_string_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_empty), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("parameter_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_missing), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("parameter_unknown")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_unknown), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("parameters_exclusive")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameters_exclusive), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payment_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_authentication_failure), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payment_intent_incompatible_payment_method")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_incompatible_payment_method), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payment_intent_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_invalid_parameter), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payment_intent_payment_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_payment_attempt_failed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payment_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_unexpected_state), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payment_method_unactivated")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unactivated), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payment_method_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unexpected_state), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("payouts_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payouts_not_allowed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("platform_api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.platform_api_key_expired), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("postal_code_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.postal_code_invalid), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("processing_error")) {
                        refreshGetApiFailed(getResources().getString(R.string.processing_error), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("product_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.product_inactive), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("rate_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.rate_limit), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("resource_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_already_exists), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("resource_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_missing), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("routing_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.routing_number_invalid), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("secret_key_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.secret_key_required), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("sepa_unsupported_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.sepa_unsupported_account), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("setup_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_attempt_failed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("setup_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_authentication_failure), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("setup_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_unexpected_state), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("shipping_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.shipping_calculation_failed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("sku_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.sku_inactive), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("state_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.state_unsupported), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("tax_id_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.tax_id_invalid), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("taxes_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.taxes_calculation_failed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("testmode_charges_only")) {
                        refreshGetApiFailed(getResources().getString(R.string.testmode_charges_only), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("tls_version_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.tls_version_unsupported), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("token_already_used")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_already_used), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("token_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_in_use), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("transfers_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.transfers_not_allowed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("upstream_order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.upstream_order_creation_failed), false);
                    } else if (causeObject.get("code").toString().replace("\"", "").equals("url_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.url_invalid), false);
                    } else {
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    // Without a cause object or a code there is nothing to map, so the generic
                    // message is shown.
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        });
    }

    private void goToOrderCofirmation(CustomerOrder customerOrder) {
        // The button is restored even on success, so it shows its normal label during the 500 ms
        // before this dialog closes.
        mProgressBar.hide();
        btnPay.setEnabled(true);
        btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity,
                activity.company, customerOrder.getSubTotal()) + ")");
        OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
        // commitAllowingStateLoss lets the detail dialog be added even after the activity has
        // saved its state, at the cost of that transaction not being restored if the activity is
        // recreated.
        activity.getSupportFragmentManager().beginTransaction()
                .add(orderHistoryDetailDialog, "order_detail")
                .commitAllowingStateLoss();
        // The no-argument Handler binds to the calling thread's looper, so the delayed closing
        // runs on the thread that delivered the payment result.
        Handler handler = new Handler();
        // After 500 ms the checkout chain and this dialog are closed, leaving the newly added
        // order detail dialog on top.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment businessDialog = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment selectStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryDialog = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (businessDialog != null) {
                    ((DialogFragment) businessDialog).dismiss();
                }
                if (selectStoreDialog != null) {
                    ((DialogFragment) selectStoreDialog).dismiss();
                }
                if (storeDialog != null) {
                    ((DialogFragment) storeDialog).dismiss();
                }
                if (checkoutDialog != null) {
                    ((DialogFragment) checkoutDialog).dismiss();
                }
                if (orderSummaryDialog != null) {
                    ((DialogFragment) orderSummaryDialog).dismiss();
                }
                dismiss();
            }
        }, 500);
    }

    private void createSetupIntent() {
        StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, ResponseEntity<SetupIntent>>() {
            @Override
            protected ResponseEntity<SetupIntent> doInBackground(Void... voids) {
                try {
                    // Asks the backend for a setup intent for this payment method; any non-null
                    // response moves on, and null silently stops the save-card chain.
                    return stripeService.createSetupIntent(paymentMethod.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ResponseEntity<SetupIntent> responseEntity) {
                // These save-card steps return early only once the fragment is detached; none of
                // them updates the UI.
                if (isDetached()) {
                    return;
                }
                if (responseEntity != null) {
                    SetupIntent setupIntent = new SetupIntent();
                    // Continues with the Stripe payment method id recorded in confirmPayment when
                    // the card was turned into a payment method.
                    findStripeUserByCustomerID(stripePaymentMethodId);
                }
            }
        }.execute();
    }

    public void findStripeUserByCustomerID(final String stripePaymentMethodId) {
        StripeUserService stripeUserService = new StripeUserService();
        new AsyncTask<Void, Void, StripeUser>() {
            @Override
            protected StripeUser doInBackground(Void... voids) {
                try {
                    // Looks up the stored link between this app customer and a Stripe customer.
                    return stripeUserService.findStripeUserByCustomerID(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeUser stripeUser) {
                if (isDetached()) {
                    return;
                }
                // hasText requires a non-null id with at least one non-whitespace character;
                // otherwise null is passed on, and findStripePaymentMethod then creates a new
                // Stripe customer.
                if (stripeUser != null && StringUtils.hasText(stripeUser.getStripeCustomerId())) {
                    findStripePaymentMethod(stripePaymentMethodId, paymentMethod.getId(), stripeUser.getStripeCustomerId());
                } else {
                    findStripePaymentMethod(stripePaymentMethodId, paymentMethod.getId(), null);
                }
            }
        }.execute();
    }

    private void findStripePaymentMethod(final String stripePaymentMethodId, final int paymentMethodID, final String stripeCustomerId) {
        StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, com.selnenix.core.paymentgateway.stripe.model.PaymentMethod>() {
            @Override
            protected com.selnenix.core.paymentgateway.stripe.model.PaymentMethod doInBackground(Void... voids) {
                try {
                    // Fetches the new Stripe payment method's details through the backend; null
                    // ends the save-card chain without a message.
                    return stripeService.findPaymentMethod(stripePaymentMethodId, paymentMethodID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(com.selnenix.core.paymentgateway.stripe.model.PaymentMethod paymentMethodStripe) {
                if (isDetached()) {
                    return;
                }
                // With a known Stripe customer the card is attached directly; without one, a
                // customer is created first, linked to the app customer, and the card is attached
                // after that.
                if (paymentMethodStripe != null) {
                    if (stripeCustomerId != null) {
                        createStripeCustomerPaymentMethod(paymentMethodStripe, stripeCustomerId);
                    } else {
                        createStripeCustomer(paymentMethodStripe);
                    }
                }
            }
        }.execute();
    }

    private void createStripeCustomer(final com.selnenix.core.paymentgateway.stripe.model.PaymentMethod paymentMethodStripe) {
        final com.selnenix.core.paymentgateway.stripe.model.Customer stripeCustomer = new com.selnenix.core.paymentgateway.stripe.model.Customer();
        // The new Stripe customer gets the app customer's email and this payment method's id.
        stripeCustomer.setEmail(customer.getEmail());
        stripeCustomer.setPaymentMethodID(paymentMethod.getId());
        StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, com.selnenix.core.paymentgateway.stripe.model.Customer>() {
            @Override
            protected com.selnenix.core.paymentgateway.stripe.model.Customer doInBackground(Void... voids) {
                try {
                    return stripeService.createCustomer(stripeCustomer);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(com.selnenix.core.paymentgateway.stripe.model.Customer stripeCustomer) {
                if (isDetached()) {
                    return;
                }
                // Continues only when the created customer has an id, which becomes the Stripe
                // customer id stored in the link record.
                if (stripeCustomer != null && stripeCustomer.getId() != null) {
                    createStripeUser(customer, stripeCustomer.getId(), paymentMethodStripe);
                }
            }
        }.execute();
    }

    /**
     * The customer parameter shadows the field; the caller passes the field itself.
     */
    private void createStripeUser(Customer customer, final String stripeCustomerId, final com.selnenix.core.paymentgateway.stripe.model.PaymentMethod paymentMethodStripe) {
        final StripeUser stripeUser = new StripeUser();
        // The record pairs the app customer id with the Stripe customer id, which
        // findStripeUserByCustomerID finds on later payments so no second Stripe customer is
        // created.
        stripeUser.setCustomerId(customer.getId());
        stripeUser.setStripeCustomerId(stripeCustomerId);
        StripeUserService stripeUserService = new StripeUserService();
        new AsyncTask<Void, Void, StripeUser>() {
            @Override
            protected StripeUser doInBackground(Void... voids) {
                try {
                    return stripeUserService.createStripeUser(stripeUser);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(StripeUser stripeUser) {
                if (isDetached()) {
                    return;
                }
                // The card is attached to the new Stripe customer only after the link record has
                // been stored.
                if (stripeUser != null) {
                    createStripeCustomerPaymentMethod(paymentMethodStripe, stripeCustomerId);
                }
            }
        }.execute();
    }

    private void createStripeCustomerPaymentMethod(final com.selnenix.core.paymentgateway.stripe.model.PaymentMethod stripePaymentMethod, final String stripeCustomerId) {
        // The passed object is changed in place so that the backend knows which app payment method
        // it belongs to when the card is attached to stripeCustomerId.
        stripePaymentMethod.setPaymentMethodID(paymentMethod.getId());
        StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, com.selnenix.core.paymentgateway.stripe.model.PaymentMethod>() {
            @Override
            protected com.selnenix.core.paymentgateway.stripe.model.PaymentMethod doInBackground(Void... voids) {
                try {
                    return stripeService.createPaymentMethod(stripeCustomerId, stripePaymentMethod);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(com.selnenix.core.paymentgateway.stripe.model.PaymentMethod paymentMethodStripe) {
                if (isDetached()) {
                    return;
                }

            }
        }.execute();
    }

    /**
     * Logs the added-payment-info app event with its success parameter set to 1 or 0.
     */
    private void logAddPaymentInfoEvent(boolean success) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle addPaymentInfoParams = new Bundle();
        addPaymentInfoParams.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, success ? 1 : 0);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, addPaymentInfoParams);
    }

    private void logAddPaymentInfoFirebaseEvent(boolean success) {
        Bundle addPaymentInfoParams = new Bundle();
        // The Firebase event carries its own add_payment_info_success parameter with the same 1 or
        // 0 value.
        addPaymentInfoParams.putInt("add_payment_info_success", success ? 1 : 0);
        // mFirebaseAnalytics is null when onCreateView ran without an activity, and the event is
        // then dropped.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, addPaymentInfoParams);
        }
    }

    private void refreshGetApiFailed(String message, boolean isCompanyInactive) {
        // Shows the error panel with the given message; nothing in this class hides the panel
        // again, so it stays up until the dialog closes.
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
        // isCompanyInactive sets the try-again behaviour: true switches to back-to-home, which
        // makes onClick close the whole checkout chain, and false switches to back-to-checkout.
        if (isCompanyInactive) {
            blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));
        } else {
            blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }
}
