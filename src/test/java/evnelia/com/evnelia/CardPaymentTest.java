package evnelia.com.evnelia;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ordertiger.R;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddress;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.service.api.v2.BranchService;
import com.stripe.android.view.CardMultilineWidget;
import com.stripe.android.view.PaymentRelayActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CardPaymentTest {

    private static final int STRIPE = 801, FENRETIA = 802;
    private MainActivity main;
    private String transId;

    private ObjectNode savedData;

    @Before
    public void declineUnlessApproved() {
        savedData = App.backend.data().deepCopy();
        App.backend.approveCardPayments(false);
    }

    @After
    public void restoreData() {
        App.backend.data().removeAll().setAll(savedData);
    }

    @Test
    public void payByStripeWithANewCardDeclinedThenApprovedAndSaved() throws Exception {
        summary("tom.jones@example.com", "curry456", STRIPE);
        PayByStripeDialog pay = enterCard(PayByStripeDialog.class, "4000056655665556");
        pay.getView().findViewById(R.id.tv_pay_btn).performClick();
        relayStripeResult();
        TextView error = pay.getView().findViewById(R.id.tv_error_message);
        App.waitFor(() -> error.isShown(), main);
        assertEquals(main.getString(R.string.card_declined), error.getText().toString());
        assertEquals("requires_payment_method", last("stripeIntents").path("status").asText());

        pay.getView().<CheckBox>findViewById(R.id.ckb_save_card).setChecked(true);
        App.backend.approveCardPayments(true);
        pay.getView().findViewById(R.id.tv_pay_btn).performClick();
        relayStripeResult();

        App.waitFor(() -> dialog(OrderHistoryDetailDialog.class), main);
        JsonNode charge = find("idempotencyKeys", "idempotencyKey", transId);
        JsonNode intent = find("stripeIntents", "id", charge.path("chargeID").asText());
        assertEquals("succeeded", intent.path("status").asText());
        assertEquals(1250, intent.path("amount").asInt());
        assertEquals(transId, intent.path("customerOrderID").asText());
        // saved: a new Stripe customer for Tom, and the card attached to it
        JsonNode user = App.waitFor(() -> find("stripeUsers", "customerId", "1002"), main);
        JsonNode card = App.waitFor(() -> find("stripePaymentMethods", "customer", user.path("stripeCustomerId").asText()), main);
        assertEquals("5556", card.path("card").path("last4").asText());
        assertEquals("NW1 8AB", card.path("billing_details").path("address").path("postal_code").asText());
    }

    @Test
    public void payByFenreTiaWithANewCardDeclinedThenApproved() throws Exception {
        summary("tom.jones@example.com", "curry456", FENRETIA);
        PayByFenreTiaDialog pay = enterCard(PayByFenreTiaDialog.class, "4000000000001091");
        pay.getView().<EditText>findViewById(com.stripe.android.R.id.et_city_aaw).setText("London");
        pay.getView().<EditText>findViewById(com.stripe.android.R.id.et_state_aaw).setText("Greater London");
        pay.getView().findViewById(R.id.btn_pay_now).performClick();
        JsonNode declined = App.waitFor(() -> find("fenretiaAuths", "transID", transId), main);
        assertEquals("FAILED", declined.path("status").asText());
        assertEquals("NW1 8AB", declined.path("billingPostcode").asText());
        App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), main);
        assertNull(dialog(OrderHistoryDetailDialog.class));

        App.backend.approveCardPayments(true);
        pay.getView().findViewById(R.id.btn_pay_now).performClick();
        App.waitFor(() -> dialog(OrderHistoryDetailDialog.class), main);
        JsonNode authentication = last("threeDSecureAuthentications");
        assertEquals("COMPLETED", authentication.path("status").asText());
        assertEquals("4000000000001091", authentication.path("card").path("cardNumber").asText());
        assertEquals("1250", authentication.path("amount").asText());
        JsonNode approved = last("fenretiaAuths");
        assertEquals("COMPLETED", approved.path("status").asText());
        assertEquals(1250, approved.path("amount").asInt());
    }

    @Test
    public void payWithASavedFenreTiaCardThenRefuseASecondPaymentForTheOrder() throws Exception {
        summary("jane.smith@example.com", "secret123", FENRETIA);
        CardBookFenreTiaDialog book = App.waitFor(() -> dialog(CardBookFenreTiaDialog.class), main);
        ListView cards = book.getView().findViewById(R.id.list_view);
        App.waitFor(() -> cards.getChildCount() == 2, main);
        assertTrue(App.texts(cards).contains("Ending 1111"));
        cards.getChildAt(0).<EditText>findViewById(R.id.edt_cvv).setText("737");
        App.backend.approveCardPayments(true);
        book.getView().findViewById(R.id.btn_pay_now).performClick();

        App.waitFor(() -> dialog(OrderHistoryDetailDialog.class), main);
        JsonNode auth = last("fenretiaAuths");
        assertEquals("COMPLETED", auth.path("status").asText());
        assertEquals("tok_jane_visa", auth.path("paymentToken").asText());
        assertEquals("737", auth.path("securityCode").asText());
        assertEquals(transId + "card_jane_visa", auth.path("transID").asText());

        // the same order (its transId) again: the duplicate-payment panel, nothing charged
        int auths = App.backend.data().path("fenretiaAuths").size();
        summary("jane.smith@example.com", "secret123", FENRETIA, transId);
        OrderSummaryDialog summary = dialog(OrderSummaryDialog.class);
        TextView duplicate = summary.getView().findViewById(R.id.tv_title_duplicate);
        App.waitFor(() -> duplicate.getText().length() > 0, main);
        assertTrue(summary.getView().findViewById(R.id.ln_duplicate_idempotencykey).isShown());
        assertTrue(duplicate.getText().toString().startsWith(main.getString(R.string.you_have_already_made_successful)));
        assertEquals(auths, App.backend.data().path("fenretiaAuths").size());
    }

    @Test
    public void payWithASavedStripeCardAfterDeletingAnother() throws Exception {
        summary("jane.smith@example.com", "secret123", STRIPE);
        CardBookDialog book = App.waitFor(() -> dialog(CardBookDialog.class), main);
        ListView cards = book.getView().findViewById(R.id.list_view);
        App.waitFor(() -> cards.getChildCount() == 2, main);
        assertTrue(App.texts(cards).containsAll(List.of("Ending 4242", "Ending 4444")));
        book.getView().findViewById(R.id.pf_edit_toolbar).performClick();
        App.waitFor(() -> cards.getChildAt(0).findViewById(R.id.img_delete_address).isShown(), main);
        cards.getChildAt(0).findViewById(R.id.img_delete_address).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> cards.getChildCount() == 1, main);
        assertTrue(find("stripePaymentMethods", "id", "pm_jane_visa").path("customer").isNull());
        book.getView().findViewById(R.id.pf_edit_toolbar).performClick();

        App.backend.approveCardPayments(true);
        book.getView().findViewById(R.id.btn_pay_now).performClick();
        relayStripeResult();
        App.waitFor(() -> dialog(OrderHistoryDetailDialog.class), main);
        JsonNode intent = find("stripeIntents", "id", find("idempotencyKeys", "idempotencyKey", transId).path("chargeID").asText());
        assertEquals("succeeded", intent.path("status").asText());
        assertEquals("pm_jane_mastercard", intent.path("payment_method").asText());
        assertEquals("cus_jane", intent.path("customer").asText());
    }

    @Test
    public void saveAStripeCardToTheCardBook() throws Exception {
        summary("jane.smith@example.com", "secret123", STRIPE);
        CardBookDialog book = App.waitFor(() -> dialog(CardBookDialog.class), main);
        book.getView().findViewById(R.id.tv_add_card).performClick();
        AddCardStripeDialog add = enterCard(AddCardStripeDialog.class, "5200828282828210");
        App.backend.approveCardPayments(true);
        add.getView().findViewById(R.id.btn_pay_now).performClick();
        relayStripeResult();

        ListView cards = book.getView().findViewById(R.id.list_view);
        App.waitFor(() -> cards.getChildCount() == 3, main);
        assertTrue(App.texts(cards).contains("Ending 8210"));
        assertEquals(main.getString(R.string.added_card), ShadowToast.getTextOfLatestToast());
        assertEquals("succeeded", last("stripeIntents").path("status").asText());
        // the card the dialog made is attached to Jane's Stripe customer
        assertEquals(3, App.backend.data().path("stripePaymentMethods").findValues("customer").stream().filter(c -> c.asText().equals("cus_jane")).count());
    }

    @Test
    public void cardDataChecks() throws Exception {
        int intents = App.backend.data().path("stripeIntents").size();
        summary("tom.jones@example.com", "curry456", STRIPE);
        PayByStripeDialog pay = App.waitFor(() -> dialog(PayByStripeDialog.class), main);
        pay.getView().findViewById(R.id.tv_pay_btn).performClick();
        assertEquals(main.getString(R.string.invalid_card_data), ShadowToast.getTextOfLatestToast());
        enterCard(PayByStripeDialog.class, "4242424242424241");
        ShadowToast.reset();
        pay.getView().findViewById(R.id.tv_pay_btn).performClick();
        assertEquals(main.getString(R.string.invalid_card_data), ShadowToast.getTextOfLatestToast());
        assertEquals(intents, App.backend.data().path("stripeIntents").size());

        int auths = App.backend.data().path("fenretiaAuths").size();
        summary("jane.smith@example.com", "secret123", FENRETIA);
        CardBookFenreTiaDialog book = App.waitFor(() -> dialog(CardBookFenreTiaDialog.class), main);
        ListView cards = book.getView().findViewById(R.id.list_view);
        App.waitFor(() -> cards.getChildCount() == 2, main);
        book.getView().findViewById(R.id.btn_pay_now).performClick();
        assertEquals(main.getString(R.string.cvv_required), cards.getChildAt(0).<EditText>findViewById(R.id.edt_cvv).getError().toString());
        assertEquals(auths, App.backend.data().path("fenretiaAuths").size());
    }

    // ---- helpers: the OrderSummaryDialog as checkout hands it on, then "Pay by card" ----

    private void summary(String email, String password, int paymentMethodId) throws Exception {
        summary(email, password, paymentMethodId, UUID.randomUUID().toString());
    }

    private void summary(String email, String password, int paymentMethodId, String transId) throws Exception {
        main = App.startLoggedIn(email, password);
        Branch branch = new BranchService().findBranchByID(false, 5971, false);
        PaymentMethod paymentMethod = branch.getPaymentMethods().stream().filter(p -> p.getId() == paymentMethodId).findFirst().get();
        Product product = new Product();
        product.setName("Lamb Bhuna");
        OrderItem item = new OrderItem();
        item.setProduct(product);
        item.setQuantity(1);
        item.setInstructions("");
        product.setPrice(new BigDecimal("12.50"));
        item.setOrderItemOptions(new ArrayList<>());
        ShoppingCart cart = new ShoppingCart();
        cart.addOrderItem(item);
        CustomerOrder order = new CustomerOrder();
        this.transId = transId;
        order.setTransId(transId);
        order.setCustomerId(main.customer.getId());
        order.setBranchId(branch.getId());
        order.setOrderType("DELIVERY");
        order.setSpecialInstructions("");
        order.setPaymentType("CARD");
        order.setOrderTime("ASAP (AROUND 45 minutes)");
        order.setAmount(new BigDecimal("12.50"));
        order.setSubTotal(new BigDecimal("12.50"));
        order.setDeliveryCharge(BigDecimal.ZERO);
        order.setSurCharge(new BigDecimal("0.00"));
        order.setOrderDiscount(BigDecimal.ZERO);
        order.setPromoCodeDiscount(BigDecimal.ZERO);
        order.setVipDiscount(BigDecimal.ZERO);
        order.setDriverTip(BigDecimal.ZERO);
        order.setCustomerOrderTaxes(new ArrayList<>());
        CustomerOrderAddress address = new CustomerOrderAddress();
        List<CustomerOrderAddressField> fields = new ArrayList<>();
        fields.add(field("addressline1", "12 Parkway"));
        fields.add(field("postcode", "NW1 8AB"));
        address.setCustomerOrderAddressFields(fields);
        order.setCustomerOrderAddress(address);
        new OrderSummaryDialog(cart, branch, main.customer, order, paymentMethod).show(main.getSupportFragmentManager(), "order_summary");
        OrderSummaryDialog summary = App.waitFor(() -> dialog(OrderSummaryDialog.class), main);
        summary.getView().findViewById(R.id.btn_submit_order).performClick();
    }

    private static CustomerOrderAddressField field(String name, String value) {
        CustomerOrderAddressField field = new CustomerOrderAddressField();
        field.setFieldName(name);
        field.setFieldValue(value);
        return field;
    }

    /** The first shown dialog of that type, among the activity's fragments and their children. */
    private <T> T dialog(Class<T> type) {
        return find(main.getSupportFragmentManager().getFragments(), type);
    }

    private <T> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private <T extends Fragment> T enterCard(Class<T> type, String number) {
        T pay = App.waitFor(() -> dialog(type), main);
        CardMultilineWidget card = pay.getView().findViewById(R.id.card_multiline_widget);
        card.setCardNumber(number);
        card.setExpiryDate(12, 2030);
        card.setCvcCode("123");
        return pay;
    }

    /** Stripe's SDK hands its result back through its relay activity: run it as the platform would. */
    private void relayStripeResult() {
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult started = App.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            return next == null || next.intent.getComponent().getClassName().equals(PaymentRelayActivity.class.getName()) ? next : null;
        }, main);
        Activity relay = Robolectric.buildActivity(PaymentRelayActivity.class, started.intent).setup().get();
        shadow.receiveResult(started.intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
    }

    private static JsonNode last(String name) {
        JsonNode list = App.backend.data().path(name);
        return list.get(list.size() - 1);
    }

    private static JsonNode find(String name, String field, String value) {
        for (JsonNode node : App.backend.data().path(name)) {
            if (node.path(field).asText().equals(value)) {
                return node;
            }
        }
        return null;
    }
}
