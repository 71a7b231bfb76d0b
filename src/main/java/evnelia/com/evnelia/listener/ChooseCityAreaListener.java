/*
 * Passes a chosen city or area to every open add-address and edit-address dialog, through one
 * shared instance that getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;

import evnelia.com.evnelia.dialog.delivery_addresses.AddNewAddressDialog;
import evnelia.com.evnelia.dialog.delivery_addresses.EditAddressDialog;

public class ChooseCityAreaListener {
    private static ChooseCityAreaListener instance = null;

    private ChooseCityAreaListener() {
        instance = this;
    }

    public static ChooseCityAreaListener getIntance() {
        if (instance == null) {
            instance = new ChooseCityAreaListener();
        }
        return instance;
    }

    /**
     * City overload: each AddNewAddressDialog and then each EditAddressDialog receives the city
     * through setCity.
     */
    public void chooseAddress(City city) {
        for (AddNewAddressDialog addNewAddressDialog : AddNewAddressDialog.getInstances()) {
            addNewAddressDialog.setCity(city);
        }
        for (EditAddressDialog editAddressDialog : EditAddressDialog.getInstances()) {
            editAddressDialog.setCity(city);
        }
    }

    /**
     * Area overload, picked at compile time by the argument's type; the same two dialog kinds
     * receive it through setArea.
     */
    public void chooseAddress(Area area) {
        for (AddNewAddressDialog addNewAddressDialog : AddNewAddressDialog.getInstances()) {
            addNewAddressDialog.setArea(area);
        }
        for (EditAddressDialog editAddressDialog : EditAddressDialog.getInstances()) {
            editAddressDialog.setArea(area);
        }
    }

}
