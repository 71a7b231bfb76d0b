package evnelia.com.evnelia;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import java.util.function.Predicate;
import java.util.function.Supplier;

import backend.BackendServer;
import com.ordertiger.R;
import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.AddItemDialog;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.confirmation.OrderHistoryDetailDialog;
import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Opens the app under Robolectric as its launcher does, against the backend stand-in. */
public final class App {

    public static final BackendServer backend = BackendServer.start();

    private App() {
    }

    /** From the manifest's launcher activity to MainActivity showing the company's home screen. */
    public static MainActivity start() throws Exception {
        return start(main -> main.company != null);
    }

    /** From the manifest's launcher activity to the MainActivity for which ready holds. */
    public static MainActivity start(Predicate<MainActivity> ready) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the platform creates the manifest's content providers (Firebase's init among them); Robolectric doesn't
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(launch);
        while (true) {
            Activity current = activity;
            Object next = waitFor(() -> {
                Intent started = shadowOf(current).getNextStartedActivity();
                if (started != null) {
                    return started;
                }
                return current instanceof MainActivity && ready.test((MainActivity) current) ? current : null;
            }, current);
            if (next == current) {
                return (MainActivity) current;
            }
            activity = launch((Intent) next);
        }
    }

    /**
     * The app as the system brings it back after it killed its process (or the device rotated): a new MainActivity
     * from the old one's saved state, sent through a Parcel as the system sends it, once its company is loaded.
     */
    public static MainActivity recreate(MainActivity main) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle sent = Bundle.CREATOR.createFromParcel(parcel);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(sent).get();
        return waitFor(() -> again.company != null ? again : null, again);
    }

    /** The app sent to the background and brought back (Home, then its icon): the system saves its state in between. */
    public static void background(MainActivity main) {
        android.app.Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnSaveInstanceState(main, new Bundle());
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
    }

    /** As start(), with a login saved as the app saves it (isLogin, then the user name and password it logs in with again). */
    public static MainActivity startLoggedIn(String email, String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLogin", true).putString("userNameRemember", email).putString("passwordRemember", password).commit();
        return start();
    }

    /**
     * The user's way to the checkout: "Order now" opens the store's menu, the product with its options (each tapped
     * once it shows: nested groups load by id) is added quantity times, the basket proceeds to the checkout; its view
     * once it shows the order time and the address.
     */
    public static View checkout(MainActivity main, int quantity, String product, String... options) {
        tap(main.findViewById(R.id.btn_find));
        DialogFragment menu = waitFor(() -> {
            DialogFragment found = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("store_dialog");
            if (found == null || found.getView() == null || withText(found.getView(), product) == null) {
                if (found != null && found.getView() != null) { // scrolls down the menu to the product
                    found.getView().findViewById(R.id.recyclerView).scrollBy(0, 100);
                }
                return null;
            }
            return found;
        }, main);
        tapText(menu.getView(), product);
        View add = shown(main, AddItemDialog.class).getView();
        for (String option : options) {
            tapText(add, option);
        }
        for (int i = 1; i < quantity; i++) {
            tap(add.findViewById(R.id.img_plus));
        }
        tap(add.findViewById(R.id.btn_add_to_cart));
        tap(waitFor(() -> main.shoppingCart.getItemCount() > 0 ? menu.getView().findViewById(R.id.ln_basket) : null, main));
        tap(shown(main, BasketDialog.class).getView().findViewById(R.id.btn_proceed_checkout));
        View checkout = shown(main, NewCheckOutDialog.class).getView();
        waitFor(() -> text(checkout, R.id.tv_order_now).length() > 0 && text(checkout, R.id.tv_address).length() > 0, main);
        return checkout;
    }

    /** Back from a placed order's confirmation, which opens My orders on its current tab: that tab's list once it shows rows. */
    public static RecyclerView currentOrders(MainActivity main) {
        tap(shown(main, OrderHistoryDetailDialog.class).getView().findViewById(R.id.img_back));
        return orders(main, shown(main, OrdersDialog.class), 0);
    }

    /** The list of My orders' tab (0 current, 1 past), once it shows rows. */
    public static RecyclerView orders(MainActivity main, OrdersDialog dialog, int tab) {
        ViewPager pager = dialog.getView().findViewById(R.id.od_view_pager);
        return waitFor(() -> {
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
            RecyclerView list = page == null ? null : page.findViewById(R.id.list_view);
            return list != null && list.getChildCount() > 0 ? list : null;
        }, main);
    }

    /** Taps the row (the nearest clickable view around it) that shows this text, once it shows, at a user's pace. */
    public static void tapText(View root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lists take no second tap within 700 ms
        View view = waitFor(() -> withText(root, text), null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** The shown text view with that text inside view, or null. */
    public static View withText(View view, String text) {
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

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Taps the view as a person would: fails the test when it is not shown or has no width or height on screen
     * (after the pending layout pass), else clicks it.
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(view + (view.isShown() ? " has no size on screen: " + view.getWidth() + "x" + view.getHeight() : " is not shown"));
        }
        if (view.isEnabled()) { // a disabled view takes the touch and does nothing
            view.performClick();
        }
    }

    /** Two seconds for what a closed screen would still do with the answers it waits for. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a screen's back button and has it closed at once, before an answer that it waits for can arrive. */
    public static void close(View back) {
        FragmentManager manager = FragmentManager.findFragment(back).getParentFragmentManager();
        back.performClick();
        manager.executePendingTransactions();
    }

    /** The same with the system's Back. */
    public static void close(DialogFragment screen) {
        FragmentManager manager = screen.getParentFragmentManager();
        screen.getDialog().onBackPressed();
        manager.executePendingTransactions();
    }

    /** Opens the drawer as a person does, with the toolbar's menu button, and taps the entry. */
    public static void tapDrawer(MainActivity main, int entry) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon()) {
                App.tap(toolbar.getChildAt(i));
            }
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        App.waitFor(() -> {
            drawer.computeScroll(); // the drawer slides open frame by frame; Robolectric draws no frames
            return drawer.isDrawerOpen(GravityCompat.START);
        }, main);
        App.tap(main.findViewById(entry));
    }

    /** The fragment of that type once it shows, on the activity or inside another fragment. */
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        return waitFor(() -> find(activity.getSupportFragmentManager().getFragments(), type), activity);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            T found = type.isInstance(f) && f.getView() != null && f.getView().isShown() ? type.cast(f)
                    : f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of the view with that id inside view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts that the screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Runs the main looper until the value is there (the backend calls run on AsyncTask threads), the clock
     * going on with it (timers and delayed posts come due).
     */
    public static <T> T waitFor(Supplier<T> value, Activity activity) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out on " + activity);
    }
}
