package evnelia.com.evnelia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Service;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class Util {

    // ---- Branch and order-type status ----
    // A branch takes orders only while it is active, online and not archived. Each of its services (one per order
    // type: DELIVERY, COLLECTION, CURB-SIDE, CATERING) says whether it is serving now, takes orders for now and
    // takes pre-orders; the backend works these out from the opening times.

    private static boolean isBranchOnline(Branch branch) {
        return branch.isActive() && !branch.isOffline() && !branch.isArchive();
    }

    // The active service of the branch for this order type, or null
    private static Service findService(Branch branch, String orderType) {
        if (branch.getServices() != null) {
            for (Service service : branch.getServices()) {
                if (service.isActive() && orderType.equals(service.getOrderType())) {
                    return service;
                }
            }
        }
        return null;
    }

    private static boolean canOrderNow(Service service) {
        return service != null && service.isServingNow() && service.getOrderForNow();
    }

    private static boolean canOrderLater(Service service) {
        return service != null && service.getHasPreOrdering();
    }

    // status "OPEN": some order type can be ordered now; "PREORDER": none now, but some can be pre-ordered;
    // "CLOSE": the branch is online but nothing can be ordered. All three are false for an offline branch.
    public static boolean checkBranchStatus(Branch branch, String status) {
        if (!isBranchOnline(branch)) {
            return false;
        }
        boolean now = false;
        boolean later = false;
        if (branch.getServices() != null) {
            for (Service service : branch.getServices()) {
                if (service.isActive()) {
                    now |= canOrderNow(service);
                    later |= canOrderLater(service);
                }
            }
        }
        switch (status) {
            case "OPEN":
                return now;
            case "PREORDER":
                return !now && later;
            default:
                return !now && !later;
        }
    }

    public static boolean checkBranchOpen(Branch branch) {
        return checkBranchStatus(branch, "OPEN");
    }

    // mode "NOW": the order type can be ordered for now; "LATER": it can be pre-ordered; "AVAILABLE": either;
    // "CLOSE": the branch is online but the order type can be ordered neither now nor later.
    public static boolean canOrderWithOrderType(Branch branch, String orderType, String mode) {
        if (!isBranchOnline(branch)) {
            return false;
        }
        Service service = findService(branch, orderType);
        boolean now = canOrderNow(service);
        boolean later = canOrderLater(service);
        switch (mode) {
            case "NOW":
                return now;
            case "LATER":
                return later;
            case "AVAILABLE":
                return now || later;
            default:
                return !now && !later;
        }
    }

    // The branch offers this order type at all (whatever the time)
    public static boolean checkOrderTypeActive(Branch branch, String orderType) {
        return findService(branch, orderType) != null;
    }

    // ---- Company locale and money ----

    // The company's country with English formatting; GB when the company has no locale
    public static Locale getCompanyLocale(Company company) {
        if (company == null || company.getCompanyLocale() == null || company.getCompanyLocale().getCountry() == null) {
            return Locale.UK;
        }
        return new Locale("en", company.getCompanyLocale().getCountry());
    }

    // ISO 4217 code, e.g. "GBP"
    public static String getCompanyCurrency(Company company) {
        return Currency.getInstance(getCompanyLocale(company)).getCurrencyCode();
    }

    public static String getCompanyCurrencySymbol(Company company) {
        Locale locale = getCompanyLocale(company);
        return Currency.getInstance(locale).getSymbol(locale);
    }

    // The amount in the company's currency, e.g. "£5.00"
    public static String convertStringCurrencyFomatter(Context context, Company company, BigDecimal amount) {
        return NumberFormat.getCurrencyInstance(getCompanyLocale(company)).format(amount);
    }

    // Drops zero decimals: "£5.00" -> "£5", "£5.50" stays
    public static String formatAmount(String amount) {
        return amount.replaceAll("[.,]00(?!\\d)", "");
    }

    // The number, or null when the text is not one
    public static Double convertToDouble(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public static String capitalize(String text) {
        if (text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    // ---- Views ----

    public static int dpAsPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // Dims the screen behind a popup that is showing
    public static void dimBehind(PopupWindow popupWindow) {
        View container = popupWindow.getContentView().getRootView();
        WindowManager windowManager = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        windowManager.updateViewLayout(container, params);
    }

    // Makes the list as tall as all its rows, for a list inside a scroll view
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    // ---- Location and network ----

    private static Address getAddress(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // The street address at a point, its lines joined by ", "; "" when none is found
    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        Address address = getAddress(context, latitude, longitude);
        if (address == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    // The postcode at a point; "" when none is found
    public static String getPostCodeFromLatLng(Context context, double latitude, double longitude) {
        Address address = getAddress(context, latitude, longitude);
        return address != null && address.getPostalCode() != null ? address.getPostalCode() : "";
    }

    // The device's first non-loopback IPv4 (or IPv6) address; "" when it has none
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Downloads an image; null when it cannot be loaded
    public static Bitmap getBitmapFromURL(String src) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- Instance state ----

    // Gson for the models a screen keeps with its instance state. An order from the backend has its items point back
    // to it (Jackson fills in that back reference), so the back reference is left out, or the order would nest in itself.
    public static Gson stateGson() {
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getAnnotation(JsonBackReference.class) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();
    }
}
