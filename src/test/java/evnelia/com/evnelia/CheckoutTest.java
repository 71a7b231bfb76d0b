package evnelia.com.evnelia;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ordertiger.R;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.api.v2.BranchService;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.MPesaPopupDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CheckoutTest {

    private final ObjectNode company = (ObjectNode) App.backend.data().at("/companies/0");
    private MainActivity main;

    // Royal Mahal's delivery zones are drawn as radii around the stores, and it lets customers tip the driver
    private JsonNode savedOrders;

    @Before
    public void radiusZonesAndDriverTip() {
        savedOrders = App.backend.data().get("customerOrders").deepCopy();
        company.put("deliveryZoneType", "RADIUS_MILES");
        ((ObjectNode) company.get("companySetting")).put("enableDriverTip", true);
    }

    @After
    public void restore() {
        App.backend.data().set("customerOrders", savedOrders);
        company.put("deliveryZoneType", "ZIPCODE");
        ((ObjectNode) company.get("companySetting")).put("enableDriverTip", false);
    }

    @Test
    public void checkoutShowsTheSummaryWithItsFigures() throws Exception {
        View checkout = checkout(101, 2, true);
        radio(checkout, R.id.ln_payment_method, "Card").performClick();
        checkout.findViewById(R.id.ln_tip_15).performClick();
        View summary = proceed(checkout);

        // 2 x (8.50 + rice 1.50); delivery below 40.00; card surcharge 0.50; 10% off; 15% tip; VAT 20% on food
        assertEquals("£20.00", text(summary, R.id.tv_sub_total));
        assertEquals("£2.50", text(summary, R.id.tv_dilivery_charge));
        assertEquals("£0.50", text(summary, R.id.tv_sur_charge));
        assertEquals("-£2.00", text(summary, R.id.tv_order_discount));
        assertEquals("£3.00", text(summary, R.id.tv_driver_tip));
        List<String> texts = App.texts(summary);
        assertTrue(texts.toString(), texts.contains("VAT (20%)") && texts.contains("£4.00"));
        assertEquals("£28.00", text(summary, R.id.tv_total_price));
        assertEquals("Card", text(summary, R.id.tv_payment_type));
    }

    @Test
    public void placingACashOrderStoresItAndShowsTheConfirmation() throws Exception {
        View checkout = checkout(101, 2, true);
        View summary = proceed(checkout);
        summary.findViewById(R.id.btn_submit_order).performClick();
        OrderHistoryDetailDialog confirmation = await(() -> find(OrderHistoryDetailDialog.class));

        JsonNode order = lastOrder();
        assertEquals("PROCESSED", order.path("orderStatus").asText());
        assertEquals("CASH", order.path("paymentType").asText());
        assertEquals("AUTOCONFIRMED", order.path("orderConfirmationStatus").asText());
        assertEquals("Pilau rice", order.at("/orderItems/0/orderItemOptions/0/option/name").asText());
        assertEquals("VAT", order.at("/customerOrderTaxes/0/taxLabel").asText());
        assertEquals("12 Parkway", order.at("/customerOrderAddress/customerOrderAddressFields/0/fieldValue").asText());
        assertEquals(24.5, order.path("subTotal").asDouble(), 0.001);
        List<String> texts = App.texts(confirmation.getView());
        assertTrue(texts.toString(), texts.contains("Your order has been processed") && texts.contains("#" + order.path("id").asText()));
        assertEquals(0, main.shoppingCart.getItemCount());
    }

    @Test
    public void aPreOrderBooksAndConfirmsItsSlotAndMpesaShowsHowToPay() throws Exception {
        View checkout = checkout(101, 2, true);
        radio(checkout, R.id.ln_payment_method, "MPESA").performClick();
        checkout.findViewById(R.id.ln_order_later).performClick();
        pick(0, "Friday, 2030-06-14");
        String slot = pick(0, null);
        assertEquals("Order for later\n(2030-06-14 " + slot + ")", text(checkout, R.id.tv_order_late));
        JsonNode booked = slot(slot);
        assertEquals(1001, booked.path("bookedBy").asInt());

        checkout.findViewById(R.id.img_edit).performClick();
        pick(0, null);
        assertFalse(pickerTexts().contains(slot));
        ShadowDialog.getLatestDialog().findViewById(R.id.img_close).performClick();

        proceed(checkout).findViewById(R.id.btn_submit_order).performClick();
        OrderHistoryDetailDialog confirmation = await(() -> find(OrderHistoryDetailDialog.class));
        JsonNode order = lastOrder();
        assertTrue(order.path("preOrdered").asBoolean());
        assertEquals(booked.path("dateAndTimeSlot").asText(), order.path("orderTime").asText());
        assertEquals("MPESA", order.path("paymentType").asText());
        assertTrue(slot(slot).path("confirmed").asBoolean());
        MPesaPopupDialog popup = await(() -> (MPesaPopupDialog) confirmation.getChildFragmentManager().getFragments()
                .stream().filter(f -> f instanceof MPesaPopupDialog).findFirst().orElse(null));
        assertTrue(App.texts(popup.getView()).contains("MPESA"));
    }

    @Test
    public void aPromoCodeTakesItsDiscountAndAnUnknownOneNone() throws Exception {
        View checkout = checkout(101, 2, true);
        checkout.findViewById(R.id.ln_promotional_code).performClick();
        assertEquals("The promo code is invalid", promo("NOSUCHCODE"));
        assertEquals("Promo code applied", promo("welcome5"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_positive).performClick();

        View summary = proceed(checkout);
        assertEquals("-£5.00", text(summary, R.id.tv_order_promo_code));
        assertEquals("£19.50", text(summary, R.id.tv_total_price)); // 20.00 + 2.50 - 2.00 - 5.00 + VAT 4.00
    }

    @Test
    public void harmlessMistakesShowTheirMessageAndSendNothing() throws Exception {
        int sent = App.backend.requests().size();
        View checkout = checkout(102, 1, false);
        checkout.findViewById(R.id.btn_continue).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Please select a payment method"));
        main.shoppingCart.clear();

        checkout = checkout(101, 1, false);
        checkout.findViewById(R.id.ln_tip_edit).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter an amount", ShadowToast.getTextOfLatestToast());
        ((TextView) tip.findViewById(R.id.edt_amount)).setText("two pounds");
        tip.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter a valid amount", ShadowToast.getTextOfLatestToast());
        tip.findViewById(R.id.img_close).performClick();

        checkout.findViewById(R.id.ln_promotional_code).performClick();
        assertEquals("The promo code is invalid", promo(""));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();

        checkout.findViewById(R.id.rd_order_late).performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.list_view) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.img_close).performClick();
        assertEquals("Please select a date and time", toastAfter(checkout));
        checkout.findViewById(R.id.ln_order_now).performClick();

        assertEquals("The minimum value is £15.00", toastAfter(checkout));

        checkout.findViewById(R.id.ln_delivery_address).performClick();
        ListView addresses = await(() -> (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view));
        addresses.getAdapter().getView(1, null, addresses).findViewById(R.id.ln_container).performClick();
        assertEquals("Sorry, we do not deliver to this area", toastAfter(checkout));

        assertTrue(App.backend.requests().subList(sent, App.backend.requests().size()).stream().noneMatch(r -> r.get("path").matches(".*/(discounts|paymentmethodrules|customerorders).*")));
    }

    // ---- helpers: the basket filled as AddItemDialog fills it, then BasketDialog -> NewCheckOutDialog ----

    private View checkout(int branchId, int quantity, boolean rice) throws Exception {
        if (main == null) {
            main = App.startLoggedIn("jane.smith@example.com", "secret123");
        }
        main.branch = new BranchService().findBranchByID(false, branchId, true);
        Product product = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .treeToValue(App.backend.data().at("/products/0"), Product.class);
        OrderItem item = new OrderItem();
        item.setOrderItemId("item" + branchId + quantity);
        item.setProduct(product);
        item.setForWho("");
        item.setInstructions("");
        item.setQuantity(quantity);
        List<OrderItemOption> options = new LinkedList<>();
        if (rice) {
            OptionGroup group = product.getOptionGroups().iterator().next();
            OrderItemOption option = new OrderItemOption();
            option.setOption(group.getOptions().iterator().next());
            option.setParentOptionGroup(group);
            option.setQuantity(1);
            option.setPurchaseSubTotal(option.getOption().getPrice());
            options.add(option);
        }
        item.setOrderItemOptions(options);
        main.branchId = branchId;
        main.addBasket(item);

        BasketDialog basket = new BasketDialog(main.shoppingCart);
        basket.show(main.getSupportFragmentManager(), "basket_dialog");
        await(basket::getView).findViewById(R.id.btn_proceed_checkout).performClick();
        NewCheckOutDialog checkout = await(() -> (NewCheckOutDialog) basket.getChildFragmentManager().findFragmentByTag("checkout_dialog"));
        View view = await(checkout::getView);
        await(() -> text(view, R.id.tv_address).length() > 0 && text(view, R.id.tv_order_now).length() > 0);
        return view;
    }

    private View radio(View checkout, int list, String label) {
        android.view.ViewGroup group = checkout.findViewById(list);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (label.equals(((TextView) group.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError(label + " not in " + App.texts(group));
    }

    /** Continue: the order summary's view once it is shown. */
    private View proceed(View checkout) {
        checkout.findViewById(R.id.btn_continue).performClick();
        DialogFragment summary = await(() -> (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("order_summary"));
        return await(summary::getView);
    }

    /** Continue, then the message it ends with. */
    private String toastAfter(View checkout) {
        ShadowToast.reset();
        checkout.findViewById(R.id.btn_continue).performClick();
        return await(ShadowToast::getTextOfLatestToast);
    }

    private String promo(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView error = dialog.findViewById(R.id.alert_error);
        error.setText("");
        ((TextView) dialog.findViewById(R.id.alert_edt_password)).setText(code);
        dialog.findViewById(R.id.btn_positive).performClick();
        return await(() -> error.getText().length() > 0 ? error.getText().toString() : null);
    }

    /** In the date or time picker: taps row {@code row}, checks its text if given, goes on; returns the row's text. */
    private String pick(int row, String expected) {
        Dialog picker = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.btn_next) != null ? d : null;
        });
        ListView list = picker.findViewById(R.id.list_view);
        View item = list.getAdapter().getView(row, null, list);
        String text = ((TextView) item.findViewById(R.id.tv_name)).getText().toString();
        if (expected != null) {
            assertEquals(expected, text);
        }
        item.performClick();
        picker.findViewById(R.id.btn_next).performClick();
        await(() -> ShadowDialog.getLatestDialog() != picker || !picker.isShowing());
        return text;
    }

    private List<String> pickerTexts() {
        return App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private JsonNode slot(String timeSlot) {
        for (JsonNode slot : App.backend.data().at("/preOrderSessions/0/preOrderTimeSlots")) {
            if (slot.path("timeSlot").asText().equals(timeSlot)) {
                return slot;
            }
        }
        throw new AssertionError(timeSlot);
    }

    private JsonNode lastOrder() {
        JsonNode orders = App.backend.data().path("customerOrders");
        return orders.get(orders.size() - 1);
    }

    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** App.waitFor, with the clock moving on meanwhile (the dialogs start their work from timers and delayed posts). */
    private <T> T await(Supplier<T> value) {
        return App.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return value.get();
        }, main);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
