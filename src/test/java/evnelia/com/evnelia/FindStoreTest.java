/*
 * Robolectric tests that drive the app's store-finding flows from start to finish against a local
 * backend, loading one JSON data set per test, tapping through dialogs and child screens, and
 * checking the store names listed and the menu finally opened. The helpers home, shows, names and
 * categories wrap the repeated steps: load data and start, wait for a text, read every row of a
 * RecyclerView, read the whole window. When MainActivity starts another screen, the test builds
 * that screen with Robolectric from the captured intent, taps it, and hands its result back with
 * receiveResult, so those steps must run in that order. Some tests edit the loaded JSON in place
 * before or after start. The @After method resets the backend data and the static activity list
 * that every test shares.
 */
package evnelia.com.evnelia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BusinessSubCategoryDialog;
import evnelia.com.evnelia.dialog.FiltersCategoryBusinessDialog;
import evnelia.com.evnelia.dialog.FiltersCuisinesDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreBusinessDialog;
import evnelia.com.evnelia.dialog.NewSelectStoreWithLocationDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.placepicker.SearchPlaceNoGeoActivity;
import evnelia.com.evnelia.placepicker.SearchPlaceNoGeoBusinessActivity;
import evnelia.com.evnelia.placepicker.SearchPlaceOnMapActivity;
import evnelia.com.evnelia.dialog.NewSelectStoreDialog;
import evnelia.com.evnelia.dialog.menu.MenuDialog;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.DeliveryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find-a-store jobs: from the home screen of each data set's mode to the stores or the menu shown. */
@RunWith(AppTestRunner.class)
public class FindStoreTest {

    /**
     * Runs after every test so the next one starts on the default data and with no MainActivity
     * left in the static instance list, which would otherwise carry over between tests.
     */
    @After
    public void defaultData() {
        // A null path selects the default data set, the same one home(null) asks for.
        App.backend.load(null);
        MainActivity.getInstances().clear();
    }

