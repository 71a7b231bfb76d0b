/*
 * Dialog button listener for MainActivity. It closes the dialog, shows a waiting progress dialog
 * stored in the activity's mProgressBar, then calls findCompany.
 */
package evnelia.com.evnelia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.ordertiger.R;

class MainActivityClosure56 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    MainActivityClosure56(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.mProgressBar = new ProgressDialog(activity);
        // Non-cancelable, so the user cannot dismiss the wait while findCompany runs.
        activity.mProgressBar.setCancelable(false);
        activity.mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        activity.mProgressBar.show();
        activity.findCompany();
    }
}
