/*
 * Registers a new card as a saved Stripe payment method for the current customer from a dialog.
 * Tapping the button first validates the card widget, and also the billing widget when the
 * integration requires a postal code. It then asks the backend for a SetupIntent, initialises the
 * Stripe SDK with the integration's public key, creates a PaymentMethod and confirms the intent;
 * the outcome comes back through onActivityResult. On success, three chained background calls
 * fetch the Stripe customer, fetch the backend payment method and attach it, after which
 * AddCardListener is told and the dialog closes. Failure handlers hide the spinner, restore the
 * button label and show a toast.
 */
package evnelia.com.evnelia.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.paymentgateway.stripe.model.PaymentMethod;
import com.selnenix.core.paymentgateway.stripe.model.SetupIntent;
import com.selnenix.core.paymentgateway.stripe.model.StripeUser;
import com.selnenix.core.paymentgateway.stripe.service.StripeService;
import com.selnenix.core.paymentgateway.stripe.service.StripeUserService;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ordertiger.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.ShippingInformation;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardMultilineWidget;
import com.stripe.android.view.ShippingInfoWidget;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddCardListener;
import evnelia.com.evnelia.util.Util;

/**
 * The dialog is its own click listener for the back image and the add button. Each network step
 * creates a new AsyncTask per call and reports back on the main thread, where the next step is
 * started.
 */
public class AddCardStripeDialog extends DialogFragment implements View.OnClickListener {
    private ShippingInfoWidget shippingInfoWidget;
    private CircularProgressIndicator mProgressBar;
    private TextView tvTitle;
    private ImageView imgBack;
    private FrameLayout frTitle;
    private CardMultilineWidget mCardMultilineWidget;
    private String stripeToken = "";
    /**
     * Stripe SDK client built in initStripe and read again in onActivityResult, so it is only set
     * once the backend has returned a usable SetupIntent.
     */
    private Stripe stripe;
    private MainActivity activity;
    private CardView btnPay;
    private TextView tv_pay_btn;
    private CheckBox ckbSaveCard;
    /**
     * True only when the integration param require_billing_postal_code equals "true". It decides
     * both whether loadData validates the billing widget and whether initStripe sends billing
     * details with the new card.
     */
    private boolean shippingInformationEnable = false;
    private List<PaymentMethod> stripePaymentMethods;
    private PaymentMethod stripePaymentMethod;
    private Branch branch;
    private Customer customer;
    /**
     * Backend payment method configuration. Its id goes to the SetupIntent, lookup and attach
     * calls, and its integration params supply both the postal-code flag and the public API key.
     */
    private com.selnenix.core.model.PaymentMethod paymentMethod;
    /**
     * Order whose stored address, when it has a field list, prefills the billing widget. init
     * dereferences it whenever the widget is shown, so it has to be set by then.
     */
    private CustomerOrder customerOrder;
    /**
     * Id of the PaymentMethod that Stripe returned in initStripe. It is kept here because
     * confirmation finishes later in onActivityResult, which forwards it to the backend lookup.
     */
    private String stripePaymentMethodId;
    /**
     * Stays null when the fragment had no activity in onCreateView; logAddPaymentInfoFirebaseEvent
     * checks for that before logging.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Public no-argument constructor used by the fragment manager when it recreates the dialog. In
     * that case the models come back from the saved-state bundle in onCreate instead of from the
     * other constructor.
     */
    public AddCardStripeDialog() {
    }

