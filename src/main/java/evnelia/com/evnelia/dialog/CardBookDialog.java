/*
 * Shows a full-screen list of the customer's saved Stripe cards for one order, lets the user pick,
 * add or delete a card, and charges the order subtotal to the chosen card. Pressing pay runs a
 * chain of background steps. It reloads the branch and checks that it accepts orders for now or
 * for later, optionally reserves a pre-order time slot, and asks the server to create a payment
 * intent. It then hands the returned client secret to the Stripe SDK, whose result comes back
 * through onActivityResult. Success opens an order detail dialog and then closes this dialog and
 * the tagged ordering dialogs beneath it. Each failure hides the spinner, restores the pay label,
 * and either shows a toast or opens the error panel. The dialog and its adapter share the card
 * list, positionSelect and the edit-mode flags.
 */
package evnelia.com.evnelia.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.stripe.model.PaymentIntent;
import com.selnenix.core.paymentgateway.stripe.model.PaymentMethod;
import com.selnenix.core.paymentgateway.stripe.service.StripeService;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.PreOrderingService;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ordertiger.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.StripeIntent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ResponseEntity;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.listener.ResetPreOrderDateTimeListener;
import evnelia.com.evnelia.util.Util;

/**
 * Holds the order, customer and branch handed in by the caller, plus the mutable card list and
 * selection that the inner adapter renders. It also records itself in a static list while it
 * exists, so code holding the class can reach open instances.
 */
