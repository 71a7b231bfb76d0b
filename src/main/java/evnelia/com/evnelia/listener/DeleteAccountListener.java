/*
 * Tells every MainActivity returned by MainActivity.getInstances() to run deleteAcount, through
 * one shared instance that getIntance creates on first use.
 */
package evnelia.com.evnelia.listener;

import evnelia.com.evnelia.activity.MainActivity;

public class DeleteAccountListener {
    private static DeleteAccountListener instance = null;

    private DeleteAccountListener() {
        instance = this;
    }

    public static DeleteAccountListener getIntance() {
        if (instance == null) {
            instance = new DeleteAccountListener();
        }
        return instance;
    }

    public void deleteAcount() {
        for (MainActivity mainActivity : MainActivity.getInstances()) {
            mainActivity.deleteAcount();
        }
    }
}