    /**
     * Stores the models handed in by the caller. Only branch, customer, paymentMethod and
     * customerOrder are written to saved state, so the two Stripe payment method arguments are not
     * present after a recreation.
     */
    public AddCardStripeDialog(List<PaymentMethod> stripePaymentMethods,
                               PaymentMethod stripePaymentMethod,
                               Branch mBranch, Customer mCustomer, com.selnenix.core.model.PaymentMethod mPaymentMethod, CustomerOrder mCustomerOrder) {
        this.stripePaymentMethods = stripePaymentMethods;
        this.stripePaymentMethod = stripePaymentMethod;
        this.branch = mBranch;
        this.customer = mCustomer;
        this.paymentMethod = mPaymentMethod;
        this.customerOrder = mCustomerOrder;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the dialog is being recreated. Each model is read back from the
        // JSON written under the same key in onSaveInstanceState, using the same Util.stateGson
        // configuration so the round trip matches. A model that was saved as JSON null comes back
        // as null.
        if (savedInstanceState != null) {
            Gson gson = Util.stateGson();
            branch = gson.fromJson(savedInstanceState.getString("branch"), Branch.class);
            customer = gson.fromJson(savedInstanceState.getString("customer"), Customer.class);
            paymentMethod = gson.fromJson(savedInstanceState.getString("paymentMethod"), com.selnenix.core.model.PaymentMethod.class);
            customerOrder = gson.fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
        }
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        // Theme_Base replaces the default dialog theme for this screen.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle cannot hold these models directly, so each is stored as a JSON string. The
        // keys used here must match the keys that onCreate reads.
        Gson gson = Util.stateGson();
        outState.putString("branch", gson.toJson(branch));
        outState.putString("customer", gson.toJson(customer));
        outState.putString("paymentMethod", gson.toJson(paymentMethod));
        outState.putString("customerOrder", gson.toJson(customerOrder));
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
        // getDialog() is null when the fragment is not shown as a dialog, so the fade animation is
        // applied only in that case; it is reapplied on every start.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host has to be MainActivity: the cast fails for any other activity, and init later
        // reads activity.company for the billing country.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        // The layout is inflated without attaching it to the container. init runs before the view
        // is returned, so the click listeners and the billing prefill are in place when the view
        // first appears.
        View view = inflater.inflate(R.layout.dialog_pay_by_stripe, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        mProgressBar = view.findViewById(R.id.au_linear_progress);
        // The spinner starts hidden. It is shown only while a request chain runs, from loadData
        // until a success or failure handler hides it again.
        mProgressBar.hide();
        tvTitle = view.findViewById(R.id.tv_title);
        imgBack = view.findViewById(R.id.img_back);
        tv_pay_btn = view.findViewById(R.id.tv_pay_btn);
        ckbSaveCard = view.findViewById(R.id.ckb_save_card);
        ckbSaveCard.setVisibility(View.GONE);
        mCardMultilineWidget = view.findViewById(R.id.card_multiline_widget);
        shippingInfoWidget = view.findViewById(R.id.billing_address_widget);
        btnPay = view.findViewById(R.id.btn_pay_now);

        // Title and button both show the add_card resource. The failure handlers later reset the
        // button with the literal "ADD CARD" rather than with this resource.
        tvTitle.setText(getResources().getString(R.string.add_card));
        tv_pay_btn.setText(getResources().getString(R.string.add_card));
        imgBack.setOnClickListener(this);
        btnPay.setOnClickListener(this);

        // The empty default means that a missing integration, missing params or no matching key
        // all leave the billing widget hidden. The comparison with "true" below is case-sensitive,
        // so a value of "TRUE" also hides it. Because of the break, the first param with this key
        // wins.
        String requiredBillingPostalCode = "";
        if (paymentMethod.getPaymentMethodIntegration() != null && paymentMethod.getPaymentMethodIntegration().getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam paymentMethodIntegrationParam : paymentMethod.getPaymentMethodIntegration().getPaymentMethodIntegrationParams()) {
                if (paymentMethodIntegrationParam.getKey().equals("require_billing_postal_code")) {
                    requiredBillingPostalCode = paymentMethodIntegrationParam.getValue();
                    break;
                }
            }
        }


        if (requiredBillingPostalCode.equals("true")) {
            shippingInfoWidget.setVisibility(View.VISIBLE);
            shippingInformationEnable = true;
            // City, state and phone are hidden from the user; they correspond to the null city,
            // state and phone values passed when the widget is prefilled below.
            final List<String> hiddenFields = new ArrayList<>();
            hiddenFields.add("city");
            hiddenFields.add("state");
            hiddenFields.add("phone");
            shippingInfoWidget.setHiddenFields(hiddenFields);

            // Prefill from the order address, otherwise from the customer's default address
            String addressLine1 = "", addressLine2 = "", postCode = "";
            // The order's address takes precedence. When it has a field list, the customer's
            // addresses are never consulted, even if none of the order's fields match. Names are
            // compared ignoring case, so "AddressLine1" and "ADDRESSLINE1" both fill addressLine1.
            // A later duplicate overwrites an earlier one, and an unmatched name leaves its value
            // at "".
            if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields() != null) {

                for (CustomerOrderAddressField customerOrderAddressField : this.customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                    if (customerOrderAddressField.getFieldName().equalsIgnoreCase("addressline1")) {
                        addressLine1 = customerOrderAddressField.getFieldValue();
                    }
                    if (customerOrderAddressField.getFieldName().equalsIgnoreCase("addressline2")) {
                        addressLine2 = customerOrderAddressField.getFieldValue();
                    }
                    if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                        postCode = customerOrderAddressField.getFieldValue();
                    }
                }
            } else if (customer != null && customer.getAddresses() != null) {
                for (Address address : customer.getAddresses()) {
                    if (address != null && address.getIsDefault()) {
                        if (address.getAddressFields() != null) {
                            for (AddressField addressField : address.getAddressFields()) {
                                if (addressField.getFieldName().equalsIgnoreCase("addressline1")) {
                                    addressLine1 = addressField.getFieldValue();
                                }
                                if (addressField.getFieldName().equalsIgnoreCase("addressline2")) {
                                    addressLine2 = addressField.getFieldValue();
                                }
                                if (addressField.getFieldName().equalsIgnoreCase("postcode")) {
                                    postCode = addressField.getFieldValue();
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // The Stripe Address arguments are city, country, line1, line2, postal code and state.
            // City and state stay null to match the hidden fields, and the country comes from the
            // company locale rather than from either stored address.
            com.stripe.android.model.Address shippingInfoAddress = new com.stripe.android.model.Address(
                    null,
                    activity.company.getCompanyLocale().getCountry(),
                    addressLine1,
                    addressLine2,
                    postCode,
                    null);
            // The name is the first and last name joined by a space, with a missing part treated
            // as empty: "Ana" and null give "Ana ", and two nulls give a single space. The phone
            // argument is null to match the hidden phone field. This reads customer directly, so a
            // customer is required whenever the billing widget is shown.
            ShippingInformation shippingInformation = new ShippingInformation(
                    shippingInfoAddress,
                    ((customer.getFirstName() != null ? customer.getFirstName() : "") + " " + ((customer.getLastName() != null ? customer.getLastName() : ""))),
                    null
            );
            shippingInfoWidget.populateShippingInfo(shippingInformation);
        } else {
            shippingInfoWidget.setVisibility(View.GONE);
            shippingInformationEnable = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Back only closes the dialog. Nothing is sent to the backend or to Stripe until the add
        // button is tapped.
        if (view == imgBack) {
            dismiss();
        } else if (view == btnPay) {
            // The soft keyboard is closed using the card widget's window token before the request
            // chain starts.
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mCardMultilineWidget.getWindowToken(), 0);
            loadData();
        }
    }

    private void loadData() {
        // getCard yields null when the widget's input is incomplete or invalid. That stops the
        // flow here, before any network call is made.
        Card card = this.mCardMultilineWidget.getCard();
        if (card == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_LONG).show();
            return;
        }
        // The address is validated only when a postal code is required. A failure here reuses the
        // invalid card data message.
        if (shippingInformationEnable) {
            if (!shippingInfoWidget.validateAllFields()) {
                Toast.makeText(getContext(), getResources().getString(R.string.invalid_card_data), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The label is cleared while the spinner shows in its place. The failure handlers below
        // put the label back.
        tv_pay_btn.setText("");
        mProgressBar.show();
        // Only the first step runs here. Each later step is started from the previous step's
        // callback, so the steps always run one after another.
        createSetupIntent();
    }

    private void createSetupIntent() {
        final StripeService stripeService = new StripeService();
        AsyncTask<Void, Void, ResponseEntity<SetupIntent>> asyncTask = new AsyncTask<Void, Void, ResponseEntity<SetupIntent>>() {
            @Override
            protected ResponseEntity<SetupIntent> doInBackground(Void... voids) {
                try {
                    // The backend creates the SetupIntent for this integration, identified by the
                    // backend payment method id. Any exception is printed and turned into null, so
                    // onPostExecute treats network errors and server failures the same way.
                    return stripeService.createSetupIntent(paymentMethod.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ResponseEntity<SetupIntent> setupIntentResponseEntity) {
                // onPostExecute runs on the main thread. The isAdded check drops the result if the
                // dialog was removed in the meantime, because getResources and the views need an
                // attached fragment.
                if (!isAdded()) return;
                if (setupIntentResponseEntity != null) {
                    SetupIntent setupIntent = setupIntentResponseEntity.getBody();

                    // A response without a body, or a SetupIntent without a client secret, cannot
                    // be confirmed, so it is reported like a failed call.
                    if (setupIntent == null || setupIntent.getClientSecret() == null) {
                        mProgressBar.hide();
                        tv_pay_btn.setText("ADD CARD");
                        Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                    } else {
                        // The whole SetupIntent is passed on because its client secret is needed
                        // later to confirm the new payment method.
                        initStripe(setupIntent);
                    }
                } else {
                    mProgressBar.hide();
                    tv_pay_btn.setText("ADD CARD");
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    private void initStripe(SetupIntent setupIntent) {
        // This loop has no break, so when several params carry public_api_key the last one wins.
        // When there are none, the key stays null.
        String stripeApiKey = null;

        if (paymentMethod.getPaymentMethodIntegration() != null && paymentMethod.getPaymentMethodIntegration().getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam paymentMethodIntegrationParam : paymentMethod.getPaymentMethodIntegration().getPaymentMethodIntegrationParams()) {
                if (paymentMethodIntegrationParam.getKey().equals("public_api_key")) {
                    stripeApiKey = paymentMethodIntegrationParam.getValue();
                }
            }
        }

        // PaymentConfiguration stores the publishable key process-wide, and the Stripe client is
        // then built from that stored key, so both use the same value. Because this runs on every
        // attempt, the current integration's key replaces any key stored earlier.
        PaymentConfiguration.init(activity, stripeApiKey);
        stripe = new Stripe(activity, PaymentConfiguration.getInstance(activity).getPublishableKey());
        PaymentMethodCreateParams.Card card = mCardMultilineWidget.getCard().toPaymentMethodParamsCard();

        // The BillingDetails arguments are address, email, name and phone. Address and name come
        // from the billing widget when it yields shipping information; email and phone are left
        // null.
        com.stripe.android.model.PaymentMethod.BillingDetails billingDetails = new com.stripe.android.model.PaymentMethod.BillingDetails(
                shippingInfoWidget.getShippingInformation() != null && shippingInfoWidget.getShippingInformation().getAddress() != null ? shippingInfoWidget.getShippingInformation().getAddress() : null,
                null,
                shippingInfoWidget.getShippingInformation() != null && shippingInfoWidget.getShippingInformation().getName() != null ? shippingInfoWidget.getShippingInformation().getName() : null,
                null
        );

        // Billing details are attached only when the postal-code flag is set, even though they are
        // built above in every case.
        final PaymentMethodCreateParams params = PaymentMethodCreateParams.create(card, shippingInformationEnable ? billingDetails : null);

        // Default 3D Secure 2 UI customization, built with no overrides.
        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization =
                new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                        .build();

        // PaymentAuthConfig.init sets a global 3D Secure 2 configuration with a timeout of 5 and
        // the default UI. It has to be in place before confirmSetupIntent starts any
        // authentication, which is why it runs before the payment method is created.
        PaymentAuthConfig.init(
                new PaymentAuthConfig.Builder()
                        .set3ds2Config(
                                new PaymentAuthConfig.Stripe3ds2Config.Builder()
                                        .setTimeout(5)
                                        .setUiCustomization(uiCustomization)
                                        .build()
                        )
                        .build()
        );

        // Creating the PaymentMethod is asynchronous. The callback receives either the new method
        // on success or the exception on error.
        stripe.createPaymentMethod(params, new ApiResultCallback<com.stripe.android.model.PaymentMethod>() {
            @Override
            public void onSuccess(@NonNull com.stripe.android.model.PaymentMethod result) {
                // The id is saved to the field because the confirmation result arrives later in
                // onActivityResult, which needs it for the backend lookup.
                stripePaymentMethodId = result.id;
                // The confirmation params pair the new payment method with the intent's client
                // secret. Passing this fragment as the host makes the SDK deliver the result,
                // including the outcome of any authentication screen, back to this fragment's
                // onActivityResult.
                ConfirmSetupIntentParams confirmSetupIntentParams = ConfirmSetupIntentParams.create(
                        result.id,
                        setupIntent.getClientSecret().toString(),
                        "yourapp://post-authentication-return-url");
                stripe.confirmSetupIntent(AddCardStripeDialog.this, confirmSetupIntentParams);
            }

            @Override
            public void onError(@NonNull Exception e) {
                // Creation failed before any confirmation started, so the UI is restored and the
                // generic error is shown. The SetupIntent already created on the backend is left
                // as it is.
                mProgressBar.hide();
                tv_pay_btn.setText("ADD CARD");
                Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK inspects the request code and data and, for a setup confirmation, calls back
        // with the resulting SetupIntent or an error. This relies on the stripe field that
        // initStripe set before confirming.
        stripe.onSetupResult(
                requestCode, data, new ApiResultCallback<SetupIntentResult>() {
                    @Override
                    public void onSuccess(@NonNull SetupIntentResult result) {
                        final com.stripe.android.model.SetupIntent setupIntent = result.getIntent();
                        final StripeIntent.Status status = setupIntent.getStatus();
                        // Only a Succeeded intent continues to the backend chain, carrying the
                        // saved payment method id. RequiresPaymentMethod means the card was not
                        // accepted, and it is reported with the generic error.
                        if (status == StripeIntent.Status.Succeeded) {
                            findStripeUserByCustomerID(stripePaymentMethodId);
                        } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                            mProgressBar.hide();
                            tv_pay_btn.setText("ADD CARD");
                            Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(@NonNull Exception e) {
                        mProgressBar.hide();
                        tv_pay_btn.setText("ADD CARD");
                        // Read the Stripe error code from the serialized exception's cause
                        Gson gson = new Gson();
                        String jsonInString = gson.toJson(e);
                        JsonObject jsonObject = gson.fromJson(jsonInString, JsonObject.class);
                        JsonObject jsonObjectError = jsonObject.getAsJsonObject("cause");

                        if (jsonObjectError != null && jsonObjectError.get("code") != null) {
                            // A JsonElement's toString keeps the JSON quotes, so they are stripped
                            // before comparing. For example, a cause of {"code":"card_declined"}
                            // gives "\"card_declined\"", which becomes card_declined and selects
                            // the card_declined message. Every branch repeats this conversion on
                            // the same element, so matching is exact string equality.
                            if (jsonObjectError.get("code").toString().replace("\"", "").equals("account_already_exists")) {
                                Toast.makeText(activity, getResources().getString(R.string.account_already_exists), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("account_country_invalid_address")) {
                                Toast.makeText(activity, getResources().getString(R.string.account_country_invalid_address), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("account_invalid")) {
                                Toast.makeText(activity, getResources().getString(R.string.account_invalid), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("account_number_invalid")) {
                                Toast.makeText(activity, getResources().getString(R.string.account_number_invalid), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("alipay_upgrade_required")) {
                                Toast.makeText(activity, getResources().getString(R.string.alipay_upgrade_required), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("amount_too_large")) {
                                Toast.makeText(activity, getResources().getString(R.string.amount_too_large), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("amount_too_small")) {
                                Toast.makeText(activity, getResources().getString(R.string.amount_too_small), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("api_key_expired")) {
                                Toast.makeText(activity, getResources().getString(R.string.api_key_expired), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("authentication_required")) {
                                Toast.makeText(activity, getResources().getString(R.string.authentication_required), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("balance_insufficient")) {
                                Toast.makeText(activity, getResources().getString(R.string.balance_insufficient), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("bank_account_declined")) {
                                Toast.makeText(activity, getResources().getString(R.string.bank_account_declined), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("bank_account_exists")) {
                                Toast.makeText(activity, getResources().getString(R.string.bank_account_exists), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("bank_account_unusable")) {
                                Toast.makeText(activity, getResources().getString(R.string.bank_account_unusable), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("bank_account_unverified")) {
                                Toast.makeText(activity, getResources().getString(R.string.bank_account_unverified), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("bank_account_verification_failed")) {
                                Toast.makeText(activity, getResources().getString(R.string.bank_account_verification_failed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("bitcoin_upgrade_required")) {
                                Toast.makeText(activity, getResources().getString(R.string.bitcoin_upgrade_required), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("card_declined")) {
                                // Card-level codes such as card_declined, expired_card and
                                // incorrect_cvc each map to a string resource with the same name.
                                // Adding a code therefore means adding both a branch here and the
                                // matching resource.
                                Toast.makeText(activity, getResources().getString(R.string.card_declined), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("charge_already_captured")) {
                                Toast.makeText(activity, getResources().getString(R.string.charge_already_captured), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("charge_already_refunded")) {
                                Toast.makeText(activity, getResources().getString(R.string.charge_already_refunded), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("charge_disputed")) {
                                Toast.makeText(activity, getResources().getString(R.string.charge_disputed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("charge_exceeds_source_limit")) {
                                Toast.makeText(activity, getResources().getString(R.string.charge_exceeds_source_limit), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("charge_expired_for_capture")) {
                                Toast.makeText(activity, getResources().getString(R.string.charge_expired_for_capture), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("charge_invalid_parameter")) {
                                Toast.makeText(activity, getResources().getString(R.string.charge_invalid_parameter), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("country_unsupported")) {
                                Toast.makeText(activity, getResources().getString(R.string.country_unsupported), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("coupon_expired")) {
                                Toast.makeText(activity, getResources().getString(R.string.coupon_expired), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("customer_max_subscriptions")) {
                                Toast.makeText(activity, getResources().getString(R.string.customer_max_subscriptions), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("email_invalid")) {
                                // email_invalid does not follow the same-name pattern: it shows
                                // the stripe_email_invalid resource.
                                Toast.makeText(activity, getResources().getString(R.string.stripe_email_invalid), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("expired_card")) {
                                Toast.makeText(activity, getResources().getString(R.string.expired_card), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("idempotency_key_in_use")) {
                                Toast.makeText(activity, getResources().getString(R.string.idempotency_key_in_use), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("incorrect_address")) {
                                Toast.makeText(activity, getResources().getString(R.string.incorrect_address), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("incorrect_cvc")) {
                                Toast.makeText(activity, getResources().getString(R.string.incorrect_cvc), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("incorrect_number")) {
                                Toast.makeText(activity, getResources().getString(R.string.incorrect_number), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("incorrect_zip")) {
                                Toast.makeText(activity, getResources().getString(R.string.incorrect_zip), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("instant_payouts_unsupported")) {
                                Toast.makeText(activity, getResources().getString(R.string.instant_payouts_unsupported), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invalid_card_type")) {
                                Toast.makeText(activity, getResources().getString(R.string.invalid_card_type), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invalid_charge_amount")) {
                                Toast.makeText(activity, getResources().getString(R.string.invalid_charge_amount), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invalid_cvc")) {
                                Toast.makeText(activity, getResources().getString(R.string.invalid_cvc), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invalid_expiry_month")) {
                                Toast.makeText(activity, getResources().getString(R.string.invalid_expiry_month), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invalid_expiry_year")) {
                                Toast.makeText(activity, getResources().getString(R.string.invalid_expiry_year), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invalid_number")) {
                                Toast.makeText(activity, getResources().getString(R.string.invalid_number), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invalid_source_usage")) {
                                Toast.makeText(activity, getResources().getString(R.string.invalid_source_usage), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invoice_no_customer_line_items")) {
                                Toast.makeText(activity, getResources().getString(R.string.invoice_no_customer_line_items), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invoice_no_subscription_line_items")) {
                                Toast.makeText(activity, getResources().getString(R.string.invoice_no_subscription_line_items), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invoice_not_editable")) {
                                Toast.makeText(activity, getResources().getString(R.string.invoice_not_editable), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invoice_payment_intent_requires_action")) {
                                Toast.makeText(activity, getResources().getString(R.string.invoice_payment_intent_requires_action), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("invoice_upcoming_none")) {
                                Toast.makeText(activity, getResources().getString(R.string.invoice_upcoming_none), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("livemode_mismatch")) {
                                Toast.makeText(activity, getResources().getString(R.string.livemode_mismatch), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("lock_timeout")) {
                                Toast.makeText(activity, getResources().getString(R.string.lock_timeout), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("missing")) {
                                Toast.makeText(activity, getResources().getString(R.string.missing), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("not_allowed_on_standard_account")) {
                                Toast.makeText(activity, getResources().getString(R.string.not_allowed_on_standard_account), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("order_creation_failed")) {
                                Toast.makeText(activity, getResources().getString(R.string.order_creation_failed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("order_required_settings")) {
                                Toast.makeText(activity, getResources().getString(R.string.order_required_settings), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("order_status_invalid")) {
                                Toast.makeText(activity, getResources().getString(R.string.order_status_invalid), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("order_upstream_timeout")) {
                                Toast.makeText(activity, getResources().getString(R.string.order_upstream_timeout), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("out_of_inventory")) {
                                Toast.makeText(activity, getResources().getString(R.string.out_of_inventory), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("parameter_invalid_empty")) {
                                // Each parameter_* code has its own same-named message rather than
                                // falling back to the generic one.
                                Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_empty), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("parameter_invalid_integer")) {
                                Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_integer), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("parameter_invalid_string_blank")) {
                                Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_string_blank), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("parameter_invalid_string_empty")) {
                                Toast.makeText(activity, getResources().getString(R.string.parameter_invalid_string_empty), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("parameter_missing")) {
                                Toast.makeText(activity, getResources().getString(R.string.parameter_missing), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("parameter_unknown")) {
                                Toast.makeText(activity, getResources().getString(R.string.parameter_unknown), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("parameters_exclusive")) {
                                Toast.makeText(activity, getResources().getString(R.string.parameters_exclusive), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payment_intent_authentication_failure")) {
                                Toast.makeText(activity, getResources().getString(R.string.payment_intent_authentication_failure), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payment_intent_incompatible_payment_method")) {
                                Toast.makeText(activity, getResources().getString(R.string.payment_intent_incompatible_payment_method), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payment_intent_invalid_parameter")) {
                                Toast.makeText(activity, getResources().getString(R.string.payment_intent_invalid_parameter), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payment_intent_payment_attempt_failed")) {
                                Toast.makeText(activity, getResources().getString(R.string.payment_intent_payment_attempt_failed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payment_intent_unexpected_state")) {
                                Toast.makeText(activity, getResources().getString(R.string.payment_intent_unexpected_state), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payment_method_unactivated")) {
                                Toast.makeText(activity, getResources().getString(R.string.payment_method_unactivated), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payment_method_unexpected_state")) {
                                Toast.makeText(activity, getResources().getString(R.string.payment_method_unexpected_state), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("payouts_not_allowed")) {
                                Toast.makeText(activity, getResources().getString(R.string.payouts_not_allowed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("platform_api_key_expired")) {
                                Toast.makeText(activity, getResources().getString(R.string.platform_api_key_expired), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("postal_code_invalid")) {
                                Toast.makeText(activity, getResources().getString(R.string.postal_code_invalid), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("processing_error")) {
                                Toast.makeText(activity, getResources().getString(R.string.processing_error), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("product_inactive")) {
                                Toast.makeText(activity, getResources().getString(R.string.product_inactive), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("rate_limit")) {
                                Toast.makeText(activity, getResources().getString(R.string.rate_limit), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("resource_already_exists")) {
                                Toast.makeText(activity, getResources().getString(R.string.resource_already_exists), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("resource_missing")) {
                                Toast.makeText(activity, getResources().getString(R.string.resource_missing), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("routing_number_invalid")) {
                                Toast.makeText(activity, getResources().getString(R.string.routing_number_invalid), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("secret_key_required")) {
                                Toast.makeText(activity, getResources().getString(R.string.secret_key_required), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("sepa_unsupported_account")) {
                                Toast.makeText(activity, getResources().getString(R.string.sepa_unsupported_account), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("setup_attempt_failed")) {
                                // The setup_* codes map to same-named resources as well, like the
                                // rest of the chain.
                                Toast.makeText(activity, getResources().getString(R.string.setup_attempt_failed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("setup_intent_authentication_failure")) {
                                Toast.makeText(activity, getResources().getString(R.string.setup_intent_authentication_failure), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("setup_intent_unexpected_state")) {
                                Toast.makeText(activity, getResources().getString(R.string.setup_intent_unexpected_state), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("shipping_calculation_failed")) {
                                Toast.makeText(activity, getResources().getString(R.string.shipping_calculation_failed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("sku_inactive")) {
                                Toast.makeText(activity, getResources().getString(R.string.sku_inactive), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("state_unsupported")) {
                                Toast.makeText(activity, getResources().getString(R.string.state_unsupported), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("tax_id_invalid")) {
                                Toast.makeText(activity, getResources().getString(R.string.tax_id_invalid), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("taxes_calculation_failed")) {
                                Toast.makeText(activity, getResources().getString(R.string.taxes_calculation_failed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("testmode_charges_only")) {
                                Toast.makeText(activity, getResources().getString(R.string.testmode_charges_only), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("tls_version_unsupported")) {
                                Toast.makeText(activity, getResources().getString(R.string.tls_version_unsupported), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("token_already_used")) {
                                Toast.makeText(activity, getResources().getString(R.string.token_already_used), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("token_in_use")) {
                                Toast.makeText(activity, getResources().getString(R.string.token_in_use), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("transfers_not_allowed")) {
                                Toast.makeText(activity, getResources().getString(R.string.transfers_not_allowed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("upstream_order_creation_failed")) {
                                Toast.makeText(activity, getResources().getString(R.string.upstream_order_creation_failed), Toast.LENGTH_LONG).show();
                            } else if (jsonObjectError.get("code").toString().replace("\"", "").equals("url_invalid")) {
                                Toast.makeText(activity, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
                            } else {
                                // Any code not listed falls back to the generic card error.
                                // Because the comparison is case-sensitive, this includes listed
                                // codes that arrive in a different letter case.
                                Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Reached when the serialized exception has no cause object, or the
                            // cause carries no code.
                            Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    /**
     * Looks up the Stripe customer record for the current customer. The lookup key is
     * customer.getId(); the stripePaymentMethodId parameter is only forwarded to the next step.
     */
    public void findStripeUserByCustomerID(String stripePaymentMethodId) {
        final StripeUserService stripeUserService = new StripeUserService();

        AsyncTask<Void, Void, StripeUser> asyncTask = new AsyncTask<Void, Void, StripeUser>() {
            @Override
            protected StripeUser doInBackground(Void... voids) {
                try {
                    // Any exception is printed and becomes null, which onPostExecute treats the
                    // same way as a customer with no record.
                    return stripeUserService.findStripeUserByCustomerID(customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(StripeUser stripeUser) {
                if (isDetached()) return;
                // A null user ends the chain with the generic error. Otherwise the next lookup
                // receives the Stripe payment method id, the backend payment method id and the
                // Stripe customer id.
                if (stripeUser != null) {
                    findStripePaymentMethod(stripePaymentMethodId, paymentMethod.getId(), stripeUser.getStripeCustomerId());
                } else {
                    mProgressBar.hide();
                    tv_pay_btn.setText("ADD CARD");
                    tv_pay_btn.setText("ADD CARD");
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Asks the backend for its record of the Stripe payment method that was just confirmed,
     * identified by the Stripe id and the backend payment method id. The stripeCustomerId argument
     * is only carried through to the final step.
     */
    private void findStripePaymentMethod(String stripePaymentMethodId, int paymentMethodID, String stripeCustomerId) {
        final StripeService stripeService = new StripeService();
        AsyncTask<Void, Void, PaymentMethod> asyncTask = new AsyncTask<Void, Void, PaymentMethod>() {
            @Override
            protected PaymentMethod doInBackground(Void... voids) {
                try {
                    return stripeService.findPaymentMethod(stripePaymentMethodId, paymentMethodID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(PaymentMethod stripePaymentMethod) {
                if (isDetached()) return;
                // A null result, from a failed call or a missing record, ends the chain here.
                // Otherwise the record goes to the attach step together with the Stripe customer
                // id.
                if (stripePaymentMethod != null) {
                    createStripeCustomerPaymentMethod(stripePaymentMethod, stripeCustomerId);
                } else {
                    mProgressBar.hide();
                    tv_pay_btn.setText("ADD CARD");
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Attaches the fetched payment method to the Stripe customer through the backend. Before it is
     * sent, the method is tagged with this dialog's backend payment method id.
     */
    private void createStripeCustomerPaymentMethod(PaymentMethod stripePaymentMethod, String stripeCustomerId) {
        final PaymentMethod finalStripePaymentMethod = stripePaymentMethod;
        final String finalStripeCustomerId = stripeCustomerId;
        finalStripePaymentMethod.setPaymentMethodID(paymentMethod.getId());
        final StripeService stripeService = new StripeService();

        AsyncTask<Void, Void, PaymentMethod> asyncTask = new AsyncTask<Void, Void, PaymentMethod>() {
            @Override
            protected PaymentMethod doInBackground(Void... voids) {
                try {
                    // Posts the tagged method for the Stripe customer. As in the earlier steps, an
                    // exception is printed and becomes null.
                    return stripeService.createPaymentMethod(finalStripeCustomerId, finalStripePaymentMethod);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(PaymentMethod stripePaymentMethod) {
                if (isDetached()) return;
                // On success, the listener singleton receives the saved method returned by the
                // backend, and then the dialog closes. The toast uses the held activity as its
                // context rather than the fragment's own.
                if (stripePaymentMethod != null) {
                    mProgressBar.hide();
                    tv_pay_btn.setText("ADD CARD");
                    AddCardListener.getIntance().addedCard(stripePaymentMethod);
                    dismiss();
                    Toast.makeText(activity, getResources().getString(R.string.added_card), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.hide();
                    tv_pay_btn.setText("ADD CARD");
                    Toast.makeText(activity, getResources().getString(R.string.stripe_add_card_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Logs the Facebook added-payment-info event, with the success flag stored as 1 or 0 under the
     * standard success parameter. A new logger is created on each call from the held activity.
     */
    private void logAddPaymentInfoEvent(boolean isSuccess) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle params = new Bundle();
        params.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, isSuccess ? 1 : 0);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, params);
    }

    /**
     * Logs the Firebase ADD_PAYMENT_INFO event with a custom add_payment_info_success parameter
     * set to 1 or 0. Nothing is logged when analytics was not set up in onCreateView.
     */
    private void logAddPaymentInfoFirebaseEvent(boolean isSuccess) {
        Bundle params = new Bundle();
        params.putInt("add_payment_info_success", isSuccess ? 1 : 0);
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, params);
        }
    }
}
