/*
 * Broadcasts basket changes to the live screens returned by each class's getInstances(). One
 * shared instance is created on the first getIntance call and reused afterwards.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.OrderItem;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.dialog.ProductDialog;
import evnelia.com.evnelia.dialog.SelectStoreMoreBranchDialog;
import evnelia.com.evnelia.dialog.StoreDialog;
import evnelia.com.evnelia.dialog.menu.MenuDialog;
import evnelia.com.evnelia.dialog.reviews.InfoDialog;
import evnelia.com.evnelia.fragment.FragmentMenuStore;

public class AddItemListener {
    private static AddItemListener instance = null;

    private AddItemListener() {
        instance = this;
    }

    public static AddItemListener getIntance() {
        if (instance == null) {
            instance = new AddItemListener();
        }
        return instance;
    }

    /**
     * Notifies, in this order, store dialogs, branch-selection dialogs, basket dialogs, main
     * activities, menu-store fragments, product dialogs, menu dialogs and info dialogs. Basket
     * dialogs get updateCart and menu-store fragments get updateAdapter rather than setBasket.
     */
    public void setBasket() {
        for (StoreDialog storeDialog : StoreDialog.getInstances()) {
            storeDialog.setBasket();
        }
        for (SelectStoreMoreBranchDialog selectStoreMoreBranchDialog : SelectStoreMoreBranchDialog.getInstances()) {
            selectStoreMoreBranchDialog.setBasket();
        }
        for (BasketDialog cartDialog : BasketDialog.getInstances()) {
            cartDialog.updateCart();
        }
        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.setBasket();
        }
        for (FragmentMenuStore fragmentMenuStore : FragmentMenuStore.getInstances()) {
            fragmentMenuStore.updateAdapter();
        }
        for(ProductDialog productDialog : ProductDialog.getInstances()){
            productDialog.setBasket();
        }
        for (MenuDialog menuDialog : MenuDialog.getInstances()) {
            menuDialog.setBasket();
        }
        for (InfoDialog infoDialog : InfoDialog.getInstances()) {
            infoDialog.setBasket();
        }
    }

    /**
     * Forwards the removed order items only to open basket dialogs; no other screen is told here.
     */
    public void deleteItem(Collection<OrderItem> orderItems) {
        for (BasketDialog cartDialog : BasketDialog.getInstances()) {
            cartDialog.deleteItem(orderItems);
        }
    }

}
