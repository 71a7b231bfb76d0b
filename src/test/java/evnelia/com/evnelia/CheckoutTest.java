/*
 * Walks the checkout a customer sees, from the menu to the summary, the order placed and the
 * confirmation, under Robolectric with a fake backend. Each test starts logged in. Some read
 * figures off the screens, others check the order the backend stored. Only the orders and
 * pre-order slot collections are snapshotted before each test and put back after it. Most waiting
 * goes through await, which moves the main looper's clock forward between polls because the
 * dialogs start their work from timers and delayed posts. Private helpers pick radio rows,
 * addresses, promo codes and picker rows by their visible text.
 */
package evnelia.com.evnelia;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ordertiger.R;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.AddressBookDialog;
import evnelia.com.evnelia.dialog.MPesaPopupDialog;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jane's checkout from "Order now" at Royal Mahal Camden (branch 1 of company597.json). Figures from the data set:
 * Chicken Tikka Masala 9.95 (Hot +0.50, Pilau Rice +2.95 with Large +1.00); zone NW1 7AA: minimum 12.00, delivery
 * 2.50 above 25.00 else 3.50; delivery card (Stripe) surcharge 0.50; 10% off delivery from 20.00; WELCOME5 5.00 off
 * from 10.00; VAT 20% on food.
 * Drawn as a person sees it (native graphics): the legacy text metrics leave the menu's list no height on a phone.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutTest {

    private MainActivity main;
    /**
     * A deep copy of the orders, so orders placed by a test are dropped afterwards.
     */
    private JsonNode savedOrders;
    /**
     * Pre-order slots are kept too, because booking and confirming a slot changes them.
     */
    private JsonNode savedSlots;

    @Before
    public void logIn() throws Exception {
        // Only these two collections are snapshotted; other backend data changed by a test is not
        // restored here.
        savedOrders = App.backend.data().get("customerOrders").deepCopy();
        savedSlots = App.backend.data().get("preOrderSessions").deepCopy();
        main = App.startLoggedIn("jane.smith@example.com", "secret123");
    }

    @After
    public void restore() {
        // Replaces the whole collection with the snapshot taken before the test.
        App.backend.data().set("customerOrders", savedOrders);
        App.backend.data().set("preOrderSessions", savedSlots);
    }

    @Test
    public void checkoutShowsTheSummaryWithItsFigures() throws Exception {
        View checkout = App.checkout(main, 2, "Chicken Tikka Masala", "Hot", "Pilau Rice", "Large");
        // Card on delivery brings in the card surcharge; the tip row adds a 15% tip.
        App.tap(radio(checkout, R.id.ln_payment_method, "Card"));
        App.tap(checkout.findViewById(R.id.ln_tip_15));
        // Tallying the lines: 28.80 + 2.50 + 0.50 - 2.88 + 4.32 + 5.76 = 39.00.
        View summary = proceed(checkout);

        // basket 2 x (9.95 + 0.50 + 2.95 + 1.00) = 28.80: above 25.00, delivery 2.50; surcharge 0.50; 10% off 2.88;
        // 15% tip 4.32; VAT 5.76; total 39.00
        assertEquals("£28.80", App.text(summary, R.id.tv_sub_total));
        // 28.80 is above the 25.00 threshold, so the lower delivery charge of 2.50 applies.
        assertEquals("£2.50", App.text(summary, R.id.tv_dilivery_charge));
        assertEquals("£0.50", App.text(summary, R.id.tv_sur_charge));
        assertEquals("-£2.88", App.text(summary, R.id.tv_order_discount));
        assertEquals("£4.32", App.text(summary, R.id.tv_driver_tip));
        List<String> texts = App.texts(summary);
        assertTrue(texts.toString(), texts.contains("VAT (20%)") && texts.contains("£5.76"));
        assertEquals("£39.00", App.text(summary, R.id.tv_total_price));
        assertEquals("Card", App.text(summary, R.id.tv_payment_type));
    }

    @Test
    public void placingACashOrderStoresItAndShowsTheConfirmation() throws Exception {
        View checkout = App.checkout(main, 2, "Chicken Tikka Masala", "Mild");
        // Chooses a saved address by its postcode, which sets the delivery zone and its charges.
        address(checkout, "NW1 7AA");
        View summary = proceed(checkout);
        ((ObjectNode) App.backend.data().at("/branches/0")).put("offline", true);
        // Cleared so the await below waits for the new toast.
        ShadowToast.reset();
        // With the branch marked offline, submitting only shows the not-accepting-orders toast.
        App.tap(summary.findViewById(R.id.btn_submit_order));
        assertEquals(main.getString(R.string.text_not_accepting_orders), await(ShadowToast::getTextOfLatestToast));
        ((ObjectNode) App.backend.data().at("/branches/0")).put("offline", false);
        int placed = App.backend.data().get("customerOrders").size();
        // Counts requests for the branch's details, used to tell when the resubmission has really
        // started.
        Supplier<Long> checks = () -> App.backend.requests().stream().filter(r -> r.get("path").equals("/api/v2/branches/1")).count();
        long checked = checks.get();
        App.tap(summary.findViewById(R.id.btn_submit_order)); // the store is back: sent again,
        // Waits for a new branch check, so the close below lands while the order is being sent.
        App.waitFor(() -> checks.get() > checked, main);
        App.close(summary.findViewById(R.id.img_back)); // but closed while it is sent: nothing placed
        App.settle();
        // No order was added by the closed summary.
        assertEquals(placed, App.backend.data().get("customerOrders").size());
        // Continues again, opening a new summary for the order that does get placed.
        summary = proceed(checkout);
        App.tap(summary.findViewById(R.id.btn_submit_order));
        OrderHistoryDetailDialog confirmation = App.shown(main, OrderHistoryDetailDialog.class);

        JsonNode order = lastOrder();
        assertEquals("PROCESSED", order.path("orderStatus").asText());
        assertEquals("CASH", order.path("paymentType").asText());
        assertEquals("PENDING", order.path("orderConfirmationStatus").asText()); // the store confirms its orders
        assertEquals("Mild", order.at("/orderItems/0/orderItemOptions/0/option/name").asText());
        assertEquals("VAT", order.at("/customerOrderTaxes/0/taxLabel").asText());
        // The stored address contains the postcode chosen earlier.
        assertTrue(order.path("customerOrderAddress").toString().contains("NW1 7AA"));
        // 2 x 9.95 = 19.90: delivery 3.50, under 20.00 no discount, VAT 3.98
        assertEquals(27.38, order.path("subTotal").asDouble(), 0.001);
        List<String> texts = App.texts(confirmation.getView());
        assertTrue(texts.toString(), texts.contains("Waiting for confirmation from the store") && texts.contains("#" + order.path("id").asText()));
        // Placing the order empties the shopping cart.
        assertEquals(0, main.shoppingCart.getItemCount());
        RecyclerView current = App.currentOrders(main); // Jane's pending and on-its-way orders, the new one first
        assertEquals(3, current.getAdapter().getItemCount());
        assertEquals("Order status Pending", App.text(current.getChildAt(0), R.id.tv_status));
    }

    @Test
    public void aCashCollectionOrderHasNoAddressTipOrDeliveryCharge() throws Exception {
        View checkout = App.checkout(main, 1, "Chicken Tikka Masala", "Mild");
        App.tap(radio(checkout, R.id.ln_order_type, "COLLECTION"));
        // Collection hides the driver-tip row; waited on because the layout updates after the tap.
        await(() -> checkout.findViewById(R.id.ln_driver_tip).getVisibility() == View.GONE);
        assertFalse(checkout.findViewById(R.id.ln_delivery_address).isShown());
        App.tap(proceed(checkout).findViewById(R.id.btn_submit_order));
        App.shown(main, OrderHistoryDetailDialog.class);

        JsonNode order = lastOrder();
        assertEquals("COLLECTION", order.path("orderType").asText());
        assertEquals("CASH", order.path("paymentType").asText());
        // Accepts either an explicit null or an absent field as no address.
        assertTrue(order.path("customerOrderAddress").isNull() || order.path("customerOrderAddress").isMissingNode());
        assertEquals(11.94, order.path("subTotal").asDouble(), 0.001); // 9.95 + VAT 1.99
    }

    @Test
    public void aPreOrderBooksAndConfirmsItsSlotAndMpesaShowsHowToPay() throws Exception {
        View checkout = App.checkout(main, 2, "Chicken Tikka Masala", "Mild");
        App.tap(radio(checkout, R.id.ln_payment_method, "MPESA"));
        App.tap(checkout.findViewById(R.id.ln_order_later));
        // The first date row must read as expected; the helper then moves on to the time list.
        pick(0, "Friday, 2030-06-14");
        // Takes the first time slot, whatever its text, and keeps that text for the checks below.
        String slot = pick(0, null);
        assertEquals("Order for later\n(2030-06-14 " + slot + ")", App.text(checkout, R.id.tv_order_late));
        JsonNode booked = slot(slot);
        // Choosing the slot already books it in the backend, before the order is placed, under
        // customer 1001.
        assertEquals(1001, booked.path("bookedBy").asInt());

        App.tap(checkout.findViewById(R.id.img_edit));
        // Re-picking the first date leaves the time list open, which lets the following line check
        // it.
        pick(0, null);
        // The slot booked above is no longer offered.
        assertFalse(pickerTexts().contains(slot));
        // Closes the picker without changing the booking.
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.img_close));

        App.tap(proceed(checkout).findViewById(R.id.btn_submit_order));
        OrderHistoryDetailDialog confirmation = App.shown(main, OrderHistoryDetailDialog.class);
        JsonNode order = lastOrder();
        assertTrue(order.path("preOrdered").asBoolean());
        // The order's time is the booked slot's date and time.
        assertEquals(booked.path("dateAndTimeSlot").asText(), order.path("orderTime").asText());
        assertEquals("MPESA", order.path("paymentType").asText());
        // Placing the order confirms the booked slot.
        assertTrue(slot(slot).path("confirmed").asBoolean());
        MPesaPopupDialog popup = await(() -> (MPesaPopupDialog) confirmation.getChildFragmentManager().getFragments()
                .stream().filter(f -> f instanceof MPesaPopupDialog).findFirst().orElse(null));
        // Paying by MPESA opens a popup inside the confirmation dialog, found among its child
        // fragments.
        assertTrue(App.texts(popup.getView()).contains("MPESA"));
    }

    @Test
    public void aPromoCodeTakesItsDiscountAndAnUnknownOneNone() throws Exception {
        View checkout = App.checkout(main, 2, "Chicken Tikka Masala", "Mild");
        address(checkout, "NW1 7AA");
        // Opens the promo code dialog, which the promo helper then types into.
        App.tap(checkout.findViewById(R.id.ln_promotional_code));
        assertEquals("The promo code is invalid", promo("NOSUCHCODE"));
        // The lower-case code is accepted, so matching does not depend on case.
        assertEquals("Promo code applied", promo("welcome5"));
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive));

        View summary = proceed(checkout);
        assertEquals("-£5.00", App.text(summary, R.id.tv_order_promo_code));
        assertEquals("£22.38", App.text(summary, R.id.tv_total_price)); // 19.90 + 3.50 - 5.00 + VAT 3.98
    }

    @Test
    public void harmlessMistakesShowTheirMessageAndSendNothing() throws Exception {
        // The request count before the test, so only requests sent after it are checked at the
        // end.
        int sent = App.backend.requests().size();
        View checkout = App.checkout(main, 1, "Chicken Tikka Masala", "Mild");
        App.tap(checkout.findViewById(R.id.ln_tip_edit));
        Dialog tip = ShadowDialog.getLatestDialog();
        // Saving an empty tip is refused with a toast.
        App.tap(tip.findViewById(R.id.btn_save));
        assertEquals("Please enter an amount", ShadowToast.getTextOfLatestToast());
        ((TextView) tip.findViewById(R.id.edt_amount)).setText("two pounds");
        App.tap(tip.findViewById(R.id.btn_save));
        // Text that is not a number gets its own message.
        assertEquals("Please enter a valid amount", ShadowToast.getTextOfLatestToast());
        App.tap(tip.findViewById(R.id.img_close));

        App.tap(checkout.findViewById(R.id.ln_promotional_code));
        // An empty code gets the same invalid message as an unknown one.
        assertEquals("The promo code is invalid", promo(""));
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative));

        App.tap(checkout.findViewById(R.id.rd_order_late));
        // Waits for the picker's list before closing it, so no date or time is ever chosen.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_view) != null);
        App.tap(ShadowDialog.getLatestDialog().findViewById(R.id.img_close));
        // Order-later with nothing picked blocks Continue.
        assertEquals("Please select a date and time", toastAfter(checkout));
        // Back to ordering now, so the later checks reach the address rules.
        App.tap(checkout.findViewById(R.id.ln_order_now));

        address(checkout, "NW1 7AA");
        // One item at 9.95 is below the zone's 12.00 minimum.
        assertEquals("The minimum value is £12.00", toastAfter(checkout)); // 9.95
        address(checkout, "BN2 1TL");
        // This address's postcode is outside every delivery zone.
        assertEquals("Sorry, we do not deliver to this postcode", toastAfter(checkout));

        // collection takes any amount, but a card (FenreTia) from 10.00 only
        App.tap(radio(checkout, R.id.ln_order_type, "COLLECTION"));
        // Collection has no MPESA, so its absence shows the payment list was rebuilt.
        await(() -> !App.texts(checkout.findViewById(R.id.ln_payment_method)).contains("MPESA")); // collection's methods
        App.tap(radio(checkout, R.id.ln_payment_method, "Card"));
        // Card collection at 9.95 is below the 10.00 minimum.
        assertEquals("Minimum order for CARD COLLECTION discount is£10.00", toastAfter(checkout));

        // nothing priced or placed (screens of earlier tests may still poll their orders with GETs)
        assertTrue(App.backend.requests().subList(sent, App.backend.requests().size()).stream()
                .noneMatch(r -> r.get("method").equals("POST") && r.get("path").matches(".*/(discounts|paymentmethodrules|customerorders).*")));
    }

    // ---- helpers ----

    private View radio(View checkout, int list, String label) {
        // Polls until the list has rows, since the lists fill in after the screen or the order
        // type changes.
        ViewGroup group = await(() -> {
            ViewGroup found = checkout.findViewById(list);
            return found.getChildCount() > 0 ? found : null;
        });
        for (int i = 0; i < group.getChildCount(); i++) {
            // Rows are matched on the exact text of their name label.
            if (label.equals(App.text(group.getChildAt(i), R.id.tv_name))) {
                return group.getChildAt(i);
            }
        }
        // A missing label fails the test with the labels that were there.
        throw new AssertionError(label + " not in " + App.texts(group));
    }

    /** The address card, then the address book's row that shows this postcode. */
    private void address(View checkout, String postCode) {
        // Opens the address book from the checkout's address card.
        App.tap(checkout.findViewById(R.id.ln_delivery_address));
        AddressBookDialog book = App.shown(main, AddressBookDialog.class);
        ListView rows = book.getView().findViewById(R.id.list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row matches when any of its texts contains the postcode.
            if (App.texts(rows.getChildAt(i)).toString().contains(postCode)) {
                App.tap(rows.getChildAt(i).findViewById(R.id.ln_container));
                // Waits until the address book is removed, so the checkout has taken the address
                // before the caller goes on.
                await(() -> !book.isAdded());
                return;
            }
        }
        throw new AssertionError(postCode + " not in " + App.texts(rows));
    }

    /** Continue: the order summary's view once it is shown. */
    private View proceed(View checkout) {
        // Continue only opens the summary when the checkout's checks pass; otherwise the awaits
        // below keep waiting.
        App.tap(checkout.findViewById(R.id.btn_continue));
        // The summary is found by its fragment tag, then waited on until its view exists.
        DialogFragment summary = await(() -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("order_summary"));
        return await(summary::getView);
    }

    /** Continue, then the message it ends with. */
    private String toastAfter(View checkout) {
        // Cleared first so the await returns the toast this Continue produces, not an older one.
        ShadowToast.reset();
        App.tap(checkout.findViewById(R.id.btn_continue));
        return await(ShadowToast::getTextOfLatestToast);
    }

    /**
     * Types a code into the open promo dialog and returns the error label's new text. The label is
     * cleared first, so the wait ends only on the reply to this code.
     */
    private String promo(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView error = dialog.findViewById(R.id.alert_error);
        error.setText("");
        ((TextView) dialog.findViewById(R.id.alert_edt_password)).setText(code);
        App.tap(dialog.findViewById(R.id.btn_positive));
        return await(() -> error.getText().length() > 0 ? error.getText().toString() : null);
    }

    /** In the date or time picker: taps row {@code row}, checks its text if given, goes on; returns the row's text. */
    private String pick(int row, String expected) {
        // Waits for a showing dialog with a next button whose list has the row, so it does not act
        // on a closing or half-filled picker.
        Dialog picker = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.btn_next) != null
                    && ((ListView) d.findViewById(R.id.list_view)).getChildCount() > row ? d : null;
        });
        View item = ((ListView) picker.findViewById(R.id.list_view)).getChildAt(row);
        // The row's text is read before tapping, so it can be returned after the picker moves on.
        String text = App.text(item, R.id.tv_name);
        if (expected != null) {
            assertEquals(expected, text);
        }
        App.tap(item);
        App.tap(picker.findViewById(R.id.btn_next));
        // Done once a different dialog is on top or this picker has closed.
        await(() -> ShadowDialog.getLatestDialog() != picker || !picker.isShowing());
        return text;
    }

    /**
     * Every text in the newest dialog's window, used to check which time slots are offered.
     */
    private List<String> pickerTexts() {
        return App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private JsonNode slot(String timeSlot) {
        // Only the first pre-order session's slots are searched.
        for (JsonNode slot : App.backend.data().at("/preOrderSessions/0/preOrderTimeSlots")) {
            if (slot.path("timeSlot").asText().equals(timeSlot)) {
                return slot;
            }
        }
        // A missing slot fails the test with the slot's text.
        throw new AssertionError(timeSlot);
    }

    /**
     * The newest order is the last one in the collection; the tests read the order just placed
     * this way.
     */
    private JsonNode lastOrder() {
        JsonNode orders = App.backend.data().path("customerOrders");
        return orders.get(orders.size() - 1);
    }

    /** App.waitFor, with the clock moving on meanwhile (the dialogs start their work from timers and delayed posts). */
    private <T> T await(Supplier<T> value) {
        // Each poll first moves the main looper's clock on by 20 ms, so timers and delayed posts
        // get to run between checks.
        return App.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return value.get();
        }, main);
    }
}
