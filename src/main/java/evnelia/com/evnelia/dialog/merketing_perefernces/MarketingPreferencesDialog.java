/*
 * Shows the customer's marketing opt-ins as switches and saves each change to the server. The
 * push-notification switch appears only when the company allows it. init loads the current flags
 * into the switches before attaching listeners. Each toggle copies the switch states into the
 * shared Customer and sends it through CustomerService on a background task. On success the
 * returned customer is stored as JSON under "customer" in the default SharedPreferences. Customer
 * and company come only from the two-argument constructor.
 */
package evnelia.com.evnelia.dialog.merketing_perefernces;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v2.CustomerService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;

public class MarketingPreferencesDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private MaterialToolbar frTitle;
    private ImageView imgBack;
    private LinearProgressIndicator mProgressBar;

    private Switch swEmail, swSMS, swNotification;
    private Customer customer;
    private Company company;

    public MarketingPreferencesDialog() {

    }

    /**
     * Keeps references to the given objects; updateCustomer changes this same customer in place. A
     * framework-recreated instance uses the empty constructor, which leaves both fields null.
     */
    public MarketingPreferencesDialog(Customer customer, Company company) {
        this.customer = customer;
        this.company = company;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_marketing_preferences, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = (MaterialToolbar) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        mProgressBar = (LinearProgressIndicator) view.findViewById(R.id.ao_linear_progress);
        // Starts hidden; it is shown only while an update request is running.
        mProgressBar.hide();

        swEmail = (Switch) view.findViewById(R.id.sw_email);
        swSMS = (Switch) view.findViewById(R.id.sw_sms_text_message);
        swNotification = (Switch) view.findViewById(R.id.sw_app_push_notification);

        imgBack.setOnClickListener(this);
        // The empty catch also covers a null customer or a null Boolean from a getter, which fails
        // on unboxing; either case leaves the switches at their layout default. Each ternary
        // yields the getter's own value.
        try {
            swEmail.setChecked(customer.getPromotionEmail() ? customer.getPromotionEmail() : false);
            swSMS.setChecked(customer.getPromotionSms() ? customer.getPromotionSms() : false);

        } catch (Exception e) {
        }

        // The push notification row is shown unless the company explicitly disables client push notifications
        if (company != null && company.isClientSendPushNotification() == false) {
            view.findViewById(R.id.ln_push_notification).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.ln_push_notification).setVisibility(View.VISIBLE);
            // With a null customer the push switch keeps its layout default.
            if (customer != null) {
                swNotification.setChecked(customer.getReceivePushNotification() ? customer.getReceivePushNotification() : false);
            }
        }


        // Listeners are attached after the initial setChecked calls, so loading the saved state
        // sends nothing. Each later toggle sends one complete save.
        swEmail.setOnCheckedChangeListener(((compoundButton, b) -> updateCustomer()));
        swSMS.setOnCheckedChangeListener(((compoundButton, b) -> updateCustomer()));
        swNotification.setOnCheckedChangeListener(((compoundButton, b) -> updateCustomer()));

    }

    private void updateCustomer() {
        // A null customer makes these setters throw into the empty catch; the null check below
        // then skips the push flag.
        try {
            customer.setPromotionEmail(swEmail.isChecked());
            customer.setPromotionSms(swSMS.isChecked());

        } catch (Exception e) {
        }
        // This mirrors the visibility rule in init, so a hidden push switch never overwrites the
        // customer's stored push setting.
        if (customer != null && (company == null || company.isClientSendPushNotification())) {
            customer.setReceivePushNotification(swNotification.isChecked());

        }
        mProgressBar.show();
        CustomerService customerService = new CustomerService();
        new AsyncTask<Void, Void, Customer>() {
            protected Customer doInBackground(Void... unused) {
                Customer c;
                try {
                    // The whole customer object is sent, so the email, SMS and push flags go
                    // together in one update.
                    c =customerService.updateCustomerProfile(customer);
                    return c;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            // On failure only the indicator is hidden; the switches and the in-memory customer
            // keep the toggled values.
            protected void onPostExecute(Customer c) {
                if (c != null) {
                    saveSharedPreferences(c);
                    mProgressBar.hide();
                } else {
                    mProgressBar.hide();
                }

            }
        }.execute();

    }


    /**
     * Stores the server's returned customer rather than the local one, as a Gson JSON string;
     * apply() writes to disk asynchronously.
     */
    private void saveSharedPreferences(Customer customer) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String jsonCustomer = gson.toJson(customer);
        editor.putString("customer", jsonCustomer);
        editor.apply();
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            dismiss();

        }
    }
}
