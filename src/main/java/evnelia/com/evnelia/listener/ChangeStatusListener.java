/*
 * Tells every OrdersDialog returned by OrdersDialog.getInstances() to run changeStatus, through
 * one shared instance that getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.revious_orders.OrdersDialog;

public class ChangeStatusListener {
    private static ChangeStatusListener instance = null;

    private ChangeStatusListener() {
        instance = this;
    }

    public static ChangeStatusListener getIntance() {
        if (instance == null) {
            instance = new ChangeStatusListener();
        }
        return instance;
    }

    public void changeStatus() {
        for (OrdersDialog ordersDialog : OrdersDialog.getInstances()) {
            ordersDialog.changeStatus();
        }
    }
}
