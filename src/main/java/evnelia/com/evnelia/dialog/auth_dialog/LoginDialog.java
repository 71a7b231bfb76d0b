/*
 * Validates the e-mail and password fields, then a background task authenticates the customer and
 * fetches the branches for company 597, keeping the first branch. On success it saves the
 * customer, branch and credentials to the default SharedPreferences and to MainActivity fields. It
 * then updates the navigation for the signed-in state, opens checkout if asked, and closes the
 * enclosing AuthDialog or itself. The branch field is written on the background thread and read in
 * onPostExecute and saveSharedPreferences, so it carries the branch from the request to both.
 */
package evnelia.com.evnelia.dialog.auth_dialog;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.CustomerService;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.forgot.ForgotLoginDialog;
import evnelia.com.evnelia.util.CheckConnectInternet;

// Sign in with e-mail and password: page 0 of AuthDialog, or shown alone by MainActivity.openLogin()
public class LoginDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private TextInputLayout tilEmail, tilPassword;
    private EditText edtEmail, edtPassword;
    private ImageView fsi_visibility;
    private CardView btnSubmit;
    private TextView tv_title_btn, tvForgotPassword, au_tv_sign_up;
    private CircularProgressIndicator mProgressBar;
    private CheckConnectInternet checkConnectInternet;
    /**
     * isPressedVisibility records whether the password is shown as plain text; isCheckout makes a
     * successful login continue to checkout.
     */
    private boolean isPressedVisibility = false, isCheckout = false;
    /**
     * Stays null when no branch came back or the request threw before it was set.
     */
    private Branch branch;

    /**
     * The framework uses this constructor when it recreates the fragment, which leaves isCheckout
     * false.
     */
    public LoginDialog() {
    }

    public LoginDialog(boolean isCheckout) {
        this.isCheckout = isCheckout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, hence onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        tilEmail = view.findViewById(R.id.text_input_email);
        tilPassword = view.findViewById(R.id.text_input_password);
        edtEmail = view.findViewById(R.id.edt_email);
        edtPassword = view.findViewById(R.id.edt_password);
        fsi_visibility = view.findViewById(R.id.fsi_visibility);
        btnSubmit = view.findViewById(R.id.btn_submit);
        tv_title_btn = view.findViewById(R.id.tv_title_btn);
        mProgressBar = view.findViewById(R.id.linear_progress);
        tvForgotPassword = view.findViewById(R.id.tv_forgot_password);
        au_tv_sign_up = view.findViewById(R.id.au_tv_sign_up);

        fsi_visibility.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);
        au_tv_sign_up.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == fsi_visibility) {
            // The first press shows the password as plain text and the next press masks it again;
            // the icon follows the same flag.
            isPressedVisibility = !isPressedVisibility;
            edtPassword.setInputType(isPressedVisibility ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            fsi_visibility.setImageDrawable(ContextCompat.getDrawable(activity,
                    isPressedVisibility ? R.drawable.ic_visibility : R.drawable.ic_visibility_off));
        } else if (v == tvForgotPassword) {
            new ForgotLoginDialog().show(activity.getSupportFragmentManager(), "");
        } else if (v == au_tv_sign_up) {
            // Inside AuthDialog the pager switches to the sign-up page 1. When shown alone, this
            // dialog closes and a new AuthDialog opens at page 1, carrying isCheckout along.
            if (getParentFragment() instanceof AuthDialog) {
                AuthDialog.changeCurrentViewPager(1);
            } else {
                dismiss();
                new AuthDialog(activity.company, isCheckout, 1).show(activity.getSupportFragmentManager(), AuthDialog.TAG);
            }
        } else if (v == btnSubmit) {
            // Old errors are cleared first, so after each submit only the first failing check
            // shows an error.
            tilEmail.setErrorEnabled(false);
            tilPassword.setErrorEnabled(false);
            String email = edtEmail.getText().toString().replaceAll("\\s", "");
            String password = edtPassword.getText().toString();
            // The checks run in order (empty e-mail, e-mail pattern, empty password,
            // connectivity), and the first one that fails stops the rest.
            if (email.length() == 0) {
                tilEmail.setError(getString(R.string.email_required));
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tilEmail.setError(getString(R.string.emailValid_required));
            } else if (password.length() == 0) {
                tilPassword.setError(getString(R.string.password_required));
            } else if (checkConnectInternet.checkMobileInternetConnect()) {
                login(email, password);
            } else {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void login(final String email, final String password) {
        // The button label is cleared and the button disabled while the request runs, so repeated
        // taps cannot start a second login; onPostExecute restores both.
        tv_title_btn.setText("");
        btnSubmit.setEnabled(false);
        mProgressBar.show();
        CustomerService customerService = new CustomerService();
        BranchService branchService = new BranchService();
        new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... voids) {
                Customer customer = null;
                try {
                    // The company id 597 is fixed for both calls, and branches are fetched only
                    // after authentication returns without throwing.
                    customer = customerService.authenticateCustomer(email, password, 597);
                    Collection<Branch> branches = branchService.findBranches(597);
                    if (branches != null && branches.size() > 0) {
                        branch = branches.iterator().next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return customer;
            }

            @Override
            protected void onPostExecute(Customer customer) {
                if (!isAdded())
                    return;
                mProgressBar.hide();
                btnSubmit.setEnabled(true);
                tv_title_btn.setText(R.string.auth_sign_in);
                // A null customer, whether from an exception or a null service result, shows the
                // failure toast and leaves the dialog open for another try.
                if (customer == null) {
                    Toast.makeText(activity, getString(R.string.login_fail), Toast.LENGTH_LONG).show();
                    return;
                }
                // Credentials and the customer are saved before the navigation update and
                // checkout, which may read them.
                saveSharedPreferences(customer, email, password);
                activity.updateNavigationViewIsLogin(branch, customer);
                if (isCheckout) {
                    activity.openCheckout();
                }
                // Looked up by tag: when this dialog is a page of AuthDialog, dismissing
                // AuthDialog closes both; otherwise only this dialog closes.
                AuthDialog authDialog = (AuthDialog) activity.getSupportFragmentManager().findFragmentByTag(AuthDialog.TAG);
                if (authDialog != null) {
                    authDialog.dismiss();
                } else {
                    dismiss();
                }
            }
        }.execute();
    }

    private void saveSharedPreferences(Customer customer, String email, String password) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Gson gson = new Gson();
        // The customer and branch are stored as JSON; a null branch is written as the string
        // "null" by Gson.
        editor.putString("customer", gson.toJson(customer));
        editor.putString("branchCustomer", gson.toJson(branch));
        editor.putBoolean("isLogin", true);
        editor.putBoolean("isRemember", true);
        // The remember flag and credentials are also copied onto the activity, so they are current
        // there without reading the preferences again.
        editor.putString("userNameRemember", email);
        editor.putString("passwordRemember", password);
        // apply() writes to disk asynchronously, while the in-memory preferences change at once.
        editor.apply();
        activity.isRemember = true;
        activity.userNameRemember = email;
        activity.passwordRemember = password;
    }
}
