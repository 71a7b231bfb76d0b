/*
 * Hands a collection of branches to every NewSelectStoreDialog returned by getInstances() through
 * updateBranches; one shared instance is created by getIntance on first use.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.Branch;

import java.util.Collection;

import evnelia.com.evnelia.dialog.NewSelectStoreDialog;

public class FiltersCuisinesListener {
    private static FiltersCuisinesListener instance = null;

    private FiltersCuisinesListener() {
        instance = this;
    }

    public static FiltersCuisinesListener getIntance() {
        if (instance == null) {
            instance = new FiltersCuisinesListener();
        }
        return instance;
    }

    public void updateBranches(Collection<Branch> branches) {
        for (NewSelectStoreDialog newSelectStoreDialog : NewSelectStoreDialog.getInstances()) {
            newSelectStoreDialog.updateBranches(branches);
        }
    }

}
