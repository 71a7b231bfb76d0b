/*
 * Forwards resetSectionDataZipcode2NoGeo to every MainActivity returned by
 * MainActivity.getInstances(), through one shared instance that getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.activity.MainActivity;

public class ChangeSectionDataListener {
    private static ChangeSectionDataListener instance = null;

    private ChangeSectionDataListener() {
        instance = this;
    }

    public static ChangeSectionDataListener getIntance() {
        if (instance == null) {
            instance = new ChangeSectionDataListener();
        }
        return instance;
    }

    public void resetSectionDataZipcode2NoGeo() {
        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.resetSectionDataZipcode2NoGeo();
        }
    }
}
