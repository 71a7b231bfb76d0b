/*
 * Answers whether a network is connected right now by asking the system ConnectivityManager for
 * the active network, using the context held since construction.
 */
package evnelia.com.evnelia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnectInternet {
    private final Context context;

    public CheckConnectInternet(Context context) {
        this.context = context;
    }

    // True when the device has a connected network (mobile data or Wi-Fi)
    public boolean checkMobileInternetConnect() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, for example in
        // airplane mode, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
