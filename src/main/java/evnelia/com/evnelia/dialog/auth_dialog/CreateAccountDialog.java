/*
 * Runs the sign-up form inside an auth dialog and turns valid input into a new customer account on
 * the server. A submit click first checks the fields in `checkValidate`, then normalizes the phone
 * in `isPhoneNumberValid`. Then three background tasks run in a fixed chain: `createAccount`
 * fetches a branch, `createCustomer(Branch)` builds the customer, `checkEmailAlready` looks up the
 * email, and `createCustomer()` posts the account. The chain passes its data through the fields
 * `branch`, `customer` and `phoneNumber`. On success the session is saved to default shared
 * preferences, the host activity is told the user is logged in, and both dialogs are dismissed.
 */
package evnelia.com.evnelia.dialog.auth_dialog;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.CustomerService;
import com.selnenix.core.util.DateUtil;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.ordertiger.R;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.PrivacyTermsDetailDialog;
import evnelia.com.evnelia.util.CheckConnectInternet;

/**
 * `input_phone` is also used as a busy flag for the form. It is disabled when a submit starts and
 * re-enabled on each path that hands the form back to the user.
 */
public class CreateAccountDialog extends DialogFragment implements View.OnClickListener {
    private ImageView imgBack, fsi_visibility;
    private FrameLayout frTitle;
    private TextInputLayout input_phone, tilEmail, tilPassword, tilFirstName, tilLastName;
    private CardView btnSubmit;
    private EditText edtEmail, edtPassword, edtFirstName, edtLastName, edtPhone;
    private TextView au_tv_sign_in, dc_create_title, tvTermsConditions,tvSpace,tvAnd,tvCookiesPolicy,tvSpace2,tvPrivacyPolicy;
    private Switch swEmail, swSMS;

    private MainActivity activity;
    /**
     * `customer` is the account being registered, set by `checkEmailAlready` and posted by
     * `createCustomer()`. `customer_` holds any existing customer found with the same email.
     */
    private Customer customer, customer_;
    private Branch branch;
    /**
     * Holds the latest phone text from `onTextChanged`. The delayed country-detection runnable
     * reads it when it runs, not when it was posted.
     */
    private CharSequence charSequenc;
    private CircularProgressIndicator mProgressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    private CheckConnectInternet checkConnectInternet;
    private boolean isPressedVisibility = false, isCheckout = false;
    private Locale localeSendMail = null;
    private CountryCodePicker ccp;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Filled by `isPhoneNumberValid` with the country code followed by the national number,
     * without a "+", and later read by `createCustomer(Branch)`.
     */
    private String phoneNumber = "";
    /**
     * Supplies the language locales used in `createCustomer(Branch)`. It is null when the
     * no-argument constructor was used.
     */
    private Company company;

    /**
     * Android recreates fragments through this constructor, so after recreation `company` is null
     * and `isCheckout` is false.
     */
    public CreateAccountDialog() {
    }

