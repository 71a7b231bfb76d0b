/*
 * Robolectric tests for a logged-in customer's orders: the orders dialog with its current and past
 * tabs, paging and pull to refresh, order tracking, order details with a call to the store, and
 * reviews. The orders and reviews live in the backend's JSON data, which the tests edit in place
 * and restore in finally blocks because that data outlasts a single test. The main field holds the
 * running test's activity and is replaced after every recreate, so the helpers openOrder, statuses
 * and others always act on the live one. Looper time is advanced by hand with later, because the
 * list's paging and tap guard wait on timers.
 */
package evnelia.com.evnelia;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.tabs.TabLayout;
import com.ordertiger.R;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.dialog.auth_dialog.LoginDialog;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.review.ReviewDialog;
import evnelia.com.evnelia.dialog.review.detail_order.OrderDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;
import evnelia.com.evnelia.dialog.revious_orders.tab_layout.CurrentOrders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jane's orders (customer 1001 in the stand-in's customerOrders): current and past, tracking, details, review. */
@RunWith(AppTestRunner.class)
public class OrdersTest {

    /**
     * The live activity, set by openOrders or App.start and replaced after each App.recreate; the
     * helpers read it.
     */
    private MainActivity main;

    /**
     * The static instance lists of the orders dialog and its current tab are cleared before every
     * test, so no instance left by an earlier test receives updates.
     */
    @Before
    public void newProcess() {
        // as in a new process: no orders dialog or tab left open by an earlier test
        OrdersDialog.getInstances().clear();
        CurrentOrders.getInstances().clear();
    }

