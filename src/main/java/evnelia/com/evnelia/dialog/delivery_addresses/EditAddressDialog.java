package evnelia.com.evnelia.dialog.delivery_addresses;

import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.Success;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.api.v2.AddressService;
import com.selnenix.core.service.api.v2.PostCodeAnywhereService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.dialog.AddressBookDialog;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.listener.ChooseAddressListener;
import evnelia.com.evnelia.listener.EditAddressListener;
import evnelia.com.evnelia.util.Util;

/**
 * Handles its own clicks; onClick tells the back button, submit button, city and area labels and
 * address-type row apart by comparing view references.
 */
public class EditAddressDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Shared by every instance: each dialog adds itself in onCreate and removes itself in
     * onDestroy or onDetach, and getInstances exposes the list. It is a plain ArrayList changed
     * only from these lifecycle callbacks.
     */
    private static List<EditAddressDialog> instances = new ArrayList<EditAddressDialog>();
    /**
     * Assigned in onCreateView by casting the host activity, so the host must be a MainActivity or
     * the cast throws ClassCastException.
     */
    private MainActivity activity;
    private MaterialToolbar frTitle;
    private TextView tvTitle, tv_title_btn;
    private TextInputLayout tilAddressLine1, tilAddressLine2, tilPostCode, tilStreet, tilBuildingName, tilFloor, tilNo,
            tilCoordinates, tilDirection;
    private EditText edtAddressLine1, edtAddressLine2, edtPostcode, edtStreet, edtBuildingName, edtFloor, edtNo,
            edtDirection, edtCoordinates;
    private CircularProgressIndicator mProgressBar;
    private ImageView imgBack;
    private RelativeLayout lnAddress, lnZipcode;
    private Spinner spinAddressType;
    private CardView btnSubmit;
    private Address address;
    private LatLng latLng;
    /**
     * Copied from the company in setUI. "CITYAREA" selects the city/area branch in setData and
     * updateAddress, and every other value takes the postcode branch.
     */
    private String deliveryZoneType = "";
    private LinearLayout lnCityArea, lnCountry9, lnAddressType;
    private TextView tvCity, tvArea, tvAddressType;
    /**
     * Fallback city and area text read from the stored fields; updateAddress uses it only while no
     * City or Area object has been picked.
     */
    private String strCity = "";
    private String strArea = "";
    /**
     * Set only through setCity and setArea; setCity also resets area to null, so an area always
     * belongs to the current city.
     */
    private City city;
    private Area area;
    /**
     * When true, a successful reload refreshes adapter and selects positionSelect through
     * ChooseAddressListener; otherwise EditAddressListener is told of the edit.
     */
    private boolean isCheckout = false;
    private int positionSelect = 0;
    private String[] strAddressTypes = {"Apartment", "Home", "Office"};
    private String addressType = "";
    private String addressTypeFirst = "";
    private AddressBookDialog.AddressBookAdapter adapter;
    private boolean fromMap;

    public EditAddressDialog(Address address) {
        this.address = address;
    }

    public EditAddressDialog(Address address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public EditAddressDialog(Address address, LatLng latLng, boolean fromMap) {
        this.address = address;
        this.latLng = latLng;
        this.fromMap = fromMap;
    }

    /**
     * Checkout constructors: when isCheckout is true the adapter must not be null, because
     * findAddresses calls notifyDataSetChanged on it after saving.
     */
    public EditAddressDialog(Address address, AddressBookDialog.AddressBookAdapter adapter, int positionSelect, boolean isCheckout) {
        this.address = address;
        this.adapter = adapter;
        this.isCheckout = isCheckout;
        this.positionSelect = positionSelect;
    }

    public EditAddressDialog(Address address, AddressBookDialog.AddressBookAdapter adapter, int positionSelect, boolean isCheckout, LatLng latLng) {
        this.address = address;
        this.adapter = adapter;
        this.isCheckout = isCheckout;
        this.positionSelect = positionSelect;
        this.latLng = latLng;
    }

    public EditAddressDialog(Address address, AddressBookDialog.AddressBookAdapter adapter, int positionSelect, boolean isCheckout, LatLng latLng, boolean fromMap) {
        this.address = address;
        this.adapter = adapter;
        this.isCheckout = isCheckout;
        this.positionSelect = positionSelect;
        this.latLng = latLng;
        this.fromMap = fromMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
        // Registers this dialog in the shared static list as soon as it is created.
        getInstances().add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // List.remove returns without change when the dialog is already gone, so removing in both
        // onDestroy and onDetach does no harm.
        getInstances().remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getInstances().remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the window
        // animation is only set when a dialog window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setUI, which reads the company from this activity reference.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_add_new_address, container, false);

        frTitle = view.findViewById(R.id.fr_title);
        mProgressBar = view.findViewById(R.id.au_linear_progress);
        // Kept hidden until a save or postcode check starts; it then stands in for the blanked
        // submit label.
        mProgressBar.hide();

        tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.edit_address));

        lnZipcode = view.findViewById(R.id.ln_zipcode);
        lnCityArea = view.findViewById(R.id.ln_city_area);
        lnAddress = view.findViewById(R.id.ln_container_address);

        lnCountry9 = view.findViewById(R.id.ln_country9);
        lnAddressType = view.findViewById(R.id.ln_address_type);

        tilAddressLine1 = view.findViewById(R.id.text_input_address_line1);
        tilAddressLine2 = view.findViewById(R.id.text_input_address_line2);
        tilPostCode = view.findViewById(R.id.text_input_post_code);

        edtAddressLine1 = view.findViewById(R.id.edt_address_line1);
        edtAddressLine2 = view.findViewById(R.id.edt_address_line2);
        edtPostcode = view.findViewById(R.id.edt_post_code);

        tilStreet = view.findViewById(R.id.text_input_street);
        tilBuildingName = view.findViewById(R.id.text_input_building_name);
        tilFloor = view.findViewById(R.id.text_input_floor);
        tilNo = view.findViewById(R.id.text_input_no);
        tilDirection = view.findViewById(R.id.text_input_directions);
        tilCoordinates = view.findViewById(R.id.text_input_coordinates);

        edtPostcode = view.findViewById(R.id.edt_post_code);
        tv_title_btn = view.findViewById(R.id.tv_title_btn);
        spinAddressType = view.findViewById(R.id.spin_address_type);

        tvAddressType = view.findViewById(R.id.edt_address_type);
        edtStreet = view.findViewById(R.id.edt_street);
        edtBuildingName = view.findViewById(R.id.edt_building_name);
        edtFloor = view.findViewById(R.id.edt_floor);
        edtNo = view.findViewById(R.id.edt_no);
        edtDirection = view.findViewById(R.id.edt_directions);
        edtCoordinates = view.findViewById(R.id.edt_coordinates);

        tvCity = view.findViewById(R.id.tv_city);
        tvArea = view.findViewById(R.id.tv_area);
        imgBack = view.findViewById(R.id.img_back);
        btnSubmit = view.findViewById(R.id.btn_submit);
        tv_title_btn.setText(getResources().getString(R.string.update_address));

        // setUI runs at once, but setData waits about 300 ms in onFinish. setData reads the
        // zipcode row visibility that setUI has already set, so that order matters. onTick does
        // nothing.
        setUI();
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setData();
            }
        }.start();

        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        tvArea.setOnClickListener(this);
        lnAddressType.setOnClickListener(this);
        return view;
    }

    private void setUI() {
        Company company = activity.company;
        deliveryZoneType = company.getDeliveryZoneType();

        // CITYAREA companies use the city and area pickers. The postcode row stays hidden unless
        // one of the company's address field rules is named "postCode", in which case it is shown
        // alongside them.
        if (deliveryZoneType.equals("CITYAREA")) {
            lnCityArea.setVisibility(View.VISIBLE);
            lnZipcode.setVisibility(View.GONE);
            lnAddress.setVisibility(View.VISIBLE);
            lnCountry9.setVisibility(View.GONE);

            List<AddressFieldRule> addressFieldRules = company.getAddressFieldRules();
            for (AddressFieldRule addressFieldRule : addressFieldRules) {
                if (addressFieldRule.getFieldName().equals("postCode")) {
                    lnZipcode.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else {
            lnCityArea.setVisibility(View.GONE);
            lnZipcode.setVisibility(View.VISIBLE);
            // For polygon and radius zone types the postcode is locked. setData unlocks it again
            // when it ends up empty, so the user can type one in.
            if (company.getDeliveryZoneType().equals("CITYPOLYGON") || company.getDeliveryZoneType().equals("POLYGON")
                    || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                edtPostcode.setEnabled(false);
            } else {
                edtPostcode.setEnabled(true);
            }
        }
    }

    private void setData() {
        Collection<AddressField> addressFields = address.getAddressFields();
        for (AddressField addressField : addressFields) {
            // A coordinates value such as "51.5,-0.12" splits into LatLng(51.5, -0.12). A LatLng
            // passed to the constructor takes precedence, and a value that fails to parse leaves
            // latLng null.
            if (addressField.getFieldName().equals("coordinates")) {
                edtCoordinates.setText(addressField.getFieldValue());
                try {
                    if (latLng == null)
                        latLng = new LatLng(Double.parseDouble(addressField.getFieldValue().split(",")[0]), Double.parseDouble(addressField.getFieldValue().split(",")[1]));
                } catch (Exception e) {
                }
                // Only the first field named "coordinates" is used.
                break;
            }
        }

        if (deliveryZoneType.equals("CITYAREA")) {
            // Needs at least two fields, or toArray indexing throws
            // ArrayIndexOutOfBoundsException.
            AddressField addressLine1 = (AddressField) addressFields.toArray()[0];
            AddressField addressLine2 = (AddressField) addressFields.toArray()[1];
            // These start as empty fields with null values, which the checks below turn into the
            // "select" prompts. They stay empty unless index 2 is named "city" and index 3 is
            // named "area". The variable named zipcode holds the city here.
            AddressField zipcode = new AddressField();
            AddressField area1 = new AddressField();
            if (addressFields.size() > 2) {
                zipcode = (AddressField) addressFields.toArray()[2];
                if (!zipcode.getFieldName().equals("city")) {
                    zipcode = new AddressField();
                }
            }

            if (addressFields.size() > 3) {
                area1 = (AddressField) addressFields.toArray()[3];
                if (!area1.getFieldName().equals("area")) {
                    area1 = new AddressField();
                }
            }
            if (latLng != null) {
                edtAddressLine1.setText(Util.getCompleteAddressString(activity, latLng.latitude, latLng.longitude));
            } else

                edtAddressLine1.setText(addressLine1.getFieldValue());
            edtAddressLine2.setText(addressLine2.getFieldValue());
            tvCity.setText(zipcode.getFieldValue());
            tvArea.setText(area1.getFieldValue());
            strCity = zipcode.getFieldValue() != null ? zipcode.getFieldValue() : "";
            strArea = area1.getFieldValue() != null ? area1.getFieldValue() : "";
            tvCity.setTextColor(activity.getResources().getColor(R.color.black));
            tvArea.setTextColor(activity.getResources().getColor(R.color.black));

            // These branches decide the final city and area text, colour and fallback strings,
            // overriding the plain assignments above. A null value shows the select_city or
            // select_area prompt in the namememotos colour and clears the fallback string.
            if (zipcode.getFieldValue() != null) {
                tvCity.setText(zipcode.getFieldValue());
                strCity = zipcode.getFieldValue();
                tvCity.setTextColor(activity.getResources().getColor(R.color.black));
            } else {
                tvCity.setText(activity.getResources().getString(R.string.select_city));
                strCity = "";
                tvCity.setTextColor(activity.getResources().getColor(R.color.namememotos));
            }
            if (area1.getFieldValue() != null) {
                tvArea.setText(area1.getFieldValue());
                strArea = area1.getFieldValue();
                tvArea.setTextColor(activity.getResources().getColor(R.color.black));
            } else {
                tvArea.setText(activity.getResources().getString(R.string.select_area));
                strArea = "";
                tvArea.setTextColor(activity.getResources().getColor(R.color.namememotos));
            }

            // The postcode is read only when its row is visible and at least five fields exist.
            // With a LatLng the geocoded code replaces the stored value.
            if (lnZipcode.getVisibility() == View.VISIBLE && addressFields.size() > 4) {
                AddressField postcode = (AddressField) addressFields.toArray()[4];
                if (latLng != null) {
                    edtPostcode.setText(getPostCode(latLng.latitude, latLng.longitude));

                } else
                    edtPostcode.setText(postcode.getFieldValue());

            }

            // can change postcode when it is empty
            if (edtPostcode.getText().toString().isEmpty()) {
                // Unlocks the field even when setUI locked it for a polygon or radius zone, so an
                // empty postcode can always be typed in.
                edtPostcode.setEnabled(true);
            }

            getCity();
        } else {
            // Needs at least three fields, in the order address, street, zip.
            AddressField address = (AddressField) addressFields.toArray()[0];
            AddressField street = (AddressField) addressFields.toArray()[1];
            AddressField zipcode = (AddressField) addressFields.toArray()[2];

            if (latLng != null)
                edtAddressLine1.setText(Util.getCompleteAddressString(activity, latLng.latitude, latLng.longitude));
            else
                edtAddressLine1.setText(address.getFieldValue());

            // show address line 2 unless opened from the map
            if (!fromMap)
                edtAddressLine2.setText(street.getFieldValue());
            if (latLng != null)
                edtPostcode.setText(getPostCode(latLng.latitude, latLng.longitude));
            else
                edtPostcode.setText(zipcode.getFieldValue());
            // If index 2 is not a postCode or zipCode field, the postcode box is emptied, even
            // after a geocoded value was set, and is then unlocked below.
            if (!zipcode.getFieldName().equals("postCode") && !zipcode.getFieldName().equals("zipCode")) {
                edtPostcode.setText("");
            }

            // can change postcode when it is empty
            if (edtPostcode.getText().toString().isEmpty()) {
                edtPostcode.setEnabled(true);
            }
        }
    }

    /**
     * Asks Geocoder for one result at this point and returns its postal code. This blocking lookup
     * runs on the calling thread. Any exception, including an empty result list that makes get(0)
     * throw, leaves the result as "". A result without a postal code returns null.
     */
    private String getPostCode(double LATITUDE, double LONGITUDE) {
        Geocoder geocoder;
        List<android.location.Address> addresses;
        geocoder = new Geocoder(activity, Locale.getDefault());
        String postcode = "";
        try {
            addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            String address = addresses.get(0).getPostalCode();
            postcode = address;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return postcode;
    }

    private void getArea(final int cityId) {
    }

    private void getCity() {
    }

    @Override
    public void onClick(View view) {
        // Each branch handles one of the five views registered in onCreateView.
        if (view == imgBack) {
            dismiss();
        } else if (view == tvCity) {
            // Pickers are shown as child fragments of this dialog.
            new SelectCityDialog(true).show(getChildFragmentManager(), "");
        } else if (view == tvArea) {
            // An area can only be chosen after a city has been picked in this dialog. A city name
            // restored into strCity by setData does not set city, so that case still shows
            // city_required.
            if (city != null)
                new SelectAreaDialog(city.getId(), true).show(getChildFragmentManager(), "");
            else {
                Toast.makeText(activity, getResources().getString(R.string.city_required), Toast.LENGTH_LONG).show();
            }
        } else if (view == btnSubmit) {
            submitAddress();
        } else if (view == lnAddressType) {
            // Opens the spinner popup by simulating a tap on it from the surrounding row.
            spinAddressType.performClick();
        }
    }

    /**
     * Spinner listener that stores the chosen type in addressType, shows its label, and switches
     * the detail inputs. Apartment and Office show building name and floor; Home hides them. The
     * hint of the number field changes to match.
     */
    public class eventSpinAddressType implements android.widget.AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int arg2, long arg3) {
            // arg2 is the selected position, an index into strAddressTypes.
            addressType = strAddressTypes[arg2];
            if (strAddressTypes[arg2].equals(getResources().getString(R.string.home)))
                addressType = "Home";
            else if (strAddressTypes[arg2].equals(getResources().getString(R.string.apartment)))
                addressType = "Apartment";
            else if (strAddressTypes[arg2].equals(getResources().getString(R.string.office)))
                addressType = "Office";

            tvAddressType.setText(strAddressTypes[arg2]);

            if (addressType.equals("Apartment")) {
                tilBuildingName.setVisibility(View.VISIBLE);
                edtBuildingName.setVisibility(View.VISIBLE);
                tilFloor.setVisibility(View.VISIBLE);
                edtFloor.setVisibility(View.VISIBLE);
                tilNo.setHint(getResources().getString(R.string.apartment_no));
            } else if (addressType.equals("Home")) {
                tilBuildingName.setVisibility(View.GONE);
                edtBuildingName.setVisibility(View.GONE);
                tilFloor.setVisibility(View.GONE);
                edtFloor.setVisibility(View.GONE);
                tilNo.setHint(getResources().getString(R.string.home_no));
            } else if (addressType.equals("Office")) {
                tilBuildingName.setVisibility(View.VISIBLE);
                edtBuildingName.setVisibility(View.VISIBLE);
                tilFloor.setVisibility(View.VISIBLE);
                edtFloor.setVisibility(View.VISIBLE);
                tilNo.setHint(getResources().getString(R.string.office_no));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private void chooseAddressType() {
        CustomSpinnerAdapter addressTypeAdapter = new CustomSpinnerAdapter(activity, strAddressTypes);
        spinAddressType.setAdapter(addressTypeAdapter);
        spinAddressType.setOnItemSelectedListener(new eventSpinAddressType());
    }

    /**
     * Clears earlier errors first. For ZIPCODE2 companies whose locale country is "GB", local
     * checks are skipped and the server full-postcode check decides. Other companies must pass
     * checkValidateCityArea before the save.
     */
    private void submitAddress() {
        resetTil();
        if (deliveryZoneType.equals("ZIPCODE2") && activity.company.getCompanyLocale().getCountry().equals("GB")) {
            checkisFullPostCode();
        } else {
            if (checkValidateCityArea()) {
                if (lnZipcode.getVisibility() == View.VISIBLE && deliveryZoneType.equals("ZIPCODE2") && activity.company.getCompanyLocale().getCountry().equals("GB")) {
                    checkisFullPostCode();
                } else {
                    // The blank label and running indicator mark the request as busy. The response
                    // callbacks put the update_address label back.
                    tv_title_btn.setText("");
                    mProgressBar.show();
                    mProgressBar.setProgressCompat(100, true);

                    updateAddress();
                }
            }
        }
    }

    /**
     * Clears the error state left by the last submit, so only errors from the new check are shown.
     */
    private void resetTil() {
        tilAddressLine1.setErrorEnabled(false);
        tilAddressLine2.setErrorEnabled(false);
        tilPostCode.setErrorEnabled(false);
        tilStreet.setErrorEnabled(false);
        tilBuildingName.setErrorEnabled(false);
        tilFloor.setErrorEnabled(false);
        tilNo.setErrorEnabled(false);
        tilDirection.setErrorEnabled(false);
    }

    private boolean checkValidateCompany9() {
        if (tvAddressType.getText().toString().equals("") || tvAddressType.getText().toString().replaceAll("\\s+", "").equals("")) {
            Toast.makeText(activity, getResources().getString(R.string.alert_select_address_type), Toast.LENGTH_LONG).show();
            return false;
        } else if (edtStreet.getText().toString().equals("") || edtStreet.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilStreet.setErrorEnabled(true);
            tilStreet.setError(getResources().getString(R.string.alert_enter_street));
            return false;
        } else if ((edtBuildingName.getText().toString().equals("") || edtBuildingName.getText().toString().replaceAll("\\s+", "").equals("")) && edtBuildingName.getVisibility() == View.VISIBLE) {
            tilBuildingName.setErrorEnabled(true);
            tilBuildingName.setError(getResources().getString(R.string.alert_enter_building_name));
            return false;
        } else if ((edtFloor.getText().toString().equals("") || edtFloor.getText().toString().replaceAll("\\s+", "").equals("")) && edtFloor.getVisibility() == View.VISIBLE) {
            tilFloor.setErrorEnabled(true);
            tilFloor.setError(getResources().getString(R.string.alert_enter_floor));
            return false;
        } else if (edtNo.getText().toString().equals("") || edtNo.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilNo.setErrorEnabled(true);
            tilNo.setError(getResources().getString(R.string.alert_enter) + " " + edtNo.getHint());
            return false;
        }
        else if (tilCoordinates.getVisibility() == View.VISIBLE && (edtCoordinates.getText().toString().equals("") || edtCoordinates.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilCoordinates.setErrorEnabled(true);
            tilCoordinates.setError(getResources().getString(R.string.alert_enter_coordinates));
            return false;
        }

        return true;
    }

    /**
     * Stops at the first problem, so only one error appears at a time. Whitespace-only input
     * counts as empty: "   " becomes "" after replaceAll and fails the check.
     */
    private boolean checkValidateCityArea() {
        if (edtAddressLine1.getText().toString().equals("") || edtAddressLine1.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        } else if (lnZipcode.getVisibility() == View.VISIBLE && (edtPostcode.getText().toString().equals("") || edtPostcode.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilPostCode.setErrorEnabled(true);
            // Unlocks the postcode box so the missing value can be entered, even for zone types
            // where setUI locked it.
            edtPostcode.setEnabled(true);
            tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
            return false;
        }

        return true;
    }

    private boolean checkValidate() {
        boolean isRequiredZipcode = false;
        List<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();
        for (AddressFieldRule addressFieldRule : addressFieldRules) {
            if (addressFieldRule.getFieldName().equals("zipCode") || addressFieldRule.getFieldName().equals("postCode")) {
                isRequiredZipcode = addressFieldRule.isRequired();
                break;
            }
        }

        if (edtAddressLine1.getText().toString().equals("") || edtAddressLine1.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        } else if (isRequiredZipcode && edtPostcode.getText().toString().equals("")) {
            tilPostCode.setErrorEnabled(true);
            edtPostcode.setEnabled(true);
            tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
            return false;
        }

        return true;
    }

    private void updateAddressCountry9() {
        Collection<AddressField> addressFields = address.getAddressFields();
        Collection<AddressField> newAddressFields = new ArrayList<>();

        AddressField city = (AddressField) addressFields.toArray()[0];
        city.setFieldValue(this.city.getCity());

        AddressField area = (AddressField) addressFields.toArray()[1];
        area.setFieldValue(this.area.getArea());

        AddressField addressType = (AddressField) addressFields.toArray()[2];
        addressType.setFieldValue(this.addressType);
        AddressField addressTypeLabel = (AddressField) addressFields.toArray()[3];
        addressTypeLabel.setFieldName(this.addressType.toLowerCase());
        addressTypeLabel.setLabel(this.addressType.toLowerCase());

        AddressField street_address = (AddressField) addressFields.toArray()[4];
        street_address.setFieldValue(edtStreet.getText().toString());

        if (this.addressTypeFirst.equals(getResources().getString(R.string.home))) {
            AddressField numberField = (AddressField) addressFields.toArray()[5];
            numberField.setFieldName(this.addressType.toLowerCase() + "No.");
            numberField.setLabel(this.addressType.toLowerCase() + "number");
            numberField.setFieldValue(edtNo.getText().toString());
            AddressField directionField = (AddressField) addressFields.toArray()[6];
            directionField.setFieldValue(edtDirection.getText().toString());

            if (tilCoordinates.getVisibility() == View.VISIBLE) {
                AddressField coordinate = (AddressField) addressFields.toArray()[7];
                coordinate.setFieldValue(edtCoordinates.getText().toString());
            }
        } else {
            AddressField buildingNameField = (AddressField) addressFields.toArray()[5];
            buildingNameField.setFieldValue(edtBuildingName.getText().toString());
            AddressField floorField = (AddressField) addressFields.toArray()[6];
            floorField.setFieldValue(edtFloor.getText().toString());

            AddressField numberField = (AddressField) addressFields.toArray()[7];
            numberField.setFieldName(this.addressType.toLowerCase() + "No.");
            numberField.setLabel(this.addressType.toLowerCase() + "number");
            numberField.setFieldValue(edtNo.getText().toString());
            AddressField direction = (AddressField) addressFields.toArray()[8];
            direction.setFieldValue(edtDirection.getText().toString());

            if (tilCoordinates.getVisibility() == View.VISIBLE) {
                AddressField coordinate = (AddressField) addressFields.toArray()[9];
                coordinate.setFieldValue(edtCoordinates.getText().toString());
            }
        }

        if (this.addressType.equals("Home") && !this.addressTypeFirst.equals(getResources().getString(R.string.home))) {
            AddressField buildingNameField = (AddressField) addressFields.toArray()[5];
            AddressField floorField = (AddressField) addressFields.toArray()[6];
            addressFields.remove(buildingNameField);
            addressFields.remove(floorField);
        }
        if (!this.addressType.equals("Home") && this.addressTypeFirst.equals(getResources().getString(R.string.home))) {
            AddressField buildingName = new AddressField();
            buildingName.setFieldName("buildingName");
            buildingName.setLabel("buildingname");
            buildingName.setFieldValue(edtBuildingName.getText().toString());

            AddressField floor = new AddressField();
            floor.setFieldName("floor");
            floor.setLabel("floor");
            floor.setFieldValue(edtFloor.getText().toString());
            newAddressFields.add(buildingName);
            newAddressFields.add(floor);

            if (tilCoordinates.getVisibility() != View.VISIBLE) {
                Collections.swap((List<?>) addressFields, 5, 7);
                Collections.swap((List<?>) addressFields, 6, 8);
            } else {
                Collections.swap((List<?>) addressFields, 5, 8);
                Collections.swap((List<?>) addressFields, 6, 9);
                Collections.swap((List<?>) addressFields, 7, 8);
                Collections.swap((List<?>) addressFields, 8, 9);
            }
        }
        addressFields.addAll(newAddressFields);
        address.setAddressFields(addressFields);
        final AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    addressService.updateAddress(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                findAddresses();
            }
        }.execute();
    }

    private void updateAddress() {
        Collection<AddressField> addressFields = address.getAddressFields();
        Collection<AddressField> newAddressFields = new ArrayList<>();
        AddressField addressLine1 = (AddressField) addressFields.toArray()[0];
        addressLine1.setFieldValue(edtAddressLine1.getText().toString());
        newAddressFields.add(addressLine1);
        AddressField addressLine2 = (AddressField) addressFields.toArray()[1];
        addressLine2.setFieldValue(edtAddressLine2.getText().toString());
        newAddressFields.add(addressLine2);

        // Needs at least three stored fields. The object at index 2 is renamed to city, zipCode or
        // postCode below, whatever it held before.
        AddressField zipCode = (AddressField) addressFields.toArray()[2];
        AddressField coordinate = new AddressField();

        if (deliveryZoneType.equals("CITYAREA")) {
            // A picked City object wins over the city text restored from the stored fields; the
            // same applies to area below.
            zipCode.setFieldValue(city != null ? city.getCity() : strCity);
            zipCode.setFieldName("city");
            zipCode.setLabel("city");
            newAddressFields.add(zipCode);

            AddressField area1 = new AddressField();
            area1.setFieldName("area");
            area1.setLabel("area");
            area1.setFieldValue(area != null ? area.getArea() : strArea);
            newAddressFields.add(area1);

            // A postCode field is added only while the postcode row is shown, which keeps it at
            // index 4 after city and area.
            if (lnZipcode.getVisibility() == View.VISIBLE) {
                AddressField postcode = new AddressField();
                postcode.setFieldName("postCode");
                postcode.setLabel("postcode");
                postcode.setFieldValue(edtPostcode.getText().toString());
                newAddressFields.add(postcode);
            }
            if (latLng != null) {
                coordinate.setFieldName("coordinates");
                coordinate.setLabel("coordinates");
                coordinate.setFieldValue(latLng.latitude + "," + latLng.longitude);
                newAddressFields.add(coordinate);
            }
        } else {
            // Named zipCode when any company rule is named "zipCode", and postCode otherwise.
            zipCode.setFieldValue(edtPostcode.getText().toString());
            boolean isZipCode = false;
            List<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();
            for (AddressFieldRule addressFieldRule : addressFieldRules) {
                if (addressFieldRule.getFieldName().equals("zipCode")) {
                    isZipCode = true;
                    break;
                }
            }
            if (isZipCode) {
                zipCode.setFieldName("zipCode");
                zipCode.setLabel("zipcode");
            } else {
                zipCode.setFieldName("postCode");
                zipCode.setLabel("postcode");
            }
            newAddressFields.add(zipCode);

            if (latLng != null) {
                // Reuses the stored object at index 3 when one exists, keeping its name and label
                // and replacing only its value. A new field is created only when three or fewer
                // fields exist.
                AddressField coordinate1 = coordinate;
                if (addressFields.size() > 3)
                    coordinate1 = (AddressField) addressFields.toArray()[3];
                else
                    coordinate1.setFieldName("coordinates");
                coordinate1.setFieldValue(latLng.latitude + "," + latLng.longitude);
                newAddressFields.add(coordinate1);
            }
        }

        // newAddressFields holds its own references, so clearing the original collection does not
        // lose them. The Address object is changed before the request, so a failed save still
        // leaves the edits in memory.
        addressFields.clear();
        addressFields.addAll(newAddressFields);
        address.setAddressFields(addressFields);
        final AddressService addressService = new AddressService();
        // The request runs in the background, and its Boolean result is handled on the main
        // thread. Failure restores the submit label and shows response_error, leaving the dialog
        // open for another try.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    addressService.updateAddress(address);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    findAddresses();
                } else {
                    mProgressBar.hide();
                    tv_title_btn.setText(activity.getResources().getString(R.string.update_address));
                    Toast.makeText(activity, activity.getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Reloads the customer's addresses, calling the service with 0, 20 and the customer id. Any
     * exception turns into a null result, which shows response_error.
     */
    private void findAddresses() {
        final AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... params) {
                try {
                    return addressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                if (addresses != null) {
                    // The customer is updated before it is saved, so the cached JSON contains the
                    // new address list.
                    activity.customer.setAddresses(addresses);
                    saveSharedPreferences(activity.customer);
                    mProgressBar.hide();
                    tv_title_btn.setText(activity.getResources().getString(R.string.update_address));
                    mProgressBar.setProgressCompat(100, true);
                    // Checkout refreshes the shared list adapter and reselects positionSelect.
                    // Otherwise only EditAddressListener is notified. Both paths then show a toast
                    // and close the dialog.
                    if (isCheckout) {
                        adapter.notifyDataSetChanged();
                        ChooseAddressListener.getIntance().chooseAddress(positionSelect);
                    } else
                        EditAddressListener.getIntance().editAddress();

                    Toast.makeText(activity, activity.getResources().getString(R.string.updated_address), Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    mProgressBar.hide();
                    tv_title_btn.setText(activity.getResources().getString(R.string.update_address));
                    mProgressBar.setProgressCompat(100, true);
                    Toast.makeText(activity, activity.getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Serializes the whole customer with Gson under the key "customer" in the default preferences.
     * apply writes asynchronously.
     */
    private void saveSharedPreferences(Customer customer) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        editor.putString("customer", json);
        editor.apply();
    }

    /**
     * Sends the company locale and the typed postcode to the postcode service. A successful result
     * continues to updateAddress. An unsuccessful one shows full_postcode_required, and an
     * exception (null result) shows response_error; both reset the button.
     */
    private void checkisFullPostCode() {
        tv_title_btn.setText("");
        mProgressBar.show();
        mProgressBar.setProgressCompat(100, true);
        // Read on the main thread before the background task starts, because the task must not
        // touch the view.
        final String postcode = edtPostcode.getText().toString();
        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        new AsyncTask<Void, Void, Success>() {
            @Override
            protected Success doInBackground(Void... params) {
                try {
                    return postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(activity.company), postcode);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Success success) {
                if (success != null) {
                    if (success.getSuccessful()) {
                        updateAddress();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.full_postcode_required), Toast.LENGTH_LONG).show();
                        mProgressBar.hide();
                        tv_title_btn.setText(activity.getResources().getString(R.string.update_address));
                        mProgressBar.setProgressCompat(100, true);
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    mProgressBar.hide();
                    tv_title_btn.setText(activity.getResources().getString(R.string.update_address));
                    mProgressBar.setProgressCompat(100, true);
                }
            }
        }.execute();
    }

    public static List<EditAddressDialog> getInstances() {
        return instances;
    }

    /**
     * Also resets area, since the previous area belonged to the old city. The label uses name2
     * when intLanguage is 2, name3 when it is 3, and name1 otherwise. updateAddress saves
     * city.getCity() rather than the shown name.
     */
    public void setCity(City city) {
        this.city = city;
        this.area = null;
        if (activity.intLanguage == 2) {
            tvCity.setText(city.getName2());
        } else if (activity.intLanguage == 3) {
            tvCity.setText(city.getName3());
        } else {
            tvCity.setText(city.getName1());
        }
        tvCity.setTextColor(activity.getResources().getColor(R.color.black));
        tvArea.setText(getResources().getString(R.string.select_area));
        tvArea.setTextColor(activity.getResources().getColor(R.color.namememotos));
    }

    /**
     * Shows area.getArea() by default, replaced by name2 or name3 when intLanguage is 2 or 3.
     * updateAddress saves getArea() whatever name is shown.
     */
    public void setArea(Area area) {
        this.area = area;
        tvArea.setText(area.getArea());
        if (activity.intLanguage == 2) {
            tvArea.setText(area.getName2());
        } else if (activity.intLanguage == 3) {
            tvArea.setText(area.getName3());
        }
        tvArea.setTextColor(activity.getResources().getColor(R.color.black));
    }
}
