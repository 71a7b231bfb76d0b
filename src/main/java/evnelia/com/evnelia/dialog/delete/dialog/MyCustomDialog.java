/*
 * A two-step delete-account dialog. An instance with isEditText false asks for confirmation, and
 * its positive button opens a second instance with isEditText true as a child fragment. The second
 * instance collects a password and sends it with the customer id through CustomerService on an
 * AsyncTask. The returned status code chooses the outcome: 204 notifies the DeleteAccountListener
 * singleton and closes the dialogs, 422 or any other code shows a toast. The isEditText flag and
 * the customer survive recreation through the saved bundle, with the customer stored as Gson JSON.
 */
package evnelia.com.evnelia.dialog.delete.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v2.CustomerService;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.Objects;

import evnelia.com.evnelia.listener.DeleteAccountListener;

public class MyCustomDialog extends DialogFragment {

    /**
     * View references are bound in onCreateView and stay null until that runs.
     */
    private TextView tv_title, tv_desc,
            tv_button_negative, tv_button_positive;
    private EditText editText;
    private CardView  btn_positive, btn_negative;
    private RelativeLayout relativeLayout;
    private CircularProgressIndicator mProgressBar;
    /**
     * When false, the next tap on the eye icon shows the password as plain text; each tap flips
     * it.
     */
    private boolean isPressedVisibility = false;
    private ImageView alert_visibility;
    private TextInputLayout textInputLayoutPass;
    /**
     * Selects the step: false for the confirmation step, true for the password step. Set by the
     * constructors and restored in onCreate.
     */
    private boolean isEditText = false;
    /**
     * Passed on to the password step, where its id is sent with the password to deleteCustomer.
     */
    private Customer customer;

    /**
     * The framework recreates fragments through the no-argument constructor, so the fields then
     * come from the bundle read in onCreate.
     */
    public MyCustomDialog() {
    }

    public MyCustomDialog(Customer customer) {
        this.customer = customer;
    }
    public MyCustomDialog(boolean isEditText) {
        this.isEditText = isEditText;
    }

