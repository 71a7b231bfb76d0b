/*
 * Drives the app through card payments with Robolectric, then checks what the in-memory backend
 * recorded rather than only the screens. The payByCard helper logs in, fills a basket and reaches
 * the card step. enterCard fills the Stripe card widget of whichever dialog opened.
 * relayStripeResult replays the SDK's relay activity so the main activity receives the payment
 * result. Each test reads the backend's JSON collections through last and find. The @Before
 * snapshot and the @After restore keep one test's orders, intents and saved cards out of the next.
 * Card approval is switched on per test and switched back off afterwards.
 */
package evnelia.com.evnelia;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ordertiger.R;
import com.stripe.android.view.CardMultilineWidget;
import com.stripe.android.view.PaymentRelayActivity;

import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.AddCardStripeDialog;
import evnelia.com.evnelia.dialog.CardBookDialog;
import evnelia.com.evnelia.dialog.CardBookFenreTiaDialog;
import evnelia.com.evnelia.dialog.PayByFenreTiaDialog;
import evnelia.com.evnelia.dialog.PayByStripeDialog;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.order_summary.OrderSummaryDialog;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen: the whole menu without scrolling
public class CardPaymentTest {

    /**
     * Replaced on every payByCard call, so after a second login it points at the newest activity.
     */
    private MainActivity main;

    /**
     * A deep copy of the whole backend tree, so changes the test makes to the live data cannot
     * reach it.
     */
    private ObjectNode savedData;

    @Before
    public void saveData() {
        savedData = App.backend.data().deepCopy();
    }

    @After
    public void declineAgainAndRestoreData() {
        // Turns card approval back off, so the next test again starts from declined payments; the
        // first attempts in several tests here expect a decline.
        App.backend.approveCardPayments(false);
        // Clears every top-level collection, then puts the snapshot back in the same node, so
        // holders of that node see the restored data.
        App.backend.data().removeAll().setAll(savedData);
    }

    @Test
    public void payByStripeWithANewCardDeclinedThenApprovedAndSaved() throws Exception {
        payByCard("tom.jones@example.com", "curry456", "DELIVERY");
        // With approval still off, this card's first attempt is declined.
        PayByStripeDialog pay = enterCard(PayByStripeDialog.class, "4000056655665556");
        App.background(main);
        App.tap(pay.getView().findViewById(R.id.tv_pay_btn));
        App.tap(pay.getView().findViewById(R.id.tv_pay_btn)); // again while it pays: no second payment
        // The payment result only reaches the dialog once the relay activity's result is delivered
        // to the main activity.
        relayStripeResult();
        TextView error = pay.getView().findViewById(R.id.tv_error_message);
        // The error view is only shown once the declined result has been handled, so the
        // assertions below wait for it.
        App.waitFor(() -> error.isShown(), main);
        // Only one intent exists despite the two taps, which shows the second tap did not start a
        // payment.
        assertEquals(1, App.backend.data().path("stripeIntents").size());
        assertEquals(main.getString(R.string.card_declined), error.getText().toString());
        // A declined intent stays at requires_payment_method and the order stays PENDING, so the
        // same order can be paid again.
        assertEquals("requires_payment_method", last("stripeIntents").path("status").asText());
        assertEquals("PENDING", last("customerOrders").path("orderStatus").asText());

        // Ticking save-card before the retry makes the approved payment also store the card.
        App.tap(pay.getView().findViewById(R.id.ckb_save_card));
        JsonNode intent = approvedStripePayment(pay.getView().findViewById(R.id.tv_pay_btn));
        // 2 x 9.95 = 19.90 to NW1 9LS (no delivery charge), card surcharge 0.50, under 20.00 no discount, VAT 3.98
        assertEquals(2438, intent.path("amount").asInt());
        // saved: a new Stripe customer for Tom, and the card attached to it
        JsonNode user = App.waitFor(() -> find("stripeUsers", "customerId", "1002"), main);
        // The saved card is found through the customer id the new Stripe user record holds. It is
        // polled because the card may be attached after the payment completes.
        JsonNode card = App.waitFor(() -> find("stripePaymentMethods", "customer", user.path("stripeCustomerId").asText()), main);
        assertEquals("5556", card.path("card").path("last4").asText());
        assertEquals("NW1 9LS", card.path("billing_details").path("address").path("postal_code").asText());
        // The card that was saved is also the card that paid, which ties the saved card to this
        // payment.
        assertEquals(intent.path("payment_method").asText(), card.path("id").asText()); // the card that paid
    }