    /**
     * `isCheckout` makes a successful sign-up continue into the activity's checkout.
     */
    public CreateAccountDialog(Company company, boolean isCheckout) {
        this.company = company;
        this.isCheckout = isCheckout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here in `onCreate`, before the dialog is built, or the
        // DialogStyle theme does not apply.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.DialogStyle;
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the host is a `MainActivity`; `init` and the later callbacks read its `company`,
        // `languageCountry` and login fields.
        activity = (MainActivity) getActivity();
        checkConnectInternet = new CheckConnectInternet(activity);
        phoneNumberUtil = PhoneNumberUtil.createInstance(activity);
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        View view = inflater.inflate(R.layout.dialog_create_account, container, false);
        init(view);
        fsi_visibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between plain text and masked password input. Adding
                // `TYPE_TEXT_VARIATION_PASSWORD` to `TYPE_CLASS_TEXT` is what masks it. The icon
                // and `isPressedVisibility` flip together so the next tap goes the other way.
                if (!isPressedVisibility) {
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    fsi_visibility.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility));
                    isPressedVisibility = true;
                } else {
                    edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    fsi_visibility.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off));
                    isPressedVisibility = false;
                }
            }
        });
        au_tv_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the enclosing auth pager back to its first page.
                AuthDialog.changeCurrentViewPager(0);
            }
        });
        return view;
    }

    /**
     * Looks up every view, wires the submit and terms clicks, sets up the country picker, and
     * attaches the phone watcher that guesses the country.
     */
    private void init(View view) {
        input_phone = view.findViewById(R.id.input_phone);
        dc_create_title = view.findViewById(R.id.dc_create_title);
        mProgressBar = view.findViewById(R.id.linear_progress);
        au_tv_sign_in = view.findViewById(R.id.au_tv_sign_in);
        fsi_visibility = view.findViewById(R.id.fsu_visibility);
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        btnSubmit = view.findViewById(R.id.btn_submit);
        edtEmail = view.findViewById(R.id.edt_email);
        edtPassword = view.findViewById(R.id.edt_password);
        edtFirstName = view.findViewById(R.id.edt_first_name);
        edtLastName = view.findViewById(R.id.edt_last_name);
        edtPhone = view.findViewById(R.id.edt_phone);
        swEmail = (Switch) view.findViewById(R.id.sw_email);
        swSMS = (Switch) view.findViewById(R.id.sw_sms);
        tilEmail = (TextInputLayout) view.findViewById(R.id.text_input_email);
        tilPassword = (TextInputLayout) view.findViewById(R.id.text_input_password);
        tilFirstName = (TextInputLayout) view.findViewById(R.id.text_input_first_name);
        tilLastName = (TextInputLayout) view.findViewById(R.id.text_input_last_name);
        ccp = (CountryCodePicker) view.findViewById(R.id.ccp);
        tvTermsConditions = view.findViewById(R.id.tv_terms_conditions);
        // Builds the terms sentence as HTML so that only the terms phrase shows in the link
        // colour. The whole text view is the click target.
        tvTermsConditions.setText(Html.fromHtml(activity.getResources().getString(R.string.by_continuing) + " <font color='#6faffa'>" +activity.getResources().getString(R.string.terms_conditions)+"</font>."));

        btnSubmit.setOnClickListener(this);
        tvTermsConditions.setOnClickListener(this);
        // Starts the country picker on the company locale's country when each level of that chain
        // is present. Otherwise the picker keeps its own default.
        if (activity.company != null) {
            if (activity.company.getCompanyLocale() != null) {
                if (activity.company.getCompanyLocale().getCountry() != null) {
                    ccp.setCountryForNameCode(activity.company.getCompanyLocale().getCountry());
                }
            }
        }
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                charSequenc = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pick the country matching the typed number after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (charSequenc.length() > 0) {
                            String phoneNumber;
                            try {
                                // The text is turned into international form before region
                                // matching: "++44..." becomes "+44...", "+44..." stays as it is,
                                // and "44..." becomes "+44...".
                                if (charSequenc.toString().startsWith("++")) {
                                    phoneNumber = charSequenc.toString().replace("++", "+");
                                } else if (charSequenc.toString().startsWith("+")) {
                                    phoneNumber = charSequenc.toString();
                                } else {
                                    phoneNumber = "+" + charSequenc.toString();
                                }
                                // Every supported region that accepts the number as both possible
                                // and valid sets the picker. There is no break, so the last
                                // matching region in iteration order is the one that stays
                                // selected.
                                for (String isoCode : phoneNumberUtil.getSupportedRegions()) {
                                    if (phoneNumberUtil.isPossibleNumber(phoneNumber, isoCode)) {
                                        Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(phoneNumber, isoCode);
                                        if (phoneNumberUtil.isValidNumberForRegion(numberProto, isoCode)) {
                                            ccp.setCountryForNameCode(isoCode);
                                        }
                                    }
                                }
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Puts the number into "+<code><digits>" form and returns true at the first region where it is
     * valid. As a side effect it stores the digit-only form in `phoneNumber`. It returns false
     * when no region accepts the number or parsing throws.
     */
    public boolean isPhoneNumberValid(String fullPhoneNumber, Integer countryCode) {
        boolean isValid = false;
        try {
            if (fullPhoneNumber.startsWith("++")) {
                fullPhoneNumber = fullPhoneNumber.replace("++", "+");
            } else if (!fullPhoneNumber.startsWith("+")) {
                if (fullPhoneNumber.startsWith(countryCode.toString())) {
                    fullPhoneNumber = "+" + fullPhoneNumber;
                } else {
                    fullPhoneNumber = "+" + countryCode + fullPhoneNumber;
                }
            }
            for (String isoCode : phoneNumberUtil.getSupportedRegions()) {
                if (phoneNumberUtil.isPossibleNumber(fullPhoneNumber, isoCode)) {
                    Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(fullPhoneNumber, isoCode);
                    if (phoneNumberUtil.isValidNumberForRegion(numberProto, isoCode)) {
                        isValid = true;
                        // Stores the digits without "+", for example "447911..." for the example
                        // above. `createCustomer(Branch)` adds the "+" back.
                        phoneNumber = "" + numberProto.getCountryCode() + numberProto.getNationalNumber();
                        return isValid;
                    }
                }
            }
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown" + "NumberParseException was throw: " + e.toString());
        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        // Each clickable view is matched by identity. Submit runs validation, then the phone
        // check, then the connectivity check, and only then starts the network chain.
        if (v == imgBack) {
            dismiss();
        } else if (v == btnSubmit) {
            // Clears the previous errors and disables the phone input while this attempt is
            // checked. Each failing branch below turns it back on.
            resetTextInputLayout();
            if (checkValidate()) {
                // Shows the visibility icon again, which `checkValidate` hides when the password
                // is empty.
                fsi_visibility.setVisibility(View.VISIBLE);
                String phone = edtPhone.getText().toString();
                Integer codeSelected = ccp.getSelectedCountryCodeAsInt();
                if (isPhoneNumberValid(phone, codeSelected)) {
                    if (checkConnectInternet.checkMobileInternetConnect()) {
                        createAccount();
                    } else {
                        input_phone.setEnabled(true);
                        Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                    }
                } else {
                    edtPhone.requestFocus();
                    input_phone.setEnabled(true);
                    input_phone.setError(getString(R.string.phone_invalid));
                }
            }
        }else if (v==tvTermsConditions){
            // Each legal-text view opens the same detail dialog with its own number, shown as a
            // child of this fragment.
            PrivacyTermsDetailDialog privacyTermsDetailDialog=new PrivacyTermsDetailDialog(1);
            privacyTermsDetailDialog.show(getChildFragmentManager(),"");
        }else if (v==tvPrivacyPolicy){
            PrivacyTermsDetailDialog privacyTermsDetailDialog=new PrivacyTermsDetailDialog(2);
            privacyTermsDetailDialog.show(getChildFragmentManager(),"");
        }else if (v==tvCookiesPolicy){
            PrivacyTermsDetailDialog privacyTermsDetailDialog=new PrivacyTermsDetailDialog(3);
            privacyTermsDetailDialog.show(getChildFragmentManager(),"");
        }
    }

    /**
     * First step of the network chain. It blanks the title, shows a full progress indicator, and
     * fetches branches in the background before anything about the customer is built.
     */
    private void createAccount() {
        dc_create_title.setText("");
        mProgressBar.show();
        mProgressBar.setProgressCompat(100, true);
        BranchService branchService = new BranchService();
        AsyncTask<Void, Void, Collection<Branch>> asyncTask = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                Collection<Branch> branchs = null;
                try {
                    // The fixed value 597 is passed here, to `setCompanyId` and to
                    // `findCustomers`, so all three must stay the same.
                    branchs = branchService.findBranches(597);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return branchs;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branchs) {
                // The fragment may be detached by the time the task finishes. Touching views or
                // `getResources()` then would throw, so the result is dropped.
                if (!isAdded())
                    return;
                if (branchs != null && branchs.size() > 0) {
                    // Only the first branch the service returns is used for the new customer.
                    Branch branchTmp = (Branch) branchs.toArray()[0];
                    createCustomer(branchTmp);
                } else {
                    // A failed or empty fetch puts the title back and reports a response error.
                    // The phone input is not re-enabled on this path.
                    mProgressBar.setProgressCompat(0, true);
                    mProgressBar.hide();
                    dc_create_title.setText(R.string.create_account);
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Second step. It keeps the branch for later saving and builds the customer from the form. It
     * then hands the customer to `checkEmailAlready` rather than posting it directly.
     */
    private void createCustomer(Branch branch) {
        this.branch = branch;
        Customer customer = new Customer();
        customer.setFirstName(edtFirstName.getText().toString());
        customer.setLastName(edtLastName.getText().toString());
        // Whitespace is stripped here the same way as in validation, so the stored email is the
        // one that passed the regex.
        customer.setEmail(edtEmail.getText().toString().replaceAll("\\s", ""));
        customer.setPassword(edtPassword.getText().toString());
        customer.setSalt("");
        customer.setPhone(phoneNumber.startsWith("+") ? phoneNumber : "+" + phoneNumber);
        customer.setPromotionSms(swSMS.isChecked());
        customer.setPromotionEmail(swEmail.isChecked());
        customer.setIpAddress(getLocalIpAddress());
        // The registration date is taken in the branch's time zone, not the device's.
        customer.setRegistrationDate(DateUtil.getCurrentDate(branch.getTimeZone()));
        customer.setCompanyId(597);
        customer.setBranchId(branch.getId());
        customer.setCustomerType("MEMBER");
        // If the activity has a language selection, it is matched against each company locale
        // written as "language_country", for example "en_GB". Otherwise the locale flagged as
        // default is used. If nothing matches, or `company` is null, country and language are left
        // unset.
        if (!activity.languageCountry.equals("")) {
            if (company != null && company.getLanguageLocales() != null) {
                for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                    String locationString = languageLocale.getLanguage() + "_" + languageLocale.getCountry();
                    if (locationString.equals(activity.languageCountry)) {
                        customer.setCountry(languageLocale.getCountry());
                        customer.setLanguage(languageLocale.getLanguage());
                        break;
                    }
                }
            }
        } else {
            if (company != null && company.getLanguageLocales() != null) {
                for (int i = 0; i < company.getLanguageLocales().size(); i++) {
                    LanguageLocale languageLocale = (LanguageLocale) company.getLanguageLocales().toArray()[i];
                    if (languageLocale.getIsDefault()) {
                        customer.setCountry(languageLocale.getCountry());
                        customer.setLanguage(languageLocale.getLanguage());
                        break;
                    }
                }
            }
        }
        checkEmailAlready(customer);
    }

    /**
     * Third step. It refuses to create an account whose email already has a MEMBER customer, and
     * only then calls `createCustomer()`.
     */
    private void checkEmailAlready(Customer customer) {
        this.customer = customer;
        // Reset before each lookup so that a match from an earlier attempt does not block this
        // one.
        customer_ = null;
        String email = customer.getEmail();
        CustomerService customerService = new CustomerService();
        AsyncTask<Void, Void, Collection<Customer>> asyncTask = new AsyncTask<Void, Void, Collection<Customer>>() {
            @Override
            protected Collection<Customer> doInBackground(Void... voids) {
                Collection<Customer> customers = null;
                try {
                    customers = customerService.findCustomers(false, 0, 1, email, "MEMBER", 597, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return customers;
            }

            @Override
            protected void onPostExecute(Collection<Customer> customers) {
                if (!isAdded())
                    return;
                // A null collection means the lookup failed and is reported as a response error.
                // An empty one means the email is free.
                if (customers != null) {
                    if (customers.size() > 0) {
                        customer_ = customers.iterator().next();
                    }
                    if (customer_ != null) {
                        mProgressBar.setProgressCompat(0, true);
                        mProgressBar.hide();
                        dc_create_title.setText(R.string.create_account);
                        input_phone.setEnabled(true);
                        Toast.makeText(getActivity(), activity.getResources().getString(R.string.alert_email_exists), Toast.LENGTH_LONG).show();
                    } else {
                        createCustomer();
                    }
                } else {
                    mProgressBar.setProgressCompat(0, true);
                    mProgressBar.hide();
                    dc_create_title.setText(R.string.create_account);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Last step. It posts the `customer` that `checkEmailAlready` stored, so it must only be
     * reached through that method.
     */
    private void createCustomer() {
        CustomerService customerService = new CustomerService();
        AsyncTask<Void, Void, Customer> asyncTask = new AsyncTask<Void, Void, Customer>() {
            @Override
            protected Customer doInBackground(Void... voids) {
                Customer customerTmp = null;
                try {
                    customerTmp = customerService.createCustomer(customer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return customerTmp;
            }

            @Override
            protected void onPostExecute(Customer customerTmp) {
                if (!isAdded())
                    return;
                if (customerTmp != null) {
                    // The auth dialog is looked up by tag so it can be closed together with this
                    // one. It may be null, and the resulting exception on dismiss is swallowed
                    // below.
                    AuthDialog authDialog = (AuthDialog) activity.getSupportFragmentManager().findFragmentByTag(AuthDialog.TAG);
                    // Saving the session comes before `updateNavigationViewIsLogin` and
                    // `openCheckout`, so the activity sees the login in preferences as well.
                    saveSharedPreferences(branch, customerTmp);
                    Toast.makeText(getActivity(), activity.getResources().getString(R.string.create_account_success), Toast.LENGTH_LONG).show();
                    activity.updateNavigationViewIsLogin(branch, customerTmp);
                    if (isCheckout) {
                        activity.openCheckout();
                    }
                    try {
                        dismiss();
                        authDialog.dismiss();
                    } catch (Exception e) {
                        // the auth dialog may be missing or already dismissed
                    }
                } else {
                    try {
                        Toast.makeText(getActivity(), activity.getResources().getString(R.string.create_account_fail), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // the activity may already be gone
                    }
                }
                // Runs after both success and failure so the indicator and title never stay in
                // their busy state.
                mProgressBar.setProgressCompat(0, true);
                mProgressBar.hide();
                dc_create_title.setText(R.string.create_account);
            }
        };
        asyncTask.execute();
    }

    /**
     * Saves the customer and branch as Gson JSON under "customer" and "branchCustomer" and sets
     * "isLogin". `apply()` writes to disk asynchronously. It also fills the activity's remember
     * fields with the email and the typed password.
     */
    private void saveSharedPreferences(Branch branch, Customer customer) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String jsonCustomer = gson.toJson(customer);
        String jsonBranch = gson.toJson(branch);
        editor.putString("customer", jsonCustomer);
        editor.putString("branchCustomer", jsonBranch);
        editor.putBoolean("isLogin", true);
        editor.apply();
        activity.isRemember = true;
        activity.userNameRemember = customer.getEmail();
        activity.passwordRemember = edtPassword.getText().toString();
    }

    /**
     * Returns the first non-loopback address of the first interface that has one, formatted by
     * `Formatter.formatIpAddress` from the address's hash code. Returns null when there is none or
     * listing the interfaces fails.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        @SuppressWarnings("deprecation")
                        String ip = Formatter.formatIpAddress(inetAddress.hashCode());
                        Log.i(getClass().getSimpleName(), "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(getClass().getSimpleName(), ex.toString());
        }
        return null;
    }

    /**
     * Clears the error state of the text layouts before a new validation pass. The phone layout's
     * error text is not cleared here, but it is disabled until the attempt finishes or fails.
     */
    private void resetTextInputLayout() {
        tilEmail.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
        tilFirstName.setErrorEnabled(false);
        tilLastName.setErrorEnabled(false);
        input_phone.setEnabled(false);
    }

    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(ePattern);
        java.util.regex.Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one field error
     * shows at a time. The phone is only checked for being non-empty here; its format is checked
     * afterwards by `isPhoneNumberValid`.
     */
    private boolean checkValidate() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if (edtEmail.getText().toString().length() == 0) {
            tilEmail.setErrorEnabled(true);
            input_phone.setEnabled(true);
            tilEmail.setError(getString(R.string.email_required));
            return false;
        }
        if (!isValidEmailAddress(edtEmail.getText().toString().replaceAll("\\s", ""))) {
            tilEmail.setErrorEnabled(true);
            input_phone.setEnabled(true);
            tilEmail.setError(getString(R.string.emailValid_required));
            return false;

        }
        if (edtPassword.getText().toString().length() == 0) {
            tilPassword.setErrorEnabled(true);
            input_phone.setEnabled(true);
            tilPassword.setError(getString(R.string.password_required));
            // Hides the visibility icon while the password is empty. `onClick` shows it again once
            // validation passes.
            fsi_visibility.setVisibility(View.INVISIBLE);
            return false;
        }
        if (edtFirstName.length() < 1) {
            tilFirstName.setErrorEnabled(true);
            input_phone.setEnabled(true);
            tilFirstName.setError(getString(R.string.firstname_required));
            return false;
        }
        if (edtLastName.length() < 1) {
            tilLastName.setErrorEnabled(true);
            input_phone.setEnabled(true);
            tilLastName.setError(getString(R.string.lastname_required));
            return false;
        }
        if (edtPhone.length() == 0) {
            edtPhone.requestFocus();
            input_phone.setEnabled(true);
            input_phone.setError(getString(R.string.phone_required));
            return false;
        }

        return true;
    }

    /**
     * Records a completed-registration app event through `AppEventsLogger`, with the given
     * registration method as its parameter.
     */
    private void logCompleteRegistrationEvent(String method) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, method);
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
    }

    /**
     * Records a Firebase sign-up event with method "Email". It is skipped when analytics was not
     * set up because the activity was null in `onCreateView`.
     */
    private void logSignUpFirebaseEvent() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Email");
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
        }
    }
}
