/*
 * Lists a customer's saved payment cards in a full-screen dialog and lets the user pick one, enter
 * its CVV and pay the current order, or delete a card. Pay now runs a fixed chain: a fresh branch
 * check, an optional pre-order time slot confirmation, the 3-D Secure start, a challenge payload
 * request, an optional challenge screen that returns through onActivityResult, an authentication
 * lookup and the authorization. One progress dialog spans the chain, and each step either calls
 * the next or cancels the dialog and shows the error panel. On success the confirmation dialog
 * opens and the stacked checkout dialogs close.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.PaymentMethodIntegration;
import com.selnenix.core.model.PaymentMethodIntegrationParam;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.paymentgateway.fenretia.model.AuthenticationIdResponse;
import com.selnenix.core.paymentgateway.fenretia.model.AuthenticationResponse;
import com.selnenix.core.paymentgateway.fenretia.model.Authorization;
import com.selnenix.core.paymentgateway.fenretia.model.Card;
import com.selnenix.core.paymentgateway.fenretia.service.FenreTiaService;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.PreOrderingService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ordertiger.R;
import com.fenretia.Environment;
import com.fenretia.FenretiaApiClient;
import com.fenretia.customervault.CustomerVaultService;
import com.fenretia.customervault.data.SingleUseToken;
import com.fenretia.threedsecure.ChallengeResolution;
import com.fenretia.threedsecure.ThreeDSChallengeCallback;
import com.fenretia.threedsecure.ThreeDSStartCallback;
import com.fenretia.threedsecure.ThreeDSecureError;
import com.fenretia.threedsecure.ThreeDSecureService;
import com.fenretia.threedsecure.data.ChallengeResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.listener.ResetPreOrderDateTimeListener;
import evnelia.com.evnelia.util.Util;

public class CardBookFenreTiaDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private ImageView imgBack;
    private LinearLayout lnErrorMessage, lnDuplicateIdempotencykey;
    private TextView tvErrorMessage, tvViewLastOrder, tvProcessOrder, tvTitleDuplicate, tvPayByNewCard;
    private Button tvTryAgain, btnPayNow;
    /**
     * Cards shown in the list. The adapter holds this same list object, so cards added or removed
     * here appear after notifyDataSetChanged.
     */
    private List<Card> cards = new ArrayList<>();
    private ShoppingCart shoppingCart;
    private PaymentMethod paymentMethod;
    private CustomerOrder customerOrder;
    private Customer customer;
    private Branch branch;
    /**
     * Adapter position of the selected card. getView checks the row at this position, and row
     * clicks and addedCard update it.
     */
    private int positionSelect;
    /**
     * Set by refreshGetApiFailed. It decides whether the error panel's button closes only the
     * order summary or the whole checkout stack.
     */
    private boolean blBackToHome = false;
    /**
     * Single progress dialog shared by the pay chain and deleteCard. Each step that ends the
     * chain, whether it fails or succeeds, cancels it.
     */
    private ProgressDialog mProgressBar;
    private ListView listView;
    private CardBookAdapter adapter;
    private PreOrderTimeSlot preOrderTimeSlot;
    /**
     * Registry of live dialogs. onCreate adds each instance and onDestroy and onDetach remove it,
     * so getInstances lets other code reach the dialog that is showing, for example to call
     * addedCard.
     */
    private static List<CardBookFenreTiaDialog> instances = new ArrayList<>();
    /**
     * Card chosen for payment. setOpenStatuses sets it from the checked row, and
     * authenticationsLookup reads it after the challenge screen returns.
     */
    private Card card;
    /**
     * CVV typed in the checked row. setOpenStatuses captures it and the authorization sends it.
     */
    private String cvv;

    /**
     * Request code passed to startForResult for the challenge screen and matched in
     * onActivityResult.
     */
    public static final int REQUEST_CHALLENGE = 100;
    private final String EXTRA_AUTHENTICATION_ID = "com.fenretia.threedsecure.EXTRA_AUTHENTICATION_ID";

    /**
     * Built in initFenreTia from one shared API client; the 3-D Secure service also needs the
     * activity as its context.
     */
    private CustomerVaultService customerVaultService;
    private ThreeDSecureService threeDSecureService;

    /**
     * Gateway credentials and environment. initFenreTia fills them from the payment method's
     * integration params, and every gateway call reuses them.
     */
    private String apiKey = "";
    private String apiPassword = "";
    private String accountNumber = "";
    private String environment = "";
    private SingleUseToken singleUseToken;

    /**
     * Copies the incoming cards into this dialog's own list and picks the preselected card.
     * positionSelect must be a valid index when the list is not empty, or get throws. With an
     * empty list, card stays null and onCreateView hides the pay button.
     */
    public CardBookFenreTiaDialog(List<Card> cards, ShoppingCart shoppingCart, PaymentMethod paymentMethod,
                                 CustomerOrder customerOrder, Customer customer, Branch branch,
                                 int positionSelect, PreOrderTimeSlot preOrderTimeSlot) {
        this.shoppingCart = shoppingCart;
        this.paymentMethod = paymentMethod;
        this.customerOrder = customerOrder;
        this.customer = customer;
        this.branch = branch;
        this.positionSelect = positionSelect;
        this.preOrderTimeSlot = preOrderTimeSlot;

        this.cards.addAll(cards);
        if (this.cards.size() > 0) {
            this.card = this.cards.get(positionSelect);
        }
    }

    /**
     * Public no-argument constructor that the fragment framework uses to recreate the dialog. In
     * that case onCreate fills the fields from the saved state.
     */
    public CardBookFenreTiaDialog() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. Each value is read back from the JSON string that
        // onSaveInstanceState stored under the same key, so the keys in both methods must stay in
        // step.
        if (savedInstanceState != null) {
            Gson gson = Util.stateGson();
            cards = gson.fromJson(savedInstanceState.getString("cards"), new TypeToken<ArrayList<Card>>() {}.getType());
            shoppingCart = gson.fromJson(savedInstanceState.getString("shoppingCart"), ShoppingCart.class);
            paymentMethod = gson.fromJson(savedInstanceState.getString("paymentMethod"), PaymentMethod.class);
            customerOrder = gson.fromJson(savedInstanceState.getString("customerOrder"), CustomerOrder.class);
            customer = gson.fromJson(savedInstanceState.getString("customer"), Customer.class);
            branch = gson.fromJson(savedInstanceState.getString("branch"), Branch.class);
            positionSelect = savedInstanceState.getInt("positionSelect");
            preOrderTimeSlot = gson.fromJson(savedInstanceState.getString("preOrderTimeSlot"), PreOrderTimeSlot.class);
            card = gson.fromJson(savedInstanceState.getString("card"), Card.class);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registered here and removed in onDestroy or onDetach. Removing twice does no harm,
        // because List.remove returns false when the item is absent.
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves every constructor argument, plus the chosen card, as JSON using the shared Gson
        // from Util.stateGson. This is needed because the no-argument constructor used on
        // recreation leaves them unset.
        super.onSaveInstanceState(outState);
        Gson gson = Util.stateGson();
        outState.putString("cards", gson.toJson(cards));
        outState.putString("shoppingCart", gson.toJson(shoppingCart));
        outState.putString("paymentMethod", gson.toJson(paymentMethod));
        outState.putString("customerOrder", gson.toJson(customerOrder));
        outState.putString("customer", gson.toJson(customer));
        outState.putString("branch", gson.toJson(branch));
        outState.putInt("positionSelect", positionSelect);
        outState.putString("preOrderTimeSlot", gson.toJson(preOrderTimeSlot));
        outState.putString("card", gson.toJson(card));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the instance from the static list in both onDestroy and onDetach keeps the list
        // from holding a dismissed dialog.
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
        // getDialog is null when the fragment is not shown as a dialog, so the fade animation is
        // set only when a dialog exists.
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window setup makes the dialog full screen, transparent and without a title.
        // requestWindowFeature must run before the content view is set, which happens after
        // onCreateView returns.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // activity must be assigned before initFenreTia, because the 3-D Secure service is built
        // with it as its context.
        activity = (MainActivity) getActivity();
        initFenreTia();

        View rootView = inflater.inflate(R.layout.dialog_card_book_fenretia, container, false);

        listView = rootView.findViewById(R.id.list_view);
        imgBack = rootView.findViewById(R.id.img_back);
        btnPayNow = rootView.findViewById(R.id.btn_pay_now);
        tvPayByNewCard = rootView.findViewById(R.id.tv_pay_by_new_card);
        lnErrorMessage = rootView.findViewById(R.id.ln_error_message);
        lnDuplicateIdempotencykey = rootView.findViewById(R.id.ln_duplicate_idempotencykey);
        tvErrorMessage = rootView.findViewById(R.id.tv_error_message);
        tvViewLastOrder = rootView.findViewById(R.id.tv_view_last_order);
        tvProcessOrder = rootView.findViewById(R.id.tv_process_new_order);
        tvTitleDuplicate = rootView.findViewById(R.id.tv_title_duplicate);
        tvTryAgain = rootView.findViewById(R.id.tv_try_again);

        // The label is the pay-now text followed by the order subtotal in brackets, formatted in
        // the company's currency. For example, a subtotal of 12.34 is shown formatted inside the
        // brackets.
        btnPayNow.setText(getResources().getString(R.string.pay_now) + " (" + Util.convertStringCurrencyFomatter(activity, activity.company, customerOrder.getSubTotal()) + ")");

        // With no saved cards there is nothing to pay with, so only the new-card option remains.
        if (cards.size() == 0) {
            btnPayNow.setVisibility(View.GONE);
        }

        imgBack.setOnClickListener(this);
        tvTryAgain.setOnClickListener(this);
        tvViewLastOrder.setOnClickListener(this);
        tvProcessOrder.setOnClickListener(this);
        tvPayByNewCard.setOnClickListener(this);
        btnPayNow.setOnClickListener(this);

        // The adapter receives the same list object as the dialog, not a copy.
        adapter = new CardBookAdapter(cards);
        listView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Scans the integration params for four keys. A key that appears more than once keeps its last
     * value, and a missing key leaves its field as it was. The environment is TEST only for the
     * exact, case-sensitive string TEST; any other value, including lower-case test, selects LIVE.
     */
    private void initFenreTia() {
        PaymentMethodIntegration paymentMethodIntegration = paymentMethod.getPaymentMethodIntegration();
        if (paymentMethodIntegration != null && paymentMethodIntegration.getPaymentMethodIntegrationParams() != null) {
            for (PaymentMethodIntegrationParam paymentMethodIntegrationParam : paymentMethodIntegration.getPaymentMethodIntegrationParams()) {
                if (paymentMethodIntegrationParam.getKey().equals("sdk_api_username")) {
                    apiKey = paymentMethodIntegrationParam.getValue();
                }
                if (paymentMethodIntegrationParam.getKey().equals("sdk_api_password")) {
                    apiPassword = paymentMethodIntegrationParam.getValue();
                }
                if (paymentMethodIntegrationParam.getKey().equals("account_number")) {
                    accountNumber = paymentMethodIntegrationParam.getValue();
                }
                if (paymentMethodIntegrationParam.getKey().equals("environment")) {
                    environment = paymentMethodIntegrationParam.getValue();
                }
            }
        }

        FenretiaApiClient apiClient = new FenretiaApiClient.Builder()
                .withApiKey(apiKey)
                .withApiSecret(apiPassword)
                .withAccountId(accountNumber)
                .withEnvironment(environment.equals("TEST") ? Environment.TEST : Environment.LIVE)
                .withHttpLoggingEnabled(false)
                .build();

        this.customerVaultService = new CustomerVaultService.Builder().withApiClient(apiClient).build();
        this.threeDSecureService = new ThreeDSecureService.Builder().withContext(activity).withApiClient(apiClient).build();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view by comparing its identity with the fields set in
        // onCreateView.
        if (view == imgBack) {
            dismiss();
        } else if (view == btnPayNow) {
            // checkValidate passes only when a visible row is checked and has a CVV, and then
            // checkBranchOpen starts the pay chain.
            if (checkValidate()) {
                checkBranchOpen();
            }
        } else if (view == tvPayByNewCard) {
            // Hands the order to the new-card dialog, with the subtotal as text, and then closes
            // this one. commitAllowingStateLoss lets the add go through even after the activity
            // has saved its state.
            PayByFenreTiaDialog dialog = new PayByFenreTiaDialog(shoppingCart, customer, paymentMethod, branch, customerOrder.getSubTotal().toString(), customerOrder, preOrderTimeSlot);
            activity.getSupportFragmentManager().beginTransaction().add(dialog, "pay_by_card").commitAllowingStateLoss();
            dismiss();
        } else if (view == tvTryAgain) {
            // If blBackToHome is false, this closes the order summary and this dialog, so the user
            // is back at checkout. If it is true, this closes every dialog of the checkout stack
            // found by tag.
            if (!blBackToHome) {
                Fragment fragmentOrder = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragmentOrder != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragmentOrder;
                    dialogFragment.dismiss();
                }
                dismiss();
            } else {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment fragment1 = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment fragment2 = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment fragment3 = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment fragment4 = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismiss();
                }
                if (fragment1 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment1;
                    dialogFragment.dismiss();
                }
                if (fragment2 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment2;
                    dialogFragment.dismiss();
                }
                if (fragment3 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment3;
                    dialogFragment.dismiss();
                }
                if (fragment4 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment4;
                    dialogFragment.dismiss();
                }
                dismiss();
            }
        } else if (view == tvViewLastOrder) {
            // Closes the whole checkout stack, then opens the order history dialog for the
            // customer.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
            Fragment fragment1 = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
            Fragment fragment2 = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
            Fragment fragment3 = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
            Fragment fragment4 = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
            if (fragment != null) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                dialogFragment.dismiss();
            }
            if (fragment1 != null) {
                DialogFragment dialogFragment = (DialogFragment) fragment1;
                dialogFragment.dismiss();
            }
            if (fragment2 != null) {
                DialogFragment dialogFragment = (DialogFragment) fragment2;
                dialogFragment.dismiss();
            }
            if (fragment3 != null) {
                DialogFragment dialogFragment = (DialogFragment) fragment3;
                dialogFragment.dismiss();
            }
            if (fragment4 != null) {
                DialogFragment dialogFragment = (DialogFragment) fragment4;
                dialogFragment.dismiss();
            }
            dismiss();
            new OrdersDialog(customer, true, 0).show(activity.getSupportFragmentManager(), "order_history");
        }
    }

    /**
     * Walks only the visible list rows and stops at the first checked radio. An empty CVV sets an
     * error on that field and fails; any text passes. If no visible row is checked, for example
     * when the selected card is scrolled out of view, it returns false and nothing happens.
     */
    private boolean checkValidate() {
        RadioButton radioButton = listView.findViewById(com.hbb20.R.id.radio);
        for (int i = 0; i < listView.getChildCount(); i++) {
            RadioButton cb = (RadioButton) listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
            if (cb.isChecked()) {
                EditText edtCVV = (EditText) listView.getChildAt(i).findViewById(R.id.edt_cvv);
                if (edtCVV.getText().toString().equals("")) {
                    edtCVV.requestFocus();
                    edtCVV.setError(getString(R.string.cvv_required));
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkBranchOpen() {
        // The progress dialog cannot be cancelled by the user, so it stays until a later step
        // cancels it.
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService newBranchService = new BranchService();

        // Fetches the branch again on a background thread, so the open checks use current data.
        // Any exception is printed and turns into a null result.
        AsyncTask<Void, Void, Branch> runner = new AsyncTask<Void, Void, Branch>() {

            @Override
            protected Branch doInBackground(Void... params) {
                Branch newBranch = null;
                try {
                    newBranch = newBranchService.findBranchByID(false, branch.getId(),  false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return newBranch;
            }

            @Override
            protected void onPostExecute(Branch newBranch) {
                // onPostExecute runs on the main thread, so the next step can touch views. A null
                // branch means the lookup failed.
                if (newBranch != null) {
                    setOpenStatuses(newBranch);

                } else {
                    // A failed branch fetch ends the chain here with a toast instead of the error
                    // panel.
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };

        runner.execute();
    }

    /**
     * Decides whether the order may be placed, using the freshly fetched branch. An inactive,
     * offline or archived branch refuses at once. An order for now needs NOW ordering allowed and
     * no pre-order; a pre-order needs LATER ordering allowed. Example: a pre-ordered order at a
     * branch that allows LATER goes to the time slot check if a slot is set, and otherwise
     * straight to 3-D Secure.
     */
    private void setOpenStatuses(Branch branch) {
        boolean blOrderNow = Util.canOrderWithOrderType(branch, customerOrder.getOrderType(), "NOW");
        boolean blOrderLater = Util.canOrderWithOrderType(branch, customerOrder.getOrderType(), "LATER");

        if (!branch.isActive() || branch.isOffline() || branch.isArchive()) {
            mProgressBar.cancel();
            Toast.makeText(activity, getResources().getString(R.string.text_not_accepting_orders), Toast.LENGTH_SHORT).show();
        } else if (blOrderNow && !customerOrder.isPreOrdered()) {
            RadioButton radioButton = listView.findViewById(com.hbb20.R.id.radio);
            for (int i = 0; i < listView.getChildCount(); i++) {
                RadioButton cb = (RadioButton) listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                if (cb.isChecked()) {
                    EditText editText = (EditText) listView.getChildAt(i).findViewById(R.id.edt_cvv);
                    cvv = editText.getText().toString();

                    // i is the index among visible children, so adding the first visible position
                    // turns it into the adapter position. With rows from index 3 on screen and
                    // child 1 checked, card 4 is taken.
                    card = cards.get(listView.getFirstVisiblePosition() + i);
                    start3ds(card);
                    break;
                }
            }
        } else if (blOrderLater && customerOrder.isPreOrdered()) {
            RadioButton radioButton = listView.findViewById(com.hbb20.R.id.radio);
            for (int i = 0; i < listView.getChildCount(); i++) {
                RadioButton cb = (RadioButton) listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                if (cb.isChecked()) {
                    EditText editText = (EditText) listView.getChildAt(i).findViewById(R.id.edt_cvv);
                    cvv = editText.getText().toString();

                    card = cards.get(listView.getFirstVisiblePosition() + i);
                    // A chosen time slot must be confirmed as still free before the card is
                    // charged.
                    if(preOrderTimeSlot != null) {
                        confirmPreOrderTimeSlotCard(card);
                    } else {
                        start3ds(card);
                    }
                    break;
                }
            }
        } else {
            // Neither ordering mode fits the order, so the location is treated as closed and
            // nothing is charged.
            mProgressBar.cancel();
            Toast.makeText(activity, getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server whether the customer's time slot can still be taken. The Boolean has three
     * outcomes: true continues to 3-D Secure, false shows the slot-taken dialog, and null, which
     * comes from an exception, shows the generic payment error.
     */
    private void confirmPreOrderTimeSlotCard(Card card) {
        final PreOrderingService preOrderingService = new PreOrderingService();
        AsyncTask<Void, Void, Boolean> runner = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean isAvailable = null;
                try{
                    isAvailable = preOrderingService.confirmPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return isAvailable;
            }

            @Override
            protected void onPostExecute(Boolean isAvailable) {
                if(isAvailable != null) {
                    if(isAvailable) {
                        start3ds(card);
                    } else {
                        mProgressBar.cancel();
                        showTimeSlotNotAvailableDialog();
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error),false);
                }
            }
        };

        runner.execute();
    }

    /**
     * The user must tap OK. That closes the order summary, resets the chosen pre-order date and
     * time through the listener singleton, and closes this dialog so a new slot can be picked.
     */
    private void showTimeSlotNotAvailableDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.time_slot_not_available_order))
                .setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Fragment fragment = activity.getSupportFragmentManager()
                        .findFragmentByTag("order_summary");
                if (fragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismiss();
                }
                ResetPreOrderDateTimeListener.getIntance().resetPreOrderDateTime();
                dismiss();
            }

        }).create().show();
    }

    /**
     * Starts 3-D Secure in the SDK with the card's BIN. On success, the returned device
     * fingerprint id goes on to getChallengePayload. On error, the progress dialog is cancelled
     * and the SDK's display message is shown.
     */
    private void start3ds(Card card) {
        this.threeDSecureService.start(card.getCardBin(), new ThreeDSStartCallback() {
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

    /**
     * Requests authentication for the saved card's payment token. The amount is sent in minor
     * units: a subtotal of 12.34 times 100 is 1234.00, and intValue gives 1234.
     */
    private void getChallengePayload(Card card, String deviceFingerprintId) {
        Integer amount = customerOrder.getSubTotal().multiply(new BigDecimal("100")).intValue();
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, AuthenticationResponse> runner = new AsyncTask<Void, Void, AuthenticationResponse>() {
            @Override
            protected AuthenticationResponse doInBackground(Void... params) {
                AuthenticationResponse payloadResponse = null;
                try{
                    payloadResponse = fenreTiaService.getChallengePayloadByPaymentToken(apiKey, apiPassword, accountNumber, amount.toString(), Util.getCompanyCurrency(activity.company), deviceFingerprintId, card.getPaymentToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return payloadResponse;
            }

            @Override
            protected void onPostExecute(AuthenticationResponse payloadResponse) {
                if(payloadResponse != null) {
                    // COMPLETED means authentication finished without a challenge, so the card is
                    // authorized directly. Otherwise a non-empty challenge payload is needed to
                    // show the challenge screen.
                    if(payloadResponse.getStatus().equals("COMPLETED")) {
                        authorizationFenreTia(card);
                    } else {
                        if(payloadResponse.getSdkChallengePayload() != null && !payloadResponse.getSdkChallengePayload().isEmpty()) {
                            challenge3ds(payloadResponse.getSdkChallengePayload());
                        } else {
                            mProgressBar.cancel();
                            refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error),false);
                        }
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error),false);
                }
            }
        };

        runner.execute();
    }

    /**
     * Asks the SDK to prepare the challenge. Its resolution launches the challenge screen for a
     * result on this fragment, which comes back in onActivityResult with REQUEST_CHALLENGE.
     */
    private void challenge3ds(String sdkChallengePayload) {
        this.threeDSecureService.challenge(this.activity, sdkChallengePayload, new ThreeDSChallengeCallback() {
            @Override
            public void onSuccess(ChallengeResolution challengeResolution) {
                challengeResolution.startForResult(CardBookFenreTiaDialog.this, REQUEST_CHALLENGE);
            }

            @Override
            public void onError(ThreeDSecureError error) {
                mProgressBar.cancel();
                refreshGetApiFailed(error.getDisplayMessage(), false);
            }
        });
    }

    /**
     * Continues the pay chain after the challenge screen. Only REQUEST_CHALLENGE is handled: a
     * successful result passes its authentication id to authenticationsLookup, and any other
     * outcome shows the generic error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CHALLENGE) {
            ChallengeResult challengeResult = ChallengeResult.fromIntent(intent);
            if(challengeResult.isSuccessful()) {
                authenticationsLookup(challengeResult.getAuthenticationId());
            } else {
                mProgressBar.cancel();
                refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error),false);
            }
        }
    }

    /**
     * Checks the status of the authentication created by the challenge, and only COMPLETED
     * proceeds to authorization. Because this step has no card argument, it uses the card field
     * chosen in setOpenStatuses.
     */
    private void authenticationsLookup(String authenticationId) {
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, AuthenticationIdResponse> runner = new AsyncTask<Void, Void, AuthenticationIdResponse>() {
            @Override
            protected AuthenticationIdResponse doInBackground(Void... params) {
                AuthenticationIdResponse authenticationIdResponse = null;
                try{
                    authenticationIdResponse = fenreTiaService.authenticationsLookup(apiKey, apiPassword, accountNumber, authenticationId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return authenticationIdResponse;
            }

            @Override
            protected void onPostExecute(AuthenticationIdResponse authenticationIdResponse) {
                if(authenticationIdResponse != null) {
                    if(authenticationIdResponse.getStatus().equals("COMPLETED")) {
                        authorizationFenreTia(card);
                    } else {
                        mProgressBar.cancel();
                        refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error),false);
                    }
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error),false);
                }
            }
        };

        runner.execute();
    }

    /**
     * Authorizes the payment with the saved card's token. The amount passed is the subtotal times
     * 100 as a BigDecimal, so 12.34 becomes 1234.00.
     */
    private void authorizationFenreTia(Card card) {
        BigDecimal amount = customerOrder.getSubTotal().multiply(new BigDecimal("100"));
        amount.setScale(0, BigDecimal.ROUND_UP);
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Authorization> runner = new AsyncTask<Void, Void, Authorization>() {
            @Override
            protected Authorization doInBackground(Void... params) {
                Authorization authorization = null;
                try{
                    // Besides the token and amount, the call gets the customer id, the device IP,
                    // the order and payment method ids, and the captured CVV. It also gets a
                    // string joining the order's trans id with the card id, so the same order and
                    // card always give the same string.
                    authorization = fenreTiaService.authsReuseCard(card.getPaymentToken(), amount, customer.getId(), Util.getIPAddress(true), customerOrder.getId(), paymentMethod.getId(), false, customerOrder.getTransId() + card.getId(), cvv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return authorization;
            }

            @Override
            protected void onPostExecute(Authorization authorization) {
                // Only a non-null authorization with status COMPLETED counts as paid. Anything
                // else shows the generic error and keeps the dialog open.
                if(authorization != null && authorization.getStatus().equals("COMPLETED")) {
                    goToOrderCofirmation(customerOrder);
                } else {
                    mProgressBar.cancel();
                    refreshGetApiFailed(getResources().getString(R.string.stripe_payment_error),false);
                }
            }
        };

        runner.execute();
    }

    /**
     * Opens the order confirmation dialog. Then, after 500 ms on the main thread, it closes the
     * checkout dialogs found by tag and this dialog, so the confirmation is added before the
     * screens under it go away.
     */
    private void goToOrderCofirmation(CustomerOrder customerOrder) {
        mProgressBar.cancel();
        OrderHistoryDetailDialog fragment = new OrderHistoryDetailDialog(branch, customerOrder, customer, true);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "")
                .commitAllowingStateLoss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("business_dialog");
                Fragment fragment1 = activity.getSupportFragmentManager().findFragmentByTag("select_store_dialog");
                Fragment fragment2 = activity.getSupportFragmentManager().findFragmentByTag("store_dialog");
                Fragment fragment3 = activity.getSupportFragmentManager().findFragmentByTag("checkout_dialog");
                Fragment fragment4 = activity.getSupportFragmentManager().findFragmentByTag("order_summary");
                if (fragment != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    dialogFragment.dismiss();
                }
                if (fragment1 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment1;
                    dialogFragment.dismiss();
                }
                if (fragment2 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment2;
                    dialogFragment.dismiss();
                }
                if (fragment3 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment3;
                    dialogFragment.dismiss();
                }
                if (fragment4 != null) {
                    DialogFragment dialogFragment = (DialogFragment) fragment4;
                    dialogFragment.dismiss();
                }
                dismiss();
            }
        }, 500);
    }

    /**
     * Shows the error panel with the message, and sets the try-again button's label and
     * blBackToHome so that onClick knows where the button leads.
     */
    private void refreshGetApiFailed(String errorMessage, boolean isBackHome) {
        lnErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(errorMessage);
        if (isBackHome) {
            blBackToHome = true;
            tvTryAgain.setText(getResources().getString(R.string.back_to_home));
        } else {
            blBackToHome = false;
            tvTryAgain.setText(getResources().getString(R.string.back_to_checkout));
        }
    }

    /**
     * Returns the live static list itself, so callers see later adds and removes.
     */
    public static List<CardBookFenreTiaDialog> getInstances() {
        return instances;
    }

    /**
     * Appends a card added elsewhere and makes it the selected row. With two cards before, the new
     * card is index 2 and positionSelect becomes 2. The pay button is shown again in case the list
     * was empty.
     */
    public void addedCard(Card stripeCard) {
        cards.add(stripeCard);
        positionSelect = cards.size() - 1;
        adapter.notifyDataSetChanged();

        if (cards.size() == 0) {
            btnPayNow.setVisibility(View.GONE);
        } else {
            btnPayNow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the card on the server in the background; the result is true only if the call threw
     * no exception. On success, the card is removed from the local list by equals, the list
     * redraws, and the pay button hides when no card is left.
     */
    private void deleteCard(Card card) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final FenreTiaService fenreTiaService = new FenreTiaService();
        fenreTiaService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Boolean> runner = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try{
                    fenreTiaService.deleteCardByID(customer.getId(), paymentMethod.getId(), card.getId());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // result is never null here, because doInBackground returns true or false on every
                // path.
                if(result) {
                    mProgressBar.cancel();
                    cards.remove(card);
                    adapter.notifyDataSetChanged();

                    if (cards.size() == 0) {
                        btnPayNow.setVisibility(View.GONE);
                    }

                    Toast.makeText(activity, getResources().getString(R.string.deleted_card), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.delete_error), Toast.LENGTH_LONG).show();
                }
            }
        };

        runner.execute();
    }

    /**
     * Binds each card to a row with a radio, a type label, an icon, a CVV field and a delete icon.
     * The checked state comes from the outer positionSelect.
     */
    private class CardBookAdapter extends BaseAdapter {
        private List<Card> cards = new ArrayList<>();

        public CardBookAdapter(List<Card> cards) {
            // Keeps a reference to the list passed in, which is the dialog's own list.
            this.cards = cards;
        }

        class ViewHolder {
            LinearLayout lnContainer;
            ImageView imgIcon, imgDelete;
            RadioButton radio;
            TextView tvName, tvType;
            EditText edtCVV;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return cards == null ? 0 : cards.size();
        }

        @Override
        public Card getItem(int i) {
            return cards.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup view) {
            final ViewHolder viewHolder;
            // Rows are recycled: a new view is inflated, and its children are cached in a
            // ViewHolder tag, only when no old view is given.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_card_book_fenretia, view, false);

                viewHolder.lnContainer = convertView.findViewById(R.id.ln_container);
                viewHolder.imgIcon = convertView.findViewById(R.id.img_icon_card);
                viewHolder.tvName = convertView.findViewById(R.id.tv_card_number);
                viewHolder.tvType = convertView.findViewById(R.id.tv_type);
                viewHolder.radio = convertView.findViewById(com.hbb20.R.id.radio);
                viewHolder.imgDelete = convertView.findViewById(R.id.img_delete_address);
                viewHolder.edtCVV = convertView.findViewById(R.id.edt_cvv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The radio is set on every bind, since a recycled row may still show the previous
            // card's check.
            if (position == positionSelect) {
                viewHolder.radio.setChecked(true);
            } else {
                viewHolder.radio.setChecked(false);
            }

            viewHolder.tvName.setText("Ending " + getItem(position).getLastDigits());
            // Maps the two-letter card type code to a name and an icon. Any other code shows
            // Unknown and hides the icon.
            if (getItem(position).getCardType().equals("VI")) {
                viewHolder.tvType.setText("Visa");
                viewHolder.imgIcon.setImageResource(R.drawable.icon_visa);
            } else if (getItem(position).getCardType().equals("MC")) {
                viewHolder.tvType.setText("MasterCard");
                viewHolder.imgIcon.setImageResource(R.drawable.icon_mastercard);
            } else if (getItem(position).getCardType().equals("AE")) {
                viewHolder.tvType.setText("American Express");
                viewHolder.imgIcon.setImageResource(R.drawable.icon_american);
            }else if (getItem(position).getCardType().equals("DI")) {
                viewHolder.tvType.setText("Discover");
                viewHolder.imgIcon.setImageResource(R.drawable.icon_discover);
            } else if (getItem(position).getCardType().equals("JC")) {
                viewHolder.tvType.setText("JCB");
                viewHolder.imgIcon.setImageResource(R.drawable.icon_jcb);
            } else if (getItem(position).getCardType().equals("UN")) {
                viewHolder.tvType.setText("UnionPay");
                viewHolder.imgIcon.setImageResource(R.drawable.icon_unionpay);
            } else {
                viewHolder.tvType.setText("Unknown");
                viewHolder.imgIcon.setVisibility(View.GONE);
            }

            final ViewHolder holder = viewHolder;
            // Tapping the row or its radio selects the card: the radio is checked, positionSelect
            // is set, and the radios of the other visible rows are cleared. Rows off screen take
            // the right state from positionSelect when they are next bound.
            viewHolder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.radio.setChecked(true);
                    positionSelect = position;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton cb = (RadioButton) listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                        if (cb != holder.radio) {
                            cb.setChecked(false);
                        }
                    }
                }
            });

            viewHolder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.radio.setChecked(true);
                    positionSelect = position;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        RadioButton cb = (RadioButton) listView.getChildAt(i).findViewById(com.hbb20.R.id.radio);
                        if (cb != holder.radio) {
                            cb.setChecked(false);
                        }
                    }
                }
            });

            viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first. Only Yes deletes, and it deletes the card at
                    // this row's position; No closes the alert without action.
                    new AlertDialog.Builder(activity)
                            .setMessage(getResources().getString(R.string.alert_delete_card))
                            .setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteCard(getItem(position));
                        }
                    }).setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create().show();
                }
            });

            return convertView;
        }
    }

    /**
     * Returns the first six characters of a card number. substring throws if the number is shorter
     * than six.
     */
    private String getCardBin(com.stripe.android.model.Card card) {
        return card.getNumber().substring(0, 6);
    }
}