    @Test
    public void ordersListSplitsCurrentAndPastPagesAndRefreshes() throws Exception {
        // withArray returns the live array inside the backend data, so orders added to it are
        // served at once and must be removed afterwards.
        ArrayNode orders = App.backend.data().withArray("customerOrders");
        // Adds 42 completed copies of order 5003 with ids 6001 to 6042, month 1 + i / 28 and day 1
        // + i % 28 (i = 27 gives month 01 day 28, i = 28 gives month 02 day 01), and branchId
        // alternating between 2 and 1.
        for (int i = 1; i <= 42; i++) { // older past orders at two stores, for a second and a third page
            addOrder(6000 + i, 5003, "COMPLETED", String.format("2024-%02d-%02d 19:00:00.0", 1 + i / 28, 1 + i % 28));
            ((ObjectNode) orders.get(orders.size() - 1)).put("branchId", 1 + i % 2);
        }
        // The finally block removes every order added here, even when an assertion fails.
        try {
            OrdersDialog dialog = openOrders();
            assertEquals(List.of("Order status On its way", "Order status Pending"), statuses(dialog, 0));
            tab(dialog, 1);
            RecyclerView past = App.orders(main, dialog, 1);
            assertEquals(List.of("Order status Completed", "Order status Rejected"), statuses(dialog, 1).subList(0, 2));
            // The past list loads 20 orders as its first page.
            assertEquals(20, past.getAdapter().getItemCount());

            // Scrolling far past the end makes the list ask for the next page.
            past.scrollBy(0, 100000);
            later(1300); // the list asks for the next page a second after the scroll, then after its 300 ms timer
            App.waitFor(() -> past.getAdapter().getItemCount() == 40, main);
            // The second page asks for offset 20 with a limit of 20, excluding order items.
            assertTrue(requested("offset=20&limit=20&companyID=597&customerID=1001&orderStatus=PROCESSED"
                    + "&orderConfirmationStatus=REJECTED,COMPLETED,AUTOCONFIRMED,ACCEPTED&excludeFields=orderitems"));
            past.scrollBy(0, 100000); // the third page: its stores were all on the first
            later(1300);
            // The third page, at offset 40, brings the list to 44 rows.
            App.waitFor(() -> past.getAdapter().getItemCount() == 44, main);
            assertTrue(requested("offset=40&limit=20&companyID=597&customerID=1001&orderStatus=PROCESSED"
                    + "&orderConfirmationStatus=REJECTED,COMPLETED,AUTOCONFIRMED,ACCEPTED&excludeFields=orderitems"));

            // A new current order, copied from 5001, is added, so a refresh shows three current
            // orders with it first.
            addOrder(6100, 5001, "READYTOPICKUP", "2025-06-02 12:00:00.0");
            tab(dialog, 0);
            ((CurrentOrders) page(dialog, 0)).onRefresh(); // pull to refresh
            later(300);
            App.waitFor(() -> App.orders(main, dialog, 0).getAdapter().getItemCount() == 3, main);
            assertEquals("Order status READY TO PICK UP", statuses(dialog, 0).get(0));

            // After recreation, the orders dialog and its current tab are looked up again from the
            // new activity.
            main = App.recreate(main); // rotated: My orders comes back with Jane's orders
            OrdersDialog again = App.shown(main, OrdersDialog.class);
            ((CurrentOrders) page(again, 0)).onRefresh(); // pulled to refresh once the app has its company again
            later(300);
            App.waitFor(() -> App.orders(main, again, 0).getAdapter().getItemCount() == 3, main);
        } finally {
            // Walks backwards so that remove(i) does not shift orders still to be checked; every
            // id from 6000 up goes, which covers 6001 to 6042 and 6100.
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).path("id").asInt() >= 6000) {
                    orders.remove(i);
                }
            }
        }
    }

    @Test
    public void loggedOutTheOrdersTabOffersLogin() throws Exception {
        // Counts the requests made before start, so only the ones after are checked.
        int before = App.backend.requests().size();
        main = App.start();
        // no tap reaches it logged out (the drawer hides its entry, checkout asks for a login first): shown as the drawer shows it
        new OrdersDialog(main.customer, false, 0).show(main.getSupportFragmentManager(), "order_history");
        OrdersDialog dialog = App.shown(main, OrdersDialog.class);
        // Waits for the current orders page to have a view, since the pager creates it later.
        View tab = App.waitFor(() -> page(dialog, 0).getView(), main);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ln_not_login).getVisibility());
        App.tap(tab.findViewById(R.id.btn_login));
        App.shown(main, LoginDialog.class);
        // Logged out, the tab offers a login and asks the backend for no orders.
        assertFalse(sentSince(before, "/api/v2/customerorders"));
    }

    @Test
    public void trackingShowsTheOrderAndFollowsItsStatus() throws Exception {
        // Opens the second row of the current tab, which the checks below show is order 5001.
        openOrder(openOrders(), 0, 1);
        main = App.recreate(main); // rotated: the order comes back
        OrderHistoryDetailDialog detail = App.shown(main, OrderHistoryDetailDialog.class);
        View view = detail.getView();
        assertEquals("#5001", App.text(view, R.id.tv_trans_id));
        assertEquals("Royal Mahal Camden", App.text(view, R.id.tv_name));
        assertEquals("Jane Smith", App.text(view, R.id.tv_to));
        assertEquals("12 Parkway, Flat 3\nNW1 7AA", App.text(view, R.id.tv_address1));
        assertEquals("Waiting for confirmation from the store", App.text(view, R.id.tv_status));

        // byId returns the live node, so a status set here is what the next poll of the detail
        // receives.
        ObjectNode order = byId("customerOrders", 5001);
        order.put("orderConfirmationStatus", "ACCEPTED"); // the store accepts it
        try {
            // Real time, up to 35 s, is waited because the detail polls every 20 s; the finally
            // block puts the status back either way.
            waitLong(() -> App.text(view, R.id.tv_status).equals("Your order is being prepared"), 35);
        } finally {
            order.put("orderConfirmationStatus", "PENDING");
        }
    }

    @Test
    public void orderDetailsShowItemsTotalsAndTaxesAndCallTheStore() throws Exception {
        OrdersDialog closed = openOrders();
        RecyclerView rows = App.orders(main, closed, 0);
        ObjectNode order = byId("customerOrders", 5002);
        // With the id changed, the tapped order's details request fails; My orders is closed
        // before that failure arrives, and the check is that nothing follows.
        order.put("id", 9999); // its details fail to load, after My orders was closed: nothing follows
        App.tap(rows.getChildAt(0));
        App.close(closed.getView().findViewById(R.id.od_ic_left));
        App.settle();
        order.put("id", 5002);
        App.tapDrawer(main, R.id.nav_previous_orders);
        OrdersDialog dialog = App.shown(main, OrdersDialog.class);
        RecyclerView current = App.orders(main, dialog, 0);
        // The details fail once more, now with the list open, and a response_error toast is shown.
        order.put("id", 9999); // they fail to load once: the list still opens it on the next tap
        App.tap(current.getChildAt(0));
        App.waitFor(() -> main.getString(R.string.response_error).equals(ShadowToast.getTextOfLatestToast()), main);
        order.put("id", 5002);
        // Moves the clock past the list's 700 ms guard, so the next tap on the row is taken.
        later(700);
        OrderHistoryDetailDialog detail = openOrder(dialog, 0, 0);
        assertEquals(View.GONE, detail.getView().findViewById(R.id.btn_review).getVisibility()); // on its way: no review yet
        App.tap(detail.getView().findViewById(R.id.confirm_order_details));
        View view = App.shown(main, OrderDetailDialog.class).getView();
        assertEquals("2025-06-01 19:05", App.text(view, R.id.tv_time_order));
        List<String> texts = App.texts(view);
        // The texts are given as the failure message, so a missing item shows what was on screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Chicken Tikka Masala", " - Mild", "Onion Bhaji", "VAT (20%)", "£3.57")));
        assertEquals("ON ITS WAY", App.text(view, R.id.tv_status));
        assertEquals("£17.85", App.text(view, R.id.tv_sub_total));
        assertEquals("£25.42", App.text(view, R.id.tv_total));
        main = App.recreate(main); // rotated: the details come back
        view = App.shown(main, OrderDetailDialog.class).getView();
        assertEquals("£25.42", App.text(view, R.id.tv_total));

        // CALL_PHONE is granted before the tap, so that the support entry starts an ACTION_CALL
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        App.tap(view.findViewById(R.id.confirm_card_phone));
        App.tap(App.shown(main, ContactUsDialog.class).getView().findViewById(R.id.ln_call_support));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+442071234567", call.getDataString());
    }

    @Test
    public void reviewIsStoredAndTheOrderThenHidesTheReviewButton() throws Exception {
        OrdersDialog dialog = openOrders();
        // Opens the first row of the past tab, order 5003, whose detail shows the review button.
        OrderHistoryDetailDialog detail = openOrder(dialog, 1, 0);
        ReviewDialog review = openReview(detail);
        View view = review.getView();
        ((RatingBar) view.findViewById(R.id.rate_value_for_money)).setRating(4);
        ((RatingBar) view.findViewById(R.id.rate_delivery_service)).setRating(5);
        ((RatingBar) view.findViewById(R.id.rate_food_quality)).setRating(3);
        ((TextView) view.findViewById(R.id.edt_comment)).setText("Lovely curry");
        App.tap(view.findViewById(R.id.btn_submit));
        try {
            // Submitting dismisses both the review dialog and the order detail under it.
            App.waitFor(() -> !review.isAdded() && !detail.isAdded(), main);
            assertEquals("Thank you for your review", ShadowToast.getTextOfLatestToast());
            JsonNode stored = byId("customerOrders", 5003).path("review");
            // Each review field is read as text, so the ratings set as 4, 5 and 3 show as 4.0, 5.0
            // and 3.0.
            assertEquals(List.of("4.0", "5.0", "3.0", "Lovely curry", "DISABLED", "1001", "597", "1"),
                    List.of("valueForMoney", "deliveryService", "foodQuality", "comment", "status", "customerId", "companyId",
                            "branchId").stream().map(field -> stored.path(field).asText()).collect(Collectors.toList()));

            later(700); // the list takes no second tap within 700 ms of the first
            OrderHistoryDetailDialog again = openOrder(dialog, 1, 0);
            assertEquals(View.GONE, again.getView().findViewById(R.id.btn_review).getVisibility());
        } finally {
            // Removes the review from order 5003 and the last entry of reviews, which is taken to
            // be the one this test added.
            byId("customerOrders", 5003).remove("review");
            ArrayNode reviews = App.backend.data().withArray("reviews");
            reviews.remove(reviews.size() - 1);
        }
    }

    @Test
    public void reviewDialogChecksEachRating() throws Exception {
        int before = App.backend.requests().size();
        openReview(openOrder(openOrders(), 1, 0));
        main = App.recreate(main); // rotated: the review page comes back over its order
        ReviewDialog review = App.shown(main, ReviewDialog.class);
        View view = review.getView();
        // Each submit reports the first unrated bar; rating it moves the next submit on to the
        // next bar, in this order.
        int[] ratings = {R.id.rate_value_for_money, R.id.rate_delivery_service, R.id.rate_food_quality};
        String[] messages = {"Please rate the value for money", "Please rate the delivery service", "Please rate the food quality"};
        for (int i = 0; i < ratings.length; i++) {
            App.tap(view.findViewById(R.id.btn_submit));
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            ((RatingBar) view.findViewById(ratings[i])).setRating(4);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // With all three rated, the loop never submits again, so the dialog is still shown and no
        // review was sent.
        assertTrue(review.isAdded());
        assertFalse(sentSince(before, "/api/v2/reviews"));
    }

    /**
     * Logs in, opens the orders dialog from the drawer and sets main to the new activity.
     */
    private OrdersDialog openOrders() throws Exception {
        main = App.startLoggedIn("jane.smith@example.com", "secret123");
        App.tapDrawer(main, R.id.nav_previous_orders);
        return App.shown(main, OrdersDialog.class);
    }

    /**
     * Selects the tab and taps a row by its child index, so only rows already laid out can be
     * opened.
     */
    private OrderHistoryDetailDialog openOrder(OrdersDialog dialog, int tab, int row) {
        tab(dialog, tab);
        App.tap(App.orders(main, dialog, tab).getChildAt(row));
        return App.shown(main, OrderHistoryDetailDialog.class);
    }

    /**
     * Fails first if the detail shows no review button, then opens the review dialog.
     */
    private ReviewDialog openReview(OrderHistoryDetailDialog detail) {
        View button = detail.getView().findViewById(R.id.btn_review);
        assertEquals(View.VISIBLE, button.getVisibility());
        App.tap(button);
        return App.shown(main, ReviewDialog.class);
    }

    /** Taps the tab's heading (current or past orders). */
    private static void tab(OrdersDialog dialog, int tab) {
        App.tap(((TabLayout) dialog.getView().findViewById(R.id.od_tab_layout)).getTabAt(tab).view);
    }

    /**
     * Asks the pager's adapter for the fragment at that position; for a fragment pager adapter,
     * this returns the one already created.
     */
    private Fragment page(OrdersDialog dialog, int tab) {
        ViewPager pager = dialog.getView().findViewById(R.id.od_view_pager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, tab);
    }

    /**
     * Reads only the child views, the rows laid out on screen, not every row in the adapter.
     */
    private List<String> statuses(OrdersDialog dialog, int tab) {
        RecyclerView list = App.orders(main, dialog, tab);
        List<String> statuses = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            statuses.add(App.text(list.getChildAt(i), R.id.tv_status));
        }
        return statuses;
    }

    /**
     * Matches the whole query string exactly, so a different parameter order does not match.
     */
    private static boolean requested(String query) {
        return App.backend.requests().stream().anyMatch(r -> query.equals(r.get("query")));
    }

    /**
     * Checks only the requests made after index before, matching the path exactly.
     */
    private static boolean sentSince(int before, String path) {
        List<java.util.Map<String, String>> requests = App.backend.requests();
        return requests.subList(before, requests.size()).stream().anyMatch(r -> r.get("path").equals(path));
    }

    /**
     * A deep copy, so that changing the new order's id, status and date leaves order like
     * unchanged.
     */
    private void addOrder(int id, int like, String status, String date) {
        ObjectNode order = byId("customerOrders", like).deepCopy();
        order.put("id", id).put("orderConfirmationStatus", status).put("orderDate", date);
        App.backend.data().withArray("customerOrders").add(order);
    }

    /**
     * Searches the named array of the live data by id and returns null when nothing matches.
     */
    private static ObjectNode byId(String list, int id) {
        for (JsonNode node : App.backend.data().path(list)) {
            if (node.path("id").asInt() == id) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    /** Lets the main looper's clock run on (the robolectric clock stands still while App.waitFor idles). */
    private static void later(int millis) {
        // Moves the main looper's clock forward and runs the tasks that fall due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Like App.waitFor, for the detail's status poll (every 20 s). */
    private void waitLong(Supplier<Boolean> condition, int seconds) throws InterruptedException {
        // Polls in real time, idling the main looper every 50 ms, and fails with timed out once
        // the deadline has passed.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.get(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