    /**
     * Loads the named file under stubs/backend/data, or the default data when data is null, and
     * only then starts the app, so the screens built at start already see that data.
     */
    private static MainActivity home(String data) throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger taps these screens
        App.backend.load(data == null ? null : "stubs/backend/data/" + data);
        return App.start();
    }

    /** Waits until the fragment shows that text, then returns all it shows. */
    private static List<String> shows(MainActivity main, Fragment fragment, String text) {
        // App.waitFor keeps idling until the condition holds; the texts are then read again so the
        // caller gets the full list, not just the yes or no from inside the lambda.
        App.waitFor(() -> App.texts(fragment.getView()).contains(text), main);
        return App.texts(fragment.getView());
    }

    /** The store names of the fragment's list (R.id.list_view), scrolled through from the top. */
    private static List<String> names(MainActivity main, Fragment fragment) {
        // Assumes the fragment's layout holds a RecyclerView with the id list_view; the read fails
        // on a fragment that has none.
        RecyclerView list = fragment.getView().findViewById(R.id.list_view);
        // Waits for an adapter with at least one row, since the list is filled after its data
        // arrives; an empty list would make this wait never succeed.
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, main);
        List<String> names = new ArrayList<>();
        // A RecyclerView binds only the rows on screen, so each position is scrolled to before its
        // holder is looked up; without that, findViewHolderForAdapterPosition returns null for
        // rows further down.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Copies the loop index into an effectively final local so the lambda can capture it.
            int at = i;
            // Here waitFor returns the lambda's first non-null value, the bound view holder, whose
            // tv_name text is the store name.
            names.add(App.text(App.waitFor(() -> list.findViewHolderForAdapterPosition(at), main).itemView, R.id.tv_name));
        }
        // Scrolls back to the first row so later taps by text find the top rows laid out again.
        list.scrollToPosition(0);
        return names;
    }

    /** What the business home shows. */
    private static List<String> categories(MainActivity main) {
        // Takes every text in the activity's window, not only the category grid, so a contains
        // check also matches a text shown anywhere else on screen.
        return App.texts(main.getWindow().getDecorView());
    }

    @Test
    public void orderNowOpensTheRestaurantsMenu() throws Exception {
        // With the default data, btn_find goes straight to a menu and lists no stores.
        MainActivity main = home(null);

        App.tap(main.findViewById(R.id.btn_find));

        shows(main, App.shown(main, MenuDialog.class), "Royal Mahal Camden");
    }

    @Test
    public void orderNowListsThePortalsStoresNarrowedByCuisine() throws Exception {
        // This data set makes the same button list several stores instead of one menu.
        MainActivity main = home("portal_zipcode.json");

        App.tap(main.findViewById(R.id.btn_find));
        NewSelectStoreDialog stores = App.shown(main, NewSelectStoreDialog.class);
        shows(main, stores, "Curry Corner");
        assertEquals(List.of("Curry Corner", "Dragon Wok", "Pizza Piazza"), names(main, stores));

        // The filter icon opens the cuisine choices; apply sends a new branches query and
        // refreshes the list it came from.
        App.tap(stores.getView().findViewById(R.id.img_filters));
        FiltersCuisinesDialog filters = App.shown(main, FiltersCuisinesDialog.class);
        App.tapText(filters.getView(), "Chinese");
        App.tap(filters.getView().findViewById(R.id.btn_apply));
        // The refresh is asynchronous, so the test waits for a filtered-out name to disappear
        // before reading the rows; reading earlier would still show all three.
        App.waitFor(() -> !App.texts(stores.getView()).contains("Curry Corner"), main);
        assertEquals(List.of("Dragon Wok"), names(main, stores));
        // Shows that the narrowing is done by the backend: the branches request carries
        // cuisinetype=Chinese in its query.
        assertTrue(App.backend.requests().stream().anyMatch(r -> "/api/v2/branches".equals(r.get("path"))
                && r.get("query").contains("cuisinetype=Chinese")));

        App.tapText(stores.getView(), "Dragon Wok");
        shows(main, App.shown(main, MenuDialog.class), "Dragon Wok");
    }

    @Test
    public void byCityAndAreaListsTheAreasStores() throws Exception {
        MainActivity opened = home("cityarea.json");

        App.tap(opened.findViewById(R.id.ln_city));
        App.shown(opened, SelectCityDialog.class);
        // Recreating while the city dialog is open checks that it survives a configuration change;
        // from here on only main is live, and opened must not be used again.
        MainActivity main = App.recreate(opened); // rotated: the cities come back
        App.tapText(App.shown(main, SelectCityDialog.class).getView(), "London");
        App.waitFor(() -> "London".equals(App.text(main.getWindow().getDecorView(), R.id.tv_city)), main);
        App.tap(main.findViewById(R.id.ln_area));
        SelectAreaDialog areas = App.shown(main, SelectAreaDialog.class);
        assertTrue(shows(main, areas, "Camden").contains("Soho"));
        ((TextView) areas.getView().findViewById(R.id.edt_search)).setText("Cam"); // the search narrows the list
        App.waitFor(() -> !App.texts(areas.getView()).contains("Soho"), main);
        assertTrue(App.texts(areas.getView()).contains("Camden"));
        App.tapText(areas.getView(), "Camden");
        // The stores are shown only once both a city and an area are chosen; harmlessMistakes...
        // covers the toasts for each missing one.
        App.tap(main.findViewById(R.id.btn_show_restaurants));

        NewSelectStoreDialog stores = App.shown(main, NewSelectStoreDialog.class);
        shows(main, stores, "Camden Noodles");
        assertEquals(List.of("Camden Noodles", "Camden Falafel"), names(main, stores));
        App.tapText(stores.getView(), "Camden Falafel");
        shows(main, App.shown(main, MenuDialog.class), "Camden Falafel");
    }

    @Test
    public void changingTheBusinessLocationReloadsTheCategories() throws Exception {
        // Registers a place for the GeoDataClient, so that typing Trafalgar yields one suggestion
        // at these coordinates.
        GeoDataClient.registerPlace("trafalgar", new LatLng(51.508, -0.128), "Trafalgar Square, London", "GB");
        // Loads the data directly, not through home, so the JSON can be edited before App.start
        // reads it.
        App.backend.load("stubs/backend/data/business_geo.json");
        // Walks the params of the first company's first workflow setting and sets the value of
        // list_businesscategories_layout to grid, leaving the other params as they are.
        for (JsonNode param : App.backend.data().at("/companies/0/workFlowSettings/0/workFlowSettingParams")) {
            if (param.path("key").asText().equals("list_businesscategories_layout")) {
                ((ObjectNode) param).put("value", "grid"); // the default grid: laid out as the rectangle one
            }
        }
        MainActivity main = App.start();
        App.waitFor(() -> categories(main).contains("Shopping"), main); // no location yet: every category

        App.tap(main.findViewById(R.id.ln_title));
        // Tapping the title starts the address search for a result; its intent is captured so the
        // screen can be built here and its result returned to main.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SearchPlaceNoGeoBusinessActivity search = Robolectric.buildActivity(SearchPlaceNoGeoBusinessActivity.class, started).setup().get();
        AutoCompleteTextView address = search.findViewById(R.id.googleplacesearch);
        address.setText("Trafalgar");
        App.waitFor(() -> address.getAdapter().getCount() > 0, main);
        // Calls the item-click listener as a tap on the first suggestion would, with position 0.
        address.getOnItemClickListener().onItemClick(null, address, 0, 0);
        // A condition that is already true only lets waitFor idle once, so the chosen place is
        // looked up before btn_find is tapped.
        App.waitFor(() -> true, main);
        App.tap(search.findViewById(R.id.btn_find));
        // Delivers the search screen's result code and data to main, as the framework would when
        // the screen finishes.
        shadowOf(main).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        App.waitFor(() -> !categories(main).contains("Shopping"), main);
        assertTrue(categories(main).containsAll(List.of("Takeaway", "Pharmacy")));
        // The chosen point is stored in the default preferences under LAT_LONG as the Gson JSON of
        // a LatLng, so the expected value is built the same way.
        assertEquals(new Gson().toJson(new LatLng(51.508, -0.128)), PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("LAT_LONG", ""));
    }

    @Test
    public void aPostcodeInTheBusinessTitlesDropdownReloadsTheCategories() throws Exception {
        MainActivity main = home("business_postcode.json");
        App.waitFor(() -> categories(main).contains("Shopping"), main);

        App.tap(main.findViewById(R.id.ln_title));
        // The title opens a PopupWindow, not a dialog, so its content view comes from the shadow
        // application's latest popup.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((TextView) popup.findViewById(R.id.edt_post_code)).setText("sw1a 2aa");
        App.tap(popup.findViewById(R.id.img_search));

        // The title shows the postcode in capitals, while the preferences keep it as typed
        // (checked below).
        App.waitFor(() -> "SW1A 2AA".equals(App.text(main.getWindow().getDecorView(), R.id.tv_title)), main);
        App.waitFor(() -> !categories(main).contains("Shopping"), main);
        assertTrue(categories(main).containsAll(List.of("Takeaway", "Pharmacy")));
        assertEquals("sw1a 2aa", PreferenceManager.getDefaultSharedPreferences(main).getString("POST_CODE", ""));
    }

    @Test
    public void businessDropdownListsTheSubCategorysStores() throws Exception {
        MainActivity main = home("business_dropdown.json");
        Spinner spinner = main.findViewById(R.id.spin_business_dropdown_select);
        // Waits for the spinner to hold exactly two entries, so that setSelection(1) picks the
        // second.
        App.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2, main);

        spinner.setSelection(1);
        // The chosen entry's name appears in its own text view once the selection is handled.
        App.waitFor(() -> "Pizza".equals(App.text(main.getWindow().getDecorView(), R.id.tv_business_dropdown_select)), main);
        App.tap(main.findViewById(R.id.btn_business_dropdwon_go));

        NewSelectStoreBusinessDialog stores = App.shown(main, NewSelectStoreBusinessDialog.class);
        assertEquals(List.of("Pizza Planet"), names(main, stores));
        // The tap by text is scoped to list_view, so that a matching text elsewhere in the dialog
        // is not hit.
        App.tapText(stores.getView().findViewById(R.id.list_view), "Pizza Planet");
        shows(main, App.shown(main, MenuDialog.class), "Pizza Planet");
    }

    @Test
    public void harmlessMistakesShowTheCodesMessagesAndSendNothing() throws Exception {
        MainActivity main = home("cityarea.json");
        // Counts the requests made during start, so that only those sent by the taps below are
        // checked.
        int sent = App.backend.requests().size();

        // Each check here only shows a toast: the area before a city gives city_required, showing
        // with neither gives city_area_required, and with a city but no area gives area_required.
        App.tap(main.findViewById(R.id.ln_area));
        assertEquals(main.getString(R.string.city_required), ShadowToast.getTextOfLatestToast());
        App.tap(main.findViewById(R.id.btn_show_restaurants));
        assertEquals(main.getString(R.string.city_area_required), ShadowToast.getTextOfLatestToast());
        App.tap(main.findViewById(R.id.ln_city));
        App.tapText(App.shown(main, SelectCityDialog.class).getView(), "London");
        App.waitFor(() -> "London".equals(App.text(main.getWindow().getDecorView(), R.id.tv_city)), main);
        App.tap(main.findViewById(R.id.btn_show_restaurants));
        assertEquals(main.getString(R.string.area_required), ShadowToast.getTextOfLatestToast());
        // None of the taps sent a branches request.
        assertTrue(App.backend.requests().subList(sent, App.backend.requests().size()).stream()
                .noneMatch(r -> "/api/v2/branches".equals(r.get("path"))));
    }

    /** The restaurant without a map finds the store that delivers to the postcode, geocoded by the backend's proxy. */
    @Test
    public void byPostcodeOpensTheStoreThatDeliversThere() throws Exception {
        // This data set starts the postcode search screen from home instead of a map.
        MainActivity main = home("zipcode2_restaurant.json");

        SearchPlaceNoGeoActivity search = postcodeScreen(main);
        // The collection button is visible for this data, which the collection test relies on.
        assertEquals(View.VISIBLE, search.findViewById(R.id.btn_order_collection).getVisibility());
        ((TextView) search.findViewById(R.id.googleplacesearch)).setText("LS1 4AP");
        // btn_find enables only once the entered text is accepted, so the test waits before
        // tapping.
        App.waitFor(() -> search.findViewById(R.id.btn_find).isEnabled(), main);
        App.tap(search.findViewById(R.id.btn_find));

        shows(main, App.shown(main, MenuDialog.class), "Royal Mahal Leeds");
        assertEquals("LS1 4AP", PreferenceManager.getDefaultSharedPreferences(main).getString("POST_CODE", ""));
        // After a successful search the search screen finishes, leaving the menu on main.
        assertTrue(search.isFinishing());
    }

    /** Collection: the stores that collect, nearest to the device first. */
    @Test
    public void collectionListsTheStoresNearestFirst() throws Exception {
        MainActivity main = home("zipcode2_restaurant.json");
        // The fix is set before the tap so the collecting stores can be sorted by their distance
        // from it.
        deviceAt(53.96, -1.08); // York

        App.tap(postcodeScreen(main).findViewById(R.id.btn_order_collection));

        NewSelectStoreWithLocationDialog stores = App.shown(main, NewSelectStoreWithLocationDialog.class);
        // The store nearer the simulated fix is listed first.
        assertEquals(List.of("Royal Mahal York", "Royal Mahal Leeds"), names(main, stores));
        MainActivity again = App.recreate(main); // rotated: still the stores to collect from
        NewSelectStoreWithLocationDialog collect = App.shown(again, NewSelectStoreWithLocationDialog.class);
        assertEquals(List.of("Royal Mahal York", "Royal Mahal Leeds"), names(again, collect));
        App.tapText(collect.getView(), "Royal Mahal York");
        MenuDialog menu = App.shown(again, MenuDialog.class);
        shows(again, menu, "Royal Mahal York");
        // Lets pending work finish before checking that the menu, opened for collection, shows no
        // text starting with Delivery; the texts are passed as the failure message.
        App.settle();
        assertFalse(App.texts(menu.getView()).toString(), App.texts(menu.getView()).stream().anyMatch(text -> text.startsWith("Delivery")));
    }

    /** The device's GPS fix, with the location permission granted. */
    private static void deviceAt(double latitude, double longitude) {
        // The permission is granted before the fix is simulated, so the app can read the location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The shadow LocationManager reports this as the GPS provider's location.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
    }

    /** Home's button starts the postcode screen once it knows whether the stores collect. */
    private static SearchPlaceNoGeoActivity postcodeScreen(MainActivity main) {
        // Returns only after MainActivity has started the next screen; waitFor polls until
        // getNextStartedActivity is non-null.
        App.tap(main.findViewById(R.id.btn_show_restaurants));
        Intent started = App.waitFor(() -> shadowOf(main).getNextStartedActivity(), main);
        // setup runs the screen through create, start and resume, so its views are ready to use.
        return Robolectric.buildActivity(SearchPlaceNoGeoActivity.class, started).setup().get();
    }

    @Test
    public void postcodeMistakesShowTheCodesMessagesAndAskNoStores() throws Exception {
        MainActivity main = home("zipcode2_restaurant.json");
        SearchPlaceNoGeoActivity search = postcodeScreen(main);
        TextView postcode = search.findViewById(R.id.googleplacesearch);
        // Counts the requests already sent, so only the taps below are checked for branches
        // requests.
        int sent = App.backend.requests().size();

        // A partial postcode gets full_postcode_required; the next, full-format one gets
        // postcode_invalid, and neither queries the stores.
        postcode.setText("LS1");
        App.tap(search.findViewById(R.id.btn_find));
        App.waitFor(() -> main.getString(R.string.full_postcode_required).equals(ShadowToast.getTextOfLatestToast()), main);
        postcode.setText("ZZ9 9ZZ");
        App.tap(search.findViewById(R.id.btn_find));
        App.waitFor(() -> main.getString(R.string.postcode_invalid).equals(ShadowToast.getTextOfLatestToast()), main);
        assertTrue(App.backend.requests().subList(sent, App.backend.requests().size()).stream()
                .noneMatch(r -> "/api/v2/branches".equals(r.get("path"))));
    }

    @Test
    public void byDeliveryAddressListsTheStoresWhoseZoneCoversIt() throws Exception {
        // Registers the place that the autocomplete offers for the text Angel.
        GeoDataClient.registerPlace("angel", new LatLng(51.532, -0.106), "Angel, London", "GB");
        MainActivity main = home("geo_autocomplete.json");
        AutoCompleteTextView address = main.findViewById(R.id.googleplacesearch);

        address.setText("Angel");
        App.waitFor(() -> address.getAdapter().getCount() > 0, main);
        // Picks the first suggestion through the listener, as a tap on it would.
        address.getOnItemClickListener().onItemClick(null, address, 0, 0);
        // latLngPicker is set once the chosen place is resolved; the show button is tapped only
        // after that.
        App.waitFor(() -> main.latLngPicker != null, main);
        App.tap(main.findViewById(R.id.btn_show_restaurants));

        DeliveryFragment delivery = App.shown(main, DeliveryFragment.class);
        // Two stores whose zones cover the address, listed in this order.
        assertEquals(List.of("Kings Cross Grill", "Islington Bakery"), names(main, delivery));
        App.tapText(delivery.getView().findViewById(R.id.list_view), "Kings Cross Grill");
        shows(main, App.shown(main, MenuDialog.class), "Kings Cross Grill");
    }

    @Test
    public void byCurrentLocationConfirmedOnTheMapOpensTheMenuOfTheStoreDeliveringThere() throws Exception {
        // The fix is set before start, so the map picker is opened at it (checked against the
        // LATLNG extra below).
        deviceAt(51.465, -0.114); // Brixton, out of Camden's two miles
        MainActivity main = home("geo_map.json");

        App.tap(main.findViewById(R.id.btn_show_restaurants));
        // Takes started-for-result intents one by one until one carries the
        // PLACE_PICKER_CITYPOLEGON request code; returning null for the others keeps waitFor
        // going.
        Intent started = App.waitFor(() -> { // (the started activities before it are passed over)
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            return next != null && next.requestCode == MainActivity.PLACE_PICKER_CITYPOLEGON ? next.intent : null;
        }, main);
        assertEquals(new LatLng(51.465, -0.114), started.getParcelableExtra("LATLNG"));
        SearchPlaceOnMapActivity map = Robolectric.buildActivity(SearchPlaceOnMapActivity.class, started).setup().get();
        App.tap(map.findViewById(R.id.btn_find));
        // Returns the map's confirmed point to main, which then looks up the store that delivers
        // there.
        shadowOf(main).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        shows(main, App.shown(main, MenuDialog.class), "Royal Mahal Brixton");
    }

    /** Two stores deliver there: their list. With the GPS then off, a new address looks up a store to start the map at. */
    @Test
    public void aStoreListClosedWhileANewAddressLooksUpItsStoreOpensNoMap() throws Exception {
        // Same start as the test above, but each branch's first delivery zone gets a radius of 10,
        // so two stores cover the point and a list is shown instead of a menu.
        deviceAt(51.465, -0.114);
        MainActivity main = home("geo_map.json");
        for (JsonNode branch : App.backend.data().path("branches")) {
            ((ObjectNode) branch.path("deliveryZones").get(0)).put("radius", 10);
        }
        App.tap(main.findViewById(R.id.btn_show_restaurants));
        Intent started = App.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            return next != null && next.requestCode == MainActivity.PLACE_PICKER_CITYPOLEGON ? next.intent : null;
        }, main);
        SearchPlaceOnMapActivity map = Robolectric.buildActivity(SearchPlaceOnMapActivity.class, started).setup().get();
        App.tap(map.findViewById(R.id.btn_find));
        shadowOf(main).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        NewSelectStoreGeoLocationDialog stores = App.shown(main, NewSelectStoreGeoLocationDialog.class);
        // Drains every screen already started, so that the final assertNull only sees screens
        // started after the list was closed.
        while (shadowOf(main).getNextStartedActivity() != null) { // (the screens started before it are passed over)
        }

        // With GPS off, the new-address choice has to look up a store to start the map at, and it
        // does so asynchronously.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        App.tap(stores.getView().findViewById(R.id.ln_geo_location));
        // The popup's new address entry starts that lookup, and the list is closed at once while
        // it is still pending.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ln_new_address).performClick();
        App.close(stores.getView().findViewById(R.id.img_back));
        App.settle();
        // Once the lookup finishes after the close, no map screen has been started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The platform's geocoder, which Robolectric leaves without answers: the street at any point. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.UK);
            address.setAddressLine(0, "1 High Street");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void aBusinessCategoryListsTheChosenSubCategorysStores() throws Exception {
        // Seeds the location and address in the preferences before start, so the business home
        // opens with a location already chosen; commit writes them synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LAT_LONG", new Gson().toJson(new LatLng(51.508, -0.128))).putString("ADDRESS_SAVE", "1 High Street").commit();
        MainActivity opened = home("business_geo.json");

        App.tapText(opened.findViewById(R.id.recycler_view), "Takeaway");
        App.shown(opened, BusinessSubCategoryDialog.class);
        // Recreating with the sub-category dialog open checks that it comes back for Takeaway;
        // only main is used from here on.
        MainActivity main = App.recreate(opened); // Takeaway's sub-categories come back with their place
        View subGrid = App.shown(main, BusinessSubCategoryDialog.class).getView().findViewById(R.id.recycler_view);
        App.tapText(subGrid, "Burgers");
        // Tapping Burgers leaves the other sub-categories shown.
        assertTrue(App.texts(subGrid).contains("Pizza"));

        // a new address from the location popup, once location is allowed, is searched for the business
        App.tap(App.shown(main, NewSelectStoreGeoLocationDialog.class).getView().findViewById(R.id.ln_geo_location));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ln_new_address).performClick();
        // Runs the popup click on the main looper, so the permission request it leads to is made.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow only records the request, so the test grants the permissions and calls
        // onRequestPermissionsResult itself with the same request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // With the permission granted, the address search screen is started with TYPE set to
        // SELECT_ADDRESS_BUSINESS.
        assertEquals("SELECT_ADDRESS_BUSINESS", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("TYPE"));
        App.tapText(subGrid, "Burgers"); // and back to its stores

        DeliveryFragment stores = App.shown(main, DeliveryFragment.class);
        assertEquals(List.of("Burger Barn"), names(main, stores));

        App.tap(stores.getView().findViewById(R.id.img_filters)); // narrowed again, to another sub-category
        FiltersCategoryBusinessDialog filters = App.shown(main, FiltersCategoryBusinessDialog.class);
        View choices = filters.getView().findViewById(R.id.list_view);
        App.tapText(choices, "Takeaway");
        ((RecyclerView) choices).getAdapter().notifyDataSetChanged(); // the rows bound again, as when scrolled back
        shadowOf(Looper.getMainLooper()).idle();
        View takeaway = App.withText(choices, "Takeaway");
        // Climbs from the matching text view to the row that is a direct child of the list, whose
        // radio button is then checked.
        while (takeaway.getParent() != choices) {
            takeaway = (View) takeaway.getParent();
        }
        assertTrue(((RadioButton) takeaway.findViewById(com.hbb20.R.id.radio)).isChecked());
        // Next moves from the category to Takeaway's sub-categories; the tap uses the string
        // resource text, not an id.
        App.tapText(filters.getView(), main.getString(R.string.next)); // Takeaway's sub-categories, to tick
        App.tapText(choices, "Pizza");
        App.tapText(filters.getView(), main.getString(R.string.apply));
        NewSelectStoreBusinessDialog filtered = App.shown(main, NewSelectStoreBusinessDialog.class);
        assertEquals(List.of("Pizza Planet"), names(main, filtered));
        App.tap(filtered.getView().findViewById(R.id.ln_geo_location)); // its location choices
        PopupWindow locations = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The location icon shows a popup that offers new_address; it is dismissed before the list
        // is tapped, so the tap reaches the list.
        assertTrue(locations.isShowing() && App.texts(locations.getContentView()).contains(main.getString(R.string.new_address)));
        locations.dismiss();
        App.tapText(filtered.getView().findViewById(R.id.list_view), "Pizza Planet");
        shows(main, App.shown(main, MenuDialog.class), "Pizza Planet");
    }
}