    @Test
    public void payByFenreTiaWithANewCardDeclinedThenApprovedAndSavedForTheNextOrder() throws Exception {
        payByCard("tom.jones@example.com", "curry456", "COLLECTION");
        // This card's first attempt is also declined while approval is off.
        PayByFenreTiaDialog pay = enterCard(PayByFenreTiaDialog.class, "4000000000001091");
        App.background(main);
        pay.getView().<EditText>findViewById(com.stripe.android.R.id.et_address_line_one_aaw).setText("8 Gloucester Crescent");
        pay.getView().<EditText>findViewById(com.stripe.android.R.id.et_postal_code_aaw).setText("NW1 9LS");
        pay.getView().<EditText>findViewById(com.stripe.android.R.id.et_city_aaw).setText("London");
        pay.getView().<EditText>findViewById(com.stripe.android.R.id.et_state_aaw).setText("Greater London");
        // Pay is tapped here with the billing fields filled, so the stored authorisation carries
        // that postcode.
        App.tap(pay.getView().findViewById(R.id.btn_pay_now));
        // The authorisation is matched on the latest order's transId, and the lookup is polled
        // until that record exists.
        JsonNode declined = App.waitFor(() -> find("fenretiaAuths", "transID", last("customerOrders").path("transId").asText()), main);
        assertEquals("FAILED", declined.path("status").asText());
        assertEquals("NW1 9LS", declined.path("billingPostcode").asText());
        App.waitFor(() -> pay.getView().findViewById(R.id.tv_error_message).isShown(), main);
        assertEquals("PENDING", last("customerOrders").path("orderStatus").asText());

        App.tap(pay.getView().findViewById(R.id.ckb_save_card));
        // Approval is switched on only for the retry, so the same dialog and order move from
        // FAILED to COMPLETED.
        App.backend.approveCardPayments(true);
        App.tap(pay.getView().findViewById(R.id.btn_pay_now));
        // The confirmation dialog appearing is the signal that the order went through.
        App.shown(main, OrderHistoryDetailDialog.class);
        assertEquals("PROCESSED", last("customerOrders").path("orderStatus").asText());
        JsonNode authentication = last("threeDSecureAuthentications");
        assertEquals("COMPLETED", authentication.path("status").asText());
        assertEquals("4000000000001091", authentication.path("card").path("cardNumber").asText());
        // 2 x 9.95 = 19.90, collection by card from 15.00: 2.00 off, VAT 3.98
        assertEquals("2188", authentication.path("amount").asText());
        // The 3-D Secure record keeps the amount as text ("2188"), while the authorisation keeps
        // it as a number. Both are the total in pence: 19.90 - 2.00 + 3.98 = 21.88.
        assertEquals("COMPLETED", last("fenretiaAuths").path("status").asText());
        assertEquals(2188, last("fenretiaAuths").path("amount").asInt());

        // the next order by card offers the saved card
        payByCard("tom.jones@example.com", "curry456", "COLLECTION");
        // The second order goes through login and checkout again, and a card book now opens
        // instead of the new-card dialog.
        ListView cards = App.shown(main, CardBookFenreTiaDialog.class).getView().findViewById(R.id.list_view);
        // Exactly one row, the card saved by the approved retry.
        App.waitFor(() -> cards.getChildCount() == 1, main);
        assertTrue(App.texts(cards).contains("Ending 1091"));
    }

