/*
 * Robolectric tests that drive the real MainActivity through its drawer into each account dialog,
 * fill the fields, tap the buttons and wait for the background work. They then check three places:
 * the fake backend's stored data and request log, the default shared preferences, and what the
 * activity shows, such as the header name, the logout item and the latest toast. Several tests
 * also recreate the activity to check that a dialog comes back with its state, or close a dialog
 * while its request is in flight. The helpers at the end find a backend customer by email, count
 * requests by method and path, read field errors, and judge login by whether the logout item is
 * visible.
 */
package evnelia.com.evnelia;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;
import com.ordertiger.R;

import java.time.Duration;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.auth_dialog.AuthDialog;
import evnelia.com.evnelia.dialog.auth_dialog.CreateAccountDialog;
import evnelia.com.evnelia.dialog.auth_dialog.LoginDialog;
import evnelia.com.evnelia.dialog.delete.dialog.MyCustomDialog;
import evnelia.com.evnelia.dialog.forgot.ForgotLoginDialog;
import evnelia.com.evnelia.dialog.merketing_perefernces.MarketingPreferencesDialog;
import evnelia.com.evnelia.dialog.update_password.ChangePasswordDialog;
import evnelia.com.evnelia.dialog.user_profile.UserInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs of the drawer (sign up, log in, forgot password, log out, profile, password, preferences, delete). */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

    @Test
    public void signUpCreatesTheCustomerAndLogsIn() throws Exception {
        MainActivity main = App.start();
        App.tapDrawer(main, R.id.nav_create_account);
        View form = App.shown(main, CreateAccountDialog.class).getView();
        type(form, R.id.edt_email, "amy.lee@example.com");
        type(form, R.id.edt_password, "mango789");
        type(form, R.id.edt_first_name, "Amy");
        type(form, R.id.edt_last_name, "Lee");
        type(form, R.id.edt_phone, "07400123456");
        // Turning this switch on is what makes the stored customer's promotionEmail true, as
        // asserted below.
        App.tap(form.findViewById(R.id.sw_email));
        App.tap(form.findViewById(R.id.btn_submit));

        // Sign-up finishes asynchronously, so the test polls the login state instead of asserting
        // right after the tap.
        App.waitFor(() -> isLoggedIn(main), main);
        JsonNode stored = customer("amy.lee@example.com");
        // The local number is stored in international form: "07400123456" loses its leading 0 and
        // gains +44, giving "+447400123456".
        assertEquals("+447400123456", stored.path("phone").asText());
        assertEquals(1, stored.path("branchId").asInt());
        assertTrue(stored.path("promotionEmail").asBoolean());
        assertEquals("mango789", stored.path("password").asText());
        // The drawer header joins the first and last name with a single space.
        assertEquals("Amy Lee", App.text(main.getWindow().getDecorView(), R.id.tv_name));
        assertTrue(prefs().getBoolean("isLogin", false));
        assertEquals(main.getString(R.string.create_account_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpShowsItsChecks() throws Exception {
        MainActivity opened = App.start();
        App.tapDrawer(opened, R.id.nav_create_account);
        App.shown(opened, CreateAccountDialog.class);
        MainActivity main = App.recreate(opened); // the sign-up page comes back as it was
        View form = App.shown(main, CreateAccountDialog.class).getView();
        // This is a baseline count, so the later asserts only measure customer-creation posts sent
        // after this point.
        long creates = sent("POST", "/api/v2/customers");
        App.tap(form.findViewById(R.id.btn_submit));
        // An empty email is caught on the form itself, before any request, and shown as the email
        // field's error.
        assertEquals(main.getString(R.string.email_required), error(form, R.id.text_input_email));
        type(form, R.id.edt_email, "amy.lee@example");
        App.tap(form.findViewById(R.id.btn_submit));
        // An address without a dotted domain fails the email format check.
        assertEquals(main.getString(R.string.emailValid_required), error(form, R.id.text_input_email));
        // This email already belongs to a customer, and the trailing space must not stop the
        // match. The asserts below expect the "email exists" toast and no create request.
        type(form, R.id.edt_email, "jane.smith@example.com "); // with the space a keyboard's suggestion leaves
        type(form, R.id.edt_password, "mango789");
        type(form, R.id.edt_first_name, "Amy");
        type(form, R.id.edt_last_name, "Lee");
        type(form, R.id.edt_phone, "123");
        App.tap(form.findViewById(R.id.btn_submit));
        assertEquals(main.getString(R.string.phone_invalid), error(form, R.id.input_phone));
        type(form, R.id.edt_phone, "07400123456");
        App.tap(form.findViewById(R.id.btn_submit));

        App.waitFor(() -> main.getString(R.string.alert_email_exists).equals(ShadowToast.getTextOfLatestToast()), main);
        assertFalse(isLoggedIn(main));
        // Unchanged count: the existence check stops sign-up before the create call is sent.
        assertEquals(creates, sent("POST", "/api/v2/customers"));

        // closed with Back while it is being sent: it goes no further
        long branches = sent("GET", "/api/v2/branches");
        type(form, R.id.edt_email, "amy.lee@example.com");
        App.tap(form.findViewById(R.id.btn_submit));
        App.close((AuthDialog) main.getSupportFragmentManager().findFragmentByTag(AuthDialog.TAG));
        App.waitFor(() -> sent("GET", "/api/v2/branches") > branches, main);
        App.settle();
        assertFalse(isLoggedIn(main));
        assertEquals(creates, sent("POST", "/api/v2/customers"));
    }

    @Test
    public void logInSavesTheCustomerForTheNextStart() throws Exception {
        MainActivity main = App.start();
        App.tapDrawer(main, R.id.nav_log_in);
        View form = App.shown(main, LoginDialog.class).getView();
        type(form, R.id.edt_email, "tom.jones@example.com");
        type(form, R.id.edt_password, "curry456");
        App.tap(form.findViewById(R.id.btn_submit));

        App.waitFor(() -> isLoggedIn(main), main);
        assertEquals("Tom Jones", App.text(main.getWindow().getDecorView(), R.id.tv_name));
        assertTrue(prefs().getBoolean("isLogin", false));
        // The typed credentials are remembered in the preferences for the next start.
        assertEquals("tom.jones@example.com", prefs().getString("userNameRemember", ""));
        assertEquals("curry456", prefs().getString("passwordRemember", ""));
        // A successful login removes the auth dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AuthDialog"));
    }

    @Test
    public void logInShowsItsChecks() throws Exception {
        MainActivity main = App.start();
        App.tapDrawer(main, R.id.nav_log_in);
        View form = App.shown(main, LoginDialog.class).getView();
        // Submitting an empty form is caught locally, so only the email error is checked here.
        App.tap(form.findViewById(R.id.btn_submit));
        assertEquals(main.getString(R.string.email_required), error(form, R.id.text_input_email));
        type(form, R.id.edt_email, "tom.jones@example.com");
        type(form, R.id.edt_password, "wrong");
        App.tap(form.findViewById(R.id.btn_submit));

        // A rejected password leaves both the visible login state and the stored isLogin flag
        // false.
        App.waitFor(() -> main.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()), main);
        assertFalse(isLoggedIn(main));
        assertFalse(prefs().getBoolean("isLogin", false));
    }

    @Test
    public void forgotPasswordRecordsAResetToken() throws Exception {
        MainActivity main = App.start();
        App.tapDrawer(main, R.id.nav_log_in);
        App.tap(App.shown(main, LoginDialog.class).getView().findViewById(R.id.tv_forgot_password));
        View form = App.shown(main, ForgotLoginDialog.class).getView();
        type(form, R.id.edt_email, "tom.jones@example.com");
        App.tap(form.findViewById(R.id.btn_reset_password));

        App.waitFor(() -> main.getString(R.string.sent_to_email).equals(ShadowToast.getTextOfLatestToast()), main);
        boolean recorded = false;
        // Passes if any stored reset token belongs to customer id 1002.
        for (JsonNode token : App.backend.data().path("customerPasswordResetTokens")) {
            recorded |= token.path("customerId").asInt() == 1002;
        }
        assertTrue(recorded);
    }

    @Test
    public void forgotPasswordShowsItsChecks() throws Exception {
        MainActivity main = App.start();
        App.tapDrawer(main, R.id.nav_log_in);
        App.tap(App.shown(main, LoginDialog.class).getView().findViewById(R.id.tv_forgot_password));
        ForgotLoginDialog forgot = App.shown(main, ForgotLoginDialog.class);
        View form = forgot.getView();
        // Baseline for reset-token posts. The checks that follow must not add to it.
        long resets = sent("POST", "/api/v2/customerpasswordresettokens");
        App.tap(form.findViewById(R.id.btn_reset_password));
        // In this dialog validation problems are shown as toasts, not as field errors.
        assertEquals(main.getString(R.string.email2_required), ShadowToast.getTextOfLatestToast());
        type(form, R.id.edt_email, "tom.jones@");
        App.tap(form.findViewById(R.id.btn_reset_password));
        assertEquals(main.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        // Neither the empty nor the malformed email reached the backend.
        assertEquals(resets, sent("POST", "/api/v2/customerpasswordresettokens"));

        // closed with Back while it is being sent: nothing more on the closed page
        type(form, R.id.edt_email, "tom.jones@example.com");
        App.tap(form.findViewById(R.id.btn_reset_password));
        // Closed right after tapping, while the request is still out. The test waits until the
        // request is logged and settles the looper, with no assert after that, so it passes as
        // long as the late reply on the closed dialog raises nothing.
        App.close(forgot);
        App.waitFor(() -> sent("POST", "/api/v2/customerpasswordresettokens") > resets, main);
        App.settle();
    }

    @Test
    public void logOutClearsTheLogin() throws Exception {
        MainActivity main = loggedIn("lou.out@example.com");
        App.tapDrawer(main, R.id.exit_app);
        // Moves the main looper clock on by half a second so that delayed log-out steps run before
        // the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        App.waitFor(() -> !isLoggedIn(main), main);
        assertFalse(prefs().getBoolean("isLogin", false));
        assertEquals(main.getString(R.string.log_out_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn, the progress indicator animates
    public void editProfileUpdatesTheCustomer() throws Exception {
        MainActivity main = loggedIn("pat.profile@example.com"); // with Jane's UK mobile
        View form = profile(main);
        type(form, R.id.edt_last_name, "Baker");
        App.tap(form.findViewById(R.id.btn_save));
        // The header name changing is the visible sign that the profile save has finished.
        App.waitFor(() -> App.text(main.getWindow().getDecorView(), R.id.tv_name).equals("Jane Baker"), main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the progress indicator's animation cycle (5.4 s) runs out
        assertEquals("Baker", customer("pat.profile@example.com").path("lastName").asText());
        // The phone was not edited, so it must be kept in its stored international form.
        assertEquals("+447400900123", customer("pat.profile@example.com").path("phone").asText());
        // The customer cached in the preferences as JSON is updated along with the backend.
        assertTrue(prefs().getString("customer", "").contains("Baker"));

        // Reopens the profile before recreating, so the recreated activity must restore the dialog
        // and its customer. The new phone "07400123999" is then expected in the backend as
        // "+447400123999".
        profile(main);
        MainActivity again = App.recreate(main); // the profile comes back with its customer
        form = App.shown(again, UserInfoDialog.class).getView();
        type(form, R.id.edt_phone, "07400123999");
        App.tap(form.findViewById(R.id.btn_save));
        App.waitFor(() -> customer("pat.profile@example.com").path("phone").asText().equals("+447400123999"), again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private static View profile(MainActivity main) {
        App.tapDrawer(main, R.id.nav_user_profile);
        return App.shown(main, UserInfoDialog.class).getView();
    }

    @Test
    public void changePasswordStoresTheNewOneForTheNextStart() throws Exception {
        MainActivity main = loggedIn("cal.change@example.com");
        App.tapDrawer(main, R.id.nav_update_password);
        View form = App.shown(main, ChangePasswordDialog.class).getView();
        type(form, R.id.edt_current_pass, "secret123");
        // The non-ASCII ë checks that the new password reaches the backend, the preferences and
        // the activity's fields unchanged.
        type(form, R.id.edt_new_pass, "nëwpass1");
        type(form, R.id.edt_confirm_pass, "nëwpass1");
        App.tap(form.findViewById(R.id.btn_save));

        App.waitFor(() -> main.getString(R.string.updatepassword_submit_success).equals(ShadowToast.getTextOfLatestToast()), main);
        assertEquals("nëwpass1", customer("cal.change@example.com").path("password").asText());
        assertEquals("nëwpass1", prefs().getString("passwordRemember", ""));
        // The in-memory remembered credentials are updated too, not only the preferences.
        assertEquals("nëwpass1", main.passwordRemember);
        assertEquals("cal.change@example.com", main.userNameRemember);
    }

    @Test
    public void changePasswordShowsItsChecks() throws Exception {
        MainActivity main = loggedIn("cat.check@example.com");
        App.tapDrawer(main, R.id.nav_update_password);
        View form = App.shown(main, ChangePasswordDialog.class).getView();
        // "short" has five characters and fails the length rule before any request is made.
        type(form, R.id.edt_new_pass, "short");
        App.tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.password_limitcharacters), error(form, R.id.text_input_new_pass));
        type(form, R.id.edt_new_pass, "newpass1");
        // Mismatched new and confirm values are reported on the confirm field.
        type(form, R.id.edt_confirm_pass, "newpass2");
        App.tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.newpassword_retypedpassword_invalid), error(form, R.id.text_input_confirm_pass));
        // Now both local checks pass, so the request is sent and the server rejects the wrong
        // current password. The stored password must stay the original one.
        type(form, R.id.edt_current_pass, "wrong");
        type(form, R.id.edt_confirm_pass, "newpass1");
        App.tap(form.findViewById(R.id.btn_save));

        App.waitFor(() -> main.getString(R.string.password_incorrect).equals(ShadowToast.getTextOfLatestToast()), main);
        assertEquals("secret123", customer("cat.check@example.com").path("password").asText());
    }

    @Test
    public void marketingPreferencesSaveEachSwitch() throws Exception {
        MainActivity main = loggedIn("mia.market@example.com");
        App.tapDrawer(main, R.id.nav_marketing_preferences);
        View form = App.shown(main, MarketingPreferencesDialog.class).getView();
        // A single switch tap saves right away, with no save button. Only the SMS flag may turn
        // on.
        App.tap(form.findViewById(R.id.sw_sms_text_message));

        App.waitFor(() -> customer("mia.market@example.com").path("promotionSms").asBoolean(), main);
        assertFalse(customer("mia.market@example.com").path("promotionEmail").asBoolean());
        // The cached customer JSON is checked by substring, which relies on Gson writing the flag
        // with no spaces.
        App.waitFor(() -> prefs().getString("customer", "").contains("\"promotionSms\":true"), main);
    }

    @Test
    public void deleteAccountRemovesTheCustomerAndLogsOut() throws Exception {
        MainActivity main = loggedIn("dan.delete@example.com");
        View form = confirmDelete(main);
        type(form, R.id.alert_edt_password, "secret123");
        App.tap(form.findViewById(R.id.btn_positive));

        App.waitFor(() -> !isLoggedIn(main), main);
        assertNull(customer("dan.delete@example.com"));
        assertFalse(prefs().getBoolean("isLogin", false));
        assertEquals(main.getString(R.string.deleted_account), ShadowToast.getTextOfLatestToast());
        // On success the host fragment of the delete dialogs is gone as well.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MyCustomFragment"));

        // cancelled while it is being sent: the account is gone all the same, so it logs out
        MainActivity other = loggedIn("dan.cancel@example.com");
        View step = confirmDelete(other);
        type(step, R.id.alert_edt_password, "secret123");
        App.tap(step.findViewById(R.id.btn_positive));
        // Cancel is tapped after the delete request has gone out. The deletion still takes effect,
        // so the app must log out anyway.
        App.close(step.findViewById(R.id.btn_negative));
        App.waitFor(() -> !isLoggedIn(other), other);
        assertNull(customer("dan.cancel@example.com"));
    }

    @Test
    public void deleteAccountShowsItsChecks() throws Exception {
        MainActivity opened = loggedIn("dee.keep@example.com");
        confirmDelete(opened);
        MainActivity main = App.recreate(opened); // the password step comes back with its customer
        // After recreation the password step lives in the child fragment manager of the restored
        // host fragment. waitFor keeps polling until that chain resolves to a view.
        View form = App.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MyCustomFragment")
                .getChildFragmentManager().findFragmentByTag("MyCustomDialog").getView(), main);
        App.tap(form.findViewById(R.id.btn_positive));
        // An empty password is caught locally and shown on the password field.
        assertEquals(main.getString(R.string.invalid_password), error(form, R.id.alert_text_input_password));
        type(form, R.id.alert_edt_password, "wrong");
        App.tap(form.findViewById(R.id.btn_positive));

        // A wrong password leaves the account and the login untouched.
        App.waitFor(() -> main.getString(R.string.unable_delete_account).equals(ShadowToast.getTextOfLatestToast()), main);
        assertTrue(isLoggedIn(main));
        assertEquals("dee.keep@example.com", customer("dee.keep@example.com").path("email").asText());
    }

    /** Drawer "delete account", YES: the password step. */
    private static View confirmDelete(MainActivity main) {
        App.tapDrawer(main, R.id.nav_delete_account);
        MyCustomDialog question = App.shown(main, MyCustomDialog.class);
        // The first step only asks the question, so its password field must be hidden. YES then
        // adds the password step as a child fragment.
        assertFalse(question.getView().findViewById(R.id.alert_edt_password).isShown());
        App.tap(question.getView().findViewById(R.id.btn_positive));
        // Polls until the child fragment exists and has a view, and returns that view.
        return App.waitFor(() -> {
            Fragment step = question.getChildFragmentManager().findFragmentByTag("MyCustomDialog");
            return step == null ? null : step.getView();
        }, main);
    }

    /** A new member of company 597 (password secret123), remembered as logged in, then the app started. */
    private static MainActivity loggedIn(String email) throws Exception {
        ArrayNode customers = App.backend.data().withArray("customers");
        // The new id is one above the largest one stored; for example, ids 5 and 9 give 10.
        int id = 0;
        for (JsonNode customer : customers) {
            id = Math.max(id, customer.path("id").asInt());
        }
        // Deep-copies an existing customer so the template stays untouched. The copy inherits
        // every other field and changes only the id and email.
        customers.add(((ObjectNode) customer("jane.smith@example.com").deepCopy()).put("id", id + 1).put("email", email));
        return App.startLoggedIn(email, "secret123");
    }

    /**
     * Returns the first stored customer with exactly this email, or null, which the delete tests
     * rely on.
     */
    private static JsonNode customer(String email) {
        for (JsonNode customer : App.backend.data().path("customers")) {
            if (customer.path("email").asText().equals(email)) {
                return customer;
            }
        }
        return null;
    }

    /**
     * Counts every logged request whose method and path match exactly, query-free. Tests compare
     * counts taken before and after an action.
     */
    private static long sent(String method, String path) {
        return App.backend.requests().stream().filter(r -> r.get("method").equals(method) && r.get("path").equals(path)).count();
    }

    /**
     * The login state is read from the screen, not from preferences: the logout item shows only
     * while logged in.
     */
    private static boolean isLoggedIn(MainActivity main) {
        return main.findViewById(R.id.main_logout).getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the text directly, without key events; any TextWatcher on the field still fires.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error, so an assert against an expected message fails
     * with a readable difference.
     */
    private static String error(View form, int id) {
        CharSequence error = ((TextInputLayout) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The default preferences of the test application, where these tests read isLogin, the
     * remembered credentials and the cached customer.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
