/*
 * Reads the last known location when constructed, trying GPS first and then the network, and
 * caches it. canGetLocation and the coordinate getters read that cache, and calling getLocation
 * again refreshes it. showSettingsAlert offers to open the system location settings.
 */
package evnelia.com.evnelia.fcm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.ordertiger.R;

// The device's last known location, from the GPS provider or else the network provider
public class GPSTracker {
    private final Context context;
    private Location location;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    public Location getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reset first, so a refresh that finds nothing clears the old fix instead of keeping it.
        location = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // The network provider is asked only when GPS is disabled or had no fix.
                if (location == null && locationManager.isProviderEnabled(provider)) {
                    // Returns a cached fix that may be null; no new location update is requested.
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // location permission not granted
        }
        // Also null when the location permission is missing, since the SecurityException is
        // caught.
        return location;
    }

    public boolean canGetLocation() {
        return location != null;
    }

    /**
     * Only valid after canGetLocation() is true; with no location both getters throw
     * NullPointerException.
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public void showSettingsAlert() {
        // The context has to be an activity with an AppCompat theme for this dialog to show and
        // for the settings screen to start from it.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.title_turn_on_gps))
                .setMessage(context.getResources().getString(R.string.msg_turn_on_gps))
                .setPositiveButton(context.getResources().getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.alert_cancel), null)
                .show();
    }
}
