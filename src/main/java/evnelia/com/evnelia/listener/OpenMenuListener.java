/*
 * Asks every MainActivity returned by getInstances() to open the menu screen for a branch, passing
 * the review count, star average and collection flag on unchanged. One shared instance is made by
 * getIntance on first use.
 */
package evnelia.com.evnelia.listener;

import com.selnenix.core.model.Branch;

import evnelia.com.evnelia.activity.MainActivity;

public class OpenMenuListener {
    private static OpenMenuListener instance = null;

    private OpenMenuListener() {
        instance = this;
    }

    public static OpenMenuListener getIntance() {
        if (instance == null) {
            instance = new OpenMenuListener();
        }
        return instance;
    }

    public void openMenuScreen(Branch branch, Integer count, Double numberStar, boolean isOrderCollection) {
        for(MainActivity mainActivity : MainActivity.getInstances()){
            mainActivity.openMenuScreen(branch, count, numberStar, isOrderCollection);
        }
    }
}
