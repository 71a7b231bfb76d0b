/*
 * Drives the store flow through the UI under Robolectric: a store's menu, its info and reviews,
 * adding an item with nested options, editing the basket, and the checks made before adding and at
 * checkout. Each test starts at the home screen, and `openStore`, `openProduct` and `addToBasket`
 * reach the store's dialogs by tapping. `await` polls a value while moving the main looper's clock
 * 50 ms per try through `idle`, because the dialogs load behind posted delays. Tests that change
 * the shared backend JSON restore it in a `finally` block. `requested` checks the backend's
 * request log to show which API paths were called.
 */
package evnelia.com.evnelia;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ordertiger.R;
import com.selnenix.core.model.OrderItem;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.UpdateBasketDialog;
import evnelia.com.evnelia.dialog.reviews.InfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store jobs from the home screen's "Order now": menu, store info and reviews, an item with options, the basket. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen: the whole menu without scrolling
public class StoreTest {

    @Test
    public void menuShowsTheStoresCategoriesProductsAndOffers() throws Exception {
        MainActivity main = App.start();
        List<String> texts = App.texts(openStore(main).getView());

        // Header texts of the first store: address, status, service, delivery time, fees, an offer
        // and the rating with its review count.
        assertTrue(texts.containsAll(List.of("Royal Mahal Camden", "12 Parkway, NW1 7AA", "Open", "DELIVERY", "45mins",
                "Delivery: £2.50  •   Minimum£12.00", "Spend£20, Save 10%", "4.2 (2)")));
        // categories in order, each with its products (the inactive samosa stays listed, sold out)
        assertEquals(List.of("Starters", "Served with mint sauce", "Onion Bhaji", "£3.95", "Crispy onion fritters",
                        "Vegetable Samosa", "£3.50", "Curries", "Chicken Tikka Masala", "£9.95", "Creamy tomato sauce"),
                texts.subList(texts.indexOf("Starters"), texts.indexOf("Creamy tomato sauce") + 1));
        // The menu comes from the store's own menu endpoint.
        assertTrue(requested("/api/v2/menus/1"));
    }

