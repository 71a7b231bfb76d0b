/*
 * Checks the app's delivery-address screens under Robolectric, comparing what they show with what
 * the backend held by App.backend stores. Each test logs in through App and opens either the
 * drawer's address book or the checkout. It finds views by id inside each dialog's window, then
 * waits with App.waitFor while the looper and backend threads deliver results. Tests change the
 * shared backend data in place, such as the company's zone type, addresses, cities and areas. So
 * keepData snapshots the addresses and first company before each test, and restoreData writes them
 * back afterwards and drops the cities and areas lists.
 */
package evnelia.com.evnelia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.AddressBookDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.DeliveryAddressDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.EditAddressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jane's address book, from the drawer and from checkout. */
@RunWith(AppTestRunner.class)
public class AddressBookTest {

    /**
     * Deep copies taken before each test. restoreData puts them back, so every test starts from
     * the same addresses and company, whatever an earlier one added, deleted or edited.
     */
    private JsonNode savedAddresses;
    private JsonNode savedCompany;

    @Before
    public void keepData() throws Exception {
        // as in a new process: no checkout or address book left open by an earlier test
        NewCheckOutDialog.getInstances().clear();
        DeliveryAddressDialog.getInstances().clear();
        // deepCopy is needed because tests change these nodes in place (insertObject on
        // addressFields, put on the company). A plain reference would record those changes and
        // restore nothing.
        savedAddresses = App.backend.data().get("addresses").deepCopy();
        savedCompany = App.backend.data().get("companies").get(0).deepCopy();
    }

    @After
    public void restoreData() {
        App.backend.data().set("addresses", savedAddresses);
        // Replaces the first company as a whole, undoing both the zone type and the workflow
        // parameter that tests put into it.
        App.backend.data().withArray("companies").set(0, savedCompany);
        // Only addNewAddressChecksItsFieldsBeforeSaving creates these two lists; removing them
        // keeps them out of later tests.
        App.backend.data().remove(List.of("cities", "areas"));
    }

    @Test
    public void listShowsMyAddressesByTheCompanysRules() throws Exception {
        MainActivity main = logIn();
        DeliveryAddressDialog book = openAddressBook(main);

        List<String> texts = App.texts(view(book));
        // rules 0-1 (address lines) on one line, the rest (city, postcode) on the other; not Tom's address
        assertTrue(texts.containsAll(List.of("12 Parkway, Flat 3", "NW1 7AA", "1 Marine Parade, Brighton", "BN2 1TL")));
        assertFalse(texts.contains("NW1 9LS"));
    }

    @Test
    public void addAnAddressGeocodedFromItsPostcode() throws Exception {
        // Done before logIn, since App.start waits until the activity has loaded its company, so
        // the loaded company already carries these settings.
        addAddressesByPostcode();
        MainActivity main = logIn();
        DeliveryAddressDialog book = openAddressBook(main);
        App.tap(view(book).findViewById(R.id.btn_add_new_address));
        AddNewAddressDialog add = App.shown(main, AddNewAddressDialog.class);
        ((TextView) view(add).findViewById(R.id.edt_address_line1)).setText("1 King Edward Street");
        ((TextView) view(add).findViewById(R.id.edt_post_code)).setText("ec1a 1bb");
        App.tap(view(add).findViewById(R.id.btn_submit));

        // Polls, because the save answers on backend threads; checking the list at once would race
        // with it.
        App.waitFor(() -> App.texts(view(book)).contains("1 King Edward Street"), main);
        // The data starts with three addresses (the validation test asserts 3 after its rejected
        // submits), so the new one is appended at index 3.
        JsonNode stored = App.backend.data().get("addresses").get(3);
        assertEquals(1001, stored.get("customerId").asInt());
        // addressLine2 is stored empty because the form left it blank, and coordinates is added to
        // the two typed fields.
        assertEquals("[addressLine1=1 King Edward Street, addressLine2=, postCode=ec1a 1bb, coordinates=51.52008,-0.09795]",
                fields(stored));
        assertTrue(App.texts(view(book)).contains("ec1a 1bb"));
        // The stored address keeps the postcode as typed, "ec1a 1bb", while this preference holds
        // it upper-cased as "EC1A 1BB".
        assertEquals("EC1A 1BB", PreferenceManager.getDefaultSharedPreferences(main).getString("POST_CODE", null));
        assertEquals(main.getString(R.string.add_address_success), ShadowToast.getTextOfLatestToast());

        // closed while its postcode is checked: nothing is saved
        App.waitFor(() -> !add.isAdded(), main);
        // The first dialog was waited off above, so App.shown finds this new AddNewAddressDialog
        // and not the old one.
        App.tap(view(book).findViewById(R.id.btn_add_new_address));
        AddNewAddressDialog closed = App.shown(main, AddNewAddressDialog.class);
        ((TextView) view(closed).findViewById(R.id.edt_address_line1)).setText("10 Downing Street");
        ((TextView) view(closed).findViewById(R.id.edt_post_code)).setText("SW1A 2AA");
        App.tap(view(closed).findViewById(R.id.btn_submit));
        // App.close runs the fragment transaction at once, so the dialog is gone before the
        // postcode check can answer. settle then gives a late answer two seconds of looper work to
        // arrive.
        App.close(view(closed).findViewById(R.id.img_back));
        App.settle();
        // Still 4, the starting three plus the first add, so the closed dialog stored nothing.
        assertEquals(4, App.backend.data().get("addresses").size());
    }

