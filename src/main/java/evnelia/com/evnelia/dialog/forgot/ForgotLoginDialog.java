/*
 * Presents a full-screen dialog where a user asks for a password reset by email. The reset button
 * runs a fixed sequence: strip whitespace from the input, reject empty or badly formed addresses,
 * check connectivity, then request a reset token on a background task. While the request runs, the
 * button label is cleared and a progress indicator is shown. The result callback restores the
 * label and shows a toast for success or failure.
 */
package evnelia.com.evnelia.dialog.forgot;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerPasswordResetToken;
import com.selnenix.core.service.api.v2.CustomerPasswordResetTokenService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.ordertiger.R;

import java.util.Locale;
import java.util.regex.Pattern;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

/**
 * Registers itself as the click listener for both the back icon and the reset button, and tells
 * them apart in onClick by comparing view references.
 */
public class ForgotLoginDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private MaterialToolbar frTitle;
    private ImageView imgBack;
    private CircularProgressIndicator mProgressBar;
    private CardView btnResetPass;
    private EditText edtEmail;
    private Customer customer;
    private String email;
    private Locale localeSendMail = null;
    private TextView tv_title_btn;
    private CheckConnectInternet checkConnectInternet;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses STYLE_NORMAL with an app theme instead of the default dialog style, so the layout
        // is laid out with that theme's window attributes.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is hosted as an embedded fragment rather than
        // shown as a dialog, so the fade animation is applied only in the dialog case.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    public ForgotLoginDialog() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast assumes the host is a MainActivity; any other host throws ClassCastException
        // here, before the view is inflated.
        activity = (MainActivity) getActivity();

        checkConnectInternet = new CheckConnectInternet(activity);



        View view = inflater.inflate(R.layout.dialog_forgot_login, container, false);
        // init must run before the view is returned because it binds the widget fields and
        // attaches the listeners that onClick relies on.
        init(view);
        return view;
    }

    private void init(View view) {
        tv_title_btn = (TextView) view.findViewById(R.id.tv_title_btn);
        mProgressBar = (CircularProgressIndicator) view.findViewById(R.id.linear_progress);
        frTitle = (MaterialToolbar) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        btnResetPass = (CardView) view.findViewById(R.id.btn_reset_password);
        edtEmail = (EditText) view.findViewById(R.id.edt_email);

        imgBack.setOnClickListener(this);
        btnResetPass.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();

        } else if (view == btnResetPass) {
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            email = edtEmail.getText().toString().replaceAll("\\s", "");
            // The empty check comes first so a blank field shows the "required" message instead of
            // the "invalid" one.
            if (email.equals("")) {

                Toast toast = Toast.makeText(getActivity(), getString(R.string.email2_required), Toast.LENGTH_LONG);
                toast.show();

            } else if (!pattern.matcher(email).matches()) {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.email_invalid), Toast.LENGTH_LONG);
                toast.show();

            } else {

                // When this returns false, no request is made and only the no-internet toast is
                // shown.
                if (checkConnectInternet.checkMobileInternetConnect()) {

                            // The label is cleared so the spinner stands in for it; onPostExecute
                            // sets it back to the reset text on both outcomes.
                            tv_title_btn.setText("");
                            mProgressBar.show();
                            mProgressBar.setProgressCompat(100, true);
                            createCustomerPasswordResetToken(email);


                } else {
                    Toast toast = Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG);
                    toast.show();

                }


            }
        }
    }


    /**
     * Any exception thrown by the service inside doInBackground is turned into a null result, so
     * network errors and unknown addresses both reach the user as the same "email does not exist"
     * toast.
     */
    private void createCustomerPasswordResetToken(final String email) {
        CustomerPasswordResetTokenService customerPasswordResetTokenService = new CustomerPasswordResetTokenService();
        new AsyncTask<Void, Void, CustomerPasswordResetToken>() {
            protected CustomerPasswordResetToken doInBackground(Void... unused) {
                CustomerPasswordResetToken customerPasswordResetToken;
                try {
                    customerPasswordResetToken = customerPasswordResetTokenService.createCustomerPasswordResetToken(email, 597);
                    return customerPasswordResetToken;
                } catch (Exception ex) {
                    return null;
                }
            }

            protected void onPostExecute(CustomerPasswordResetToken customerPasswordResetToken) {
                // The result can arrive after the dialog is closed; getString needs an attached
                // context and would throw IllegalStateException, so UI updates are skipped when
                // the fragment is no longer added.
                if (!isAdded()) return;
                // A non-null token counts as success and gets a short toast; null gets a long
                // toast.
                if (customerPasswordResetToken != null) {
                    mProgressBar.hide();
                    tv_title_btn.setText(getString(R.string.reset_pass));
                    mProgressBar.setProgressCompat(100, true);
                    Toast toast = Toast.makeText(activity, getResources().getString(R.string.sent_to_email), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    mProgressBar.hide();
                    tv_title_btn.setText(getString(R.string.reset_pass));

                    mProgressBar.setProgressCompat(100, true);
                    Toast toast = Toast.makeText(activity, getResources().getString(R.string.email_not_exist), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }.execute();
    }

    private Locale getCurrentLocale() {
        // From API 24 the configuration holds a locale list, and its first entry is the primary
        // locale; older versions expose a single locale field instead.
        if (Build.VERSION.SDK_INT >= 24){
            return activity.getResources().getConfiguration().getLocales().get(0);
        } else{
            return activity.getResources().getConfiguration().locale;
        }
    }
}