    @Test
    public void storeInfoShowsOpeningTimesPaymentsZonesAndReviews() throws Exception {
        MainActivity main = App.start();
        DialogFragment menu = openStore(main);
        App.tap(menu.getView().findViewById(R.id.img_info));
        InfoDialog info = App.shown(main, InfoDialog.class);
        // The info page fills in after a load, so this waits for the store name before reading
        // anything.
        View page = await(() -> App.withText(info.getView(), "Royal Mahal Camden") != null ? info.getView() : null);

        List<String> texts = App.texts(page);
        assertTrue(texts.containsAll(List.of("12 Parkway, NW1 7AA", "4.2 (2 reviews)", " - Cash", " - Card",
                "NW1 7AA", "£2.50 over £25.00, £3.50 if less than £25.00", "£12.00", "NW1 9LS", "Free Delivery", "£15.00")));
        assertFalse(texts.contains(" - PAYPAL")); // disabled
        assertEquals(7, texts.stream().filter("0:00 - 23:59"::equals).count()); // delivery, every day
        // Switching the opening-times tab to collection replaces the listed hours.
        App.tapText(page, "Collection");
        texts = App.texts(page);
        assertEquals("0:00 - 23:59", texts.get(texts.indexOf("Collection") + 1)); // Monday: collection too, every day
        assertEquals(7, texts.stream().filter("0:00 - 23:59"::equals).count());

        ((com.google.android.material.tabs.TabLayout) info.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        // The reviews tab loads its list on selection; the wait ends when a known reviewer shows.
        await(() -> App.texts(info.getView()).contains("Jane"));
        texts = App.texts(info.getView());
        // Reviews are listed newest first, e.g. the 9 Mar review comes before the 2 Mar one.
        assertEquals(List.of("Tom", "9 Mar 2024", "A bit late but tasty.", "Jane", "2 Mar 2024", "Lovely curry, arrived hot."),
                texts.subList(texts.indexOf("Tom"), texts.indexOf("Lovely curry, arrived hot.") + 1));
        // No review is shown with the moderation label.
        assertFalse(texts.contains("Awaiting moderation"));

        JsonNode reviews = App.backend.data().remove("reviews"); // a store with no reviews says so
        try {
            info.dismiss();
            // Lets the dismissal finish before the info button is used again.
            idle();
            View infoButton = menu.getView().findViewById(R.id.img_info);
            App.tap(await(() -> infoButton.isEnabled() ? infoButton : null)); // it takes taps again after its pause
            InfoDialog none = App.shown(main, InfoDialog.class);
            ((com.google.android.material.tabs.TabLayout) none.getView().findViewById(R.id.tabs)).getTabAt(1).select();
            await(() -> none.getView().findViewById(R.id.ln_no_reviews).isShown() ? none : null);
        } finally {
            // The reviews are put back even if the empty-list check fails, so the recreate below
            // and later tests see them.
            App.backend.data().set("reviews", reviews);
        }
        MainActivity again = App.recreate(main); // rotated on the reviews: this store's come back
        InfoDialog back = App.shown(again, InfoDialog.class);
        ((com.google.android.material.tabs.TabLayout) back.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        await(() -> App.texts(back.getView()).contains("Jane"));
    }

    @Test
    public void itemWithNestedOptionsLandsInTheBasketAtItsPrice() throws Exception {
        MainActivity main = App.start();
        DialogFragment menu = openStore(main);
        AddItemDialog add = openProduct(main, menu, "Chicken Tikka Masala");
        // Each option group states its rule: the spice group is required, and extras are optional
        // with at most two picks.
        assertTrue(App.texts(add.getView()).containsAll(List.of("Choose Spice level", "Required", "Choose Extras", "Optional, up to 2")));
        App.tapText(add.getView(), "Hot");
        App.tapText(add.getView(), "Pilau Rice"); // has its own option group, loaded by id
        // Choosing the rice starts a load of its own group, so this waits for the group's Large
        // option to appear.
        await(() -> App.withText(add.getView(), "Large"));
        assertTrue(App.texts(add.getView()).contains("Choose Rice size"));
        // Records how many times the rice's option endpoint has been called so far.
        long asked = App.backend.requests().stream().filter(r -> "/api/v2/options/2001".equals(r.get("path"))).count();
        App.tapText(add.getView(), "Pilau Rice"); // unticked: its group goes and is not asked for again
        App.settle();
        assertFalse(App.texts(add.getView()).contains("Choose Rice size"));
        // An unchanged count shows that unticking made no new request.
        assertEquals(asked, App.backend.requests().stream().filter(r -> "/api/v2/options/2001".equals(r.get("path"))).count());
        App.tapText(add.getView(), "Pilau Rice");
        await(() -> App.withText(add.getView(), "Large"));
        App.tapText(add.getView(), "Large");
        // The plus button raises the quantity from 1 to 2, which doubles the price shown.
        App.tap(add.getView().findViewById(R.id.img_plus));
        assertTrue(App.texts(add.getView()).containsAll(List.of("Add to cart", "£28.80"))); // (9.95 + 0.50 + 2.95 + 1.00) x 2
        App.tap(add.getView().findViewById(R.id.btn_add_to_cart));

        // The item reaches the cart after a delay, so the first cart entry is polled for.
        OrderItem item = await(() -> main.shoppingCart.getItems().stream().findFirst().orElse(null));
        assertEquals(2, item.getQuantity());
        // Options are stored in the order they were chosen, nested rice size after the rice
        // itself.
        assertEquals(List.of("Hot", "Pilau Rice", "Large"),
                item.getOrderItemOptions().stream().map(o -> o.getOption().getName()).collect(Collectors.toList()));
        assertEquals("28.80", main.shoppingCart.getValue().toString());
        assertTrue(App.texts(menu.getView()).contains("£28.80")); // the store's basket bar
        assertTrue(requested("/api/v2/options/2001"));
    }

    @Test
    public void basketEditsItemsAndTotalsThenAsksToSignIn() throws Exception {
        MainActivity main = App.start();
        DialogFragment menu = openStore(main);
        addToBasket(main, menu, "Onion Bhaji");
        AddItemDialog add = openProduct(main, menu, "Chicken Tikka Masala");
        App.tapText(add.getView(), "Mild");
        App.tap(add.getView().findViewById(R.id.btn_add_to_cart));
        // Two separate cart entries: the bhaji and the curry with Mild.
        await(() -> main.shoppingCart.getItemCount() == 2);
        App.tap(menu.getView().findViewById(R.id.ln_basket));
        BasketDialog basket = App.shown(main, BasketDialog.class);
        View onionRow = rowOf(basket, "Onion Bhaji");
        // 3.95 for the bhaji + 9.95 for the curry = 13.90, so Mild adds nothing to the price.
        assertTrue(App.texts(basket.getView()).contains("£13.90"));

        App.tap(onionRow.findViewById(R.id.img_plus)); // 2 x 3.95
        idle();
        // 7.90 for two bhajis + 9.95 for the curry = 17.85.
        assertTrue(App.texts(basket.getView()).contains("£17.85"));
        App.tapText(basket.getView(), "Chicken Tikka Masala");
        UpdateBasketDialog update = App.shown(main, UpdateBasketDialog.class);
        App.tapText(update.getView(), "Hot");
        App.tap(update.getView().findViewById(R.id.img_plus));
        // The curry changed to Hot at quantity 2: (9.95 + 0.50) x 2 = 20.90.
        assertTrue(App.texts(update.getView()).containsAll(List.of("Update cart", "£20.90")));
        App.tap(update.getView().findViewById(R.id.btn_add_to_cart));
        idle();
        // The basket now shows the edited curry's option line, its 20.90 and a total of 7.90 +
        // 20.90 = 28.80.
        assertTrue(App.texts(basket.getView()).containsAll(List.of("- Hot", "£20.90", "£28.80")));

        // an edit closed while an option's groups load, and the load fails: nothing more on the closed page
        JsonNode options = App.backend.data().get("options").deepCopy();
        App.tapText(basket.getView(), "Chicken Tikka Masala");
        UpdateBasketDialog closed = App.shown(main, UpdateBasketDialog.class);
        App.backend.data().withArray("options").remove(2); // Pilau Rice, gone from the store meanwhile
        App.tapText(closed.getView(), "Pilau Rice");
        // Closing the edit and then settling checks that the failed option load does nothing more
        // to the closed page; the test only needs no crash.
        App.close(closed);
        App.settle();
        App.backend.data().set("options", options);

        App.tap(basket.getView().findViewById(R.id.tv_menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly, since the shadow popup is never clicked on
        // screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itemDelete));
        idle();
        App.tap(rowOf(basket, "Onion Bhaji").findViewById(R.id.delete));
        idle();
        assertEquals(1, main.shoppingCart.getItemCount());
        // Only the curry is left, at 20.90.
        assertTrue(App.texts(basket.getView()).contains("£20.90"));

        App.tap(basket.getView().findViewById(R.id.btn_proceed_checkout)); // closed while the store is checked: nothing more
        App.close(basket.getView().findViewById(R.id.img_back));
        App.settle();
        // With the basket closed mid-check, no sign-in dialog appears.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AuthDialog"));
        App.tap(menu.getView().findViewById(R.id.ln_basket));
        basket = App.shown(main, BasketDialog.class);
        App.tap(basket.getView().findViewById(R.id.btn_proceed_checkout)); // store still open → sign in first
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AuthDialog"));
        // The store's open status at checkout is read from the branch endpoint.
        assertTrue(requested("/api/v2/branches/1"));
    }

    @Test
    public void aBasketEditComesBackWithTheBasketWhenTheAppIsRecreated() throws Exception {
        MainActivity opened = App.start();
        DialogFragment menu = openStore(opened);
        addToBasket(opened, menu, "Onion Bhaji");
        App.tap(menu.getView().findViewById(R.id.ln_basket));
        App.tapText(App.shown(opened, BasketDialog.class).getView(), "Onion Bhaji");
        App.shown(opened, UpdateBasketDialog.class);
        // The activity is recreated while the basket edit is showing.
        MainActivity main = App.recreate(opened);
        UpdateBasketDialog update = App.shown(main, UpdateBasketDialog.class);
        App.tap(update.getView().findViewById(R.id.img_plus));
        App.tap(update.getView().findViewById(R.id.btn_add_to_cart));
        idle();
        // Quantity 2 on the bhaji shows the recreated edit still updates the basket's own item.
        assertEquals(2, main.shoppingCart.getItems().iterator().next().getQuantity());
    }

    @Test
    public void loggedInCheckoutGoesToTheCheckout() throws Exception {
        // Starts already signed in, so checkout should skip the sign-in dialog.
        MainActivity main = App.startLoggedIn("jane.smith@example.com", "secret123");
        DialogFragment menu = openStore(main);
        addToBasket(main, menu, "Onion Bhaji");
        App.tap(menu.getView().findViewById(R.id.ln_basket));
        BasketDialog basket = App.shown(main, BasketDialog.class);
        App.tap(basket.getView().findViewById(R.id.btn_proceed_checkout));

        // The checkout dialog is opened as a child fragment of the basket under the tag
        // `checkout_dialog`.
        await(() -> basket.getChildFragmentManager().findFragmentByTag("checkout_dialog") instanceof NewCheckOutDialog);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AuthDialog"));
    }

    @Test
    public void addingChecksOptionsStoreStatusAndStoreMix() throws Exception {
        MainActivity main = App.start();
        DialogFragment menu = openStore(main);
        // a required group left empty: its message, nothing added
        AddItemDialog add = openProduct(main, menu, "Chicken Tikka Masala");
        App.tap(add.getView().findViewById(R.id.btn_add_to_cart));
        // A required group left empty gives a toast naming the group, and the cart stays empty.
        assertEquals("Please choose Spice level", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.shoppingCart.getItemCount());
        add.dismiss();

        // Mild brings two required groups, Hot none: after Hot, only the required Extras are missing
        JsonNode data = App.backend.data().deepCopy();
        try {
            ((ObjectNode) App.backend.data().get("options").get(1)).put("active", false); // Hot, in an active group
            add = openProduct(main, menu, "Chicken Tikka Masala");
            // With an inactive option inside an active group, the product shows as sold out.
            assertTrue(App.texts(add.getView()).contains(main.getString(R.string.sold_out)));
            add.dismiss();
            ((ObjectNode) App.backend.data().get("options").get(1)).put("active", true);

            // Adds a required single-choice sauce group (id 4) and makes the group at index 1
            // required.
            App.backend.data().withArray("optionGroups").addObject().put("id", 4).put("name", "Sauce").put("name1", "Sauce")
                    .put("minChoice", 1).put("maxChoice", 1).put("active", true).put("archive", false);
            ((ObjectNode) App.backend.data().get("optionGroups").get(1)).put("minChoice", 1);
            // Mint is the sauce group's only option, with no groups of its own.
            App.backend.data().withArray("options").addObject().put("id", 4001).put("optionGroupId", 4).put("name", "Mint")
                    .put("name1", "Mint").put("price", 0.0).put("active", true).put("archive", false).putArray("optionGroupIds");
            ((ObjectNode) App.backend.data().get("options").get(0)).putArray("optionGroupIds").add(3).add(4);
            add = openProduct(main, menu, "Chicken Tikka Masala");
            App.tapText(add.getView(), "Mild");
            // An effectively final copy of `add` for the lambda.
            AddItemDialog shown = add;
            await(() -> App.withText(shown.getView(), "Choose Sauce"));
            // Hot replaces Mild in the single-choice spice group, so Mild's added groups go. Only
            // the group at index 1 is then left unmet.
            App.tapText(add.getView(), "Hot");
            App.tap(add.getView().findViewById(R.id.btn_add_to_cart));
            assertEquals("Please choose Extras", ShadowToast.getTextOfLatestToast());
            assertEquals(0, main.shoppingCart.getItemCount());
            add.dismiss();

            // closed while Mild's groups load, and the load fails: nothing more on the closed page
            add = openProduct(main, menu, "Chicken Tikka Masala");
            App.backend.data().withArray("options").remove(0); // Mild, gone from the store meanwhile
            App.tapText(add.getView(), "Mild");
            App.close(add);
            App.settle();
        } finally {
            // Restores the data saved before the changes above, even after a failed assertion.
            App.backend.data().setAll((ObjectNode) data);
        }

        ObjectNode camden = (ObjectNode) App.backend.data().path("branches").get(0);
        JsonNode times = camden.get("dayOpeningTimes");
        // `putArray` below swaps the opening times for a new array and leaves the saved node
        // untouched, while services are edited in place, so only services need a copy.
        JsonNode services = camden.get("services").deepCopy();
        try {
            // a closed store (no opening times today, no pre-orders): refused
            camden.putArray("dayOpeningTimes");
            // With no hours today and no pre-ordering on any service, the store counts as closed.
            camden.withArray("services").forEach(service -> ((ObjectNode) service).put("hasPreOrdering", false));
            menu.dismiss();
            menu = openStore(main);
            add = openProduct(main, menu, "Onion Bhaji");
            App.tap(add.getView().findViewById(R.id.btn_add_to_cart));
            assertEquals("This location is closed", ShadowToast.getTextOfLatestToast());
            assertEquals(0, main.shoppingCart.getItemCount());
            add.dismiss();
            // Opening times come back before the store-mix case, so that store is open again.
            camden.set("dayOpeningTimes", times);

            // an item of another store in the basket: asks before emptying it
            menu.dismiss();
            menu = openStore(main);
            addToBasket(main, menu, "Onion Bhaji");
            menu.dismiss();
            camden.put("archive", true); // Camden leaves the list: "Order now" opens Islington
            addToBasket(main, openStore(main), "Lamb Biryani");
            // Adding from a second store raises a confirmation dialog before the basket is
            // touched.
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Change store", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // Until the dialog is answered, the basket still holds the first store's item.
            assertEquals("Onion Bhaji", main.shoppingCart.getItems().iterator().next().getProduct().getName());
            // Accepting empties the basket and adds the new store's item in its place.
            App.tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
            idle();
            assertEquals(List.of("Lamb Biryani"), main.shoppingCart.getItems().stream()
                    .map(i -> i.getProduct().getName()).collect(Collectors.toList()));
        } finally {
            // Times, services and archive state are all restored, whichever step failed.
            camden.set("dayOpeningTimes", times);
            camden.set("services", services);
            camden.put("archive", false);
        }
    }

    /** Home screen "Order now" → the first store's menu (MenuDialog) with its products. */
    private static DialogFragment openStore(MainActivity main) {
        idle(); // a store dismissed before is gone
        App.tap(main.findViewById(R.id.btn_find));
        // The menu counts as open once the `store_dialog` fragment has a view and its product list
        // has at least one row.
        DialogFragment menu = await(() -> {
            Fragment found = main.getSupportFragmentManager().findFragmentByTag("store_dialog");
            return found != null && found.getView() != null
                    && ((RecyclerView) found.getView().findViewById(R.id.recyclerView)).getChildCount() > 0 ? (DialogFragment) found : null;
        });
        return menu;
    }

    private static AddItemDialog openProduct(MainActivity main, DialogFragment menu, String product) {
        App.tapText(menu.getView(), product);
        AddItemDialog add = App.shown(main, AddItemDialog.class);
        // The product dialog fills in after a load; its name showing marks it ready.
        await(() -> App.withText(add.getView(), product));
        return add;
    }

    private static void addToBasket(MainActivity main, DialogFragment menu, String product) {
        App.tap(openProduct(main, menu, product).getView().findViewById(R.id.btn_add_to_cart));
        // Lets the add reach the cart before the caller continues.
        idle();
    }

    /** The basket's list row that shows this product. */
    private static View rowOf(BasketDialog basket, String product) {
        RecyclerView list = basket.getView().findViewById(R.id.recycler_view);
        View row = await(() -> App.withText(list, product));
        // Climbs from the matched text view to its ancestor that is a direct child of the list,
        // which is the whole row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static boolean requested(String path) {
        // True if any logged request has exactly this path.
        return App.backend.requests().stream().anyMatch(r -> r.get("path").equals(path));
    }

    private static void idle() {
        // Moves the main looper's clock on 50 ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** App.waitFor, letting the main looper's clock run too (the dialogs load after timers and delays). */
    private static <T> T await(Supplier<T> value) {
        // Each poll first advances the looper clock, so delayed loads can finish between checks.
        return App.waitFor(() -> {
            idle();
            return value.get();
        }, null);
    }
}