    @Test
    public void addNewAddressChecksItsFieldsBeforeSaving() throws Exception {
        addAddressesByPostcode();
        MainActivity main = logIn();
        DeliveryAddressDialog book = openAddressBook(main);
        App.tap(view(book).findViewById(R.id.btn_add_new_address));
        AddNewAddressDialog add = App.shown(main, AddNewAddressDialog.class);
        // Counted here so the check below looks only at requests sent by the rejected submits.
        int requests = App.backend.requests().size();

        submit(add, "", "SW1A 2AA");
        assertEquals(main.getString(R.string.address_line1_empty), error(add, R.id.text_input_address_line1));
        submit(add, "10 Downing Street", "");
        assertEquals(main.getString(R.string.address_postcode_empty), error(add, R.id.text_input_post_code));
        // Only the outward part of a postcode: it is rejected with a toast rather than a field
        // error.
        submit(add, "10 Downing Street", "SW1A");
        assertEquals(main.getString(R.string.full_postcode_required), App.waitFor(ShadowToast::getTextOfLatestToast, main));
        // Without the reset, the next waitFor would return the previous toast at once, since any
        // non-null text ends the wait.
        ShadowToast.reset();
        submit(add, "10 Downing Street", "ZZ9 9ZZ");
        assertEquals(main.getString(R.string.postcode_invalid), App.waitFor(ShadowToast::getTextOfLatestToast, main));

        // GET requests to this path are allowed, for example list reloads; any other method would
        // mean an address was saved or changed.
        assertTrue(App.backend.requests().subList(requests, App.backend.requests().size()).stream()
                .noneMatch(r -> r.get("path").equals("/api/v2/addresses") && !r.get("method").equals("GET")));
        assertEquals(3, App.backend.data().get("addresses").size());
        // The form stays open after each rejection, so the same dialog takes every submit.
        assertTrue(add.isAdded());

        // by city and area, with its postcode field: an empty postcode stops there, before the city and area
        ((ObjectNode) App.backend.data().get("companies").get(0)).put("deliveryZoneType", "CITYAREA");
        // A second activity is started after the change, so it loads the company with the CITYAREA
        // zone type.
        MainActivity cityArea = logIn();
        DeliveryAddressDialog areaBook = openAddressBook(cityArea);
        App.tap(view(areaBook).findViewById(R.id.btn_add_new_address));
        AddNewAddressDialog byArea = App.shown(cityArea, AddNewAddressDialog.class);
        ShadowToast.reset();
        submit(byArea, "10 Downing Street", "");
        assertEquals(cityArea.getString(R.string.address_postcode_empty), error(byArea, R.id.text_input_post_code));
        // Toasts were reset just before this submit, so null here means it raised none.
        assertNull(ShadowToast.getTextOfLatestToast()); // not "area required"

        // saved with a city and area: the next new address starts without them
        App.backend.data().putArray("cities").addObject().put("id", 1).put("companyId", 597).put("city", "london").put("name1", "London");
        // The area's cityId equals the city's id, 1, linking Camden to London.
        App.backend.data().putArray("areas").addObject().put("id", 11).put("cityId", 1).put("area", "camden").put("name1", "Camden");
        App.tap(view(byArea).findViewById(R.id.tv_city));
        App.tapText(App.shown(cityArea, SelectCityDialog.class).getView(), "London");
        // Waits until the pick shows on the form before opening the area list.
        App.waitFor(() -> "London".equals(App.text(view(byArea), R.id.tv_city)), cityArea);
        App.tap(view(byArea).findViewById(R.id.tv_area));
        App.tapText(App.shown(cityArea, SelectAreaDialog.class).getView(), "Camden");
        App.waitFor(() -> "Camden".equals(App.text(view(byArea), R.id.tv_area)), cityArea);
        submit(byArea, "12 Camden High Street", "NW1 7AA");
        App.waitFor(() -> !byArea.isAdded(), cityArea);
        // 4 is the three starting addresses plus this one.
        assertEquals(4, App.backend.data().get("addresses").size());
        App.tap(view(areaBook).findViewById(R.id.btn_add_new_address));
        AddNewAddressDialog next = App.shown(cityArea, AddNewAddressDialog.class);
        submit(next, "1 Soho Square", "NW1 7AA");
        // The new form has no city or area chosen, so the same kind of submit stops with
        // area_required and the count stays 4.
        assertEquals(cityArea.getString(R.string.area_required), ShadowToast.getTextOfLatestToast());
        assertEquals(4, App.backend.data().get("addresses").size());
    }