    public MyCustomDialog(boolean isEditText, Customer customer){
        this.isEditText = isEditText;
        this.customer=customer;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only on recreation, and holds the keys written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            isEditText = savedInstanceState.getBoolean("isEditText");
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
        }
        // The activity theme is switched while this dialog exists; onDestroy switches it back to
        // AppTheme.
        this.getActivity().setTheme(R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isEditText", isEditText);
        // The customer is stored as a JSON string because the bundle is given only a string here;
        // onCreate parses it back with the same key.
        outState.putString("customer", new Gson().toJson(customer));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_aler_dialog, container, false);
        editText = (EditText) view.findViewById(R.id.alert_edt_password);
        textInputLayoutPass = (TextInputLayout) view.findViewById(R.id.alert_text_input_password);
        tv_title = (TextView) view.findViewById(R.id.alert_tv_title);
        alert_visibility = (ImageView) view.findViewById(R.id.alert_visibility);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_input);
        btn_positive = (CardView) view.findViewById(R.id.btn_positive);
        btn_negative = (CardView) view.findViewById(R.id.btn_negative);
        mProgressBar = (CircularProgressIndicator) view.findViewById(R.id.linear_progress);
        tv_desc = (TextView) view.findViewById(R.id.alert_tv_desc);
        tv_button_negative = view.findViewById(R.id.tv_button_negative);
        tv_button_positive = view.findViewById(R.id.tv_button_positive);


        // Flips the field between plain text and masked password input, and swaps the icon to
        // match the new state.
        alert_visibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPressedVisibility){
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    alert_visibility.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility));
                    isPressedVisibility=true;
                }else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    alert_visibility.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off));
                    isPressedVisibility=false;
                }
            }
        });

        tv_title.setText(getContext().getResources().getString(R.string.delete_account));

        // The password step shows the input row with CANCEL/YES buttons; the confirmation step
        // keeps the row as laid out and shows NO/YES.
        if (isEditText){
            relativeLayout.setVisibility(View.VISIBLE);
            tv_desc.setText(getContext().getResources().getString(R.string.sub_delete_account));

            tv_button_negative.setText(getContext().getResources().getString(R.string.alert_cancel).toUpperCase());
            tv_button_positive.setText(getContext().getResources().getString(R.string.alert_yes).toUpperCase());

        }else {
            tv_desc.setText(getContext().getResources().getString(R.string.sub_title_delete_account));

            tv_button_negative.setText(getContext().getResources().getString(R.string.alert_no).toUpperCase());
            tv_button_positive.setText(getContext().getResources().getString(R.string.alert_yes).toUpperCase());
        }


        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The confirmation step deletes nothing. It opens the password step through this
                // fragment's child manager, passing the same customer, so this dialog remains
                // shown beneath it.
                if (!isEditText){
                    MyCustomDialog fragment = new MyCustomDialog(true, customer);
                    fragment.show(getChildFragmentManager(), "MyCustomDialog");
                }else {
                    // An empty password sends no request. Instead the input layout shows an error
                    // and the visibility icon is hidden.
                    if (editText.getText().toString().equals("")){
                        textInputLayoutPass.setErrorEnabled(true);
                        alert_visibility.setVisibility(View.INVISIBLE);
                        textInputLayoutPass.setError(getContext().getResources().getString( R.string.invalid_password));

                    }else {

                        deleteCustomer();

                    }
                }



            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this dialog; no request is made.
                dismiss();
            }
        });

        return view;
    }


    /**
     * Puts the button into a loading state, then runs the delete request off the main thread;
     * onPostExecute restores the button and reports the result.
     */
    private void deleteCustomer() {
        mProgressBar.show();
        // The progress indicator is driven straight to 100 with animation rather than tracking
        // real progress, and the button text is cleared so the indicator shows alone.
        mProgressBar.setProgressCompat(100, true);
        tv_button_positive.setText("");
        CustomerService customerService = new CustomerService();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {

                try {
                    // Returns the HTTP status code. Any exception is caught and turns into null,
                    // which onPostExecute treats as a generic error.
                    return customerService.deleteCustomer(editText.getText().toString(), customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Integer statusCode) {
                // isAdded is false once the dialog has been dismissed or detached, so no view or
                // context work is done, and only a successful deletion is passed to the listener.
                if (!isAdded()) {
                    // closed while sending: an account that was deleted still signs out
                    if (statusCode != null && statusCode == 204) {
                        DeleteAccountListener.getIntance().deleteAcount();
                    }
                    return;
                }

                // Whatever the code, the button is first restored: progress hidden and reset to 0,
                // and the text set back to YES.
                if (statusCode != null) {
                    mProgressBar.hide();
                    tv_button_positive.setText(getContext().getResources().getString(R.string.alert_yes).toUpperCase());
                    mProgressBar.setProgressCompat(0, true);

                    // 204: account deleted
                    if (statusCode==204){

                        Toast.makeText(getContext(), getResources().getString(R.string.deleted_account), Toast.LENGTH_LONG).show();

                        // Notifies the app-wide singleton listener that the account is gone.
                        DeleteAccountListener.getIntance().deleteAcount();

                        // Looks up a fragment tagged "MyCustomFragment" in the activity's manager
                        // and, if one exists, closes it as a DialogFragment before this dialog
                        // closes itself.
                        Fragment fragment =  getActivity().getSupportFragmentManager().findFragmentByTag("MyCustomFragment");

                        if (fragment  != null) {
                            DialogFragment df = (DialogFragment)fragment;
                            df.dismiss();
                        }

                        dismiss();



                    // 422: the account could not be deleted
                    }else if (statusCode == 422){
                        // With 422 the dialog stays open so the user can retry or cancel.
                        Toast.makeText(getContext(), getResources().getString(R.string.unable_delete_account), Toast.LENGTH_LONG).show();


                    }else {
                        // Any other code, for example 500, gets the generic error toast.
                        Toast.makeText(getContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    }


                } else {
                    // A null status means doInBackground threw; the button is reset the same way
                    // as for a received code.
                    mProgressBar.hide();
                    tv_button_positive.setText(getContext().getResources().getString(R.string.alert_yes).toUpperCase());
                    mProgressBar.setProgressCompat(0, true);
                    Toast.makeText(getContext(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns the activity to AppTheme, undoing the theme set in onCreate.
        Objects.requireNonNull(getActivity()).setTheme(R.style.AppTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window takes 85% of the screen width, e.g. 1080 px gives 918, and its height
        // wraps the content.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.85);
        int width_device = (int)(getResources().getDisplayMetrics().widthPixels);
        Objects.requireNonNull(getDialog()).getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


}
