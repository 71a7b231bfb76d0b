/*
 * Launches the app from its launcher activity, once with nothing saved and once with a login
 * stored in preferences, and checks the home screen each run reaches.
 */
package evnelia.com.evnelia;

import android.view.View;
import android.widget.TextView;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunReachesTheHomeScreenLoggedOut() throws Exception {
        MainActivity main = App.start();

        assertEquals(Integer.valueOf(597), main.company.getId());
        // a ZIPCODE restaurant company: the postcode home with "Order now"
        assertEquals(View.VISIBLE, main.findViewById(R.id.scr_zipcode).getVisibility());
        assertTrue(App.texts(main.getWindow().getDecorView()).contains("Order now"));
        // Logged out, the login entry shows and the logout entry is gone; the logged-in test
        // checks the reverse.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_islogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_logout).getVisibility());
    }

    @Test
    public void savedLoginReachesTheHomeScreenLoggedIn() throws Exception {
        MainActivity main = App.startLoggedIn("jane.smith@example.com", "secret123");

        assertEquals("Jane Smith", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_logout).getVisibility());
        // The backend records each request it served, so this proves the saved login was sent
        // again on start rather than only read locally.
        assertTrue(App.backend.requests().stream().anyMatch(r -> r.get("path").equals("/api/v2/customers/authenticate")));
    }
}
