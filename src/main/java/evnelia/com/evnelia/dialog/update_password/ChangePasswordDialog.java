/*
 * Shows a full-screen dialog where the customer types the current password, a new one and its
 * confirmation, with an eye icon per field that switches it between masked and plain text.
 * Pressing save runs local checks in onClick. Only when they pass does updateCustomerPassword send
 * the change through CustomerService on an AsyncTask. On a 200 or 204 reply, the new password is
 * copied into MainActivity.passwordRemember and into the default shared preferences under
 * "passwordRemember", and then the dialog closes. The customer must be set by the two-argument
 * constructor before save is pressed, because its id goes into the request.
 */
package evnelia.com.evnelia.dialog.update_password;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v2.CustomerService;
import com.facebook.FacebookSdk;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener {
    private Customer customer;
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private CircularProgressIndicator mProgressBar;

    private Branch branch;
    private MaterialToolbar frTitle;
    private EditText edtCurrentPass, edtNewPass, edtCofirmPass;
    private TextInputLayout tilCurrentPass, tilNewPass, tilCofirmPass;
    private ImageView imgBack, fu_ic_visibility_current, fu_ic_visibility_new, fu_ic_visibility_confirm;
    private CardView btnSave;
    private TextView tv_title_btn;
    private String currentPass, newPass, confirmPass;
    /**
     * Visibility state for each password field: false means masked with the ic_visibility_off
     * icon, true means plain text with ic_visibility. Each eye icon's click listener flips only
     * its own flag.
     */
    private Boolean isCurrent = false, isNew = false, isConfirm = false;

    public ChangePasswordDialog(Branch branch, Customer customer) {
        this.branch = branch;
        this.customer = customer;
    }

    /**
     * Leaves branch and customer null. updateCustomerPassword reads customer.getId(), so a dialog
     * made this way needs a customer before a save can succeed.
     */
    public ChangePasswordDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the app's Theme_Base to the dialog window instead of the default dialog theme.
        // setStyle only takes effect when called here, before the dialog is created.
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.Theme_Base;
        setStyle(style, theme);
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
        // getDialog() is null when the fragment is not shown as a dialog, so the fade animation is
        // set only when a window exists.
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity. The result is later used as the toast
        // context and to hold passwordRemember.
        activity = (MainActivity) getActivity();

        checkConnectInternet = new CheckConnectInternet(activity);
        View view = inflater.inflate(R.layout.dialog_change_password, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        tv_title_btn = view.findViewById(R.id.tv_title_btn);
        fu_ic_visibility_current = view.findViewById(R.id.fu_ic_visibility_current);
        fu_ic_visibility_new = view.findViewById(R.id.fu_ic_visibility_new);
        fu_ic_visibility_confirm = view.findViewById(R.id.fu_ic_visibility_confirm);
        frTitle = view.findViewById(R.id.fr_title);
        mProgressBar = view.findViewById(R.id.linear_progress);
        imgBack = view.findViewById(R.id.img_back);
        btnSave = view.findViewById(R.id.btn_save);
        edtCurrentPass = view.findViewById(R.id.edt_current_pass);
        edtNewPass = view.findViewById(R.id.edt_new_pass);
        edtCofirmPass = view.findViewById(R.id.edt_confirm_pass);
        tilCurrentPass = view.findViewById(R.id.text_input_current_pass);
        tilNewPass = view.findViewById(R.id.text_input_new_pass);
        tilCofirmPass = view.findViewById(R.id.text_input_confirm_pass);
        imgBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // Setting only TYPE_CLASS_TEXT drops the password variation and shows the text plainly,
        // while adding TYPE_TEXT_VARIATION_PASSWORD masks it again. The two listeners below repeat
        // this for their own field, icon and flag.
        fu_ic_visibility_current.setOnClickListener(v -> {
            if (isCurrent == false) {
                edtCurrentPass.setInputType(InputType.TYPE_CLASS_TEXT);
                fu_ic_visibility_current.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility));
                isCurrent = true;
            } else {
                isCurrent = false;
                edtCurrentPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                fu_ic_visibility_current.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off));
            }
        });
        fu_ic_visibility_new.setOnClickListener(v -> {
            if (isNew == false) {
                edtNewPass.setInputType(InputType.TYPE_CLASS_TEXT);
                fu_ic_visibility_new.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility));
                isNew = true;
            } else {
                isNew = false;
                edtNewPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                fu_ic_visibility_new.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off));
            }
        });
        fu_ic_visibility_confirm.setOnClickListener(v -> {
            if (isConfirm == false) {
                edtCofirmPass.setInputType(InputType.TYPE_CLASS_TEXT);
                isConfirm = true;
                fu_ic_visibility_confirm.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility));
            } else {
                isConfirm = false;
                edtCofirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                fu_ic_visibility_confirm.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off));
            }
        });
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == btnSave) {
            // Clears errors from the previous attempt, so that only the check failing this time is
            // shown.
            tilCurrentPass.setErrorEnabled(false);
            tilNewPass.setErrorEnabled(false);
            tilCofirmPass.setErrorEnabled(false);
            currentPass = edtCurrentPass.getText().toString();
            newPass = edtNewPass.getText().toString();
            confirmPass = edtCofirmPass.getText().toString();
            // Checks stop at the first failure, in this order: empty new password, fewer than 6
            // characters, then a mismatch with the confirmation. For example, "abc12" has 5
            // characters and stops at the length check. The current password is not checked here;
            // the server's reply decides it.
            if (newPass.equals("")) {
                tilNewPass.setErrorEnabled(true);
                tilNewPass.setError(getString(R.string.newpassword_required));
                // Hides the eye icon while the error shows. Nothing in this class sets it back to
                // visible.
                fu_ic_visibility_new.setVisibility(View.INVISIBLE);
            } else if (newPass.length() < 6) {
                tilNewPass.setErrorEnabled(true);
                tilNewPass.setError(getString(R.string.password_limitcharacters));
                fu_ic_visibility_new.setVisibility(View.INVISIBLE);
            } else {
                if (newPass.equals(confirmPass) == false) {
                    tilCofirmPass.setErrorEnabled(true);
                    tilCofirmPass.setError(getString(R.string.newpassword_retypedpassword_invalid));
                    fu_ic_visibility_confirm.setVisibility(View.INVISIBLE);
                } else {
                    updateCustomerPassword();
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void updateCustomerPassword() {
        // Shows the spinner in place of the button label while the request runs. onPostExecute
        // hides it and puts "SAVE" back.
        mProgressBar.show();
        tv_title_btn.setText("");
        mProgressBar.setProgressCompat(100, true);
        CustomerService customerService = new CustomerService();
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    return customerService.updateCustomerPassword(currentPass, newPass, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer status) {
                mProgressBar.hide();
                tv_title_btn.setText("SAVE");
                mProgressBar.setProgressCompat(0, true);
                if (status != null) {
                    // Only 200 and 204 count as success. Any other code, e.g. 400, is reported
                    // with the incorrect-password message.
                    if ((status != 200) && (status != 204)) {
                        Toast.makeText(activity, activity.getString(R.string.password_incorrect), Toast.LENGTH_LONG).show();
                    } else {
                        // Writes the new password both to the in-memory field on MainActivity and
                        // to preferences, so the two places agree. apply() saves to disk
                        // asynchronously.
                        activity.passwordRemember = newPass;
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
                        SharedPreferences.Editor ed = preferences.edit();
                        ed.putString("passwordRemember", newPass);
                        ed.apply();
                        // The toast uses the activity as its context, so it still shows after
                        // dismiss() closes this fragment.
                        dismiss();
                        Toast.makeText(activity, activity.getString(R.string.updatepassword_submit_success), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

}
