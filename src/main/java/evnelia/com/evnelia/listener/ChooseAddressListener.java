/*
 * Passes an address choice to open checkout and delivery-address dialogs, through one shared
 * instance that getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.NewCheckOutDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.DeliveryAddressDialog;

public class ChooseAddressListener {
    private static ChooseAddressListener instance = null;

    private ChooseAddressListener() {
        instance = this;
    }

    public static ChooseAddressListener getIntance() {
        if (instance == null) {
            instance = new ChooseAddressListener();
        }
        return instance;
    }

    /**
     * Each NewCheckOutDialog receives the chosen position, while each DeliveryAddressDialog gets
     * addAddress with no argument.
     */
    public void chooseAddress(int positon) {
        for (NewCheckOutDialog newCheckOutDialog : NewCheckOutDialog.getInstances()) {
            newCheckOutDialog.setAddress(positon);
        }
        for (DeliveryAddressDialog deliveryAddressDialog : DeliveryAddressDialog.getInstances()) {
            deliveryAddressDialog.addAddress();
        }
    }
}