public class CardBookDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Card last resolved as the selection. The constructor sets it from positionSelect, the pay
     * flow overwrites it with the checked visible row, and it is passed on to AddCardStripeDialog.
     */
    private PaymentMethod stripePaymentMethod;
    private CustomerOrder customerOrder;
    private Customer customer;
    /**
     * Stripe customer id that is copied into every payment intent request.
     */
    private String stripeCustomerId;
    private Branch branch;
    /**
     * When non-null, a pre-order slot that the server must confirm before any charge is attempted.
     */
    private PreOrderTimeSlot preOrderTimeSlot;
    /**
     * Adapter index of the highlighted card, or -1 after the user taps the highlighted row a
     * second time. The constructor uses it to pick stripePaymentMethod, so it must be a valid
     * index whenever the supplied list is non-empty.
     */
    private int positionSelect;
    /**
     * Spinner shown only while a request runs; the pay label is blanked while it spins and
     * restored on every exit.
     */
    private CircularProgressIndicator mProgressBar;
    private ShoppingCart shoppingCart;
    private ListView listView;
    private ImageView imgBack;
    private CardView btnPayNow;
    /**
     * The app-level payment method, a different type from the Stripe PaymentMethod used elsewhere.
     * Its id goes into the payment intent and into card deletion, and its integration params
     * supply the publishable key in confirmPayment.
     */
    private com.selnenix.core.model.PaymentMethod paymentMethod;
    /**
     * This dialog's own list, filled by copying the constructor argument. The adapter holds this
     * same list object, so adding or removing here and then notifying the adapter is what changes
     * the rows.
     */
    private List<PaymentMethod> stripePaymentMethods = new ArrayList<>();
    /**
     * Error panel that refreshGetApiFailed makes visible, together with its message and button
     * label.
     */
    private RelativeLayout lnErrorMessage;

    private LinearLayout lnDuplicateIdempotencykey;
    private TextView tvErrorMessage;
    private TextView tvViewLastOrder;
    private TextView tvProcessOrder;
    private TextView tvTitleDuplicate;
    private TextView tv_title_button;
    private TextView tv_title_pay;
    private CardView tvAddCard;
    private CardView tvTryAgain;
    /**
     * Host activity, set in onCreateView. It supplies the context, the activity-level fragment
     * manager and the company used for currency formatting.
     */
    private MainActivity activity;
    private CardBookAdapter adapter;
    /**
     * Set by refreshGetApiFailed. When true, the error panel's button closes the whole stack of
     * tagged ordering dialogs; when false, it closes only the order summary and this dialog.
     */
    private boolean blBackToHome = false;
    /**
     * Chooses between two row layouts in getView. While it is true, each row's extra check view
     * stays hidden.
     */
    private boolean radioVisibility = true;
    /**
     * Edit-mode flag read by getView. When true, each row shows its delete icon in place of its
     * radio button.
     */
    private boolean visibility = false;
    /**
     * Tracks the toolbar toggle and is flipped together with visibility and the toolbar label.
     */
    private boolean isPressedEdit = false;
    private TextView pf_edit_toolbar;
    /**
     * Static registry of created dialogs. An entry is added in onCreate and removed in both
     * onDestroy and onDetach. Whichever removal runs second finds nothing, and List.remove simply
     * returns false.
     */
    private static List<CardBookDialog> instances = new ArrayList<>();
    /**
     * Built in confirmPayment and used again in onActivityResult to decode the authentication
     * result, so it must be the instance that started the flow.
     */
    private Stripe stripe;

    /**
     * Returns the live static list itself, so callers see entries appear and vanish as dialogs are
     * created and torn down.
     */
    public static List<CardBookDialog> getInstances() {
        return instances;
    }

    /**
     * Leaves every field at its default. onCreateView dereferences customerOrder and uses the card
     * list, so the dialog needs the full constructor's data before it is shown.
     */
    public CardBookDialog() {
    }

    /**
     * Stores the order context, copies the card list and, when any card exists, preselects the
     * card at positionSelect. For example, with three cards and positionSelect 1 the second card
     * is preselected, while a position outside 0 to 2 makes get throw.
     */
    public CardBookDialog(String stripeCustomerId, List<PaymentMethod> stripePaymentMethods, ShoppingCart shoppingCart,
                          com.selnenix.core.model.PaymentMethod paymentMethod,
                          CustomerOrder customerOrder, Customer customer, Branch branch,
                          int positionSelect, PreOrderTimeSlot preOrderTimeSlot) {
        this.stripeCustomerId = stripeCustomerId;
        this.shoppingCart = shoppingCart;
        this.paymentMethod = paymentMethod;
        this.customerOrder = customerOrder;
        this.customer = customer;
        this.branch = branch;
        this.positionSelect = positionSelect;
        this.preOrderTimeSlot = preOrderTimeSlot;
        this.stripePaymentMethods.addAll(stripePaymentMethods);
        if (this.stripePaymentMethods.size() > 0) {
            this.stripePaymentMethod = this.stripePaymentMethods.get(positionSelect);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, which is why it runs in
        // onCreate and not later.
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Either teardown callback may come first, and both remove this dialog from the registry.
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A DialogFragment may have no dialog, in which case there is no window to animate. The
        // fade animation is set again each time the dialog starts.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window setup runs before inflation. It removes the title bar, clears the background and
        // sizes the window to full screen, so the layout draws edge to edge and resizes for the
        // soft keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The cast assumes the host is MainActivity; activity.company feeds the currency formatter
        // a few lines below.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_card_book, container, false);

        listView = view.findViewById(R.id.list_view);
        imgBack = view.findViewById(R.id.img_back);
        btnPayNow = view.findViewById(R.id.btn_pay_now);
        pf_edit_toolbar = view.findViewById(R.id.pf_edit_toolbar);
        tvAddCard = view.findViewById(R.id.tv_add_card);
        tv_title_pay = view.findViewById(R.id.tv_title_pay);
        tv_title_button = view.findViewById(R.id.tv_title_button);
        mProgressBar = view.findViewById(R.id.au_linear_progress);
        // The spinner starts hidden and appears only while a background request runs.
        mProgressBar.hide();
        lnErrorMessage = view.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = view.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = view.findViewById(R.id.tv_error_message);
        tvViewLastOrder = view.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = view.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = view.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = view.findViewById(R.id.tv_try_again);
        // The pay label shows the order subtotal formatted in the company's currency.
        // createPaymentIntent charges the same subtotal, so the shown amount and the charged
        // amount come from one value.
        tv_title_pay.setText(getResources().getString(R.string.pay_now) + " (" +
                Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal()) + ")");
        // With no saved cards there is nothing to charge, so the pay button is removed until
        // addedCard supplies a card.
        if (stripePaymentMethods.size() == 0) {
            btnPayNow.setVisibility(View.GONE);
        }
        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        // Toggles edit mode. The first press shows delete icons and relabels the toolbar as done;
        // the next press brings back the radios and the edit label. notifyDataSetChanged makes
        // every visible row rebind with the new flag, and the adapter it uses is created before
        // any click can arrive.
        pf_edit_toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPressedEdit == false) {
                    visibility = true;
                    pf_edit_toolbar.setText(getContext().getResources().getString(R.string.done));
                    isPressedEdit = true;
                    adapter.notifyDataSetChanged();
                } else {
                    visibility = false;
                    pf_edit_toolbar.setText(getContext().getResources().getString(R.string.edit));
                    isPressedEdit = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        tvAddCard.setOnClickListener(this);
        btnPayNow.setOnClickListener(this);
        // The adapter receives this dialog's list object rather than a copy, so both always see
        // the same cards.
        adapter = new CardBookAdapter(stripePaymentMethods);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnPayNow) {
            // Starts the payment chain; nothing is charged until the branch check passes.
            checkBranchOpen();
        } else if (v == tvAddCard) {
            // Opens the add-card dialog on this fragment's child manager, passing the shared card
            // list and the current selection.
            AddCardStripeDialog addCardStripeDialog = new AddCardStripeDialog(stripePaymentMethods, stripePaymentMethod,
                    branch, customer, paymentMethod, customerOrder);
            addCardStripeDialog.show(getChildFragmentManager(), "");
        } else if (v == tvTryAgain) {
            // Handles the error panel's button. With blBackToHome false it returns the user to
            // checkout by closing only the order summary and this dialog; otherwise it closes
            // every tagged dialog of the ordering flow. Each tag lookup may find nothing, and a
            // null result is skipped.
            if (blBackToHome == false) {
                Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragmentOrderSummary != null) {
                    ((DialogFragment) fragmentOrderSummary).dismiss();
                }
                dismiss();
            } else {
                Fragment fragmentBussiness = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment fragmentSelectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment fragmentStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment fragmentCheckoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragmentBussiness != null) {
                    ((DialogFragment) fragmentBussiness).dismiss();
                }
                if (fragmentSelectStore != null) {
                    ((DialogFragment) fragmentSelectStore).dismiss();
                }
                if (fragmentStoreDialog != null) {
                    ((DialogFragment) fragmentStoreDialog).dismiss();
                }
                if (fragmentCheckoutDialog != null) {
                    ((DialogFragment) fragmentCheckoutDialog).dismiss();
                }
                if (fragmentOrderSummary != null) {
                    ((DialogFragment) fragmentOrderSummary).dismiss();
                }
                dismiss();

            }
        } else if (v == tvViewLastOrder) {
            // Closes the whole ordering stack and this dialog, then opens order history. The
            // history dialog goes on the activity's manager because this fragment is being
            // dismissed.
            Fragment fragmentBussiness = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
            Fragment fragmentSelectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment fragmentStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment fragmentCheckoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
            if (fragmentBussiness != null) {
                ((DialogFragment) fragmentBussiness).dismiss();
            }
            if (fragmentSelectStore != null) {
                ((DialogFragment) fragmentSelectStore).dismiss();
            }
            if (fragmentStoreDialog != null) {
                ((DialogFragment) fragmentStoreDialog).dismiss();
            }
            if (fragmentCheckoutDialog != null) {
                ((DialogFragment) fragmentCheckoutDialog).dismiss();
            }
            if (fragmentOrderSummary != null) {
                ((DialogFragment) fragmentOrderSummary).dismiss();
            }
            dismiss();
            OrdersDialog ordersDialog = new OrdersDialog(customer, true, 0);
            ordersDialog.show(activity.getSupportFragmentManager(), "order_history");
        }
    }

    /**
     * Blanks the pay label and shows the spinner, then reloads the branch off the main thread so
     * that its flags and opening checks are current at the moment of payment. onPostExecute
     * handles the result on the main thread.
     */
    private void checkBranchOpen() {
        tv_title_pay.setText("");
        mProgressBar.show();
        final BranchService newBranchService = new BranchService();
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                try {
                    return newBranchService.findBranchByID(false, branch.getId(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any exception becomes null, which onPostExecute treats as a failed request.
                return null;
            }

            @Override
            protected void onPostExecute(Branch response) {
                // A fresh branch goes on to the open checks. A null result restores the button and
                // shows a toast.
                if (response != null) {
                    setOpenStatuses(response);
                } else {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                    // The toast text here is a literal rather than a string resource.
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Decides whether this order may be paid now. The branch must be active, not offline and not
     * archived. After that, an immediate order needs the NOW check to pass and a pre-order needs
     * the LATER check. The parameter is the freshly loaded branch; it shadows the field, which
     * keeps the branch given to the constructor.
     */
    private void setOpenStatuses(Branch branch) {
        // Both checks are computed up front, and customerOrder.isPreOrdered() decides which one
        // applies.
        boolean openStatus = Util.canOrderWithOrderType(branch, customerOrder.getOrderType(), "NOW");
        boolean openLaterStatus = Util.canOrderWithOrderType(branch, customerOrder.getOrderType(), "LATER");
        if (branch.isActive() && !branch.isOffline() && !branch.isArchive()) {
            if (openStatus && !customerOrder.isPreOrdered()) {
                RadioButton radioSelect = listView.findViewById(com.hbb20.R.id.radio);
                boolean found = false;
                // The card to charge is read from the checked radio among the rows currently on
                // screen, not from positionSelect. The list index is the first visible position
                // plus the child index: with rows 3 to 6 on screen and the second child checked,
                // card 4 is charged.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    RadioButton radioChild = listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                    if (radioChild.isChecked()) {
                        stripePaymentMethod = stripePaymentMethods.get(listView.getFirstVisiblePosition() + i);
                        found = true;
                        createPaymentIntent(stripePaymentMethod);
                        break;
                    }
                }
                // No checked radio is on screen, for instance when the selected row has scrolled
                // out of view. The spinner stops and the label returns with no message.
                if (!found) {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                }
            } else if (openLaterStatus && customerOrder.isPreOrdered()) {
                RadioButton radioSelect = listView.findViewById(com.hbb20.R.id.radio);
                boolean found = false;
                for (int i = 0; i < listView.getChildCount(); i++) {
                    RadioButton radioChild = listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                    if (radioChild.isChecked()) {
                        stripePaymentMethod = stripePaymentMethods.get(listView.getFirstVisiblePosition() + i);
                        found = true;
                        // The reservation step then calls createPaymentIntent itself, so both
                        // branches end at the same request.
                        if (preOrderTimeSlot != null) {
                            confirmPreOrderTimeSlotCard(stripePaymentMethod);
                        } else {
                            createPaymentIntent(stripePaymentMethod);
                        }
                        break;
                    }
                }
                if (!found) {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                }
            } else {
                mProgressBar.hide();
                tv_title_pay.setText(R.string.pay_now);
                Toast.makeText(activity, getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
            }
        } else {
            mProgressBar.hide();
            tv_title_pay.setText(R.string.pay_now);
            Toast.makeText(activity, getResources().getString(R.string.text_not_accepting_orders), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to confirm the stored time slot for this customer. A true result continues
     * to the payment intent with the same card. False means the slot is unavailable and the user
     * is sent back to pick another. Null, which comes from an exception, shows the error panel
     * with the back-to-checkout button.
     */
    private void confirmPreOrderTimeSlotCard(final PaymentMethod stripePaymentMethod) {
        final PreOrderingService preOrderingService = new PreOrderingService();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The Boolean can be null here, which keeps a thrown exception distinct from a
                    // false answer returned by the service.
                    return preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean response) {
                if (response != null) {
                    if (response) {
                        createPaymentIntent(stripePaymentMethod);
                    } else {
                        mProgressBar.hide();
                        tv_title_pay.setText(R.string.pay_now);
                        showTimeSlotNotAvailableDialog();
                    }
                } else {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * Blocking alert whose only button is OK. OK closes the order summary, asks the shared
     * listener to reset the pre-order date and time, and closes this dialog.
     */
    private void showTimeSlotNotAvailableDialog() {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.time_slot_not_available_order))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                                if (fragmentOrderSummary != null) {
                                    ((DialogFragment) fragmentOrderSummary).dismiss();
                                }
                                // The reset goes through a singleton listener, so whoever
                                // registered there reacts before this dialog closes.
                                ResetPreOrderDateTimeListener.getIntance().resetPreOrderDateTime();
                                dismiss();
                            }
                        }).create();
        alert.show();
    }

    /**
     * Builds the request for a server-created payment intent and sends it in the background. The
     * amount is the subtotal in minor units, as a string holding an integer: 12.34 times 100 is
     * 1234.00, and toBigInteger turns that into 1234.
     */
    private void createPaymentIntent(final PaymentMethod stripePaymentMethod) {
        final BigDecimal total = customerOrder.getSubTotal();
        BigDecimal temp = total.multiply(new BigDecimal("100"));
        temp.setScale(0, BigDecimal.ROUND_UP);
        final PaymentIntent paymentIntent = new PaymentIntent();
        paymentIntent.setAmount(String.valueOf(temp.toBigInteger()));
        paymentIntent.setDate(customerOrder.getOrderDate());
        // These identifiers tie the intent to the app payment method, the order's customer and
        // transaction, the Stripe customer and the chosen card.
        paymentIntent.setPaymentMethodID(paymentMethod.getId());
        paymentIntent.setCustomerID(customerOrder.getCustomerId());
        paymentIntent.setCustomerOrderID(customerOrder.getTransId());
        paymentIntent.setStripeCustomerID(stripeCustomerId);
        paymentIntent.setStripePaymentMethod(stripePaymentMethod.getId());
        final StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, ResponseEntity<PaymentIntent>>() {
            @Override
            protected ResponseEntity<PaymentIntent> doInBackground(Void... voids) {
                try {
                    return stripeService.createPaymentIntent(paymentIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ResponseEntity<PaymentIntent> response) {
                // The fragment may have been detached while the request ran. Returning early keeps
                // the code from touching views and resources of a detached fragment.
                if (isDetached()) {
                    return;
                }
                if (response != null) {
                    PaymentIntent body = response.getBody();
                    if (body != null) {
                        // Only a body that carries a client secret can be confirmed on the device.
                        // A missing response, a missing body and a missing secret all end in the
                        // same generic payment error.
                        if (body.getClientSecret() != null) {
                            confirmPayment(stripePaymentMethod, body);
                        } else {
                            mProgressBar.hide();
                            tv_title_pay.setText(R.string.pay_now);
                            refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                        }
                    } else {
                        mProgressBar.hide();
                        tv_title_pay.setText(R.string.pay_now);
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        }.execute();
    }

    /**
     * Configures the Stripe SDK from the app payment method and starts on-device confirmation of
     * the server-created intent. The publishable key comes from the first integration param keyed
     * public_api_key. With no integration, no params or no match, the key stays null and is passed
     * to the SDK as it is.
     */
    private void confirmPayment(final PaymentMethod stripePaymentMethod, final PaymentIntent paymentIntent) {
        String publicKey = null;
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        if (paymentMethodIntegration != null) {
            if (paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
                for (PaymentMethodIntegrationParam paymentMethodIntegrationParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                    if (paymentMethodIntegrationParam.getKey().equals("public_api_key")) {
                        publicKey = paymentMethodIntegrationParam.getValue();
                        break;
                    }
                }
            }
        }
        // PaymentConfiguration is initialised on every payment, so this payment method's key
        // replaces any earlier one before Stripe is built from it.
        PaymentConfiguration.init(activity, publicKey);
        stripe = new Stripe(activity, PaymentConfiguration.getInstance(activity).getPublishableKey());
        // Confirmation pairs the saved card's id with the intent's client secret, so the SDK
        // charges that card against this intent.
        ConfirmPaymentIntentParams params = ConfirmPaymentIntentParams
                .createWithPaymentMethodId(stripePaymentMethod.getId(), paymentIntent.getClientSecret(), "yourapp://post-authentication-return-url");
        final PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                .build();
        // Sets the process-wide 3DS2 settings, with a timeout of 5 and default UI customization,
        // before confirming.
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build())
                .build());
        try {
            // Passing this fragment routes any authentication result to this fragment's
            // onActivityResult.
            stripe.confirmPayment(this, params);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(PaymentIntentResult result) {
                // This is the SDK's own PaymentIntent model, not the app's request type used in
                // createPaymentIntent.
                com.stripe.android.model.PaymentIntent paymentIntent = result.getIntent();
                StripeIntent.Status status = paymentIntent.getStatus();
                // Succeeded and RequiresCapture both count as paid, the latter being an authorised
                // charge waiting for capture. Every other status shows the generic payment error
                // on the error panel with the back-to-checkout button.
                if (status == StripeIntent.Status.Succeeded || status == StripeIntent.Status.RequiresCapture) {
                    goToOrderCofirmation(customerOrder);
                } else if (StripeIntent.Status.RequiresPaymentMethod == status) {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                } else {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }

            @Override
            public void onError(Exception e) {
                mProgressBar.hide();
                tv_title_pay.setText(R.string.pay_now);
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(gson.toJson(e), JsonObject.class);
                JsonObject cause = json.getAsJsonObject("cause");
                if (cause != null && cause.get("code") != null) {
                    // Branches are tested in order and the first equal code wins. Each recognised
                    // code shows the string resource of the same name, so a code not listed falls
                    // through to the final else.
                    if (cause.get("code").toString().replace("\"", "").equals("account_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_already_exists), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("account_country_invalid_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_country_invalid_address), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("account_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_invalid), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("account_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.account_number_invalid), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("alipay_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.alipay_upgrade_required), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("amount_too_large")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_large), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("amount_too_small")) {
                        refreshGetApiFailed(getResources().getString(R.string.amount_too_small), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.api_key_expired), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("authentication_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.authentication_required), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("balance_insufficient")) {
                        refreshGetApiFailed(getResources().getString(R.string.balance_insufficient), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_declined")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_declined), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_exists), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_unusable")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unusable), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_unverified")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_unverified), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("bank_account_verification_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.bank_account_verification_failed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("bitcoin_upgrade_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.bitcoin_upgrade_required), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("card_declined")) {
                        refreshGetApiFailed(getResources().getString(R.string.card_declined), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_already_captured")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_captured), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_already_refunded")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_already_refunded), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_disputed")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_disputed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_exceeds_source_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_exceeds_source_limit), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_expired_for_capture")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_expired_for_capture), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("charge_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.charge_invalid_parameter), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("country_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.country_unsupported), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("coupon_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.coupon_expired), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("customer_max_subscriptions")) {
                        refreshGetApiFailed(getResources().getString(R.string.customer_max_subscriptions), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("email_invalid")) {
                        // The one branch whose resource name differs from its code; it adds a
                        // stripe prefix.
                        refreshGetApiFailed(getResources().getString(R.string.stripe_email_invalid), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("expired_card")) {
                        refreshGetApiFailed(getResources().getString(R.string.expired_card), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("idempotency_key_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.idempotency_key_in_use), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_address")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_address), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_cvc), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_number), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("incorrect_zip")) {
                        refreshGetApiFailed(getResources().getString(R.string.incorrect_zip), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("instant_payouts_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.instant_payouts_unsupported), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_card_type")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_card_type), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_charge_amount")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_charge_amount), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_cvc")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_cvc), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_expiry_month")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_month), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_expiry_year")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_expiry_year), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_number")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_number), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invalid_source_usage")) {
                        refreshGetApiFailed(getResources().getString(R.string.invalid_source_usage), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_no_customer_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_customer_line_items), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_no_subscription_line_items")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_no_subscription_line_items), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_not_editable")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_not_editable), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_payment_intent_requires_action")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_payment_intent_requires_action), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("invoice_upcoming_none")) {
                        refreshGetApiFailed(getResources().getString(R.string.invoice_upcoming_none), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("livemode_mismatch")) {
                        refreshGetApiFailed(getResources().getString(R.string.livemode_mismatch), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("lock_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.lock_timeout), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.missing), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("not_allowed_on_standard_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.not_allowed_on_standard_account), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_creation_failed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_required_settings")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_required_settings), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_status_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_status_invalid), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("order_upstream_timeout")) {
                        refreshGetApiFailed(getResources().getString(R.string.order_upstream_timeout), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("out_of_inventory")) {
                        refreshGetApiFailed(getResources().getString(R.string.out_of_inventory), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_empty), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_integer")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_integer), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_string_blank")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_blank), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_invalid_string_empty")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_invalid_string_empty), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_missing), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameter_unknown")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameter_unknown), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("parameters_exclusive")) {
                        refreshGetApiFailed(getResources().getString(R.string.parameters_exclusive), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_authentication_failure), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_incompatible_payment_method")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_incompatible_payment_method), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_invalid_parameter")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_invalid_parameter), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_payment_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_payment_attempt_failed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_intent_unexpected_state), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_method_unactivated")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unactivated), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payment_method_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.payment_method_unexpected_state), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("payouts_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.payouts_not_allowed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("platform_api_key_expired")) {
                        refreshGetApiFailed(getResources().getString(R.string.platform_api_key_expired), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("postal_code_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.postal_code_invalid), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("processing_error")) {
                        refreshGetApiFailed(getResources().getString(R.string.processing_error), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("product_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.product_inactive), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("rate_limit")) {
                        refreshGetApiFailed(getResources().getString(R.string.rate_limit), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("resource_already_exists")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_already_exists), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("resource_missing")) {
                        refreshGetApiFailed(getResources().getString(R.string.resource_missing), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("routing_number_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.routing_number_invalid), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("secret_key_required")) {
                        refreshGetApiFailed(getResources().getString(R.string.secret_key_required), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("sepa_unsupported_account")) {
                        refreshGetApiFailed(getResources().getString(R.string.sepa_unsupported_account), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("setup_attempt_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_attempt_failed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("setup_intent_authentication_failure")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_authentication_failure), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("setup_intent_unexpected_state")) {
                        refreshGetApiFailed(getResources().getString(R.string.setup_intent_unexpected_state), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("shipping_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.shipping_calculation_failed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("sku_inactive")) {
                        refreshGetApiFailed(getResources().getString(R.string.sku_inactive), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("state_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.state_unsupported), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("tax_id_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.tax_id_invalid), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("taxes_calculation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.taxes_calculation_failed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("testmode_charges_only")) {
                        refreshGetApiFailed(getResources().getString(R.string.testmode_charges_only), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("tls_version_unsupported")) {
                        refreshGetApiFailed(getResources().getString(R.string.tls_version_unsupported), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("token_already_used")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_already_used), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("token_in_use")) {
                        refreshGetApiFailed(getResources().getString(R.string.token_in_use), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("transfers_not_allowed")) {
                        refreshGetApiFailed(getResources().getString(R.string.transfers_not_allowed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("upstream_order_creation_failed")) {
                        refreshGetApiFailed(getResources().getString(R.string.upstream_order_creation_failed), false);
                    } else if (cause.get("code").toString().replace("\"", "").equals("url_invalid")) {
                        refreshGetApiFailed(getResources().getString(R.string.url_invalid), false);
                    } else {
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                    }
                } else {
                    // Either no cause object was found in the serialised exception, or it had no
                    // code field.
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error), false);
                }
            }
        });
    }

    /**
     * Shows the order detail dialog, then closes the tagged ordering dialogs and this one on a
     * Handler post delayed by 500 ms. The detail dialog is added to the activity's manager, not
     * this fragment's child manager, so it outlives this dialog's dismissal.
     * commitAllowingStateLoss lets the add go ahead even if the activity's state has already been
     * saved.
     */
    private void goToOrderCofirmation(final CustomerOrder customerOrder) {
        // Restores the pay button before leaving, as every other exit of the payment chain does.
        mProgressBar.hide();
        tv_title_pay.setText(R.string.pay_now);
        OrderHistoryDetailDialog orderHistoryDetailDialog = new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
        activity.getSupportFragmentManager().beginTransaction()
                .add(orderHistoryDetailDialog, "order_detail").commitAllowingStateLoss();
        // new Handler() binds to the calling thread's looper, which here is the main thread, so
        // the delayed dismissals run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment fragmentBussiness = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment fragmentSelectStore = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment fragmentStoreDialog = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment fragmentCheckoutDialog = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment fragmentOrderSummary = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragmentBussiness != null) {
                    ((DialogFragment) fragmentBussiness).dismiss();
                }
                if (fragmentSelectStore != null) {
                    ((DialogFragment) fragmentSelectStore).dismiss();
                }
                if (fragmentStoreDialog != null) {
                    ((DialogFragment) fragmentStoreDialog).dismiss();
                }
                if (fragmentCheckoutDialog != null) {
                    ((DialogFragment) fragmentCheckoutDialog).dismiss();
                }
                if (fragmentOrderSummary != null) {
                    ((DialogFragment) fragmentOrderSummary).dismiss();
                }
                dismiss();
            }
        }, 500);
    }

    /**
     * Shows the error panel with the given message and sets blBackToHome from blView, relabelling
     * the panel's button to match. What that button then does is decided in onClick.
     */
    private void refreshGetApiFailed(String message, boolean blView) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(message);
        if (blView) {
            blBackToHome = true;
            tv_title_button.setText(getResources().getString(R.string.back_to_home));
        } else {
            blBackToHome = false;
            tv_title_button.setText(getResources().getString(R.string.back_to_checkout));
        }
    }

    /**
     * Caches a row's child views; it is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        CardView lnContainer;
        ImageView imgIcon;
        TextView tvName;
        TextView tvType;
        RadioButton radio;
        ImageView imgDelete;
        TextView item_view_check_visibility;
    }

    /**
     * Adapter over the dialog's own card list. Rows read positionSelect, visibility and
     * radioVisibility from the dialog, so changing those fields and calling notifyDataSetChanged
     * restyles every visible row.
     */
    private class CardBookAdapter extends BaseAdapter {
        private List<PaymentMethod> stripePaymentMethods;

        public CardBookAdapter(List<PaymentMethod> stripePaymentMethods) {
            this.stripePaymentMethods = stripePaymentMethods;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return stripePaymentMethods == null ? 0 : stripePaymentMethods.size();
        }

        @Override
        public PaymentMethod getItem(int position) {
            return stripePaymentMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when a card is deleted.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view;
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_card_book, parent, false);
                holder.lnContainer = view.findViewById(R.id.ln_container);
                holder.imgIcon = view.findViewById(R.id.img_icon_card);
                holder.tvName = view.findViewById(R.id.tv_card_number);
                holder.tvType = view.findViewById(R.id.tv_type);
                // The radio id comes from another library's R class. The pay flow and the click
                // handlers search visible rows for this same id, so the two must match.
                holder.radio = view.findViewById(com.hbb20.R.id.radio);
                holder.item_view_check_visibility = view.findViewById(R.id.item_view_check_visibility);
                holder.imgDelete = view.findViewById(R.id.img_delete_address);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The row at positionSelect is checked and tinted orange; every other row is unchecked
            // and grey.
            if (position == positionSelect) {
                holder.radio.setChecked(true);
                holder.radio.setButtonTintList(ContextCompat.getColorStateList(parent.getContext(), R.color.orange));
            } else {
                holder.radio.setChecked(false);
                holder.radio.setButtonTintList(ContextCompat.getColorStateList(parent.getContext(), com.fenretia.R.color.grey));
            }
            // Shows only the last four digits, for example Ending 4242.
            holder.tvName.setText("Ending " + getItem(position).getCard().getLast4());
            // A recycled row may have had its icon hidden for an unknown brand
            holder.imgIcon.setVisibility(View.VISIBLE);
            // Brand strings are matched exactly and in lower case. Any other value shows Unknown
            // and hides the icon.
            if (getItem(position).getCard().getBrand().equals("visa")) {
                holder.tvType.setText("Visa");
                holder.imgIcon.setImageResource(R.drawable.icon_visa);
            } else if (getItem(position).getCard().getBrand().equals("mastercard")) {
                holder.tvType.setText("MasterCard");
                holder.imgIcon.setImageResource(R.drawable.icon_mastercard);
            } else if (getItem(position).getCard().getBrand().equals("amex")) {
                holder.tvType.setText("American Express");
                holder.imgIcon.setImageResource(R.drawable.icon_american);
            } else if (getItem(position).getCard().getBrand().equals("discover")) {
                holder.tvType.setText("Discover");
                holder.imgIcon.setImageResource(R.drawable.icon_discover);
            } else if (getItem(position).getCard().getBrand().equals("diners")) {
                holder.tvType.setText("Diners Club");
                holder.imgIcon.setImageResource(R.drawable.icon_diners_club);
            } else if (getItem(position).getCard().getBrand().equals("jcb")) {
                holder.tvType.setText("JCB");
                holder.imgIcon.setImageResource(R.drawable.icon_jcb);
            } else if (getItem(position).getCard().getBrand().equals("unionpay")) {
                holder.tvType.setText("UnionPay");
                holder.imgIcon.setImageResource(R.drawable.icon_unionpay);
            } else {
                holder.tvType.setText("Unknown");
                holder.imgIcon.setVisibility(View.GONE);
            }

            // Edit mode swaps the radio for the delete icon. The extra check view is hidden
            // whenever radioVisibility is true.
            if (radioVisibility == true) {
                holder.item_view_check_visibility.setVisibility(View.GONE);
                if (visibility == true) {
                    holder.imgDelete.setVisibility(View.VISIBLE);
                    holder.radio.setVisibility(View.GONE);
                } else {
                    holder.imgDelete.setVisibility(View.GONE);
                    holder.radio.setVisibility(View.VISIBLE);
                }

            } else {
                holder.item_view_check_visibility.setVisibility(View.VISIBLE);
                if (visibility == true) {
                    holder.imgDelete.setVisibility(View.VISIBLE);
                    holder.radio.setVisibility(View.GONE);
                    holder.item_view_check_visibility.setVisibility(View.VISIBLE);
                } else {
                    holder.imgDelete.setVisibility(View.GONE);
                    holder.radio.setVisibility(View.VISIBLE);
                }
            }
            // Tapping a row checks its radio. If the row was not selected, positionSelect moves to
            // it and a refresh recolours the rows. Tapping the already selected row sets
            // positionSelect to -1 but leaves its radio checked. Every other visible radio is then
            // unchecked by hand, since the rows share no radio group.
            holder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.radio.setChecked(true);
                    if (position == positionSelect) {
                        positionSelect = -1;
                    } else {
                        positionSelect = position;
                        // This grey tint is replaced when the refresh rebinds the row as selected
                        // and getView applies orange.
                        holder.radio.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                        adapter.notifyDataSetChanged();

                    }
                    // Only rows currently on screen are unchecked; off-screen rows get their state
                    // from positionSelect when they are bound again.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton radioChild = listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                        if (radioChild == holder.radio) {

                        } else {
                            radioChild.setChecked(false);
                        }
                    }

                }
            });
            // The same selection logic as the row container, for taps that land on the radio
            // itself.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.radio.setChecked(true);
                    if (position == positionSelect) {

                        positionSelect = -1;
                    } else {
                        positionSelect = position;
                        holder.radio.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                        adapter.notifyDataSetChanged();
                    }
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton radioChild = listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                        if (radioChild == holder.radio) {

                        } else {
                            radioChild.setChecked(false);
                        }
                    }

                }
            });
            // Asks for confirmation before deleting. Yes deletes the card at this row's bound
            // position; No only closes the alert.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alert = new AlertDialog.Builder(activity)
                            .setMessage(getResources().getString(R.string.alert_delete_card))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.alert_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // position is the value captured when this row was
                                            // last bound, which matches the list as long as it has
                                            // not changed since.
                                            deleteCard(adapter.getItem(position));
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.alert_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    }).create();
                    alert.show();
                }
            });
            return view;
        }
    }

    /**
     * Called with a newly added card. It appends the card, makes it the selection, refreshes the
     * rows and reveals the pay button, which onCreateView hides when the list starts empty. With
     * two existing cards, the new one becomes index 2. It uses the adapter and views, so it must
     * run after onCreateView.
     */
    public void addedCard(PaymentMethod stripePaymentMethod) {
        stripePaymentMethods.add(stripePaymentMethod);
        positionSelect = stripePaymentMethods.size() - 1;
        adapter.notifyDataSetChanged();
        if (stripePaymentMethods.size() == 0) {
            btnPayNow.setVisibility(View.GONE);
        } else {
            btnPayNow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the card on the server in the background while the spinner is shown; any exception
     * reports failure. On success the card is removed from the shared list by equals, the rows
     * refresh, and the pay button hides when no card is left. positionSelect keeps its value.
     */
    private void deleteCard(final PaymentMethod stripePaymentMethod) {
        tv_title_pay.setText("");
        mProgressBar.show();
        final StripeService stripeService = new StripeService();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    stripeService.deleteStripePaymentMethod(stripePaymentMethod.getId(), paymentMethod.getId());
                    // Success means only that the delete call threw nothing; its return value is
                    // not read.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                if (isSuccess) {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                    // Removing from the shared list is what the adapter sees on the refresh that
                    // follows.
                    stripePaymentMethods.remove(stripePaymentMethod);
                    adapter.notifyDataSetChanged();
                    if (stripePaymentMethods.size() == 0) {
                        btnPayNow.setVisibility(View.GONE);
                    }
                    Toast.makeText(activity, getResources().getString(R.string.deleted_card), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.hide();
                    tv_title_pay.setText(R.string.pay_now);
                    Toast.makeText(activity, getResources().getString(R.string.delete_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
