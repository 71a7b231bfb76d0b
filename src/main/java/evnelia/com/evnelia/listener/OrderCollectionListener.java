/*
 * Routes navigation requests to every MainActivity returned by MainActivity.getInstances(),
 * through one shared instance that getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import com.google.android.gms.maps.model.LatLng;

import evnelia.com.evnelia.activity.MainActivity;

public class OrderCollectionListener {
    private static OrderCollectionListener instance = null;

    private OrderCollectionListener() {
        instance = this;
    }

    public static OrderCollectionListener getIntance() {
        if (instance == null) {
            instance = new OrderCollectionListener();
        }
        return instance;
    }

    /**
     * Calls openOrderCollection on each activity.
     */
    public void openSelectStore() {
        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.openOrderCollection();
        }
    }

    /**
     * Passes the map location unchanged to each activity's openStoreListing.
     */
    public void openStoreListing(LatLng location) {
        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.openStoreListing(location);
        }
    }
}
