/*
 * After an address edit, makes every open DeliveryAddressDialog run findAddressList; one shared
 * instance is created by getIntance on first use.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.dialog.delivery_addresses.DeliveryAddressDialog;

public class EditAddressListener {
    private static EditAddressListener instance = null;

    private EditAddressListener() {
        instance = this;
    }

    public static EditAddressListener getIntance() {
        if (instance == null) {
            instance = new EditAddressListener();
        }
        return instance;
    }

    public void editAddress() {
        for (DeliveryAddressDialog deliveryAddressDialog : DeliveryAddressDialog.getInstances()) {
            deliveryAddressDialog.findAddressList();
        }
    }
}
