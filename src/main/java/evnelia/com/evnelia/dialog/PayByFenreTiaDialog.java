/*
 * Collects card and billing-address input in a dialog and pays for an existing customer order
 * through a card gateway that uses 3-D Secure. Tapping pay validates the card and address widgets,
 * then runs a chain of asynchronous steps: re-fetch the branch to check it is open, optionally
 * confirm a pre-order time slot, tokenize the card, start 3-D Secure with the card BIN, request a
 * challenge payload, run a challenge when one is required, look up the resulting authentication,
 * and finally authorize the payment. One progress dialog opened in checkBranchOpen stays up across
 * the whole chain. Each failure branch cancels it and then shows either a toast or the inline
 * error panel. Gateway credentials read in initFenreTia are used both by the SDK client and by the
 * REST calls made through FenreTiaService, and a successful payment opens the order detail dialog
 * and closes the checkout dialogs.
 */
package evnelia.com.evnelia.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.selnenix.core.model.CustomerOrderAddress;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.fenretia.model.Authentication;
import com.selnenix.core.paymentgateway.fenretia.model.AuthenticationIdResponse;
import com.selnenix.core.paymentgateway.fenretia.model.AuthenticationResponse;
import com.selnenix.core.paymentgateway.fenretia.model.Authorization;
import com.selnenix.core.paymentgateway.fenretia.service.FenreTiaService;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.PreOrderingService;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.fenretia.Environment;
import com.fenretia.FenretiaApiClient;
import com.fenretia.customervault.CustomerVaultCallback;
import com.fenretia.customervault.CustomerVaultService;
import com.fenretia.customervault.data.BillingAddress;
import com.fenretia.customervault.data.CardExpiry;
import com.fenretia.customervault.data.SingleUseToken;
import com.fenretia.customervault.data.SingleUseTokenParams;
import com.fenretia.threedsecure.ChallengeResolution;
import com.fenretia.threedsecure.ThreeDSChallengeCallback;
import com.fenretia.threedsecure.ThreeDSStartCallback;
import com.fenretia.threedsecure.ThreeDSecureError;
import com.fenretia.threedsecure.ThreeDSecureService;
import com.fenretia.threedsecure.data.ChallengeResult;
import com.stripe.android.model.Card;
import com.stripe.android.model.ShippingInformation;
import com.stripe.android.view.CardMultilineWidget;
import com.stripe.android.view.ShippingInfoWidget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.listener.ResetPreOrderDateTimeListener;
import evnelia.com.evnelia.util.Util;

/**
 * Dialog fragment that owns the payment views, the gateway services and the order context, and
 * handles every click itself through onClick.
 */