    @Test
    public void payWithASavedFenreTiaCard() throws Exception {
        // This account already has two saved cards, so COLLECTION by card opens the card book
        // directly.
        payByCard("jane.smith@example.com", "secret123", "COLLECTION");
        CardBookFenreTiaDialog book = App.shown(main, CardBookFenreTiaDialog.class);
        ListView cards = book.getView().findViewById(R.id.list_view);
        App.waitFor(() -> cards.getChildCount() == 2, main);
        assertTrue(App.texts(cards).containsAll(List.of("Ending 1111", "Ending 4444")));
        App.background(main);
        // Only the first row gets a CVV; that row's card is the one paid with.
        cards.getChildAt(0).<EditText>findViewById(R.id.edt_cvv).setText("737");
        App.backend.approveCardPayments(true);
        App.tap(book.getView().findViewById(R.id.btn_pay_now));

        App.shown(main, OrderHistoryDetailDialog.class);
        JsonNode order = last("customerOrders");
        assertEquals("PROCESSED", order.path("orderStatus").asText());
        JsonNode auth = last("fenretiaAuths");
        assertEquals("COMPLETED", auth.path("status").asText());
        // The token, CVV and ids asserted here come from the first row's saved card.
        assertEquals("tok_jane_visa", auth.path("paymentToken").asText());
        assertEquals("737", auth.path("securityCode").asText());
        // The transaction id sent is the order's transId followed by the saved card's id.
        assertEquals(order.path("transId").asText() + "card_jane_visa", auth.path("transID").asText());
        assertEquals(2188, auth.path("amount").asInt());
    }

    @Test
    public void payWithASavedStripeCardAfterDeletingAnother() throws Exception {
        payByCard("jane.smith@example.com", "secret123", "DELIVERY");
        CardBookDialog book = App.shown(main, CardBookDialog.class);
        ListView cards = book.getView().findViewById(R.id.list_view);
        App.waitFor(() -> cards.getChildCount() == 2, main);
        assertTrue(App.texts(cards).containsAll(List.of("Ending 4242", "Ending 4444")));
        // The toolbar toggles edit mode, which is what shows the delete icons on the rows.
        App.tap(book.getView().findViewById(R.id.pf_edit_toolbar));
        App.waitFor(() -> cards.getChildAt(0).findViewById(R.id.img_delete_address).isShown(), main);
        App.tap(cards.getChildAt(0).findViewById(R.id.img_delete_address));
        // Deleting asks for confirmation, and only the alert's positive button removes the card.
        App.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        App.waitFor(() -> cards.getChildCount() == 1, main);
        // A deleted card stays in the collection with its customer cleared, so the assertion
        // checks for null rather than absence.
        assertTrue(find("stripePaymentMethods", "id", "pm_jane_visa").path("customer").isNull());
        // Leaves edit mode before paying.
        App.tap(book.getView().findViewById(R.id.pf_edit_toolbar));

        JsonNode intent = approvedStripePayment(book.getView().findViewById(R.id.btn_pay_now));
        // The remaining card pays, still charged to the same Stripe customer. The asserted amount
        // is in pence: 19.90 + 3.50 + 0.50 + 3.98 = 27.88.
        assertEquals("pm_jane_mastercard", intent.path("payment_method").asText());
        assertEquals("cus_jane", intent.path("customer").asText());
        // 19.90 to NW1 7AA: delivery 3.50 under 25.00, card surcharge 0.50, VAT 3.98
        assertEquals(2788, intent.path("amount").asInt());
    }

