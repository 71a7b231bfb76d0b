/*
 * Supplies the auth dialog's pages, sign-in at position 0 and account creation at position 1, each
 * built with the checkout flag. The constructor appends both titles to the caller's list, so
 * getCount and getPageTitle read the same list the dialog passed in.
 */
package evnelia.com.evnelia.dialog.auth_dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ordertiger.R;

import java.util.ArrayList;

import evnelia.com.evnelia.activity.MainActivity;

public class AuthPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> list = new ArrayList<>();
    private FragmentManager manager;
    private final boolean isCheckout;
    private final MainActivity activity;

    public AuthPagerAdapter(ArrayList<String> list, FragmentManager manager, boolean isCheckout, MainActivity activity) {
        // Only the visible page is resumed; off-screen pages stay at the started state.
        super(manager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.list = list;
        this.isCheckout = isCheckout;
        this.activity = activity;
        // The order of these adds sets the titles: index 0 sign-in, index 1 sign-up, matching
        // getItem.
        list.add(activity.getResources().getString(R.string.auth_sign_in));
        list.add(activity.getResources().getString(R.string.sign_up));
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return new LoginDialog(isCheckout);
        } else if (position == 1) {
            // The company comes from the activity, not from the dialog's own company field.
            return new CreateAccountDialog(activity.company, isCheckout);
        }

        // Fallback for positions other than 0 and 1, built without the checkout flag.
        return new LoginDialog();
    }

    @Override
    public int getItemPosition(Object object) {
        // Always recreate pages when the data set changes
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Wraps the position into range; with two titles, position 3 maps to 1, giving the sign-up
        // title.
        position = position % list.size();
        return list.get(position);
    }

    @Override
    public int getCount() {

        return list.size();
    }
}