public class PayByFenreTiaDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code handed to the challenge resolution in challenge3ds and matched in
     * onActivityResult to recognise the challenge result.
     */
    public static final int REQUEST_CHALLENGE = 100;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private CardMultilineWidget mCardMultilineWidget;
    private ShippingInfoWidget shippingInfoWidget;
    private Button btnPay;
    private TextView tvErrorMessage, tvViewLastOrder, tvProcessOrder, tvTitleDuplicate;
    private Button tvTryAgain;
    private LinearLayout lnErrorMessage, lnDuplicateIdempotencykey;
    private CustomerVaultService customerVaultService;
    private ThreeDSecureService threeDSecureService;
    /**
     * Token returned by createPaymentIntent's success callback; authorizationFenreTia reads its
     * payment token and billing zip and country, so it must be set before authorization runs.
     */
    private SingleUseToken singleUseToken;
    private final String EXTRA_AUTHENTICATION_ID = "com.fenretia.threedsecure.EXTRA_AUTHENTICATION_ID";
    /**
     * Created and shown in checkBranchOpen; every later step assumes it exists and cancels it on
     * failure or when the payment completes.
     */
    private ProgressDialog mProgressBar;
    private CheckBox ckbSaveCard;
    /**
     * Set to true in init because the billing widget is always shown; loadData validates the
     * address only while this is true.
     */
    private boolean shippingInformationEnable = false;
    /**
     * Set by refreshGetApiFailed and read in onClick to decide whether the try-again button
     * returns to checkout or closes every checkout dialog.
     */
    private boolean blBackToHome = false;
    /**
     * Gateway credentials start empty and are filled by initFenreTia from the payment method's
     * integration params; a key that is absent leaves its value empty.
     */
    private String apiKey = "";
    private String apiPassword = "";
    private String accountNumber = "";
    /**
     * Any environment value other than exactly "TEST", including the empty default, makes the
     * client use the live environment.
     */
    private String environment = "";

    private ShoppingCart shoppingCart;
    private Customer customer;
    private Branch branch;
    private com.selnenix.core.model.PaymentMethod paymentMethod;
    private WebView htmlWebView;
    private String totalPrice;
    private CustomerOrder customerOrder;
    private PreOrderTimeSlot preOrderTimeSlot;

    /**
     * No-argument constructor used when the system re-creates the fragment; in that case the order
     * context comes from the saved state in onCreate.
     */
    public PayByFenreTiaDialog() {
    }

    /**
     * Stores the order context for the payment; the pay label and every amount come from
     * customerOrder.getSubTotal(), while totalPrice is only saved and restored.
     */
    public PayByFenreTiaDialog(ShoppingCart shoppingCart, Customer customer, com.selnenix.core.model.PaymentMethod paymentMethod, Branch branch, String totalPrice, CustomerOrder customerOrder, PreOrderTimeSlot preOrderTimeSlot) {
        this.shoppingCart = shoppingCart;
        this.customer = customer;
        this.branch = branch;
        this.totalPrice = totalPrice;
        this.customerOrder = customerOrder;
        this.paymentMethod = paymentMethod;
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation each object is rebuilt from the JSON written by onSaveInstanceState under
        // the same keys, using the same Gson configuration so both directions match.
        if (savedInstanceState != null) {
            Gson gson = Util.stateGson();
            shoppingCart = gson.fromJson(savedInstanceState.getString("shoppingCart"), ShoppingCart.class);
            customer = gson.fromJson(savedInstanceState.getString("customer"), Customer.class);
            paymentMethod = gson.fromJson(savedInstanceState.getString("paymentMethod"), com.selnenix.core.model.PaymentMethod.class);
            branch = gson.fromJson(savedInstanceState.getString("branch"), Branch.class);
            totalPrice = savedInstanceState.getString("totalPrice");
            customerOrder = gson.fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
            preOrderTimeSlot = gson.fromJson(savedInstanceState.getString("preOrderTimeSlot"), PreOrderTimeSlot.class);
        }
        // The dialog style is applied in onCreate so that it is in place before the dialog window
        // is created.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Each model object is written as a JSON string so it survives re-creation; a null field
        // becomes the JSON text "null" and reads back as null.
        super.onSaveInstanceState(outState);
        Gson gson = Util.stateGson();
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
        // The window exists only once the dialog has been created, so the fade animation is set
        // here and skipped when no dialog is attached.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a MainActivity; it serves as the context for the 3-D Secure service and
        // supplies the company used for currency and country, so it is assigned before
        // initFenreTia runs.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            // Analytics stays null when no activity is attached, which is why
            // logAddPaymentInfoFirebaseEvent checks it before logging.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        // Builds the gateway services before the views exist, so they are ready by the time the
        // pay button can be tapped.
        initFenreTia();

        View view = inflater.inflate(R.layout.dialog_pay_by_fenretia, container, false);
        init(view);
        return view;
    }

    /**
     * Scans the integration params for the four credential keys; keys are compared
     * case-sensitively and a later duplicate key overwrites the earlier value.
     */
    private void initFenreTia() {
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam integrationParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (integrationParam.getKey().equals("sdk_api_username")) {
                    apiKey = integrationParam.getValue();
                }
                if (integrationParam.getKey().equals("sdk_api_password")) {
                    apiPassword = integrationParam.getValue();
                }
                if (integrationParam.getKey().equals("account_number")) {
                    accountNumber = integrationParam.getValue();
                }
                if (integrationParam.getKey().equals("environment")) {
                    environment = integrationParam.getValue();
                }
            }
        }

        // The same client configuration is shared by the vault and 3-D Secure services. For
        // example environment "TEST" selects TEST, while "test" or "" selects LIVE because the
        // check is a case-sensitive equals.
        final FenretiaApiClient apiClient = new FenretiaApiClient.Builder()
                .withApiKey(apiKey)
                .withApiSecret(apiPassword)
                .withAccountId(accountNumber)
                .withEnvironment(environment.equals("TEST") ? Environment.TEST : Environment.LIVE)
                .withHttpLoggingEnabled(false)
                .build();

        customerVaultService = new CustomerVaultService.Builder()
                .withApiClient(apiClient)
                .build();

        // The 3-D Secure service needs the activity as context, which is why this builder runs
        // after activity is assigned in onCreateView.
        threeDSecureService = new ThreeDSecureService.Builder()
                .withContext(activity)
                .withApiClient(apiClient)
                .build();
    }

    /**
     * Binds the views, labels the pay button, wires the click handlers and pre-fills the billing
     * widget from the order or customer address.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        mCardMultilineWidget = view.findViewById(R.id.card_multiline_widget);
        shippingInfoWidget = view.findViewById(R.id.billing_address_widget);
        btnPay = view.findViewById(R.id.btn_pay_now);
        lnErrorMessage = view.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = view.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        tvViewLastOrder = view.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = (TextView) view.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = view.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = view.findViewById(R.id.tv_try_again);
        ckbSaveCard = (CheckBox) view.findViewById(R.id.ckb_save_card);

        // The label is the pay-now string followed by the formatted order subtotal in parentheses,
        // using the company's currency formatting.
        btnPay.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal()) + ")");

        // All clickable views share this fragment as their listener, and onClick tells them apart
        // by identity.
        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        btnPay.setOnClickListener(this);
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam integrationParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (integrationParam.getKey().equals("require_billing_postal_code")) {
                    integrationParam.getValue();
                    break;
                }
            }
        }
        // The billing widget is always shown with the phone field hidden, and the flag makes
        // loadData validate its fields.
        shippingInfoWidget.setVisibility(View.VISIBLE);
        shippingInformationEnable = true;
        List<String> lstHiddenFields = new ArrayList<>();
        lstHiddenFields.add("phone");
        shippingInfoWidget.setHiddenFields(lstHiddenFields);

        // The order's own address fields take precedence; the customer's default address is used
        // only when the order has no address or no field list. Names match case-insensitively and
        // missing fields stay empty.
        String addressline1 = "", addressline2 = "", postcode = "";
        if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields() != null) {
            for (CustomerOrderAddressField field : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                if (field.getFieldName().equalsIgnoreCase("addressline1")) {
                    addressline1 = field.getFieldValue();
                }
                if (field.getFieldName().equalsIgnoreCase("addressline2")) {
                    addressline2 = field.getFieldValue();
                }
                if (field.getFieldName().equalsIgnoreCase("postcode")) {
                    postcode = field.getFieldValue();
                }
            }
        } else if (customer != null && customer.getAddresses() != null) {
            for (Address address : customer.getAddresses()) {
                // Only the first address marked default is used; the break below stops the search
                // even when that address has no fields.
                if (address != null && address.getIsDefault()) {
                    if (address.getAddressFields() != null) {
                        for (AddressField field : address.getAddressFields()) {
                            if (field.getFieldName().equalsIgnoreCase("addressline1")) {
                                addressline1 = field.getFieldValue();
                            }
                            if (field.getFieldName().equalsIgnoreCase("addressline2")) {
                                addressline2 = field.getFieldValue();
                            }
                            if (field.getFieldName().equalsIgnoreCase("postcode")) {
                                postcode = field.getFieldValue();
                            }
                        }
                    }
                    break;
                }
            }
        }

        // The country comes from the company locale, while city and state are left null for the
        // user to fill in.
        com.stripe.android.model.Address address = new com.stripe.android.model.Address(null, activity.company.getCompanyLocale().getCountry(), addressline1, addressline2, postcode, null);
        // The name joins first and last with a space, replacing a missing part with empty; for
        // example first "Ann" with no last name gives "Ann ".
        ShippingInformation shippingInformation = new ShippingInformation(address, (customer.getFirstName() != null ? customer.getFirstName() : "") + " " + (customer.getLastName() != null ? customer.getLastName() : ""), null);
        shippingInfoWidget.populateShippingInfo(shippingInformation);
    }

    /**
     * Dispatches clicks by comparing the view with the stored references, so only these five views
     * trigger any action.
     */
    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();
        } else if (view == tvTryAgain) {
            // In the back-to-checkout case only the order summary and this dialog close, leaving
            // the earlier checkout dialogs open.
            if (!blBackToHome) {
                if (activity.getSupportFragmentManager().findFragmentByTag("order_summary") != null) {
                    DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                    fragment.dismiss();
                }
                dismiss();
            } else {
                // In the back-to-home case every known checkout dialog is looked up by tag and
                // dismissed, then this one.
                Fragment businessFragment = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment selectStoreFragment = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeFragment = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (businessFragment != null) {
                    DialogFragment fragment = (DialogFragment) businessFragment;
                    fragment.dismiss();
                }
                if (selectStoreFragment != null) {
                    DialogFragment fragment = (DialogFragment) selectStoreFragment;
                    fragment.dismiss();
                }
                if (storeFragment != null) {
                    DialogFragment fragment = (DialogFragment) storeFragment;
                    fragment.dismiss();
                }
                if (checkoutFragment != null) {
                    DialogFragment fragment = (DialogFragment) checkoutFragment;
                    fragment.dismiss();
                }
                if (orderSummaryFragment != null) {
                    DialogFragment fragment = (DialogFragment) orderSummaryFragment;
                    fragment.dismiss();
                }
                dismiss();
            }
        } else if (view == btnPay) {
            // Hides the soft keyboard attached to the card widget's window before validation and
            // the network steps start.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCardMultilineWidget.getWindowToken(), 0);
            loadData();
        } else if (view == tvViewLastOrder) {
            // Closes the same set of checkout dialogs as back-to-home, then opens the order
            // history list for the customer.
            Fragment businessFragment = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
            Fragment selectStoreFragment = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment storeFragment = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
            if (businessFragment != null) {
                DialogFragment fragment = (DialogFragment) businessFragment;
                fragment.dismiss();
            }
            if (selectStoreFragment != null) {
                DialogFragment fragment = (DialogFragment) selectStoreFragment;
                fragment.dismiss();
            }
            if (storeFragment != null) {
                DialogFragment fragment = (DialogFragment) storeFragment;
                fragment.dismiss();
            }
            if (checkoutFragment != null) {
                DialogFragment fragment = (DialogFragment) checkoutFragment;
                fragment.dismiss();
            }
            if (orderSummaryFragment != null) {
                DialogFragment fragment = (DialogFragment) orderSummaryFragment;
                fragment.dismiss();
            }
            dismiss();
            new OrdersDialog(customer, true, 0).show(activity.getSupportFragmentManager(), "order_history");
        }
    }

    /**
     * Validates the input before anything is sent; getCard yields null when the entered card data
     * is incomplete or invalid.
     */
    private void loadData() {
        Card card = mCardMultilineWidget.getCard();

        if (card == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid billing address shows the same invalid-card-data message as an invalid card.
        if (shippingInformationEnable) {
            if (!shippingInfoWidget.validateAllFields()) {
                Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The branch check is the first network step; it opens the progress dialog that the rest
        // of the chain relies on.
        checkBranchOpen();
    }

    /**
     * Shows a non-cancelable progress dialog, then fetches the branch off the main thread and
     * continues with setOpenStatuses on the result.
     */
    private void checkBranchOpen() {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                Branch newBranch = null;
                try {
                    // Any exception is printed and turns into a null result, which onPostExecute
                    // reports with a toast instead of continuing.
                    newBranch = newBranchService.findBranchByID(false, branch.getId(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return newBranch;
            }

            @Override
            protected void onPostExecute(Branch newBranch) {
                if (newBranch != null) {
                    setOpenStatuses(newBranch);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Chooses the next step from the freshly loaded branch and the order type. For example, a
     * pre-ordered order at an active branch that allows LATER ordering goes to slot confirmation
     * when a slot is set and straight to payment when none is set; if that branch only allows NOW
     * ordering, the closed message is shown.
     */
    private void setOpenStatuses(Branch newBranch) {
        boolean orderTypeForNow = Util.canOrderWithOrderType(newBranch, customerOrder.getOrderType(), "NOW");
        boolean orderTypeForLater = Util.canOrderWithOrderType(newBranch, customerOrder.getOrderType(), "LATER");
        // A branch that is inactive, offline or archived rejects the order before the
        // ordering-time rules are checked.
        if (newBranch.isActive() && !newBranch.isOffline() && !newBranch.isArchive()) {
            if (orderTypeForNow && !customerOrder.isPreOrdered()) {
                createPaymentIntent();
            } else if (orderTypeForLater && customerOrder.isPreOrdered()) {
                if (preOrderTimeSlot != null) {
                    confirmPreOrderTimeSlotCard();
                } else {
                    createPaymentIntent();
                }
            } else {
                mProgressBar.cancel();
                Toast.makeText(activity, getResources().getString(R.string.store_restaurant_closed), Toast.LENGTH_SHORT).show();
            }
        } else {
            mProgressBar.cancel();
            Toast.makeText(activity, getResources().getString(R.string.text_not_accepting_orders), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms the pre-order slot in the background: true continues to payment, false shows the
     * slot-unavailable dialog, and null from an exception shows the error panel.
     */
    private void confirmPreOrderTimeSlotCard() {
        final PreOrderingService preOrderingService = new PreOrderingService();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Boolean value = null;
                try {
                    value = preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            }

            @Override
            protected void onPostExecute(Boolean value) {
                if (value != null) {
                    if (value) {
                        createPaymentIntent();
                    } else {
                        mProgressBar.cancel();
                        showTimeSlotNotAvailableDialog();
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * The non-cancelable alert's OK button closes the order summary, resets the chosen pre-order
     * date and time through the listener singleton, and dismisses this dialog.
     */
    private void showTimeSlotNotAvailableDialog() {
        new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.time_slot_not_available_order))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = activity.getSupportFragmentManager()
                                .findFragmentByTag("order_summary");
                        if (fragment != null) {
                            DialogFragment mDialog = (DialogFragment) fragment;
                            mDialog.dismiss();
                        }
                        ResetPreOrderDateTimeListener.getIntance().resetPreOrderDateTime();
                        dismiss();
                    }
                }).create().show();
    }

    /**
     * Reads the card and billing info from the widgets again and turns them into a single-use
     * token; a missing card or missing shipping info ends the chain with the error panel.
     */
    private void createPaymentIntent() {
        Card cardToSave = mCardMultilineWidget.getCard();
        ShippingInformation shippingInformation = shippingInfoWidget.getShippingInformation();
        if (cardToSave != null && shippingInformation != null) {
            // Missing values become empty strings or zero, for example a missing expiry month
            // becomes 0, and the holder name is always sent empty.
            SingleUseTokenParams params = new SingleUseTokenParams.Builder()
                    .withCard(new SingleUseTokenParams.Card.Builder()
                            .withHolderName("")
                            .withCardNumber(cardToSave.getNumber() != null ? cardToSave.getNumber() : "")
                            .withCvv(cardToSave.getCvc())
                            .withCardExpiry(new CardExpiry.Builder()
                                    .withMonth(cardToSave.getExpMonth() != null ? cardToSave.getExpMonth() : 0)
                                    .withYear(cardToSave.getExpYear() != null ? cardToSave.getExpYear() : 0)
                                    .build())
                            .withBillingAddress(new BillingAddress.Builder()
                                    .onStreet(shippingInformation.getAddress() != null && shippingInformation.getAddress().getLine1() != null ? shippingInformation.getAddress().getLine1() : "")
                                    .onStreet2(shippingInformation.getAddress() != null && shippingInformation.getAddress().getLine2() != null ? shippingInformation.getAddress().getLine2() : "")
                                    .inCity(shippingInformation.getAddress() != null && shippingInformation.getAddress().getCity() != null ? shippingInformation.getAddress().getCity() : "")
                                    .inCountry(shippingInformation.getAddress() != null && shippingInformation.getAddress().getCountry() != null ? shippingInformation.getAddress().getCountry() : "")
                                    .inState(shippingInformation.getAddress() != null && shippingInformation.getAddress().getState() != null ? shippingInformation.getAddress().getState() : "")
                                    .withZip(shippingInformation.getAddress() != null && shippingInformation.getAddress().getPostalCode() != null ? shippingInformation.getAddress().getPostalCode() : "")
                                    .build())
                            .build())
                    .build();

            // On success the token is stored before 3-D Secure starts, because authorization later
            // reads it from the field; on error the gateway message is shown.
            customerVaultService.createSingleUseToken(params, new CustomerVaultCallback<SingleUseToken>() {
                @Override public void onError(com.fenretia.common.Error error) {
                    mProgressBar.cancel();
                    refreshGetApiFailed(error.getMessage(), false);
                }

                @Override public void onSuccess(SingleUseToken singleUseToken) {
                    PayByFenreTiaDialog.this.singleUseToken = singleUseToken;
                    start3ds(cardToSave);
                }
            });
        } else {
            mProgressBar.cancel();
            refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
        }
    }

    /**
     * Starts 3-D Secure with the card BIN and passes the returned device fingerprint to the
     * challenge-payload request.
     */
    private void start3ds(final Card card) {
        threeDSecureService.start(getCardBin(card), new ThreeDSStartCallback() {
            @Override
            public void onSuccess(String deviceFingerprintId) {
                getChallengePayload(card, deviceFingerprintId);
            }

            @Override
            public void onError(ThreeDSecureError error) {
                mProgressBar.cancel();
                refreshGetApiFailed(error.getDisplayMessage(), false);
            }
        });
    }

    private void getChallengePayload(final Card card, final String deviceFingerprintId) {
        // Converts the subtotal to minor units by multiplying by 100 and truncating with intValue:
        // 12.50 gives 1250, and 12.345 gives 1234.
        final Integer amount = customerOrder.getSubTotal().multiply(new BigDecimal("100")).intValue();
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, AuthenticationResponse>() {
            @Override
            protected AuthenticationResponse doInBackground(Void... voids) {
                AuthenticationResponse value = null;
                try {
                    // The request sends the credentials, the amount, the company currency, the
                    // fingerprint and the raw card number and expiry; an exception yields null.
                    value = fenreTiaService.getChallengePayload(apiKey, apiPassword, accountNumber, amount.toString(), Util.getCompanyCurrency(activity.company), deviceFingerprintId, card.getNumber(), card.getExpMonth(), card.getExpYear());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            }

            @Override
            protected void onPostExecute(AuthenticationResponse value) {
                if (value != null) {
                    // A COMPLETED status skips the challenge and goes straight to authorization;
                    // otherwise a non-empty challenge payload is required, and without one the
                    // chain ends with the error panel.
                    if (value.getStatus().equals("COMPLETED")) {
                        authorizationFenreTia();
                    } else {
                        if (value.getSdkChallengePayload() != null && !value.getSdkChallengePayload().isEmpty()) {
                            challenge3ds(value.getSdkChallengePayload());
                        } else {
                            mProgressBar.cancel();
                            refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                        }
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * Runs the challenge; the resolution starts an activity for result through this fragment, so
     * the outcome arrives in onActivityResult under REQUEST_CHALLENGE.
     */
    private void challenge3ds(String sdkChallengePayload) {
        threeDSecureService.challenge(activity, sdkChallengePayload, new ThreeDSChallengeCallback() {
            @Override
            public void onSuccess(ChallengeResolution challengeResolution) {
                challengeResolution.startForResult(PayByFenreTiaDialog.this, REQUEST_CHALLENGE);
            }

            @Override
            public void onError(ThreeDSecureError error) {
                mProgressBar.cancel();
                refreshGetApiFailed(error.getDisplayMessage(), false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored; a successful challenge passes its authentication id to
        // the lookup, and any other outcome ends the chain.
        if (requestCode == REQUEST_CHALLENGE) {
            ChallengeResult result = ChallengeResult.fromIntent(data);
            if (result.isSuccessful()) {
                authenticationsLookup(result.getAuthenticationId());
            } else {
                mProgressBar.cancel();
                refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
            }
        }
    }

    /**
     * Looks up the challenge's authentication with the same credentials; only a COMPLETED status
     * proceeds to authorization.
     */
    private void authenticationsLookup(final String authenticationId) {
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, AuthenticationIdResponse>() {
            @Override
            protected AuthenticationIdResponse doInBackground(Void... voids) {
                AuthenticationIdResponse value = null;
                try {
                    value = fenreTiaService.authenticationsLookup(apiKey, apiPassword, accountNumber, authenticationId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            }

            @Override
            protected void onPostExecute(AuthenticationIdResponse value) {
                if (value != null) {
                    if (value.getStatus().equals("COMPLETED")) {
                        authorizationFenreTia();
                    } else {
                        mProgressBar.cancel();
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    private void authenticationFenreTia(final Card card, final String deviceFingerprintId) {
        final BigDecimal amount = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
        amount.setScale(0, BigDecimal.ROUND_UP);
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Authentication>() {
            @Override
            protected Authentication doInBackground(Void... voids) {
                Authentication value = null;
                try {
                    value = fenreTiaService.authentication("", amount, customer.getId(), customerOrder.getId(), paymentMethod.getId(),
                            customerOrder.getTransId(), card.getId(), deviceFingerprintId, Util.getCompanyCurrency(activity.company));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            }

            @Override
            protected void onPostExecute(Authentication value) {
                if (value != null) {
                    if (value.getStatus().equals("COMPLETED")) {
                        goToOrderCofirmation(customerOrder);
                    } else {
                        mProgressBar.cancel();
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * Authorizes the payment with the stored single-use token, the customer and order ids, the
     * device IP, the save-card choice and the token's billing zip and country.
     */
    private void authorizationFenreTia() {
        // The amount is the subtotal in minor units as a BigDecimal; for example 12.50 becomes
        // 1250.00.
        final BigDecimal amount = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
        amount.setScale(0, BigDecimal.ROUND_UP);
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Authorization>() {
            @Override
            protected Authorization doInBackground(Void... voids) {
                Authorization value = null;
                try {
                    // ckbSaveCard.isChecked() is read on the background thread as the save-card
                    // flag; an exception yields null, which is reported as a payment error.
                    value = fenreTiaService.auths(singleUseToken.getPaymentToken(), amount, customer.getId(), Util.getIPAddress(true),
                            customerOrder.getId(), paymentMethod.getId(), ckbSaveCard.isChecked(),
                            customerOrder.getTransId(), singleUseToken.getBillingAddress().getZip(), singleUseToken.getBillingAddress().getCountry());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            }

            @Override
            protected void onPostExecute(Authorization value) {
                if (value != null) {
                    // Only a COMPLETED status counts as a paid order and leads to the
                    // confirmation; any other status shows the generic payment error.
                    if (value.getStatus().equals("COMPLETED")) {
                        goToOrderCofirmation(customerOrder);
                    } else {
                        mProgressBar.cancel();
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * Ends the chain: cancels the progress dialog, adds the order detail dialog with an empty tag
     * while allowing state loss, then closes the checkout dialogs.
     */
    private void goToOrderCofirmation(CustomerOrder customerOrder) {
        mProgressBar.cancel();
        OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
        activity.getSupportFragmentManager().beginTransaction().add(orderHistoryDetailDialog, "").commitAllowingStateLoss();
        // The 500 ms delay lets the detail dialog appear before the checkout dialogs and this one
        // are dismissed underneath it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Fragment businessFragment = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment selectStoreFragment = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment storeFragment = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment checkoutFragment = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment orderSummaryFragment = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (businessFragment != null) {
                    DialogFragment fragment = (DialogFragment) businessFragment;
                    fragment.dismiss();
                }
                if (selectStoreFragment != null) {
                    DialogFragment fragment = (DialogFragment) selectStoreFragment;
                    fragment.dismiss();
                }
                if (storeFragment != null) {
                    DialogFragment fragment = (DialogFragment) storeFragment;
                    fragment.dismiss();
                }
                if (checkoutFragment != null) {
                    DialogFragment fragment = (DialogFragment) checkoutFragment;
                    fragment.dismiss();
                }
                if (orderSummaryFragment != null) {
                    DialogFragment fragment = (DialogFragment) orderSummaryFragment;
                    fragment.dismiss();
                }
                dismiss();
            }

        }, 500);
    }

    /**
     * Reports the add-payment-info app event with fb_success set to 1 on success and 0 otherwise.
     */
    private void logAddPaymentInfoEvent(boolean isSuccess) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle parameters = new Bundle();
        parameters.putInt("fb_success", isSuccess ? 1 : 0);
        logger.logEvent("fb_mobile_add_payment_info", parameters);
    }

    /**
     * Reports the standard add-payment-info analytics event with 1 for success and 0 otherwise,
     * skipped when analytics was not set up.
     */
    private void logAddPaymentInfoFirebaseEvent(boolean isSuccess) {
        Bundle params = new Bundle();
        params.putInt("add_payment_info_success", isSuccess ? 1 : 0);
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, params);
    }

    /**
     * Shows the inline error panel with the message and sets the try-again button's label and
     * action; every caller in this class passes false, so the button offers a return to checkout.
     */
    private void refreshGetApiFailed(String message, boolean isDuplicateIdempotencykey) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
        if (isDuplicateIdempotencykey) {
            blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));
        } else {
            blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }

    /**
     * Returns the first six digits of the card number as the BIN, for example "1234567890123456"
     * gives "123456".
     */
    private String getCardBin(Card card) {
        return card.getNumber().substring(0, 6);
    }
}