    @Test
    public void editAnAddressLine() throws Exception {
        MainActivity main = logIn();
        DeliveryAddressDialog book = openAddressBook(main);
        editLine2(main, book);

        // the fields keep their names and places: the edit form reads and writes them by position
        App.waitFor(() -> App.texts(view(book)).contains("12 Parkway, Flat 4"), main);
        // Fields keep their original order; only addressLine2 changed, from "Flat 3" to "Flat 4".
        assertEquals("[addressLine1=12 Parkway, addressLine2=Flat 4, postCode=NW1 7AA]",
                fields(App.backend.data().get("addresses").get(0)));
        assertEquals(main.getString(R.string.updated_address), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editACityAndAreaAddressKeepsItsCityAndAreaInTheirPlaces() throws Exception {
        ((ObjectNode) App.backend.data().get("companies").get(0)).put("deliveryZoneType", "CITYAREA");
        ArrayNode fields = (ArrayNode) App.backend.data().get("addresses").get(0).get("addressFields");
        fields.insertObject(2).put("fieldName", "city").put("fieldValue", "london");
        fields.insertObject(3).put("fieldName", "area").put("fieldValue", "camden");
        MainActivity main = logIn();
        DeliveryAddressDialog book = openAddressBook(main);
        editLine2(main, book);

        // The success toast marks the update as finished, since the list text alone is not checked
        // here.
        App.waitFor(() -> main.getString(R.string.updated_address).equals(ShadowToast.getTextOfLatestToast()), main);
        assertEquals("[addressLine1=12 Parkway, addressLine2=Flat 4, city=london, area=camden, postCode=NW1 7AA]",
                fields(App.backend.data().get("addresses").get(0)));
    }

    /** Opens the first address for editing and changes its second line from "Flat 3" to "Flat 4". */
    private static void editLine2(MainActivity main, DeliveryAddressDialog book) {
        App.tap(row(book, 0).findViewById(R.id.item_relative));
        EditAddressDialog edit = App.shown(main, EditAddressDialog.class);
        // Lets the dialog's 300 ms load timer run.
        later(300);
        TextView line2 = App.waitFor(() -> {
            TextView v = view(edit).findViewById(R.id.edt_address_line2);
            return v.getText().toString().equals("Flat 3") ? v : null;
        }, main);
        line2.setText("Flat 4");
        App.tap(view(edit).findViewById(R.id.btn_submit));
    }

    @Test
    public void deleteAnAddress() throws Exception {
        MainActivity main = logIn();
        DeliveryAddressDialog book = openAddressBook(main);
        // App.tap fails on a view that is not shown, so the row's delete icon must be visible
        // after this toolbar tap.
        App.tap(view(book).findViewById(R.id.ad_edit_toolbar));
        App.tap(row(book, 0).findViewById(R.id.img_delete_address));
        // Confirms the deletion with the latest AlertDialog's positive button.
        App.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        App.waitFor(() -> !App.texts(view(book)).contains("NW1 7AA"), main);
        assertEquals(2, App.backend.data().get("addresses").size());
        // The first address (NW1 7AA) is gone, so the former second, id 3002, is now at index 0.
        assertEquals(3002, App.backend.data().get("addresses").get(0).get("id").asInt());
        assertTrue(App.texts(view(book)).contains("BN2 1TL"));
        assertEquals(main.getString(R.string.alert_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy text metrics leave the menu's list no height on a phone
    public void chooseTheDeliveryAddressAtCheckout() throws Exception {
        MainActivity main = logIn();
        // One Chicken Tikka Masala with the Mild option; App.checkout returns once the order time
        // and address show.
        View checkout = App.checkout(main, 1, "Chicken Tikka Masala", "Mild");
        // The checkout starts with the first address.
        assertEquals("12 Parkway, Flat 3", App.text(checkout, R.id.tv_address));
        App.tap(checkout.findViewById(R.id.ln_delivery_address));
        AddressBookDialog addressBook = App.shown(main, AddressBookDialog.class);
        ListView list = view(addressBook).findViewById(R.id.list_view);
        // Two rows, the customer's two addresses, as the first test shows them.
        App.waitFor(() -> list.getChildCount() == 2, main);
        App.tap(list.getChildAt(1).findViewById(R.id.ln_container));

        // Picking the row closes the dialog, and the checkout shows the second address and
        // postcode.
        App.waitFor(() -> !addressBook.isAdded(), main);
        assertEquals("1 Marine Parade, Brighton", App.text(checkout, R.id.tv_address));
        assertEquals("BN2 1TL", App.text(checkout, R.id.tv_post_code));
        App.tap(checkout.findViewById(R.id.img_back));
        App.waitFor(() -> !checkout.isShown(), main);
    }

    // --- helpers ---

    private static ObjectNode company() {
        // Cast so callers can put settings into it in place; restoreData undoes them.
        return (ObjectNode) App.backend.data().get("companies").get(0);
    }

    /**
     * A polygon zone whose store_search_map_service is zipcode2_no_geo: addresses are added by postcode, without a
     * map; the postcode is checked and geocoded for the coordinates that the zone needs.
     */
    private static void addAddressesByPostcode() {
        company().put("deliveryZoneType", "POLYGON");
        ((ObjectNode) company().withArray("workFlowSettings").get(0)
                .withArray("workFlowSettingParams").get(0)).put("value", "zipcode2_no_geo");
    }

    /**
     * startLoggedIn returns once the company is loaded. The customer id arrives separately, so
     * tests wait for it before using the account.
     */
    private static MainActivity logIn() throws Exception {
        MainActivity main = App.startLoggedIn("jane.smith@example.com", "secret123");
        App.waitFor(() -> main.customer != null && main.customer.getId() != null, main);
        return main;
    }

    /** The drawer's address book, its list loaded. */
    private static DeliveryAddressDialog openAddressBook(MainActivity main) {
        // Opens the drawer with its toolbar button and taps the address-book entry.
        App.tapDrawer(main, R.id.nav_delivery_addresses);
        DeliveryAddressDialog book = App.shown(main, DeliveryAddressDialog.class);
        later(300);
        // At least one row means the list loaded after the 300 ms timer.
        App.waitFor(() -> ((ListView) view(book).findViewById(R.id.list_view)).getChildCount() > 0, main);
        return book;
    }

    /** Lets the app's clock run on (its dialogs load after a 300 ms timer). */
    private static void later(long millis) {
        // idleFor moves Robolectric's clock on, running the delayed posts and timers that come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View view(DialogFragment dialog) {
        // Searches the whole window's decor view, so any view inside the dialog's window is found.
        Dialog shown = dialog.getDialog();
        return shown.getWindow().getDecorView();
    }

    private static View row(DeliveryAddressDialog book, int index) {
        // getChildAt counts only the rows the ListView has laid out, so index 0 is the first
        // visible row.
        return ((ListView) view(book).findViewById(R.id.list_view)).getChildAt(index);
    }

    private static void submit(AddNewAddressDialog add, String line1, String postcode) {
        ((TextView) view(add).findViewById(R.id.edt_address_line1)).setText(line1);
        ((TextView) view(add).findViewById(R.id.edt_post_code)).setText(postcode);
        App.tap(view(add).findViewById(R.id.btn_submit));
        // A supplier of true ends the wait after one 20 ms idle, letting validation results reach
        // the views. The null activity only appears in a timeout message, which this supplier
        // never reaches.
        App.waitFor(() -> true, null);
    }

    private static String error(DialogFragment dialog, int layout) {
        CharSequence error = ((com.google.android.material.textfield.TextInputLayout) view(dialog).findViewById(layout)).getError();
        // null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    private static String fields(JsonNode address) {
        StringBuilder text = new StringBuilder();
        for (JsonNode field : address.get("addressFields")) {
            // Two fields give "[addressLine1=12 Parkway, addressLine2=Flat 4]": the first is
            // preceded by "[", the rest by ", ".
            text.append(text.length() == 0 ? "[" : ", ").append(field.get("fieldName").asText()).append('=')
                    .append(field.get("fieldValue").asText());
        }
        return text.append(']').toString();
    }
}
