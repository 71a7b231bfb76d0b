/*
 * Collects a new delivery address for the current customer, checks it against the company's
 * delivery zone type, creates it through AddressService, then reloads the customer's addresses and
 * selects the last one. onCreateView binds the views and calls setUI, which picks the visible
 * sections and prefills fields from a given position or from values saved on the activity. A Save
 * click goes to submitAddress, which either calls newAddress at once or first runs an asynchronous
 * full-postcode check, and for the no-geo postcode search also a geocoding lookup. Each network
 * step runs in an AsyncTask whose onPostExecute either moves to the next step or hides the
 * progress indicator, restores the button label and shows a toast. The city, area, position, zone
 * type, activity and several views are static, so every instance shares them.
 */
package evnelia.com.evnelia.dialog.delivery_addresses;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.dialog.SelectAreaDialog;
import evnelia.com.evnelia.dialog.SelectCityDialog;
import evnelia.com.evnelia.listener.ChooseAddressListener;
import evnelia.com.evnelia.util.Util;

/**
 * Dialog screen that handles its own clicks for the back icon, the Save card, the city and area
 * labels and the address type row.
 */
public class AddNewAddressDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreateView and read by every later step for the company, the customer, the language
     * choice and the saved postcode search values.
     */
    private static MainActivity activity;
    /**
     * Static; besides being shown or hidden, its visibility decides whether CITYAREA validation,
     * submission and newAddress include a postcode.
     */
    private static RelativeLayout lnZipcode;
    private LinearLayout lnCityArea, lnCountry9, lnAddressType;
    private RelativeLayout lnAddress;
    /**
     * Display labels for the spinner; eventSpinAddressType compares them with localized strings to
     * map each label to one of the fixed values "Home", "Apartment" or "Office".
     */
    private String[] strAddressTypes = {"Apartment", "Home", "Office"};
    private MaterialToolbar frTitle;
    private CircularProgressIndicator mProgressBar;
    private TextView tv_title_btn;
    private ImageView imgBack;
    private CardView btnSubmit;
    /**
     * Stays empty until a spinner item is picked; newAddressCountry9 builds field names and labels
     * from it.
     */
    private String addressType = "";
    private Spinner spinAddressType;
    private TextInputLayout tilAddressLine1, tilAddressLine2, tilPostCode, tilStreet, tilBuildingName, tilFloor, tilNo, tilDirection, tilCoordinates;
    private EditText edtStreet, edtBuildingName, edtFloor, edtNo, edtDirection, edtCoordinates;
    private static EditText edtAddressLine1, edtAddressLine2, edtPostcode;
    private TextView tvCity, tvArea, tvAddressType;
    /**
     * city, area and latLng are static, so a value picked in one instance stays visible to the
     * next one unless a constructor or setCity clears it.
     */
    private static City city;
    private static Area area;
    private static LatLng latLng;
    /**
     * Live dialogs: an instance is added in onCreate and removed in both onDetach and onDestroy;
     * the second removal finds nothing and changes nothing.
     */
    private static List<AddNewAddressDialog> instances = new ArrayList<>();

    /**
     * Filled by setUI from the company; submitAddress and newAddress branch on it, so setUI must
     * run before either.
     */
    private static String deliveryZoneType = "";

    /**
     * Stores the picked position for prefilling and for the coordinates field, and clears city and
     * area so an earlier selection does not carry over into this dialog.
     */
    public AddNewAddressDialog(LatLng latLng) {
        AddNewAddressDialog.latLng = latLng;
        city = null;
        area = null;
    }

    /**
     * Needed by the fragment framework to recreate the dialog; the static city, area and position
     * keep whatever an earlier instance left in them.
     */
    public AddNewAddressDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        // Registers the instance so getInstances can reach it while it lives.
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
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null) return;

        // The window exists only once the dialog is showing, which is why the null check above
        // comes first.
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; the static field then serves all later
        // callbacks, including those in background tasks.
        activity = ((MainActivity) getActivity());
        View v = inflater.inflate(R.layout.dialog_add_new_address, container, false);
        frTitle = (MaterialToolbar) v.findViewById(R.id.fr_title);
        mProgressBar = (CircularProgressIndicator) v.findViewById(R.id.au_linear_progress);
        // Hidden until a save starts; each save path shows it and clears the button label, and
        // each failure path reverses both.
        mProgressBar.hide();
        tv_title_btn = (TextView) v.findViewById(R.id.tv_title_btn);
        lnZipcode = (RelativeLayout) v.findViewById(R.id.ln_zipcode);
        lnCityArea = (LinearLayout) v.findViewById(R.id.ln_city_area);
        lnAddress = (RelativeLayout) v.findViewById(R.id.ln_container_address);
        lnCountry9 = (LinearLayout) v.findViewById(R.id.ln_country9);
        lnAddressType = (LinearLayout) v.findViewById(R.id.ln_address_type);

        tilAddressLine1 = (TextInputLayout) v.findViewById(R.id.text_input_address_line1);
        tilAddressLine2 = (TextInputLayout) v.findViewById(R.id.text_input_address_line2);
        tilPostCode = (TextInputLayout) v.findViewById(R.id.text_input_post_code);

        tilStreet = (TextInputLayout) v.findViewById(R.id.text_input_street);
        tilBuildingName = (TextInputLayout) v.findViewById(R.id.text_input_building_name);
        tilFloor = (TextInputLayout) v.findViewById(R.id.text_input_floor);
        tilNo = (TextInputLayout) v.findViewById(R.id.text_input_no);
        tilDirection = (TextInputLayout) v.findViewById(R.id.text_input_directions);
        tilCoordinates = (TextInputLayout) v.findViewById(R.id.text_input_coordinates);

        edtAddressLine1 = (EditText) v.findViewById(R.id.edt_address_line1);
        edtAddressLine2 = (EditText) v.findViewById(R.id.edt_address_line2);
        edtPostcode = (EditText) v.findViewById(R.id.edt_post_code);
        spinAddressType = (Spinner) v.findViewById(R.id.spin_address_type);
        tvAddressType = (TextView) v.findViewById(R.id.edt_address_type);
        edtStreet = (EditText) v.findViewById(R.id.edt_street);
        edtBuildingName = (EditText) v.findViewById(R.id.edt_building_name);
        edtFloor = (EditText) v.findViewById(R.id.edt_floor);
        edtNo = (EditText) v.findViewById(R.id.edt_no);
        edtDirection = (EditText) v.findViewById(R.id.edt_directions);
        edtCoordinates = (EditText) v.findViewById(R.id.edt_coordinates);
        tvCity = (TextView) v.findViewById(R.id.tv_city);
        tvArea = (TextView) v.findViewById(R.id.tv_area);

        imgBack = (ImageView) v.findViewById(R.id.img_back);
        btnSubmit = (CardView) v.findViewById(R.id.btn_submit);
        // The same uppercased save label is written back after every failed or finished request.
        tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
        // Must come after every findViewById above, because setUI writes text, enabled state and
        // visibility on these views.
        setUI();
        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        tvArea.setOnClickListener(this);
        // The row itself is clickable; onClick forwards the tap to the spinner so its list opens.
        lnAddressType.setOnClickListener(this);
        return v;
    }

    /**
     * Chooses which sections appear for the zone type and prefills the address. Example: CITYAREA
     * with a rule named postCode shows city, area and the postcode row; POLYGON shows the postcode
     * row but disables it, since it is filled from the position through getPostCode.
     */
    private void setUI() {
        boolean isPostCode;
        Company company = activity.company;
        deliveryZoneType = company.getDeliveryZoneType();
        if (deliveryZoneType.equals("CITYAREA")) {
            lnCityArea.setVisibility(View.VISIBLE);
            lnZipcode.setVisibility(View.GONE);
            lnAddress.setVisibility(View.VISIBLE);
            lnCountry9.setVisibility(View.GONE);
            List<AddressFieldRule> rules = company.getAddressFieldRules();
            // Only the presence of a postCode rule matters here, not whether it is required; the
            // loop stops at the first match.
            for (AddressFieldRule rule : rules) {
                isPostCode = rule.getFieldName().equals("postCode");
                if (isPostCode) {
                    lnZipcode.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else {
            lnCityArea.setVisibility(View.GONE);
            lnZipcode.setVisibility(View.VISIBLE);

            // For polygon and radius zones the postcode comes from the position, so typing is
            // turned off here.
            if (company.getDeliveryZoneType().equals("CITYPOLYGON") || company.getDeliveryZoneType().equals("POLYGON")
                    || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                edtPostcode.setEnabled(false);
            } else {
                edtPostcode.setEnabled(true);
            }

            // In the no-geo postcode search the user may type the postcode, and both fields start
            // from the address and postcode the activity last saved.
            if (activity.storeSearchMapService.equals("zipcode2_no_geo")) {
                edtPostcode.setEnabled(true);
                edtAddressLine1.setText(activity.addressSave != null ? activity.addressSave : "");
                edtPostcode.setText(activity.postCodeSave != null ? activity.postCodeSave : "");
            }
        }

        // A given position overrides any prefill above with a reverse-geocoded address line and
        // postcode.
        if (latLng != null) {
            edtAddressLine1.setText(Util.getCompleteAddressString(activity, latLng.latitude, latLng.longitude));
            edtPostcode.setText(getPostCode(latLng.latitude, latLng.longitude));
        }

        // Re-enables typing when nothing filled the postcode. Example: a POLYGON company disables
        // the field, getPostCode finds no result and returns "", so the field becomes editable
        // again.
        if (edtPostcode.getText().toString().isEmpty()) {
            edtPostcode.setEnabled(true);
        }
    }

    /**
     * Reverse-geocodes the position, asking for at most one result, and returns that result's
     * postal code, which Address may report as null; returns "" when nothing is found or the
     * lookup throws.
     */
    private String getPostCode(double latitude, double longitude) {
        String postCode = "";
        Geocoder gcd = new Geocoder(activity, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                postCode = addresses.get(0).getPostalCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postCode;
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against the stored view references.
        if (v == imgBack) {
            dismiss();
        } else if (v == tvCity) {
            SelectCityDialog dialog = new SelectCityDialog(true);
            dialog.show(getChildFragmentManager(), "");
        } else if (v == tvArea) {
            // Areas are listed per city, so the area picker opens only after a city has been
            // chosen; otherwise a toast asks for the city.
            if (city != null) {
                SelectAreaDialog dialog = new SelectAreaDialog(city.getId(), true);
                dialog.show(getChildFragmentManager(), "");
            } else {
                Toast.makeText(activity, getResources().getString(R.string.city_required), Toast.LENGTH_LONG).show();
            }
        } else if (v == btnSubmit) {
            submitAddress();
        } else if (v == lnAddressType) {
            spinAddressType.performClick();
        }
    }

    /**
     * Fills the spinner with the fixed labels and attaches the listener that maps the choice and
     * adjusts the number, building and floor inputs.
     */
    private void chooseAddressType() {
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(activity, strAddressTypes);
        spinAddressType.setAdapter(adapter);
        spinAddressType.setOnItemSelectedListener(new eventSpinAddressType());
    }

    /**
     * Validates and routes a save. CITYAREA needs an area and runs the full-postcode check when
     * the postcode row shows. For other types, the no-geo search reuses a saved position or checks
     * and geocodes the postcode, ZIPCODE2 only checks the postcode, and the rest save at once.
     */
    private void submitAddress() {
        // Clears earlier error markers first so only the failure found now is shown.
        resetTil();
        if (deliveryZoneType.equals("CITYAREA")) {
            if (checkValidateCityArea()) {
                // Validation covers only the text fields; a null area means no area was picked
                // since the last city change, because setCity clears it.
                if (area != null) {
                    if (lnZipcode.getVisibility() == View.VISIBLE) {
                        checkisFullPostCode();
                    } else {
                        mProgressBar.show();
                        mProgressBar.setProgressCompat(100, true);
                        tv_title_btn.setText("");
                        newAddress();
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.area_required), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (checkValidate()) {
                if (activity.storeSearchMapService.equals("zipcode2_no_geo")) {
                    // Compares the saved and entered postcodes with all whitespace removed and
                    // case ignored. Example: saved "AB1 2CD" and typed "ab12cd" both become
                    // "AB12CD", so the stored picker position is reused and no network lookup is
                    // made.
                    if (activity.postCodeSave != null && activity.latLngPicker != null && (activity.postCodeSave.replaceAll("\\s", "").equalsIgnoreCase(edtPostcode.getText().toString().replaceAll("\\s", "").toUpperCase()))) {
                        latLng = activity.latLngPicker;
                        mProgressBar.show();
                        mProgressBar.setProgressCompat(100, true);
                        tv_title_btn.setText("");
                        newAddress();
                    } else  if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                        checkisFullPostCodeZipcode2NoGeo(edtPostcode.getText().toString());
                    } else {
                        mProgressBar.show();
                        mProgressBar.setProgressCompat(100, true);
                        tv_title_btn.setText("");
                        checkisFullPostCodeZipcode2NoGeo(edtPostcode.getText().toString());
                    }
                } else if (activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                    checkisFullPostCode();
                } else {
                    // All other zone types save straight away with the typed fields and any stored
                    // position.
                    mProgressBar.show();
                    mProgressBar.setProgressCompat(100, true);
                    tv_title_btn.setText("");
                    newAddress();
                }
            }
        }
    }

    /**
     * Asks PostCodeAnywhereService, with the company locale, whether the postcode is complete; if
     * so, it geocodes the postcode through hitGoogleMapAPI. A false answer shows the full-postcode
     * toast; a null result, which also comes from an exception, shows the generic error.
     */
    private void checkisFullPostCodeZipcode2NoGeo(final String postcode) {
        mProgressBar.show();
        mProgressBar.setProgressCompat(100, true);
        tv_title_btn.setText("");
        PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        new AsyncTask<Void, Void, Success>() {
            @Override
            protected Success doInBackground(Void... params) {
                Success success = null;
                try {
                    success = postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(activity.company), postcode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }

            @Override
            protected void onPostExecute(Success success) {
                // The fragment may be gone when the background call ends; string lookups through
                // the fragment need it attached, so the result is dropped.
                if (!isAdded()) return;
                if (success != null) {
                    if (success.getSuccessful()) {
                        // Reads the postcode field again instead of using the parameter, so the
                        // current text is what gets geocoded.
                        hitGoogleMapAPI(edtPostcode.getText().toString());
                    } else {
                        Toast.makeText(activity, getString(R.string.full_postcode_required), Toast.LENGTH_LONG).show();
                        mProgressBar.hide();
                        mProgressBar.setProgressCompat(0, true);
                        tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                }
            }
        }.execute();
    }

    /**
     * Fetches a geocoding JSON response for the postcode with whitespace removed, then on status
     * OK takes the first result's location and route name, stores them on the activity and in
     * preferences, and calls newAddress.
     */
    private void hitGoogleMapAPI(final String postCode) {
        PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String strJS = null;
                try {
                    // The service receives the key from resources and the company; a failure
                    // leaves strJS null, which goes to the generic error branch.
                    strJS = postCodeAnywhereService.hitGoogleMapAPI(postCode.replaceAll("\\s", ""), getResources().getString(R.string.google_api_key), activity.company);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return strJS;
            }

            @Override
            protected void onPostExecute(String strJS) {
                if (!isAdded()) return;
                if (strJS != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(strJS);
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            // getJSONObject(0) throws JSONException when "results" is empty, which
                            // lands in the catch below.
                            JSONObject jsonObjectChild = jsonObject.getJSONArray("results").getJSONObject(0);
                            String lat = jsonObjectChild.getJSONObject("geometry").getJSONObject("location").getString("lat");
                            String lng = jsonObjectChild.getJSONObject("geometry").getJSONObject("location").getString("lng");
                            JSONArray jsonArray = jsonObjectChild.getJSONArray("address_components");
                            // Cleared first so an earlier route name does not survive; it is set
                            // to the long name of a component whose first type is "route", the
                            // last such match wins, and it stays null when none exists.
                            activity.addressSave = null;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.getJSONObject(i).getJSONArray("types").getString(0).equals("route")) {
                                    activity.addressSave = jsonArray.getJSONObject(i).getString("long_name");
                                }
                            }
                            // Only values that Util.convertToDouble accepts replace the position;
                            // otherwise the static latLng keeps whatever it already held.
                            if (lat != null && lng != null && !lat.equals("") && !lng.equals("") &&
                                    Util.convertToDouble(lat) != null && Util.convertToDouble(lng) != null) {
                                latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
                            }
                            // Saving the position, uppercased postcode and route name on the
                            // activity and under LAT_LONG, POST_CODE and ADDRESS_SAVE lets a later
                            // submit with the same postcode take the shortcut in submitAddress.
                            if (latLng != null) {
                                activity.latLngPicker = latLng;
                                activity.postCodeSave = edtPostcode.getText().toString().toUpperCase();
                                activity.mAutocompleteView.setText(activity.postCodeSave);
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("LAT_LONG", new Gson().toJson(latLng));
                                editor.putString("POST_CODE", activity.postCodeSave);
                                editor.putString("ADDRESS_SAVE", activity.addressSave);
                                editor.apply();

                                // newAddress puts latLng into a coordinates field only for polygon
                                // and radius zone types.
                                newAddress();
                            } else {
                                Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                                mProgressBar.hide();
                                mProgressBar.setProgressCompat(0, true);
                                tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                            }
                        } else if (jsonObject.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
                            Toast.makeText(activity, getString(R.string.postcode_invalid), Toast.LENGTH_LONG).show();
                            mProgressBar.hide();
                            mProgressBar.setProgressCompat(0, true);
                            tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                        } else {
                            // Any other status shows the response's error_message; if that key is
                            // missing, getString throws JSONException and the catch shows the
                            // generic error instead.
                            Toast.makeText(activity, jsonObject.getString("error_message"), Toast.LENGTH_LONG).show();
                            mProgressBar.hide();
                            mProgressBar.setProgressCompat(0, true);
                            tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                        mProgressBar.hide();
                        mProgressBar.setProgressCompat(0, true);
                        tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                }
            }
        }.execute();
    }

    /**
     * Turns off the error state on the input layouts so messages from an earlier attempt disappear
     * before validation runs again.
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

    /**
     * Checks the typed-address form in order: address type, street, building name and floor when
     * visible, number, then coordinates when their layout shows; it stops at the first failure and
     * treats whitespace-only text as empty. A missing type shows a toast, the others mark their
     * field.
     */
    private boolean checkValidateCompany9() {
        if (tvAddressType.getText().toString().equals("")
                || tvAddressType.getText().toString().replaceAll("\\s+", "").equals("")) {
            Toast.makeText(activity, getResources().getString(R.string.alert_select_address_type), Toast.LENGTH_LONG).show();
            return false;
        }
        if (edtStreet.getText().toString().equals("")
                || edtStreet.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilStreet.setErrorEnabled(true);
            tilStreet.setError(getResources().getString(R.string.alert_enter_street));
            return false;
        }

        // The building name and floor inputs are hidden for "Home", so they count as required only
        // when visible.
        if ((edtBuildingName.getText().toString().equals("")
                || edtBuildingName.getText().toString().replaceAll("\\s+", "").equals(""))
            && edtBuildingName.getVisibility() == View.VISIBLE) {
            tilBuildingName.setErrorEnabled(true);
            tilBuildingName.setError(getResources().getString(R.string.alert_enter_building_name));
            return false;
        }

        if ((edtFloor.getText().toString().equals("")
                || edtFloor.getText().toString().replaceAll("\\s+", "").equals(""))
            && edtFloor.getVisibility() == View.VISIBLE) {
            tilFloor.setErrorEnabled(true);
            tilFloor.setError(getResources().getString(R.string.alert_enter_floor));
            return false;
        }

        if (edtNo.getText().toString().equals("")
                || edtNo.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilNo.setErrorEnabled(true);
            // The message ends with the field's hint, which the spinner listener sets per type,
            // e.g. the apartment number hint for "Apartment".
            tilNo.setError(getResources().getString(R.string.alert_enter) + " " + edtNo.getHint());
            return false;
        }

        if (tilCoordinates.getVisibility() == View.VISIBLE
                && (edtCoordinates.getText().toString().equals("")
                || edtCoordinates.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilCoordinates.setErrorEnabled(true);
            tilCoordinates.setError(getResources().getString(R.string.alert_enter_coordinates));
            return false;
        }

        return true;
    }

    private boolean checkValidateCityArea() {
        if (edtAddressLine1.getText().toString().equals("")
                || edtAddressLine1.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        }
        if (lnZipcode.getVisibility() == View.VISIBLE && (edtPostcode.getText().toString().equals("") ||
                edtPostcode.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilPostCode.setErrorEnabled(true);
            tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
            return false;
        }
        return true;
    }

    private boolean checkValidate() {
        boolean isValidatePostcode = false;
        List<AddressFieldRule> rules = activity.company.getAddressFieldRules();
        for (AddressFieldRule rule : rules) {
            if (rule.getFieldName().equals("zipCode") || rule.getFieldName().equals("postCode")) {
                isValidatePostcode = rule.isRequired();
                break;
            }
        }
        if (edtAddressLine1.getText().toString().equals("")
                || edtAddressLine1.getText().toString().replaceAll("\\s+", "").equals("")) {
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        }

        if (isValidatePostcode && edtPostcode.getText().toString().equals("")) {
            tilPostCode.setErrorEnabled(true);
            tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
            return false;
        }
        return true;
    }

    /**
     * Builds the typed-address fields and creates the address. It reads city and area directly, so
     * both must be set. Example: addressType "Office" adds a field named "office" with an empty
     * value and a number field named "officeNo." labelled "officenumber".
     */
    private void newAddressCountry9() {
        boolean isExists;
        final com.selnenix.core.model.Address address = new com.selnenix.core.model.Address();
        Collection<AddressField> addressFieldCollection = new LinkedList<>();
        AddressField addressField_0 = new AddressField();
        addressField_0.setFieldName("city");
        addressField_0.setLabel("city");
        addressField_0.setFieldValue(city.getCity());

        AddressField addressField_1 = new AddressField();
        addressField_1.setFieldName("area");
        addressField_1.setLabel("area");
        addressField_1.setFieldValue(area.getArea());

        AddressField addressField_2 = new AddressField();
        addressField_2.setFieldName("addressType");
        addressField_2.setLabel("addresstype");
        addressField_2.setFieldValue(addressType);

        AddressField addressField_3 = new AddressField();
        addressField_3.setFieldName(addressType.toLowerCase());
        addressField_3.setLabel(addressType.toLowerCase());
        addressField_3.setFieldValue("");

        AddressField addressField_4 = new AddressField();
        addressField_4.setFieldName("street");
        addressField_4.setLabel("street");
        addressField_4.setFieldValue(edtStreet.getText().toString());

        AddressField addressField_5 = new AddressField();
        addressField_5.setFieldName("buildingName");
        addressField_5.setLabel("buildingname");
        addressField_5.setFieldValue(edtBuildingName.getText().toString());

        AddressField addressField_6 = new AddressField();
        addressField_6.setFieldName("floor");
        addressField_6.setLabel("floor");
        addressField_6.setFieldValue(edtFloor.getText().toString());

        AddressField addressField_7 = new AddressField();
        addressField_7.setFieldName(addressType.toLowerCase() + "No.");
        addressField_7.setLabel(addressType.toLowerCase() + "number");
        addressField_7.setFieldValue(edtNo.getText().toString());

        AddressField addressField_8 = new AddressField();
        addressField_8.setFieldName("additionalDirections");
        addressField_8.setLabel("additionaldirections");
        addressField_8.setFieldValue(edtDirection.getText().toString());

        addressFieldCollection.add(addressField_0);
        addressFieldCollection.add(addressField_1);
        addressFieldCollection.add(addressField_2);
        addressFieldCollection.add(addressField_3);
        addressFieldCollection.add(addressField_4);
        // Building name and floor are left out for "Home", matching the inputs the spinner
        // listener hides for that type.
        if (!addressType.equals("Home")) {
            addressFieldCollection.add(addressField_5);
            addressFieldCollection.add(addressField_6);
        }
        addressFieldCollection.add(addressField_7);
        addressFieldCollection.add(addressField_8);

        // check available edtCoordinates
        List<AddressFieldRule> rules = activity.company.getAddressFieldRules();
        // A coordinates field is added once if any company rule is named coordinates, taking the
        // typed text as it stands.
        for (AddressFieldRule rule : rules) {
            isExists = rule.getFieldName().equals("coordinates");
            if (isExists) {
                AddressField addressField_9 = new AddressField();
                addressField_9.setFieldName("coordinates");
                addressField_9.setLabel("coordinates");
                addressField_9.setFieldValue(edtCoordinates.getText().toString());
                addressFieldCollection.add(addressField_9);
                break;
            }
        }

        // Every new address starts neither archived nor default and belongs to the activity's
        // current customer.
        address.setAddressFields(addressFieldCollection);
        address.setArchive(false);
        address.setIsDefault(false);
        address.setCustomerId(activity.customer.getId());

        final AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, com.selnenix.core.model.Address>() {
            @Override
            protected com.selnenix.core.model.Address doInBackground(Void... params) {
                com.selnenix.core.model.Address addressResponse = null;
                try {
                    addressResponse = addressService.createAddress(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addressResponse;
            }

            @Override
            protected void onPostExecute(com.selnenix.core.model.Address addressResponse) {
                // On success the addresses are reloaded; findAddresses then selects the new one
                // and closes the dialog.
                if (addressResponse != null) {
                    findAddresses();
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                } else {
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Builds the fields and creates the address. For non-CITYAREA types: address lines, a postal
     * field named zipCode if the company has a zipCode rule, else postCode, plus "lat,lng"
     * coordinates for polygon or radius zones, e.g. 51.5 and -0.12 give "51.5,-0.12". For
     * CITYAREA: address lines, city, area and, when its row shows, postCode.
     */
    private void newAddress() {
        final com.selnenix.core.model.Address address = new com.selnenix.core.model.Address();
        Collection<AddressField> addressFieldCollection = new LinkedList<>();
        AddressField addressField_1 = new AddressField();
        addressField_1.setFieldName("addressLine1");
        addressField_1.setLabel("addressline1");
        addressField_1.setFieldValue(edtAddressLine1.getText().toString());

        AddressField addressField_2 = new AddressField();
        addressField_2.setFieldName("addressLine2");
        addressField_2.setLabel("addressline2");
        addressField_2.setFieldValue(edtAddressLine2.getText().toString());

        // Reused in both branches: it holds the postal code outside CITYAREA and the city name
        // inside it.
        AddressField addressField_3 = new AddressField();

        if (!deliveryZoneType.equals("CITYAREA")) {
            boolean isExists = false;
            List<AddressFieldRule> rules = activity.company.getAddressFieldRules();
            for (AddressFieldRule rule : rules) {
                if (rule.getFieldName().equals("zipCode")) {
                    isExists = true;
                    break;
                }
            }
            if (isExists) {
                addressField_3.setFieldName("zipCode");
                addressField_3.setLabel("zipcode");
            } else {
                addressField_3.setFieldName("postCode");
                addressField_3.setLabel("postcode");
            }
            addressField_3.setFieldValue(edtPostcode.getText().toString());

            addressFieldCollection.add(addressField_1);
            addressFieldCollection.add(addressField_2);
            addressFieldCollection.add(addressField_3);

            // Only polygon and radius zones send a position, and only when one exists; other zone
            // types rely on the postal field alone.
            if (latLng != null && (deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON")
                    || deliveryZoneType.equals("RADIUS_KILOMETRES") || deliveryZoneType.equals("RADIUS_MILES"))) {
                AddressField coordinates = new AddressField();
                coordinates.setFieldName("coordinates");
                coordinates.setLabel("coordinates");
                coordinates.setFieldValue(latLng.latitude + "," + latLng.longitude);
                addressFieldCollection.add(coordinates);
            }

        } else {
            // Reached only from submitAddress after its area check, and an area can only be picked
            // once a city exists, so city and area are set here.
            addressField_3.setFieldName("city");
            addressField_3.setLabel("city");
            addressField_3.setFieldValue(city.getCity());

            AddressField addressField_4 = new AddressField();
            addressField_4.setFieldName("area");
            addressField_4.setLabel("area");
            addressField_4.setFieldValue(area.getArea());

            addressFieldCollection.add(addressField_1);
            addressFieldCollection.add(addressField_2);
            addressFieldCollection.add(addressField_3);
            addressFieldCollection.add(addressField_4);

            if (lnZipcode.getVisibility() == View.VISIBLE) {
                AddressField addressField5 = new AddressField();
                addressField5.setFieldName("postCode");
                addressField5.setLabel("postcode");
                addressField5.setFieldValue(edtPostcode.getText().toString());
                addressFieldCollection.add(addressField5);
            }
        }

        address.setAddressFields(addressFieldCollection);
        address.setArchive(false);
        address.setIsDefault(false);
        address.setCustomerId(activity.customer.getId());

        final AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, com.selnenix.core.model.Address>() {
            @Override
            protected com.selnenix.core.model.Address doInBackground(Void... params) {
                com.selnenix.core.model.Address addressResponse = null;
                try {
                    addressResponse = addressService.createAddress(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addressResponse;
            }

            @Override
            protected void onPostExecute(com.selnenix.core.model.Address addressResponse) {
                // Skips the update once the fragment is detached, since the views and toasts below
                // would then have no screen.
                if (isDetached()) return;
                if (addressResponse != null) {
                    // The progress stays visible on success; findAddresses resets it after the
                    // reload.
                    findAddresses();
                } else {
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    tv_title_btn.setText(activity.getResources().getString(R.string.user_info_save).toUpperCase());
                    Toast.makeText(activity, activity.getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Reloads the customer's addresses with the arguments 0 and 20 and the customer id. On success
     * it replaces the customer's addresses, selects the last one, saves the customer, closes the
     * dialog and shows a success toast; on failure it resets the button and shows the generic
     * error.
     */
    private void findAddresses() {
        final AddressService addressService = new AddressService();
        new AsyncTask<Void, Void, Collection<com.selnenix.core.model.Address>>() {
            @Override
            protected Collection<com.selnenix.core.model.Address> doInBackground(Void... params) {
                Collection<com.selnenix.core.model.Address> addresses = null;
                try {
                    addresses = addressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(Collection<com.selnenix.core.model.Address> addresses) {
                if (isDetached()) return;
                if (addresses != null) {
                    activity.customer.setAddresses(addresses);
                    // Choose address
                    ChooseAddressListener.getIntance().chooseAddress(addresses.size() - 1);
                    // Save customer to Shared Preferences
                    saveSharedPreferences(activity.customer);
                    dismiss();
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    // The dialog is already dismissed, so getContext may return null and this
                    // lookup can throw; the exception is swallowed.
                    try {
                        tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                    } catch (Exception e) {

                    }
                    // Uses the activity's resources instead of the fragment's, which still work
                    // after the dismiss above.
                    Toast.makeText(activity, activity.getResources().getString(R.string.add_address_success), Toast.LENGTH_SHORT).show();
                } else {
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    tv_title_btn.setText(activity.getResources().getString(R.string.user_info_save).toUpperCase());
                    Toast.makeText(activity, activity.getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Checks the typed postcode for completeness and saves with newAddress on success; the text is
     * captured before the background call so later edits do not change what is checked.
     */
    private void checkisFullPostCode() {
        mProgressBar.show();
        mProgressBar.setProgressCompat(100, true);
        tv_title_btn.setText("");
        final String postcode = edtPostcode.getText().toString();
        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        new AsyncTask<Void, Void, Success>() {
            @Override
            protected Success doInBackground(Void... params) {
                Success success = null;
                try {
                    success = postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(activity.company), postcode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return success;
            }

            @Override
            protected void onPostExecute(Success success) {
                if (!isAdded()) return;
                if (success != null) {
                    if (success.getSuccessful()) {
                        newAddress();
                    } else {
                        Toast.makeText(activity, getString(R.string.full_postcode_required), Toast.LENGTH_LONG).show();
                        mProgressBar.hide();
                        mProgressBar.setProgressCompat(0, true);
                        tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                    }
                } else {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    mProgressBar.hide();
                    mProgressBar.setProgressCompat(0, true);
                    tv_title_btn.setText(getContext().getResources().getString(R.string.user_info_save).toUpperCase());
                }
            }
        }.execute();
    }

    /**
     * Serialises the whole customer, its addresses included, with Gson under the "customer" key;
     * apply writes asynchronously.
     */
    private void saveSharedPreferences(Customer customer) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("customer", new Gson().toJson(customer));
        editor.apply();
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<AddNewAddressDialog> getInstances() {
        return instances;
    }

    /**
     * Stores the picked city and clears the area, since an area belongs to one city. The label
     * uses getName2 when intLanguage is 2, getName3 when it is 3 and getName1 otherwise; the area
     * label goes back to its prompt text and colour.
     */
    public void setCity(City city) {
        AddNewAddressDialog.city = city;
        area = null;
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
     * Stores the picked area and shows its name, chosen by intLanguage the same way setCity
     * chooses the city name.
     */
    public void setArea(Area area) {
        AddNewAddressDialog.area = area;
        if (activity.intLanguage == 2) {
            tvArea.setText(area.getName2());
        } else if (activity.intLanguage == 3) {
            tvArea.setText(area.getName3());
        } else {
            tvArea.setText(area.getName1());
        }
        tvArea.setTextColor(activity.getResources().getColor(R.color.black));
    }

    /**
     * Turns the picked label into one of the fixed values used by validation and
     * newAddressCountry9, then shows building and floor inputs for "Apartment" and "Office", hides
     * them for "Home" and sets the number hint.
     */
    public class eventSpinAddressType implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Starts from the raw label so a label matching none of the localized strings below is
            // kept as it stands.
            addressType = strAddressTypes[position];
            // Matching against localized strings maps translated labels to one of the fixed
            // values; the fixed English labels match only where the resources hold the same text.
            if (strAddressTypes[position].equals(getResources().getString(R.string.home))) {
                addressType = "Home";
            } else if (strAddressTypes[position].equals(getResources().getString(R.string.apartment))) {
                addressType = "Apartment";
            } else if (strAddressTypes[position].equals(getResources().getString(R.string.office))) {
                addressType = "Office";
            }
            // Validation reads this text, so an empty label here fails the address type check.
            tvAddressType.setText(strAddressTypes[position]);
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
}