    @Test
    public void saveAStripeCardToTheCardBook() throws Exception {
        payByCard("jane.smith@example.com", "secret123", "DELIVERY");
        CardBookDialog book = App.shown(main, CardBookDialog.class);
        App.tap(book.getView().findViewById(R.id.tv_add_card));
        // A first add-card dialog that is closed mid-setup, so the app must not save a card from
        // it.
        AddCardStripeDialog closed = enterCard(AddCardStripeDialog.class, "5200828282828210");
        App.tap(closed.getView().findViewById(R.id.btn_pay_now)); // closed while the card is set up: nothing more
        App.close(closed.getView().findViewById(R.id.img_back));
        // Runs pending work after the close, so any late result from the closed dialog would
        // already show.
        App.settle();
        App.tap(book.getView().findViewById(R.id.tv_add_card));
        AddCardStripeDialog add = enterCard(AddCardStripeDialog.class, "5200828282828210");
        // Approval on, so the second dialog's setup succeeds.
        App.backend.approveCardPayments(true);
        App.tap(add.getView().findViewById(R.id.btn_pay_now));
        relayStripeResult();

        ListView cards = book.getView().findViewById(R.id.list_view);
        // Three rows: the two saved cards plus the new one ending 8210.
        App.waitFor(() -> cards.getChildCount() == 3, main);
        assertTrue(App.texts(cards).contains("Ending 8210"));
        assertEquals(main.getString(R.string.added_card), ShadowToast.getTextOfLatestToast());
        assertEquals("succeeded", last("stripeIntents").path("status").asText());
        // the card the dialog made is attached to Jane's Stripe customer
        assertEquals(3, App.backend.data().path("stripePaymentMethods").findValues("customer").stream().filter(c -> c.asText().equals("cus_jane")).count());
        // Three cards carry this customer, the two saved ones plus this one. A card attached by
        // the closed first dialog would have made four.
        assertEquals("cus_jane", find("stripePaymentMethods", "id", last("stripeIntents").path("payment_method").asText()).path("customer").asText());
    }

    @Test
    public void cardDataChecks() throws Exception {
        // Counted first because the data already holds intents; the checks compare against this
        // base, not zero.
        int intents = App.backend.data().path("stripeIntents").size();
        payByCard("tom.jones@example.com", "curry456", "DELIVERY");
        PayByStripeDialog pay = App.shown(main, PayByStripeDialog.class);
        // Paying with an empty card widget only shows a toast.
        App.tap(pay.getView().findViewById(R.id.tv_pay_btn));
        assertEquals(main.getString(R.string.invalid_card_data), ShadowToast.getTextOfLatestToast());
        // The number breaks the Luhn check digit, so it is rejected locally, still with the same
        // toast and no intent.
        enterCard(PayByStripeDialog.class, "4242424242424241");
        // Cleared so the next assertion sees a new toast, not the one from the empty attempt.
        ShadowToast.reset();
        App.tap(pay.getView().findViewById(R.id.tv_pay_btn));
        assertEquals(main.getString(R.string.invalid_card_data), ShadowToast.getTextOfLatestToast());
        assertEquals(intents, App.backend.data().path("stripeIntents").size());
        enterCard(PayByStripeDialog.class, "4242424242424242");
        // A valid card, but the dialog is closed while the store check is running.
        App.tap(pay.getView().findViewById(R.id.tv_pay_btn)); // closed while the store is checked: nothing is paid
        App.close(pay.getView().findViewById(R.id.img_back));
        App.settle();
        assertEquals(intents, App.backend.data().path("stripeIntents").size());

        int auths = App.backend.data().path("fenretiaAuths").size();
        payByCard("jane.smith@example.com", "secret123", "COLLECTION");
        CardBookFenreTiaDialog book = App.shown(main, CardBookFenreTiaDialog.class);
        ListView cards = book.getView().findViewById(R.id.list_view);
        App.waitFor(() -> cards.getChildCount() == 2, main);
        // Pay without a CVV sets an error on the first row's field and sends no authorisation.
        App.tap(book.getView().findViewById(R.id.btn_pay_now));
        assertEquals(main.getString(R.string.cvv_required), cards.getChildAt(0).<EditText>findViewById(R.id.edt_cvv).getError().toString());
        assertEquals(auths, App.backend.data().path("fenretiaAuths").size());
    }

    // ---- helpers: the user's way to a card payment, then the card entered and Stripe's result relayed ----

