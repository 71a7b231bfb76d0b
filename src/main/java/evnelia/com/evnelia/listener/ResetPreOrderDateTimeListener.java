/*
 * Tells every open NewCheckOutDialog to run resetPreOrderDateTime, through one shared instance
 * that getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.NewCheckOutDialog;

public class ResetPreOrderDateTimeListener {
    private static ResetPreOrderDateTimeListener instance = null;

    private ResetPreOrderDateTimeListener() {
        instance = this;
    }

    public static ResetPreOrderDateTimeListener getIntance() {
        if (instance == null) {
            instance = new ResetPreOrderDateTimeListener();
        }
        return instance;
    }

    public void resetPreOrderDateTime() {
        for (NewCheckOutDialog newCheckOutDialog : NewCheckOutDialog.getInstances()) {
            newCheckOutDialog.resetPreOrderDateTime();
        }
    }
}
