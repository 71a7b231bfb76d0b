package evnelia.com.evnelia;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

        assertTrue(texts.containsAll(List.of("Royal Mahal Camden", "12 Parkway, NW1 7AA", "Open", "DELIVERY", "45mins",
                "Delivery: £2.50  •   Minimum£12.00", "Spend£20, Save 10%", "4.2 (2)")));
        // categories in order, each with its products (the inactive samosa stays listed, sold out)
        assertEquals(List.of("Starters", "Served with mint sauce", "Onion Bhaji", "£3.95", "Crispy onion fritters",
                        "Vegetable Samosa", "£3.50", "Curries", "Chicken Tikka Masala", "£9.95", "Creamy tomato sauce"),
                texts.subList(texts.indexOf("Starters"), texts.indexOf("DELIVERY")));
        assertTrue(requested("/api/v2/menus/1"));
    }

    @Test
    public void storeInfoShowsOpeningTimesPaymentsZonesAndReviews() throws Exception {
        MainActivity main = App.start();
        DialogFragment menu = openStore(main);
        menu.getView().findViewById(R.id.img_info).performClick();
        InfoDialog info = await(() -> child(menu, InfoDialog.class));
        View page = await(() -> withText(info.getView(), "Royal Mahal Camden") != null ? info.getView() : null);

        List<String> texts = App.texts(page);
        assertTrue(texts.containsAll(List.of("12 Parkway, NW1 7AA", "4.2 (2 reviews)", " - Cash", " - Card",
                "NW1 7AA", "£2.50 over £25.00, £3.50 if less than £25.00", "£12.00", "NW1 9LS", "Free Delivery", "£15.00")));
        assertFalse(texts.contains(" - PAYPAL")); // disabled
        assertEquals(7, texts.stream().filter("0:00 - 23:59"::equals).count()); // delivery, every day
        clickRow(page, "Collection");
        texts = App.texts(page);
        assertEquals("0:00 - 23:59", texts.get(texts.indexOf("Collection") + 1)); // Monday: collection too, every day
        assertEquals(7, texts.stream().filter("0:00 - 23:59"::equals).count());

        ((com.google.android.material.tabs.TabLayout) info.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        await(() -> App.texts(info.getView()).contains("Jane"));
        texts = App.texts(info.getView());
        assertEquals(List.of("Tom", "9 Mar 2024", "A bit late but tasty.", "Jane", "2 Mar 2024", "Lovely curry, arrived hot."),
                texts.subList(texts.indexOf("Tom"), texts.size()));
        assertFalse(texts.contains("Awaiting moderation"));
    }

    @Test
    public void itemWithNestedOptionsLandsInTheBasketAtItsPrice() throws Exception {
        MainActivity main = App.start();
        DialogFragment menu = openStore(main);
        AddItemDialog add = openProduct(main, menu, "Chicken Tikka Masala");
        assertTrue(App.texts(add.getView()).containsAll(List.of("Choose Spice level", "Required", "Choose Extras", "Optional, up to 2")));
        clickRow(add.getView(), "Hot");
        clickRow(add.getView(), "Pilau Rice"); // has its own option group, loaded by id
        await(() -> withText(add.getView(), "Large"));
        assertTrue(App.texts(add.getView()).contains("Choose Rice size"));
        clickRow(add.getView(), "Large");
        add.getView().findViewById(R.id.img_plus).performClick();
        assertTrue(App.texts(add.getView()).contains("Add to cart £28.80")); // (9.95 + 0.50 + 2.95 + 1.00) x 2
        add.getView().findViewById(R.id.btn_add_to_cart).performClick();

        OrderItem item = await(() -> main.shoppingCart.getItems().stream().findFirst().orElse(null));
        assertEquals(2, item.getQuantity());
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
        clickRow(add.getView(), "Mild");
        add.getView().findViewById(R.id.btn_add_to_cart).performClick();
        await(() -> main.shoppingCart.getItemCount() == 2);
        menu.getView().findViewById(R.id.ln_basket).performClick();
        BasketDialog basket = await(() -> child(menu, BasketDialog.class));
        View onionRow = rowOf(basket, "Onion Bhaji");
        assertTrue(App.texts(basket.getView()).contains("£13.90"));

        onionRow.findViewById(R.id.img_plus).performClick(); // 2 x 3.95
        idle();
        assertTrue(App.texts(basket.getView()).contains("£17.85"));
        clickRow(basket.getView(), "Chicken Tikka Masala");
        UpdateBasketDialog update = await(() -> child(basket, UpdateBasketDialog.class));
        clickRow(update.getView(), "Hot");
        update.getView().findViewById(R.id.img_plus).performClick();
        assertTrue(App.texts(update.getView()).contains("Add to cart £20.90"));
        update.getView().findViewById(R.id.btn_add_to_cart).performClick();
        idle();
        assertTrue(App.texts(basket.getView()).containsAll(List.of("- Hot", "£20.90", "£28.80")));

        basket.getView().findViewById(R.id.tv_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itemDelete));
        idle();
        rowOf(basket, "Onion Bhaji").findViewById(R.id.delete).performClick();
        idle();
        assertEquals(1, main.shoppingCart.getItemCount());
        assertTrue(App.texts(basket.getView()).contains("£20.90"));

        basket.getView().findViewById(R.id.btn_proceed_checkout).performClick(); // store still open → sign in first
        await(() -> main.getSupportFragmentManager().findFragmentByTag("AuthDialog"));
        assertTrue(requested("/api/v2/branches/1"));
    }

    @Test
    public void loggedInCheckoutGoesToTheCheckout() throws Exception {
        MainActivity main = App.startLoggedIn("jane.smith@example.com", "secret123");
        DialogFragment menu = openStore(main);
        addToBasket(main, menu, "Onion Bhaji");
        menu.getView().findViewById(R.id.ln_basket).performClick();
        BasketDialog basket = await(() -> child(menu, BasketDialog.class));
        basket.getView().findViewById(R.id.btn_proceed_checkout).performClick();

        await(() -> basket.getChildFragmentManager().findFragmentByTag("checkout_dialog") instanceof NewCheckOutDialog);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AuthDialog"));
    }

    @Test
    public void addingChecksOptionsStoreStatusAndStoreMix() throws Exception {
        MainActivity main = App.start();
        DialogFragment menu = openStore(main);
        // a required group left empty: its message, nothing added
        AddItemDialog add = openProduct(main, menu, "Chicken Tikka Masala");
        add.getView().findViewById(R.id.btn_add_to_cart).performClick();
        assertEquals("Please choose Spice level", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.shoppingCart.getItemCount());
        add.dismiss();

        ObjectNode camden = (ObjectNode) App.backend.data().path("branches").get(0);
        JsonNode times = camden.get("dayOpeningTimes");
        JsonNode services = camden.get("services").deepCopy();
        try {
            // a closed store (no opening times today, no pre-orders): refused
            camden.putArray("dayOpeningTimes");
            camden.withArray("services").forEach(service -> ((ObjectNode) service).put("hasPreOrdering", false));
            menu.dismiss();
            menu = openStore(main);
            add = openProduct(main, menu, "Onion Bhaji");
            add.getView().findViewById(R.id.btn_add_to_cart).performClick();
            assertEquals("This location is closed", ShadowToast.getTextOfLatestToast());
            assertEquals(0, main.shoppingCart.getItemCount());
            add.dismiss();
            camden.set("dayOpeningTimes", times);

            // an item of another store in the basket: asks before emptying it
            menu.dismiss();
            menu = openStore(main);
            addToBasket(main, menu, "Onion Bhaji");
            menu.dismiss();
            camden.put("archive", true); // Camden leaves the list: "Order now" opens Islington
            addToBasket(main, openStore(main), "Lamb Biryani");
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Change store", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Onion Bhaji", main.shoppingCart.getItems().iterator().next().getProduct().getName());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(List.of("Lamb Biryani"), main.shoppingCart.getItems().stream()
                    .map(i -> i.getProduct().getName()).collect(Collectors.toList()));
        } finally {
            camden.set("dayOpeningTimes", times);
            camden.set("services", services);
            camden.put("archive", false);
        }
    }

    /** Home screen "Order now" → the first store's menu (MenuDialog) with its products. */
    private static DialogFragment openStore(MainActivity main) {
        idle(); // a store dismissed before is gone
        main.findViewById(R.id.btn_find).performClick();
        DialogFragment menu = await(() -> {
            Fragment found = main.getSupportFragmentManager().findFragmentByTag("store_dialog");
            return found != null && found.getView() != null
                    && ((RecyclerView) found.getView().findViewById(R.id.recyclerView)).getChildCount() > 0 ? (DialogFragment) found : null;
        });
        return menu;
    }

    private static AddItemDialog openProduct(MainActivity main, DialogFragment menu, String product) {
        clickRow(menu.getView(), product);
        AddItemDialog add = await(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AddItemDialog && fragment.getView() != null) {
                    return (AddItemDialog) fragment;
                }
            }
            return null;
        });
        await(() -> withText(add.getView(), product));
        return add;
    }

    private static void addToBasket(MainActivity main, DialogFragment menu, String product) {
        openProduct(main, menu, product).getView().findViewById(R.id.btn_add_to_cart).performClick();
        idle();
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The basket's list row that shows this product. */
    private static View rowOf(BasketDialog basket, String product) {
        RecyclerView list = basket.getView().findViewById(R.id.recycler_view);
        View row = await(() -> withText(list, product));
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static boolean requested(String path) {
        return App.backend.requests().stream().anyMatch(r -> r.get("path").equals(path));
    }

    /** Clicks the row (the nearest clickable parent) that shows this text. */
    private static void clickRow(View root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // at a user's pace (taps are blocked for 700 ms after one)
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** App.waitFor, letting the main looper's clock run too (the dialogs load after timers and delays). */
    private static <T> T await(Supplier<T> value) {
        return App.waitFor(() -> {
            idle();
            return value.get();
        }, null);
    }
}
