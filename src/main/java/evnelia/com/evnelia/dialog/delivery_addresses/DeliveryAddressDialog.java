/*
 * Shows a full-screen dialog that lists a customer's delivery addresses and lets the user pick,
 * edit, add or delete them. The list first renders from the customer passed in. About 300 ms later
 * findAddressList fetches a fresh list on a background task and swaps in a new adapter, writing
 * the result to both this customer and the hosting activity's customer and saving it as JSON in
 * the default shared preferences. The inner adapter builds each row's text from the company's
 * address field rules, and its edit mode, toggled from the toolbar text, swaps each row's radio
 * button for a delete icon. A delete with status 204 triggers findAddresses, which reloads the
 * list into the existing adapter. A static list tracks live dialogs so other code can reach them,
 * for example to call addAddress.
 */
package evnelia.com.evnelia.dialog.delivery_addresses;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.api.v2.AddressService;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

@SuppressWarnings("deprecation")
public class DeliveryAddressDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Every dialog between onCreate and onDestroy or onDetach, whichever comes first, is in this
     * list. Removing an absent item is a no-op, so the two removals can both run without harm.
     */
    private static List<DeliveryAddressDialog> instances = new ArrayList<>();
    private Toolbar frTitle;
    private TextView adEditToolbar;
    private RelativeLayout layoutLoading;
    private LinearProgressIndicator mProgressBar;
    private ListView listView;
    private DeliveryAddressAdapter adapter;
    private CheckConnectInternet checkConnectInternet;
    private MainActivity activity;
    private TextView tv_add_address;
    private ImageView imgBack;
    private CardView btnAddNewAddress;
    private Customer customer;
    /**
     * True means edit mode is off and the toolbar offers "edit". False means rows show delete
     * icons. Each adapter receives the negation through editView.
     */
    private Boolean isPressedEdit = true;
    private Collection<Address> list = new ArrayList<>();
    /**
     * Passed to the adapter to choose which row widgets are visible. The table is in getView.
     */
    private Boolean radioVisibility = false;
    /**
     * Delays the first server fetch. It is cancelled on detach so the fetch cannot fire after the
     * dialog has left its activity.
     */
    private CountDownTimer orderCountDownTimer;

    public DeliveryAddressDialog(Customer customer, boolean radioVisibility) {
        this.customer = customer;
        this.radioVisibility = radioVisibility;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
        // Registers only after the style is set. The matching removals are in onDestroy and
        // onDetach.
        instances.add(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
        // Without this cancel, onFinish could still call findAddressList and touch views and an
        // activity that are gone.
        if (orderCountDownTimer != null) {
            orderCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Runs on every start, so the fade animation also applies when the dialog returns from
            // the background.
            getDialog().getWindow().setWindowAnimations(
                    R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the window title-less, transparent and full size, so the inflated layout draws its
        // own toolbar and background edge to edge.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        // Assumes the host is a MainActivity. The cast fails at runtime otherwise, and the
        // adapter, click handlers and preference saving all read its fields.
        activity = (MainActivity) getActivity();
        final View view = inflater.inflate(R.layout.dialog_delivery_address, container, false);
        frTitle = (Toolbar) view.findViewById(com.hbb20.R.id.title);
        adEditToolbar = (TextView) view.findViewById(R.id.ad_edit_toolbar);
        mProgressBar = (LinearProgressIndicator) view.findViewById(R.id.ao_linear_progress);
        listView = (ListView) view.findViewById(R.id.list_view);
        tv_add_address = view.findViewById(R.id.tv_add_address);
        tv_add_address = view.findViewById(R.id.tv_add_address);
        imgBack = view.findViewById(R.id.img_back);
        btnAddNewAddress = view.findViewById(R.id.btn_add_new_address);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);

        checkConnectInternet = new CheckConnectInternet(activity);

        imgBack.setOnClickListener(this);
        btnAddNewAddress.setOnClickListener(this);

        tv_add_address.setText(Util.capitalize(tv_add_address.getText().toString()));
        // If the view is recreated, a timer from the earlier view is stopped before a new one is
        // made, so only one delayed fetch is pending.
        if (orderCountDownTimer != null) {
            orderCountDownTimer.cancel();
        }

        // Shows the addresses the dialog was built with right away, before the server refresh
        // replaces them.
        adapter = new DeliveryAddressAdapter(customer.getAddresses());
        listView.setAdapter(adapter);
        adapter.isVisibilityRadio(radioVisibility);
        adEditToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two modes. Entering edit mode shows delete icons and
                // relabels the button "done", and a second tap reverses both.
                if (isPressedEdit) {
                    adapter.editView(true);
                    adEditToolbar.setText(getContext().getResources().getString(R.string.done));
                    isPressedEdit = false;
                } else {
                    adEditToolbar.setText(getContext().getResources().getString(R.string.edit));
                    adapter.editView(false);
                    isPressedEdit = true;
                }
            }

        });


        // The 300 ms total is shorter than the 1000 ms interval, so the work happens in onFinish.
        // The empty onTick carries no behaviour.
        orderCountDownTimer = new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                findAddressList();
            }
        };
        orderCountDownTimer.start();
        return view;
    }

    /**
     * Reloads the list from the service and rebuilds the adapter. On success, the view state, both
     * customer objects and the saved preferences all hold the same collection.
     */
    @SuppressLint("StaticFieldLeak")
    public void findAddressList() {
        mProgressBar.show();
        AddressService addressService = new AddressService();
        AsyncTask<Void, Void, Collection<Address>> task = new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... aVoid) {
                Collection<Address> addresses = null;
                try {
                    // Any exception leaves addresses null, which onPostExecute reports as a
                    // response error, so a failed call never clears the shown list.
                    addresses = addressService.findAddresses(0, 20, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                // Each branch hides the progress bar first, so the spinner stops whether or not
                // the fetch succeeded.
                if (addresses != null) {
                    mProgressBar.hide();
                    activity.customer.setAddresses(addresses);
                    customer.setAddresses(addresses);
                    saveSharedPreferences(customer);
                    adapter = new DeliveryAddressAdapter(addresses);
                    listView.setAdapter(adapter);
                    adapter.isVisibilityRadio(radioVisibility);
                    // A new adapter starts outside edit mode, so the current toolbar mode is
                    // reapplied. If the user entered edit mode before the fetch returned, the rows
                    // keep their delete icons.
                    adapter.editView(!isPressedEdit);
                } else {
                    mProgressBar.hide();
                    Toast.makeText(requireContext(), getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }


    @Override
    public void onClick(View view) {
        // The back icon closes the dialog. The add button clears any address left on the activity
        // and marks the activity for adding rather than editing before it opens the form.
        if (view == imgBack) {
            dismiss();
        } else if (view == btnAddNewAddress) {
            activity.address = null;
            activity.edit = "";
            activity.addNewAddress = "add";
            activity.openAddNewAddress();
        }
    }

    /**
     * Adapts an address collection to list rows. Position-based access goes through toArray, so
     * row order is the collection's iteration order. The row click handlers index
     * customer.getAddresses() by the same position, which matches only while both collections hold
     * the same order, as each refresh path sets them together.
     */
    private class DeliveryAddressAdapter extends BaseAdapter {
        private Collection<Address> addresses;
        /**
         * True while the dialog is in edit mode. It hides the radio and shows the delete icon, and
         * row clicks are ignored.
         */
        private Boolean visibility = false;
        private Boolean radioVisibility = false;


        public DeliveryAddressAdapter(Collection<Address> addresses) {
            this.addresses = addresses;
        }

        @Override
        public int getCount() {
            // A null collection yields an empty list instead of a crash.
            return (addresses == null) ? 0 : addresses.size();
        }

        @Override
        public Address getItem(int i) {
            // Builds a fresh array on every call, so each lookup costs time linear in the list
            // size.
            return (Address) addresses.toArray()[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Copies the elements into a new LinkedList, so later changes to the caller's collection
         * object do not alter the rows until the next update.
         */
        public void updateAddressList(Collection<Address> addresses) {
            this.addresses = new LinkedList<>();
            this.addresses.addAll(addresses);
            notifyDataSetChanged();
            notifyDataSetChanged();
        }

        /**
         * Rebinds every visible row so the delete icon and radio visibility follow the new mode.
         */
        public void editView(Boolean visibility) {
            this.visibility = visibility;
            notifyDataSetChanged();
            notifyDataSetChanged();
        }

        public void isVisibilityRadio(Boolean visibility) {
            this.radioVisibility = visibility;
            notifyDataSetChanged();
        }

        /**
         * Binds one row. It reuses the holder when a recycled view is passed, joins the address
         * text from the company's field rules, sets widget visibility from the two mode flags, and
         * attaches fresh click listeners that capture this position.
         */
        @SuppressLint({"ViewHolder", "SetTextI18n", "StringFormatMatches"})
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_delivery_address, parent, false);
                holder = new ViewHolder();
                holder.lnContainer = convertView.findViewById(R.id.ln_container);
                holder.item_relative = convertView.findViewById(R.id.item_relative);
                holder.view_check_visibility = convertView.findViewById(R.id.view_check_visibility);
                holder.tvName = convertView.findViewById(R.id.tv_address_name);
                holder.tvPostCode = convertView.findViewById(R.id.tv_post_code);
                holder.item_tv_radio = convertView.findViewById(R.id.item_tv_radio);
                holder.imgDelete = convertView.findViewById(R.id.img_delete_address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RelativeLayout item_relative = holder.item_relative;
            TextView view_check_visibility = holder.view_check_visibility;
            TextView tvName = holder.tvName;
            TextView tvPostCode = holder.tvPostCode;
            RadioButton item_tv_radio = holder.item_tv_radio;
            ImageView imgDelete = holder.imgDelete;
            String address = "", zip = "";

            Collection<AddressFieldRule> addressFields = activity.company
                    .getAddressFieldRules();
            for (int i = 0; i < addressFields.size(); i++) {
                AddressFieldRule addressFieldRule = (AddressFieldRule) addressFields.toArray()[i];
                if (addressFieldRule.isDisplay()) {
                    for (AddressField addressField : getItem(position).getAddressFields()) {
                        // Field names match case-insensitively, so a rule named Street matches a
                        // field named street.
                        if (addressField.getFieldName().toLowerCase().equals(addressFieldRule.getFieldName().toLowerCase())) {
                            if (addressField.getFieldValue() != null && !addressField.getFieldValue().equals("")) {
                                if (i == 0 || i == 1) {
                                    if (zip.equals("")) {
                                        zip = addressField.getFieldValue();
                                    } else {
                                        zip += ", " + addressField.getFieldValue();
                                    }
                                } else {
                                    if (address.equals("")) {
                                        address = addressField.getFieldValue();
                                    } else {
                                        address += ", " + addressField.getFieldValue();
                                    }
                                }
                            }
                            // only the first field matching the rule is used
                            break;
                        }
                    }
                }
            }
            // With radios enabled, the check view is always hidden. With radios disabled, it shows
            // only outside edit mode. In both cases edit mode shows the delete icon in place of
            // the radio.
            if (radioVisibility) {
                view_check_visibility.setVisibility(View.GONE);
                if (visibility) {//delete
                    imgDelete.setVisibility(View.VISIBLE);
                    item_tv_radio.setVisibility(View.GONE);
                } else {//edit
                    imgDelete.setVisibility(View.GONE);
                    item_tv_radio.setVisibility(View.VISIBLE);
                }
            } else {
                view_check_visibility.setVisibility(View.VISIBLE);
                if (visibility) {//delete
                    imgDelete.setVisibility(View.VISIBLE);
                    item_tv_radio.setVisibility(View.GONE);
                    view_check_visibility.setVisibility(View.GONE);
                } else {//edit
                    imgDelete.setVisibility(View.GONE);
                    item_tv_radio.setVisibility(View.VISIBLE);
                }
            }
            if (!address.equals("")) {
                tvName.setVisibility(View.VISIBLE);
                // Replaces every occurrence of the English words Home, Apartment and Office,
                // anywhere in the joined text, with localized strings.
                tvName.setText(address.replace("Home", getResources().getString(R.string.home)).replace("Apartment", getResources().getString(R.string.apartment)).replace("Office", getResources().getString(R.string.office)));
            } else {
                tvName.setVisibility(View.GONE);
            }
            // A line with no non-empty matching fields is hidden instead of left blank.
            if (!zip.equals("")) {
                tvPostCode.setVisibility(View.VISIBLE);
                tvPostCode.setText(zip);
            } else {
                tvPostCode.setVisibility(View.GONE);
            }

            // Ignored in edit mode. Otherwise the branch choice is as follows. If the company's
            // delivery zone type is none of the four listed, or workflow settings exist and the
            // map service is zipcode2_no_geo, the address opens in an EditAddressDialog. Any other
            // case hands the address to the activity's add-address screen in edit mode.
            item_relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!visibility) {
                        if (!activity.company.getDeliveryZoneType().equals("CITYPOLYGON") &&
                                !activity.company.getDeliveryZoneType().equals("POLYGON") &&
                                !activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") &&
                                !activity.company.getDeliveryZoneType().equals("RADIUS_MILES") ||
                                activity.company.getWorkFlowSettings() != null &&
                                        activity.storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo") &&
                                        !activity.storeSearchMapService.equalsIgnoreCase("zipcode_no_geo")) {
                            new EditAddressDialog((Address) customer.getAddresses().toArray()[position]).show(activity.getSupportFragmentManager(), "");
                            // Keeps the list disabled for two seconds after the edit dialog is
                            // shown, so taps on other rows are ignored during that time.
                            listView.setEnabled(false);
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setEnabled(true);
                                }
                            }, 2000);
                        } else {
                            activity.address = (Address) customer.getAddresses().toArray()[position];
                            activity.edit = "edit";
                            activity.openAddNewAddress();
                        }
                    }
                }
            });

            // Uses the same branching as a row tap, so selecting the radio button behaves like
            // tapping the row.
            item_tv_radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!visibility) {
                        if (!activity.company.getDeliveryZoneType().equals("CITYPOLYGON") &&
                                !activity.company.getDeliveryZoneType().equals("POLYGON") &&
                                !activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") &&
                                !activity.company.getDeliveryZoneType().equals("RADIUS_MILES") ||
                                activity.company.getWorkFlowSettings() != null &&
                                        activity.storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo") &&
                                        !activity.storeSearchMapService.equalsIgnoreCase("zipcode_no_geo")) {
                            new EditAddressDialog((Address) customer.getAddresses().toArray()[position]).show(activity.getSupportFragmentManager(), "");
                            listView.setEnabled(false);
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setEnabled(true);
                                }
                            }, 2000);
                        } else {
                            activity.address = (Address) customer.getAddresses().toArray()[position];
                            activity.edit = "edit";
                            activity.openAddNewAddress();
                        }
                    }
                }
            });
            // Deletes only after confirmation. The dialog cannot be dismissed by back or an
            // outside tap, so the user must answer yes or no.
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(activity).setMessage(
                            getResources().getString(R.string.delete_address))
                            .setCancelable(false)
                            .setPositiveButton(
                                    getContext().getResources().getText(R.string.alert_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Uses the adapter's own item at this position, not
                                            // the customer's list, to choose the address to
                                            // delete.
                                            deleteAddress(getItem(position));
                                        }
                                    })
                            .setNegativeButton(
                                    getContext().getResources().getText(R.string.alert_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).create().show();

                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView imgDelete;
            RelativeLayout item_relative;
            RadioButton item_tv_radio;
            CardView lnContainer;
            TextView tvName;
            TextView tvPostCode;
            TextView view_check_visibility;
        }
    }


    /**
     * Pulls the activity customer's current addresses into this dialog's customer and adapter. It
     * must be called only after onCreateView has created the adapter.
     */
    public void addAddress() {
        Collection<Address> addresses = activity.customer.getAddresses();
        customer.setAddresses(addresses);
        adapter.updateAddressList(addresses);
    }

    public static List<DeliveryAddressDialog> getInstances() {
        return instances;
    }

    /**
     * Deletes one address by id. Only status 204 counts as success and leads to a reload, which
     * also hides the progress bar. Any other status shows a delete error, and a null status,
     * meaning an exception, shows a response error.
     */
    @SuppressLint("StaticFieldLeak")
    private void deleteAddress(final Address item) {
        mProgressBar.show();
        AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                Integer status = null;
                try {
                    status = addressService.deleteAddressByID(item.getId());
                } catch (Exception e) {
                    e.printStackTrace();

                }
                return status;
            }

            @Override
            protected void onPostExecute(Integer status) {
                if (status != null) {
                    if (status == 204) {
                        findAddresses();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.alert_delete_error), Toast.LENGTH_LONG).show();
                        mProgressBar.hide();
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    mProgressBar.hide();
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void findAddresses() {
        AddressService addressService = new AddressService();
        AsyncTask<Void, Void, Collection<Address>> task = new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... aVoid) {
                Collection<Address> addresses = null;
                try {
                    // Uses the activity's customer id here, while findAddressList uses the
                    // dialog's own customer.
                    addresses = addressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                if (addresses != null) {
                    activity.customer.setAddresses(addresses);
                    customer.setAddresses(addresses);
                    adapter.updateAddressList(addresses);
                    saveSharedPreferences(customer);
                    Toast.makeText(activity, getResources().getString(R.string.alert_deleted),
                            Toast.LENGTH_LONG).show();
                    mProgressBar.hide();
                } else {
                    mProgressBar.hide();
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.execute();
    }

    /**
     * Serializes the whole customer with Gson under the key customer in the default preferences.
     * apply writes to disk asynchronously without blocking the UI thread.
     */
    private void saveSharedPreferences(Customer customer) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String str = gson.toJson(customer);
        editor.putString("customer", str);
        editor.apply();
    }
}
