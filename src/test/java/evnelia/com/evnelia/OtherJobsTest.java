/*
 * Exercises the app's secondary jobs end to end under Robolectric: switching language, the legal
 * texts, calling a store, a forced update, the CleverTap promotions inbox and the first-run
 * landing pages. Most tests drive a `MainActivity` obtained from `App.start` through taps, then
 * check on-screen texts, started intents, toasts or dialogs. Tests that need extra backend records
 * add them to the shared `App.backend` JSON and remove them in a `finally` block, so the data
 * other tests see is left as it was. The added record always goes at index 1, which is the index
 * those removals target.
 */
package evnelia.com.evnelia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.clevertap.android.sdk.inbox.CTInboxActivity;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ordertiger.R;
import com.selnenix.core.model.Branch;

import evnelia.com.evnelia.activity.LandingPageActivity;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.activity.SplashActivity;
import evnelia.com.evnelia.dialog.ContactUsDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDetailDialog;
import evnelia.com.evnelia.dialog.PrivacyTermsDialog;
import evnelia.com.evnelia.dialog.SettingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class OtherJobsTest {

    /**
     * The first company record in the backend's live data; tests edit this node in place, so the
     * change is seen by the app on its next load.
     */
    private static ObjectNode company() {
        return (ObjectNode) App.backend.data().path("companies").get(0);
    }

    @Test
    public void changeLanguageRestartsTheAppInTheChosenLanguage() throws Exception {
        // A second locale is appended after the existing one, which is why the `finally` block
        // removes index 1.
        ArrayNode locales = (ArrayNode) company().path("languageLocales");
        locales.addObject().put("id", 2).put("language", "fr").put("country", "FR").put("isDefault", false);
        try {
            MainActivity main = App.start();
            assertTrue(App.texts(main.getWindow().getDecorView()).contains("Order now"));
            // The language entry in the drawer is visible once the company has more than one
            // locale to offer.
            assertEquals(View.VISIBLE, main.findViewById(R.id.nav_change_language_log).getVisibility());

            App.tapDrawer(main, R.id.nav_setting);
            SettingDialog setting = App.shown(main, SettingDialog.class);
            ListView list = setting.getView().findViewById(R.id.list_view);
            assertEquals(List.of("English", "français"), App.texts(list));
            // Taps the second row, the French locale, before confirming with the yes button.
            App.tap(list.getChildAt(1).findViewById(R.id.ln_container));
            App.waitFor(() -> true, main); // the list redraws its radio buttons
            App.tap(setting.getView().findViewById(R.id.tv_yes));

            // Confirming a new language finishes this activity and starts a fresh one from the
            // intent checked below.
            assertTrue(main.isFinishing());
            Intent restart = shadowOf(main).getNextStartedActivity();
            // The restart intent is replayed by hand, because Robolectric records started
            // activities without launching them.
            MainActivity french = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            // Waits until the new activity has loaded its company before reading its texts.
            App.waitFor(() -> french.company, french);
            assertTrue(App.texts(french.getWindow().getDecorView()).contains("Commander"));
            // The chosen language code is kept in the shared preferences under `Language`;
            // `languageCountry` joins language and country, e.g. fr + FR gives fr_FR.
            assertEquals("fr", main.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", null));
            assertEquals("fr_FR", french.languageCountry);
        } finally {
            locales.remove(1);
        }
    }

    @Test
    public void legalTextsShowTheirTexts() throws Exception {
        MainActivity main = App.start();
        App.tapDrawer(main, R.id.nav_privacy_terms);
        PrivacyTermsDialog terms = App.shown(main, PrivacyTermsDialog.class);
        // The two arrays pair up by index: card i must open the text at `texts[i]`, so they have
        // to stay the same length and order.
        int[] cards = {R.id.ln_terms_conditions, R.id.ln_privacy_policy, R.id.ln_cookies_policy, R.id.ln_eula};
        int[] texts = {R.string.terms_conditions_text, R.string.privacy_policy_text, R.string.cookies_policy_text, R.string.eula_text};
        for (int i = 0; i < cards.length; i++) {
            App.tap(terms.getView().findViewById(cards[i]));
            PrivacyTermsDetailDialog detail = App.shown(main, PrivacyTermsDetailDialog.class);
            assertTrue(App.texts(detail.getView()).contains(main.getString(texts[i])));
            App.tap(detail.getView().findViewById(R.id.img_back));
            // Waits for the detail page to go before the next card is tapped, so the next
            // `App.shown` looks for a fresh detail dialog.
            App.waitFor(() -> !detail.isAdded(), main);
        }
        // The EULA is reopened and left showing, so the recreate below starts with a detail page
        // on screen.
        App.tap(terms.getView().findViewById(R.id.ln_eula));
        App.shown(main, PrivacyTermsDetailDialog.class);
        MainActivity again = App.recreate(main); // rotated: the same text comes back
        assertTrue(App.texts(App.shown(again, PrivacyTermsDetailDialog.class).getView()).contains(main.getString(R.string.eula_text)));
    }

    @Test
    public void callTheStoreDialsItsNumberOnceAllowed() throws Exception {
        MainActivity main = App.start();
        Branch branch = new Branch();
        branch.setPhone("+441632960123");
        // A bare `Branch` carrying only a phone number is enough to build the contact dialog.
        new ContactUsDialog(branch).show(main.getSupportFragmentManager(), "");
        ContactUsDialog contact = App.shown(main, ContactUsDialog.class);
        assertEquals(View.GONE, contact.getView().findViewById(R.id.ln_live_chat).getVisibility());

        // refused: the code's own message and no call
        App.tap(contact.getView().findViewById(R.id.ln_call_support));
        // The permission result is delivered by hand with request code 1, which is the code the
        // activity is expected to handle.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.response_error), ShadowToast.getTextOfLatestToast());
        assertNull(call(main));

        App.tap(contact.getView().findViewById(R.id.ln_call_support));
        // The second tap asks for `CALL_PHONE` again, since it was refused before.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Both the shadow application's grant and the callback are needed: the callback reports
        // the result, and the grant makes later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("tel:+441632960123", call(main).getDataString());
    }

    /** The next call the activity started, past the permission requests. */
    private static Intent call(Activity activity) {
        Intent started;
        // Skips every started intent that is not `ACTION_CALL`, such as permission-request
        // activities. It returns null once the queue runs out without a call.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null && !Intent.ACTION_CALL.equals(started.getAction())) {
        }
        return started;
    }

    @Test
    public void forcedUpdateAboveTheAppsVersionStopsAtTheUpdateDialog() throws Exception {
        ArrayNode versions = (ArrayNode) App.backend.data().path("applicationVersions");
        // Version 7.0 with `forceUpdate` set is taken to be above the installed app's version, so
        // the update dialog must appear during start-up.
        versions.addObject().put("id", 2).put("applicationId", "com.ordertiger.royalmahal")
                .put("applicationVersionType", 0).put("versionId", "7.0").put("forceUpdate", true);
        try {
            // Start-up counts as done only when the latest alert is a real dialog, not the loading
            // spinner, which is also an `AlertDialog`.
            MainActivity main = App.start(m -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.update_title), shadowOf(update).getTitle().toString());
            assertEquals(main.getString(R.string.update), update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            App.tap(update.getButton(DialogInterface.BUTTON_POSITIVE));

            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals("https://play.google.com/store/apps/details?id=com.ordertiger", store.getDataString());
            // The forced update dialog stays up after its button is tapped, and start-up goes no
            // further: no company is loaded.
            assertTrue(update.isShowing());
            assertNull(main.company);
        } finally {
            versions.remove(1);
        }
    }

    @Test
    public void promotionsOpenCleverTapsInboxWhenTheCompanyUsesIt() throws Exception {
        ArrayNode integrations = (ArrayNode) company().path("companyIntegrations");
        // An active Android marketing integration with CleverTap as vendor is what makes the
        // promotions button appear.
        ObjectNode cleverTap = integrations.addObject().put("id", 2).put("integrationType", "MARKETING_ANALYTICS_PLATFORM")
                .put("channel", "ANDROID").put("vendorName", "CLEVERTAP").put("active", true).put("companyId", 597);
        cleverTap.putArray("companyIntegrationParams")
                .add(App.backend.data().objectNode().put("id", 2).put("key", "clever_tap_account_id").put("value", "TEST-597-0000"))
                .add(App.backend.data().objectNode().put("id", 3).put("key", "clever_tap_token").put("value", "597-000"));
        try {
            MainActivity main = App.start();
            View promotions = main.findViewById(R.id.img_promotions_offers);
            assertEquals(View.VISIBLE, promotions.getVisibility());
            // Waits until the SDK instance reports an inbox count of zero or more before tapping.
            App.waitFor(() -> main.clevertapDefaultInstance.getInboxMessageCount() >= 0, main);
            App.tap(promotions);

            Intent inbox = shadowOf(main).getNextStartedActivity();
            assertEquals(CTInboxActivity.class.getName(), inbox.getComponent().getClassName());
            // The inbox activity is built from the captured intent so its own screen can be
            // checked.
            Activity screen = Robolectric.buildActivity(CTInboxActivity.class, inbox).setup().get();
            List<String> texts = App.texts(screen.getWindow().getDecorView());
            // The list of found texts is the assertion message, so a failure shows what the inbox
            // actually displayed.
            assertTrue(texts.toString(), texts.containsAll(List.of("MY INBOX", "Promotions", "Offers")));
        } finally {
            integrations.remove(1);
        }
    }

    @Test
    public void landingPagesLeadThroughFivePagesToTheApp() {
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        ViewPager pager = landing.findViewById(R.id.view_pager);
        List<String> titles = new ArrayList<>(), buttons = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // An effectively final copy of `i`, so the lambda below can use it.
            int page = i;
            // `FragmentPagerAdapter` tags its pages `android:switcher:<pager id>:<position>`. This
            // waits until the pager has moved to the page and that page's view exists.
            View view = App.waitFor(() -> pager.getCurrentItem() == page ? landing.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView() : null, landing);
            titles.add(App.text(view, R.id.tv_title));
            buttons.add(App.text(view, R.id.btn_next));
            App.tap(view.findViewById(R.id.btn_next));
        }
        assertEquals(List.of("Welcome", "Find stores near you", "Fill your basket", "Pay your way", "Follow your order"), titles);
        assertEquals(List.of("Next", "Next", "Next", "Next", "Get started"), buttons);
        // The last page's button leaves the landing flow for the splash screen and finishes the
        // landing activity.
        assertEquals(SplashActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        assertTrue(landing.isFinishing());
    }
}
