/*
 * A dialog fragment that lets the user edit a customer's first name, last name, email and phone,
 * checks the input, and sends the changes to a customer service on a background thread. The
 * customer comes in through the constructor and is kept across recreation as JSON in the saved
 * state. onCreateView must run before any click, because it builds the views, the phone number
 * utility and the connectivity checker. While the user types, the phone text is tried against the
 * supported regions to set the country picker. On success the returned customer is stored as JSON
 * in default shared preferences, the dialog closes, and the host activity and an optional listener
 * are told.
 */
package evnelia.com.evnelia.dialog.user_profile;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v2.CustomerService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.ordertiger.R;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.regex.Pattern;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

/**
 * Handles its own clicks: the back image closes the dialog and the save card runs validation and
 * then the update.
 */
public class UserInfoDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Changed in place by updateUser. It must be non-null by the time init runs, because init
     * reads it without a check.
     */
    private Customer customer;
    private MainActivity activity;
    private CheckConnectInternet checkConnectInternet;
    private CircularProgressIndicator mProgressBar;

    private MaterialToolbar frTitle;
    private EditText edtFirstName, edtLastName, edtPhone, edtEmail;
    private TextInputLayout tilFirstName, tilLastName, tilPhone, tilEmail;
    private ImageView imgBack;
    /**
     * Filled from the text fields on save. isPhoneNumberValid overwrites phone with the country
     * code digits followed by the national number, with no leading plus.
     */
    private String firstName, lastName, phone, email;
    private CardView btnSave;
    private CountryCodePicker ccp;
    private TextView au_tv_button;
    /**
     * Optional. It is null-checked before being called after a successful update.
     */
    private UpdateListener updateListener;
    private PhoneNumberUtil phoneNumberUtil;


    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * The framework uses this no-argument constructor when it recreates the fragment. In that case
     * customer comes from the saved bundle in onCreate.
     */
    public UserInfoDialog() {
    }

    public UserInfoDialog(Customer customer) {
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the key "customer", the same key that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }

        int style = DialogFragment.STYLE_NORMAL, theme = R.style.Theme_Base;
        setStyle(style, theme);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Customer is stored as a JSON string, so it travels in the bundle without needing
        // Parcelable support.
        outState.putString("customer", new Gson().toJson(customer));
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
        // getDialog is null when the fragment is not shown as a dialog, and then the window
        // animation is skipped.
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, because its company field and setUserDetail method are
        // used later.
        activity = (MainActivity) getActivity();

        checkConnectInternet = new CheckConnectInternet(activity);
        // Created here, so the phone watcher and isPhoneNumberValid only work after onCreateView
        // has run.
        phoneNumberUtil = PhoneNumberUtil.createInstance(activity);
        View view = inflater.inflate(R.layout.dialog_user_info, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        au_tv_button = view.findViewById(R.id.au_tv_button);
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        btnSave = view.findViewById(R.id.btn_save);
        edtFirstName = view.findViewById(R.id.edt_first_name);
        edtLastName = view.findViewById(R.id.edt_last_name);
        edtEmail = view.findViewById(R.id.edt_email);
        edtPhone = view.findViewById(R.id.edt_phone);
        tilEmail = view.findViewById(R.id.text_input_email);
        mProgressBar = view.findViewById(R.id.au_linear_progress);
        // Kept hidden until a save request starts.
        mProgressBar.hide();
        tilFirstName = view.findViewById(R.id.text_input_first_name);
        tilLastName = view.findViewById(R.id.text_input_last_name);
        tilPhone = view.findViewById(R.id.text_input_phone);
        ccp = view.findViewById(R.id.ccp);

        imgBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // Only a stored number that starts with "+" goes through region detection. Otherwise the
        // picker falls back to the company locale's country, when that is present.
        if (customer.getPhone() != null && customer.getPhone().startsWith("+")) {
            try {
                String fullPhoneNumber = "";

                // replace swaps every "++" for "+", so "++4412" becomes "+4412".
                if (customer.getPhone().startsWith("++")) {
                    fullPhoneNumber = customer.getPhone().replace("++", "+");
                } else if (customer.getPhone().startsWith("+")) {
                    fullPhoneNumber = customer.getPhone();
                } else {
                    fullPhoneNumber = "+" + customer.getPhone();
                }

                // Every supported region is tried. Each region where the number is both possible
                // and valid sets the picker, so the last match in the set's iteration order is the
                // one that stays.
                for (String regionCode : phoneNumberUtil.getSupportedRegions()) {
                    if (phoneNumberUtil.isPossibleNumber(fullPhoneNumber, regionCode)) {
                        Phonenumber.PhoneNumber parsedPhone = phoneNumberUtil.parse(fullPhoneNumber, regionCode);
                        if (phoneNumberUtil.isValidNumberForRegion(parsedPhone, regionCode)) {
                            ccp.setCountryForNameCode(regionCode);
                        }
                    }
                }
            } catch (NumberParseException e) {
                // A parse failure is only printed. The picker keeps whatever region was set before
                // the exception.
                e.printStackTrace();
            }
        } else if (activity.company != null && activity.company.getCompanyLocale() != null && activity.company.getCompanyLocale().getCountry() != null) {
            ccp.setCountryForNameCode(activity.company.getCompanyLocale().getCountry());
        }

        // Runs the same country detection on every edit, so the picker follows the number as it is
        // typed.
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Country code detection
                try {
                    // Empty text is skipped. Text without a plus gets one added, so "4412" is
                    // tested as "+4412".
                    if (charSequence.length() > 0) {
                        String fullPhoneNumber = "";

                        if (charSequence.toString().startsWith("++")) {
                            fullPhoneNumber = charSequence.toString().replace("++", "+");
                        } else if (charSequence.toString().startsWith("+")) {
                            fullPhoneNumber = charSequence.toString();
                        } else {
                            fullPhoneNumber = "+" + charSequence.toString();
                        }

                        for (String regionCode : phoneNumberUtil.getSupportedRegions()) {
                            if (phoneNumberUtil.isPossibleNumber(fullPhoneNumber, regionCode)) {
                                Phonenumber.PhoneNumber parsedPhone = phoneNumberUtil.parse(fullPhoneNumber, regionCode);
                                if (phoneNumberUtil.isValidNumberForRegion(parsedPhone, regionCode)) {
                                    ccp.setCountryForNameCode(regionCode);
                                }
                            }
                        }
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Runs after the watcher is attached, so filling in the stored phone also triggers country
        // detection once.
        setUserInfo();
    }

    /**
     * Turns the input into a plus-prefixed international form, then returns true at the first
     * region where it parses as valid. For example, with phone "612345678" and countryCode 31 it
     * tests "+31612345678". With phone "31612345678", which already starts with "31", it tests the
     * same string. As a side effect it sets this.phone, here to "31612345678".
     */
    public boolean isPhoneNumberValid(final String phone, final Integer countryCode) {
        try {
            String fullPhoneNumber = phone;

            if (phone.startsWith("++")) {
                fullPhoneNumber = phone.replace("++", "+");
            } else if (!phone.startsWith("+")) {
                if (phone.startsWith(countryCode.toString())) {
                    fullPhoneNumber = "+" + phone;
                } else {
                    fullPhoneNumber = "+" + countryCode + phone;
                }
            }

            // Returns at the first region that validates, unlike the watcher, which keeps looping
            // through all regions.
            for (String regionCode : phoneNumberUtil.getSupportedRegions()) {
                if (phoneNumberUtil.isPossibleNumber(fullPhoneNumber, regionCode)) {
                    Phonenumber.PhoneNumber parsedPhone = phoneNumberUtil.parse(fullPhoneNumber, regionCode);
                    if (phoneNumberUtil.isValidNumberForRegion(parsedPhone, regionCode)) {
                        this.phone = "" + parsedPhone.getCountryCode() + parsedPhone.getNationalNumber();
                        return true;
                    }
                }
            }
        } catch (final NumberParseException e) {
            System.err.println("NumberParseException was thrownNumberParseException was throw: " + e.toString());
        }
        // Reached when no region validates the number or parsing throws.
        return false;
    }

    /**
     * Copies the customer's current values into the edit fields.
     */
    private void setUserInfo() {
        edtFirstName.setText(customer.getFirstName());
        edtLastName.setText(customer.getLastName());
        edtEmail.setText(customer.getEmail());
        edtPhone.setText(customer.getPhone());
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Compares the clicked view by identity against the references stored in init.
        if (v == imgBack) {
            dismiss();
        } else if (v == btnSave) {
            // Clears the previous errors first, so only the current failure is shown.
            resetTextInputLayout();
            if (checkValidate()) {
                firstName = edtFirstName.getText().toString();
                lastName = edtLastName.getText().toString();
                email = edtEmail.getText().toString();
                String phoneCheck = edtPhone.getText().toString();
                // Must come before updateUser, because a true result is what stores the normalized
                // number in the phone field.
                if (isPhoneNumberValid(phoneCheck, ccp.getSelectedCountryCodeAsInt())) {
                    // When the mobile connectivity check fails, no request is sent and only a
                    // toast is shown.
                    if (checkConnectInternet.checkMobileInternetConnect()) {
                        updateUser();
                    } else {
                        Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Focuses the phone field and shows the invalid-phone error when no region
                    // accepts the number.
                    edtPhone.requestFocus();
                    tilPhone.setError(getString(R.string.phone_invalid));
                }
            }
        }
    }


    private void resetTextInputLayout() {
        tilEmail.setErrorEnabled(false);
        tilFirstName.setErrorEnabled(false);
        tilLastName.setErrorEnabled(false);
        tilPhone.setErrorEnabled(false);
    }

    /**
     * Checks the fields in order and stops at the first failure, so at most one field shows an
     * error. Email must be non-empty and must match the Android email pattern.
     */
    private boolean checkValidate() {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        if (edtFirstName.length() < 1) {
            tilFirstName.setErrorEnabled(true);
            tilFirstName.setError(getString(R.string.firstname_required));
            return false;
        } else if (edtLastName.length() < 1) {
            tilLastName.setErrorEnabled(true);
            tilLastName.setError(getString(R.string.lastname_required));
            return false;
        } else if (edtEmail.getText().toString().length() == 0) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.email2_required));
            return false;
        } else if (!pattern.matcher(edtEmail.getText().toString()).matches()) {
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;
        } else if (edtPhone.length() == 0) {
            tilPhone.setErrorEnabled(true);
            tilPhone.setError(getString(R.string.phone_invalid));
            edtPhone.requestFocus();
            return false;
        } else {
            return true;
        }
    }


    /**
     * Needs firstName, lastName, email and phone already set by onClick. It writes them into
     * customer before the request, so the local object holds the edits even when the server call
     * fails.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateUser() {
        customer.setFirstName(firstName);
        customer.setLastName(lastName);
        customer.setEmail(email);
        // The number stored by isPhoneNumberValid has no plus, so one is added here.
        customer.setPhone(phone.startsWith("+") ? phone : "+" + phone);
        mProgressBar.show();
        mProgressBar.setProgressCompat(100, true);
        // The button label is cleared while the progress indicator is showing. Both success and
        // failure put "SAVE" back.
        au_tv_button.setText("");
        CustomerService customerService = new CustomerService();
        AsyncTask<Void, Void, Customer> task = new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... voids) {
                try {
                    return customerService.updateCustomerProfile(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Customer newCustomer) {
                if (newCustomer != null) {
                    // The preferences are written before the dialog closes and before the host and
                    // listener are notified.
                    saveSharedPreferences(newCustomer);
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    au_tv_button.setText("SAVE");
                    dismiss();
                    activity.setUserDetail();
                    if (updateListener != null) {
                        updateListener.onUpdate();
                    }
                } else {
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    au_tv_button.setText("SAVE");
                    try {
                        // requireContext throws if the fragment is no longer attached. Swallowing
                        // that exception means a result that arrives late does not crash the app.
                        Toast.makeText(requireContext(), getResources().getString(R.string.update_error), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
            }
        };
        task.execute();
    }


    /**
     * Stores the server's copy of the customer under the key "customer". apply writes the change
     * asynchronously.
     */
    private void saveSharedPreferences(Customer newCustomer) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor ed = preferences.edit();
        Gson gson = new Gson();
        ed.putString("customer", gson.toJson(newCustomer));
        ed.apply();
    }

    /**
     * Callback run only after a successful update, once the host activity has refreshed its user
     * details.
     */
    public interface UpdateListener {
        void onUpdate();
    }

}