    /**
     * Logged in, "Order now", 2 Chicken Tikka Masala (Mild) to the checkout; the order type (DELIVERY, the first,
     * pays by Stripe, COLLECTION by FenreTia) and Card, Continue, then "Pay by card" on the summary.
     */
    private void payByCard(String email, String password, String orderType) throws Exception {
        // Each call logs in again, replacing main, so the helper can run more than once in a test.
        main = App.startLoggedIn(email, password);
        View checkout = App.checkout(main, 2, "Chicken Tikka Masala", "Mild");
        ViewGroup payments = checkout.findViewById(R.id.ln_payment_method);
        // The order type chosen decides which payment dialog opens after the summary.
        App.waitFor(() -> payments.getChildCount() == 3, main); // delivery, the first order type: cash, card, M-PESA
        if (orderType.equals("COLLECTION")) {
            App.tapText(checkout, orderType);
            App.waitFor(() -> payments.getChildCount() == 2, main); // cash, card
        }
        App.tapText(payments, "Card");
        App.tap(checkout.findViewById(R.id.btn_continue));
        // The summary's submit button then opens the card-payment or card-book dialog that the
        // caller expects.
        App.tap(App.shown(main, OrderSummaryDialog.class).getView().findViewById(R.id.btn_submit_order));
    }

    /**
     * Waits for a fragment of the given type, fills its card widget with the number, a fixed
     * expiry and CVC "123", and returns the fragment for further taps.
     */
    private <T extends Fragment> T enterCard(Class<T> type, String number) {
        T pay = App.shown(main, type);
        CardMultilineWidget card = pay.getView().findViewById(R.id.card_multiline_widget);
        card.setCardNumber(number);
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        return pay;
    }

    /** Stripe's SDK hands its result back through its relay activity: run it as the platform would. */
    private void relayStripeResult() {
        // Started activities are read from the main activity's shadow, because the SDK starts its
        // relay activity from there.
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult started = App.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // Each poll consumes one started intent. Intents for other activities are skipped and
            // dropped, and the poll goes on until the relay activity's intent comes up.
            return next == null || next.intent.getComponent().getClassName().equals(PaymentRelayActivity.class.getName()) ? next : null;
        }, main);
        // Builds and sets up the relay activity with the SDK's own intent, so it sets its result
        // the way it would on a device.
        Activity relay = Robolectric.buildActivity(PaymentRelayActivity.class, started.intent).setup().get();
        // Delivers that result code and intent to the main activity as the platform would, which
        // lets the payment flow continue.
        shadow.receiveResult(started.intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
    }

    /** With payments approved, taps pay: the order is processed and its Stripe charge succeeded, which it returns. */
    private JsonNode approvedStripePayment(View payButton) {
        // Approval must be on before the tap, because the tap starts the payment.
        App.backend.approveCardPayments(true);
        App.tap(payButton);
        relayStripeResult();
        App.shown(main, OrderHistoryDetailDialog.class);
        JsonNode order = last("customerOrders");
        assertEquals("PROCESSED", order.path("orderStatus").asText());
        // The order's transId keys an idempotency record, whose chargeID names the Stripe intent
        // that charged the order.
        JsonNode intent = find("stripeIntents", "id", find("idempotencyKeys", "idempotencyKey", order.path("transId").asText()).path("chargeID").asText());
        assertEquals("succeeded", intent.path("status").asText());
        RecyclerView current = App.currentOrders(main); // the new order first, waiting for the store
        assertEquals("Order status Pending", App.text(current.getChildAt(0), R.id.tv_status));
        return intent;
    }

    /**
     * Jackson's get returns null for index -1, so an empty or missing collection yields null.
     */
    private static JsonNode last(String name) {
        JsonNode list = App.backend.data().path(name);
        return list.get(list.size() - 1);
    }

    /**
     * A linear scan that returns the first node whose field, read as text, equals value, or null.
     * A missing collection has nothing to iterate, so it also gives null.
     */
    private static JsonNode find(String name, String field, String value) {
        for (JsonNode node : App.backend.data().path(name)) {
            if (node.path(field).asText().equals(value)) {
                return node;
            }
        }
        return null;
    }
}
