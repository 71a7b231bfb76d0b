/*
 * Lists the customer's saved delivery addresses in a full-screen dialog and lets the user pick,
 * add, edit or delete one. Picking a row reports its position through ChooseAddressListener and
 * closes the dialog, while adding and some edits hand over to MainActivity by setting its static
 * fields before calling it. Deleting calls AddressService in a background task, then reloads the
 * addresses, stores them on the customer and in shared preferences, shifts the selected position
 * and refreshes the list. The dialog and its inner adapter share the addresses collection and
 * positionSelect, which the adapter reads on every bind, and the host activity must be
 * MainActivity.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.api.v2.AddressService;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.delivery_addresses.EditAddressDialog;
import evnelia.com.evnelia.listener.ChooseAddressListener;

public class AddressBookDialog extends DialogFragment implements
        OnClickListener {

    private ListView listView;
    private AddressBookAdapter adapter;
    private ImageView tvBack;
    private TextView tvAddNewAddress;
    /**
     * Source of the rows, indexed by iteration order; replaced by the reloaded collection after a
     * deletion.
     */
    private Collection<Address> addresses;
    /**
     * Index of the address currently chosen for the order; its row is shown checked, and it is
     * shifted after a deletion so it keeps pointing at a valid row.
     */
    private int positionSelect;
    private MainActivity activity;
    /**
     * Kept as a field because it stays on screen across both the delete call and the reload, and
     * whichever step finishes last cancels it.
     */
    private ProgressDialog mProgressBar;

    public AddressBookDialog() {
    }

    /**
     * The no-argument constructor leaves addresses null, which getCount treats as an empty list.
     */
    public AddressBookDialog(Collection<Address> addresses, int positionSelect) {
        this.addresses = addresses;
        this.positionSelect = positionSelect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requestWindowFeature has to run before the dialog's content is set, which happens after
        // onCreateView returns, so the window is configured here.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The cast requires a MainActivity host, whose company, customer and navigation methods
        // the adapter and click handlers use.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_address_book, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new AddressBookAdapter();
        listView.setAdapter(adapter);
        tvAddNewAddress = (TextView) view.findViewById(R.id.tv_add_new_address);
        tvAddNewAddress.setOnClickListener(this);

        setListViewHeightBasedOnItems(listView);

        return view;
    }

    /**
     * Sizes the list to fit every row so it does not scroll by itself: each row is built through
     * the adapter with no recycled view, measured, and its height plus vertical padding summed,
     * then one divider is added per gap. For example, three 100 px rows with no padding and 2 px
     * dividers give 300 + 2 * 2 = 304 px.
     */
    private void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Zero for both specs means UNSPECIFIED, so each row reports its natural height
                // whatever the list's width is.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight() + item.getPaddingBottom() + item.getPaddingTop();
            }


            // Get total height of all item dividers.
            int dividerHeight = listView.getDividerHeight();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + (dividerHeight * (numberOfItems - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog closes first; then the static address is cleared and the mode flag set to
        // "add" so that the screen MainActivity opens starts empty.
        if (view == tvAddNewAddress) {
            dismiss();
            MainActivity.address = null;
            MainActivity.addNewAddress = "add";
            activity.openAddNewAddress();
        }
    }

    /**
     * mSelectedRB and mSelectedPosition record the radio and row last tapped in this adapter,
     * separate from the positionSelect the dialog was opened with.
     */
    public class AddressBookAdapter extends BaseAdapter {
        private RadioButton mSelectedRB;
        private int mSelectedPosition = -1;

        @Override
        public int getCount() {
            return addresses == null ? 0 : addresses.size();
        }

        @Override
        public Address getItem(int position) {
            // Copies the collection to an array on every call, so a position is an index in
            // iteration order and each lookup costs time linear in the list size.
            return (Address) addresses.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_address, parent, false);

                // matching controls
                holder.lnContainer = convertView.findViewById(R.id.ln_container);
                holder.radio = convertView.findViewById(com.hbb20.R.id.radio);
                holder.tvName = convertView.findViewById(R.id.tv_address_name);
                holder.tvPostCode = convertView.findViewById(R.id.tv_post_code);
                holder.imgDelete = convertView.findViewById(R.id.img_delete_address);
                holder.imgEdit = convertView.findViewById(R.id.img_edit_address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Recycled rows may carry an old checked state; the block further down sets the state
            // both ways for every bind.
            if (position == positionSelect) {
                holder.radio.setChecked(true);
            }

            if (addresses.size() > 0) {
                getItem(position);

                // Builds two lines from the company's address field rules. Rule indexes 0 and 1
                // feed strAddress and later rules feed strName, for displayed rules only, matching
                // field names case-insensitively and skipping empty values. For example, rules
                // street, zip, label with values "Main St", "1234", "Home" give strAddress "Main
                // St, 1234" and strName "Home".
                Collection<AddressFieldRule> fields = activity.company.getAddressFieldRules();
                String strName = "";
                String strAddress = "";
                for (int i = 0; i < fields.size(); i++) {
                    // assign data from address field rule to compare
                    AddressFieldRule f = (AddressFieldRule) fields.toArray()[i];
                    if (f.isDisplay() == true) {
                        for (AddressField af : getItem(position).getAddressFields()) {
                            if (af.getFieldName().toLowerCase().equals(f.getFieldName().toLowerCase())) {
                                if (af.getFieldValue() != null
                                        && !af.getFieldValue().equals("")) {
                                    if (i == 0 || i == 1) {
                                        if (strAddress.equals("")) {
                                            strAddress = af.getFieldValue();
                                        } else {
                                            strAddress += ", " + af.getFieldValue();
                                        }
                                    } else {
                                        if (strName.equals("")) {
                                            strName = af.getFieldValue();
                                        } else {
                                            strName += ", " + af.getFieldValue();
                                        }
                                    }
                                }
                                // Stops at the first field whose name matches this rule, even when
                                // its value was empty and nothing was appended.
                                break;
                            }
                        }
                    }
                }

                if (!strName.equals("")) {
                    holder.tvName.setVisibility(View.VISIBLE);
                    // Swaps every occurrence of these English labels inside the name for the
                    // localized strings.
                    holder.tvName.setText(strName.replace("Home", getResources().getString(R.string.home))
                            .replace("Apartment", getResources().getString(R.string.apartment))
                            .replace("Office", getResources().getString(R.string.office)));
                } else {
                    holder.tvName.setVisibility(View.GONE);
                }

                if (!strAddress.equals("")) {
                    holder.tvPostCode.setVisibility(View.VISIBLE);
                    holder.tvPostCode.setText(strAddress);
                } else {
                    holder.tvPostCode.setVisibility(View.GONE);
                }
            }

            // A tap on the radio unchecks the radio tapped earlier in another row, records this
            // one, reports the position and closes the dialog.
            holder.radio.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(position != mSelectedPosition && mSelectedRB != null){
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;
                    mSelectedRB = (RadioButton) view;

                    ChooseAddressListener.getIntance().chooseAddress(position);
                    dismiss();
                }
            });

            // Same handling for a tap anywhere on the row, except that the tapped RadioButton is
            // not recorded.
            holder.lnContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(position != mSelectedPosition && mSelectedRB != null){
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;

                    ChooseAddressListener.getIntance().chooseAddress(position);
                    dismiss();
                }
            });

            // A row is checked when it is either the last tapped row or the initial selection;
            // mSelectedRB is repointed at this row's current radio so that a later tap unchecks
            // the widget actually on screen.
            if(mSelectedPosition != position && position != positionSelect){
                holder.radio.setChecked(false);
            } else{
                holder.radio.setChecked(true);
                if(mSelectedRB != null && holder.radio != mSelectedRB){
                    mSelectedRB = holder.radio;
                }
            }

            holder.imgDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getResources().getString(R.string.delete_address));
                    builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Uses the position captured when the row was bound, which
                                    // deleteAddress also needs to shift positionSelect.
                                    deleteAddress(getItem(position), position);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            holder.imgEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows in a polygon or radius delivery zone open MainActivity's
                    // confirm-address screen when there are no workflow settings or the map
                    // service check passes; all other cases edit in an EditAddressDialog.
                    if ((activity.company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                            activity.company.getDeliveryZoneType().equals("POLYGON") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_MILES"))
                            && (activity.company.getWorkFlowSettings() == null ||
                            !activity.storeSearchMapService.equalsIgnoreCase("zipcode2_no_geo") ||
                            activity.storeSearchMapService.equalsIgnoreCase("zipcode_no_geo"))) {
                        // openConfirmAddress takes no arguments, so the selection, checkout flag,
                        // this adapter (so that screen can refresh this list) and the address
                        // travel through MainActivity's static fields.
                        MainActivity.positionSelect = positionSelect;
                        MainActivity.isCheckout = true;
                        MainActivity.addressBookAdapter = adapter;
                        MainActivity.address = getItem(position);
                        MainActivity.edit = "edit";
                        activity.openConfirmAddress();
                    } else {
                        // Gets the same adapter and positionSelect so the edit dialog can act on
                        // this list.
                        EditAddressDialog dialog = new EditAddressDialog(getItem(position), adapter, positionSelect, true);
                        dialog.show(activity.getSupportFragmentManager(), "");
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            LinearLayout lnContainer;
            RadioButton radio;
            TextView tvName;
            TextView tvPostCode;
            ImageView imgDelete;
            ImageView imgEdit;
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then deletes on a background thread. A
     * status of 204 hands over to findAddresses, which cancels the progress dialog when it is
     * done. Any other status, or null when the call threw, shows an error toast and cancels it at
     * once.
     */
    private void deleteAddress(final Address address, final int position) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_delete));
        mProgressBar.show();

        final AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    return addressService.deleteAddressByID(address.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer status) {
                if (status != null) {
                    if (status == 204) {
                        findAddresses(position);
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.alert_delete_error)
                                , Toast.LENGTH_LONG).show();
                        mProgressBar.cancel();
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error)
                            , Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    // region find addresses

    private void findAddresses(final int position) {
        // Reloads the customer's addresses off the main thread after a deletion, passing 0 and 20
        // to the service; a null result, from an exception or from the service, is reported as a
        // response error.
        final AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, java.util.Collection<Address>>() {

            @Override
            protected java.util.Collection<Address> doInBackground(Void... params) {
                try {
                    return addressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(java.util.Collection<Address> addresses) {
                if (addresses != null) {
                    AddressBookDialog.this.addresses = addresses;
                    // The reloaded list is stored on the in-memory customer and written to
                    // preferences so both match the server after the deletion.
                    activity.customer.setAddresses(addresses);
                    saveSharedPreferences(activity.customer);

                    // Keeps the selection on the same address where possible: with selection 3,
                    // deleting row 1 gives 2, deleting row 3 resets it to 0, and deleting row 5
                    // leaves it at 3. The listener is told the result in every case.
                    if (position == positionSelect) {
                        positionSelect = 0;
                    } else if (position < positionSelect) {
                        positionSelect = positionSelect - 1;
                    }
                    ChooseAddressListener.getIntance().chooseAddress(positionSelect);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(activity, getResources().getString(R.string.alert_deleted)
                            , Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.response_error),
                            Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }
    // endregion

    private void saveSharedPreferences(Customer customer) {
        // Serializes the whole Customer with Gson under the key "customer"; commit writes
        // synchronously on the calling thread, here the main thread from onPostExecute.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        editor.putString("customer", json);
        editor.commit();
    }
}
