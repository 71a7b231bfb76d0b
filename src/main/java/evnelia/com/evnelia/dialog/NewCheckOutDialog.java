/*
 * Drives the checkout dialog: after a short delay it loads the branch and lists the order types it
 * can take. Choosing a type fetches payment methods, sets the order-now or order-later rows, loads
 * saved addresses and offers driver tips. Continue runs a chain of background tasks, linked
 * through onPostExecute with synchronous checks between them: branch reload and open check,
 * address checks, transaction id, order build, delivery zone and minimum checks, surcharge,
 * discounts, promo code, customer update and finally the order summary. The promo dialog reruns
 * this chain with promoCode set, which stops before the summary. Fields such as orderType,
 * paymentMethods, address, driverTip and the booked slot hold the user's choices between steps.
 */
package evnelia.com.evnelia.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Channel;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CompanyIntegration;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.CustomerOrderAddress;
import com.selnenix.core.model.CustomerOrderAddressField;
import com.selnenix.core.model.CustomerOrderTax;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.DeliveryZoneType;
import com.selnenix.core.model.IntegrationType;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.OneSignalCredentials;
import com.selnenix.core.model.OrderType;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Picker;
import com.selnenix.core.model.PreOrderSession;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.model.Service;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.model.Tax;
import com.selnenix.core.model.TaxRule;
import com.selnenix.core.model.TransactionSequence;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.rule.PromoCodeDiscountRule;
import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;
import com.selnenix.core.service.OrderDiscountRuleService;
import com.selnenix.core.service.PaymentMethodRuleService;
import com.selnenix.core.service.PromoCodeDiscountRuleService;
import com.selnenix.core.service.api.v2.AddressService;
import com.selnenix.core.service.api.v2.BranchService;
import com.selnenix.core.service.api.v2.CustomerService;
import com.selnenix.core.service.api.v2.DeliveryZoneService;
import com.selnenix.core.service.api.v2.OneSignalCredentialsService;
import com.selnenix.core.service.api.v2.PaymentMethodService;
import com.selnenix.core.service.api.v2.PreOrderingService;
import com.selnenix.core.service.api.v2.PromoCodeDiscountRuleTransactionService;
import com.selnenix.core.service.api.v2.TransactionSequenceService;
import com.selnenix.core.util.PostCodeSplitterUtil;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.ordertiger.R;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.order_now.NewSelectStoreGeoLocationDialog;
import evnelia.com.evnelia.dialog.order_summary.OrderSummaryDialog;
import evnelia.com.evnelia.dialog.user_profile.UserInfoDialog;
import evnelia.com.evnelia.util.CheckConnectInternet;
import evnelia.com.evnelia.util.Util;

/**
 * Implements View.OnClickListener so that clicks on the back icon, Continue, the address card, the
 * customer card, the order time rows and radios, the promo card and the date links, all bound in
 * init, go through the single onClick method.
 */
public class NewCheckOutDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Host activity, assigned in onCreateView. The code reads company, customer, city, area,
     * postCode and languageCountry from it, so the dialog must be shown from a MainActivity.
     */
    private MainActivity activity;
    /**
     * Saved address currently chosen by setAddress. creatCustomerOrder copies its fields into the
     * order, and handleProcessCheckOut checks it for a coordinates field.
     */
    private Address address;
    private ImageView imgBack, imgEdit;
    private RadioButton rdOrderNow, rdOrderLate;
    private CardView lnAddress, ln_promotional_code, lnUserInfo, lnTip10, lnTip15, lnTip20, lnTip25, lnTipEdit;
    private TextView tvPostCode, btnContinue, tvAddress, tvName, tvEmail, tvPhone, tvOrderNow, tvOrderLate,
            tvOrderTimeClosed, tv_button_positive, alert_error, tvDeliveryAddress, tvSelectDateTime, tvTip10, tvTip10Amount,
            tvTip15, tvTip15Amount, tvTip20, tvTip20Amount, tvTip25, tvTip25Amount, tvTipEdit, tvTipAmount;
    private ImageView img_arrow, imgOrderNow, imgOrderLate, imgDisclosureAddress;
    private LinearLayout lnOrderType, lnPaymentMethod;
    /**
     * Separators hidden together with the order-now row and with the driver tip row.
     */
    private View view_order_now,view_driver;
    /**
     * Localized, upper-cased labels for the order types and payment methods on offer. The index of
     * each label equals the id given to its radio button, which is how the click handlers map a
     * radio back to its label.
     */
    private String[] strOrderTypes, strPaymentMethods;
    /**
     * Order time texts built by getOrderTime; it holds at most one entry, the ASAP estimate.
     */
    private String[] strOrderTime;
    /**
     * Selected labels, not API codes: orderType holds a localized upper-case order type label and
     * paymentMethods a localized payment label, and later steps map them back by comparing with
     * the same string resources. paymentMethods stays null until a payment radio is clicked.
     */
    private String orderType, paymentMethods;
    private EditText edtInstructions;
    private RelativeLayout lnInstructions;
    /**
     * First order time text; creatCustomerOrder turns it into the ASAP order time sent with the
     * order.
     */
    private String orderTime;
    /**
     * Index into the customer's address collection of the address shown; passed to
     * AddressBookDialog so it can mark the current choice.
     */
    private int positionSelect = 0;
    private RelativeLayout relative_address,relative_expected,relative_delivery_charge, relative_delivery_tip,relative_instruction,relative_delivered_to;
    /**
     * When true, the zone minimum and payment method minimum checks are skipped and the order goes
     * straight to postData once the delivery charge is set.
     */
    private boolean isReOrder = false;
    /**
     * When true, the branch is fetched again by id before order types are listed, instead of using
     * the branch passed to the constructor.
     */
    private boolean fromLogin = false;
    private MaterialToolbar frTitle;
    /**
     * Services of the current branch; getOrderTime takes the ASAP minutes from the first service
     * whose order type matches.
     */
    private Collection<Service> services = new LinkedList<>();
    private CheckConnectInternet checkConnectInternet;
    private TextView tvSubTotal, tvDeliveryCharge, tvOrderDiscount, tvTotal, tvSurCharge, tvDriverTip,tvNameOrderType;
    /**
     * Branch being ordered from; getOrderTypes and checkBranchOpen replace it with freshly fetched
     * copies.
     */
    private Branch branch;
    /**
     * Customer placing the order; setAddress swaps in the activity's customer, and
     * checkLanguageLocale edits it before updateCustomer saves it.
     */
    private Customer customer;
    /**
     * Company passed to the constructor; some steps read this copy and others read
     * activity.company.
     */
    private Company company;
    /**
     * Payment method matched by setPaymentMethod during postData and passed to the order summary.
     */
    private PaymentMethod paymentMethod;
    /**
     * Top bar shown while data loads; circularProgressIndicator is the spinner shown in place of
     * the Continue label.
     */
    private LinearProgressIndicator mProgressBar;
    private CircularProgressIndicator linear_progress,circularProgressIndicator;
    private RelativeLayout lnOrderNow, lnOrderLater, lnClosed,lnOrderTime, lnDetailAddress;
    /**
     * Set when setOrderTimesStatuses finds neither ordering now nor later possible;
     * handleProcessCheckOut then refuses to continue.
     */
    private boolean isClosedOrderTime = false;
    /**
     * City used when newAddress builds a city and area address; set through setCity.
     */
    private City city;
    /**
     * True while no pre-order slot is booked: tapping the order-later row then opens the date
     * picker instead of only selecting the row.
     */
    private boolean firstChooseOrderLater = true;
    /**
     * Tip added to the order; zero means no tip. Preset buttons set it to a share of the cart
     * value and the edit button to a typed amount.
     */
    private BigDecimal driverTip = BigDecimal.ZERO;
    private HorizontalScrollView lnDriverTip;
    /**
     * True while the checkout chain runs on behalf of the promo dialog: the Continue spinner stays
     * hidden, the pre-order check in creatCustomerOrder is skipped, promo feedback goes to the
     * dialog and the order summary is not opened.
     */
    private boolean promoCode = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Session and slot booked through the pickers; both must be set when order later is checked,
     * and preOrderTimeSlotChoose is passed to the order summary.
     */
    private PreOrderSession preOrderSessionChoose;
    private PreOrderTimeSlot preOrderTimeSlotChoose;
    /**
     * Rows last tapped in the date and time pickers; they index into the session and slot
     * collections when the picker buttons are pressed.
     */
    private Integer positionChooseDate, positionChooseTime;
    /**
     * Order whose promo code is set from the promo dialog; creatCustomerOrder replaces it with the
     * built order when zones are matched locally.
     */
    private CustomerOrder customerOrder = new CustomerOrder();
    /**
     * Set after a promo code validates; the next positive tap in the promo dialog then only closes
     * it, and the next opening of the dialog hides the cancel button and clears this flag.
     */
    private boolean checkIsPromo = false;
    private boolean isClick = false;
    /**
     * Promo dialog views are kept as fields because calculatePromoCodeDiscounts updates them from
     * a later asynchronous step of the checkout chain.
     */
    CardView positive;
    private CardView negative;
    /**
     * Zone returned by the coordinate lookup in findDeliveryZones; null when the lookup found
     * none.
     */
    private DeliveryZone deliveryZone;
    /**
     * Promo dialog; its positive button closes it after a successful check and its negative button
     * closes it otherwise.
     */
    private AlertDialog dialogBuilder;
    /**
     * Last promo code entered; it prefills the promo dialog and is attached to orders built
     * afterwards.
     */
    private String edtPromoCode;
    /**
     * Cart whose value drives tip amounts, zone and payment minimums, the order amount and the
     * summary.
     */
    private ShoppingCart shoppingCart;
    /**
     * Live instances, added in onCreate and removed in onDestroy and onDetach; getInstances hands
     * the list itself to other code.
     */
    private static List<NewCheckOutDialog> instances = new ArrayList<>();

    /**
     * Leaves company, branch, customer and shoppingCart null; the six-argument constructor
     * supplies them, and most steps read them.
     */
    public NewCheckOutDialog() {
    }

    /**
     * Shows the address at the given index of the customer's collection as two lines built from
     * the company's address field rules. With no saved addresses it turns the card into an
     * add-new-address prompt for delivery and catering.
     */
    public void setAddress(int selected) {
        this.customer = this.activity.customer;
        this.tvDeliveryAddress.setText(activity.getResources().getString(R.string.address));
        this.tvPostCode.setVisibility(View.VISIBLE);
        this.tvAddress.setVisibility(View.VISIBLE);
        this.positionSelect = selected;
        if (this.customer.getAddresses().size() > 0) {
            // selected must be a valid index into the collection's iteration order;
            // findAddressList passes 0 and AddressBookDialog the chosen row.
            this.address = (Address) this.customer.getAddresses().toArray()[selected];
            Collection<AddressFieldRule> addressFieldRules = this.activity.company.getAddressFieldRules();
            String str = "";
            String strPostCode = str;
            // Rules are taken by position: fields for the first two rules join into the street
            // line, fields for every later rule join into the second line. For example rules
            // addressLine1, addressLine2, postCode with values "1 High St", "", "AB1 2CD" give "1
            // High St" and "AB1 2CD".
            for (int i = 0; i < addressFieldRules.size(); i++) {
                AddressFieldRule AddressFieldRule = (AddressFieldRule) addressFieldRules.toArray()[i];
                if (AddressFieldRule.isDisplay()) {
                    Iterator it = this.address.getAddressFields().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        AddressField addressField = (AddressField) it.next();
                        // Names are compared case-insensitively and only the first field matching
                        // a rule is used; the break below runs even when that field is empty, so
                        // an empty match is simply skipped.
                        if (addressField.getFieldName().toLowerCase().equals(AddressFieldRule.getFieldName().toLowerCase())) {
                            if (!(addressField.getFieldValue() == null || addressField.getFieldValue().equals(""))) {
                                if (i == 0 || i == 1) {
                                    if (str.equals("")) {
                                        str = addressField.getFieldValue();
                                    } else {
                                        str = str + ", " + addressField.getFieldValue();
                                    }
                                } else if (strPostCode.equals("")) {
                                    strPostCode = addressField.getFieldValue();
                                } else {
                                    strPostCode = strPostCode + ", " + addressField.getFieldValue();
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if (!str.equals("")) {
                this.tvAddress.setVisibility(View.VISIBLE);
                this.tvAddress.setText(str);
            } else {
                this.tvAddress.setVisibility(View.GONE);
            }
            if (!strPostCode.equals("")) {
                this.tvPostCode.setVisibility(View.VISIBLE);
                // Address type words Home, Apartment and Office are swapped for their localized
                // text before the whole line is upper-cased, so "Home, AB1 2CD" becomes the
                // localized home word followed by ", AB1 2CD", all in capitals.
                this.tvPostCode.setText(strPostCode.replace("Home", this.activity.getResources().getString(R.string.home)).replace("Apartment", this.activity.getResources().getString(R.string.apartment)).replace("Office", this.activity.getResources().getString(R.string.office)).toUpperCase());
            } else {
                this.tvPostCode.setVisibility(View.GONE);
            }
        } else if ((this.tvNameOrderType.getText().equals("DELIVERY") || this.tvNameOrderType.getText().equals("CATERING"))) {
            this.tvDeliveryAddress.setText(this.activity.getResources().getString(R.string.add_new_address));
            this.tvDeliveryAddress.setTypeface(this.tvDeliveryAddress.getTypeface(), Typeface.BOLD);
            this.tvAddress.setText("");
        }
    }

    /**
     * Stores the city that newAddress writes into the city field of a city and area address.
     */
    public void setCity(City city2) {
        this.city = city2;
    }

    /**
     * Drops the last three characters, taken as the inward part, and removes spaces: "AB1 2CD"
     * gives "AB1" and "XY12 3ZZ" gives "XY12". Null or empty input gives an empty string.
     */
    private String getOutCodeFromPostCode(String strPostCode) {
        if (strPostCode == null || strPostCode.equals("")) {
            return "";
        }
        return strPostCode.substring(0, strPostCode.length() - 3).replace(" ", "");
    }

    /**
     * Returns the minimum delivery of the first zone whose first zip part equals the out code
     * ignoring case, formatted as currency for the company; with no match it formats zero.
     */
    private String getMinDeliveryAmount(String strOutCodeSearch, Collection<DeliveryZone> deliveryZones) {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        Iterator<DeliveryZone> it = deliveryZones.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            DeliveryZone deliveryZone = it.next();
            String firstPartZipCode = deliveryZone.getFirstPartZipCode();
            if (firstPartZipCode != null && firstPartZipCode.toLowerCase().equals(strOutCodeSearch.toLowerCase())) {
                bigDecimal = deliveryZone.getMinimumDelivery();
                break;
            }
        }
        return Util.convertStringCurrencyFomatter(this.activity, this.activity.company, bigDecimal);
    }

    /**
     * Matches area and city case-insensitively. The loop does not stop at a match, so when several
     * zones match the last one wins, and null means none matched.
     */
    private DeliveryZone getDeliveryZone(Branch branch2, String city2,String area2) {
        DeliveryZone mDeliveryZone = null;
        for (DeliveryZone deliveryZone : branch2.getDeliveryZones()) {
            if (deliveryZone.getArea().toLowerCase().equals(area2.toLowerCase()) && deliveryZone.getCity().toLowerCase().equals(city2.toLowerCase())) {
                mDeliveryZone = deliveryZone;
            }
        }
        return mDeliveryZone;
    }

    /**
     * Same last-match rule as the city and area lookup, comparing the full zip code ignoring case.
     */
    private DeliveryZone getDeliveryZone(Branch branch2, String postCodeSearch) {
        DeliveryZone mDeliveryZone = null;
        for (DeliveryZone deliveryZone : branch2.getDeliveryZones()) {
            if (deliveryZone.getZipCode().toLowerCase().equals(postCodeSearch.toLowerCase())) {
                mDeliveryZone = deliveryZone;
            }
        }
        return mDeliveryZone;
    }

    /**
     * Builds the formatted minimum delivery text for an order according to the company's delivery
     * zone type, used in minimum order messages. An empty string means the type is not handled
     * here or no zone matched.
     */
    private String getMinOrder(CustomerOrder customerOrder) {
        String postCode = "";
        // ZIPCODE2: the last postcode field gives the out code, and the first zone with that first
        // zip part supplies the minimum.
        if (this.activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
            Iterator<CustomerOrderAddressField> fieldIterator = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields().iterator();
            while (fieldIterator.hasNext()) {
                CustomerOrderAddressField customerOrderAddressField = fieldIterator.next();
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                    postCode = customerOrderAddressField.getFieldValue();
                }
            }
            return getMinDeliveryAmount(getOutCodeFromPostCode(postCode), this.branch.getDeliveryZones());
        } else if (this.activity.company.getDeliveryZoneType().equals("CITYAREA")) {
            String city = "";
            String area = city;
            Iterator<CustomerOrderAddressField> fieldIterator = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields().iterator();
            while (fieldIterator.hasNext()) {
                CustomerOrderAddressField customerOrderAddressField = fieldIterator.next();
                if (customerOrderAddressField.getFieldName().replaceAll("\\s+", "").equalsIgnoreCase("City")) {
                    city = customerOrderAddressField.getFieldValue();
                } else if (customerOrderAddressField.getFieldName().replaceAll("\\s+", "").equalsIgnoreCase("Area")) {
                    area = customerOrderAddressField.getFieldValue();
                }
            }
            // A city and area picked on the activity take priority over the order's address
            // fields.
            DeliveryZone deliveryZone = getDeliveryZone(this.branch, this.activity.city != null ? this.activity.city.getCity() : city, this.activity.area != null ? this.activity.area.getArea() : area);
            if (deliveryZone != null) {
                return Util.convertStringCurrencyFomatter(this.activity, this.activity.company, deliveryZone.getMinimumDelivery());
            }
        } else if (!this.activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
            return "";
        } else {
            String postCode1 = "";
            Iterator<CustomerOrderAddressField> fieldIterator = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields().iterator();
            while (fieldIterator.hasNext()) {
                CustomerOrderAddressField customerOrderAddressField = fieldIterator.next();
                if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode") || customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                    postCode1 = customerOrderAddressField.getFieldValue();
                }
            }
            // A non-empty postcode on the activity takes priority over the order's zipcode or
            // postcode field.
            DeliveryZone deliveryZone = getDeliveryZone(this.branch, !this.activity.postCode.equals("") ? this.activity.postCode : postCode1);
            if (deliveryZone != null) {
                return Util.convertStringCurrencyFomatter(this.activity, this.activity.company, deliveryZone.getMinimumDelivery());
            }
        }
        return "";
    }

    /**
     * Sets the fade animation once the dialog window exists; getDialog is null when the fragment
     * is not shown as a dialog.
     */
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    /**
     * Takes the company, branch, customer and cart used throughout checkout; isReOrder2 relaxes
     * the minimum checks and fromLogin forces a branch reload before order types are listed.
     */
    public NewCheckOutDialog(Company mCompany, Branch mBranch, Customer mCustomer, ShoppingCart mShoppingcart, boolean isReOrder2, boolean fromLogin) {
        this.shoppingCart = mShoppingcart;
        this.branch = mBranch;
        this.customer = mCustomer;
        this.isReOrder = isReOrder2;
        this.company = mCompany;
        this.fromLogin = fromLogin;
    }

    /**
     * Orders two promo code discount rules by subtotal, ascending, through BigDecimal.compareTo.
     */
    public int compare(PromoCodeDiscountRule m1, PromoCodeDiscountRule m2) {
        return m1.getSubTotal().compareTo(m2.getSubTotal());
    }

    /**
     * Applies the dialog theme, registers this instance and, when the company sends push
     * notifications itself, starts OneSignal and syncs the customer's hashed email.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        instances.add(this);
        boolean isVisible = false;
        // Looks for an active marketing analytics integration from one named vendor on the Android
        // or all channel; finding one skips the OneSignal start below.
        if (this.company != null && this.company.getCompanyIntegrations() != null && this.company.getCompanyIntegrations().size() > 0) {
            Iterator<CompanyIntegration> it = this.company.getCompanyIntegrations().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                CompanyIntegration next = it.next();
                if (next.isActive() && next.getIntegrationType().equals(IntegrationType.MARKETING_ANALYTICS_PLATFORM) && next.getVendorName().equals("CLEVERTAP") && (next.getChannel().toString().equalsIgnoreCase(Channel.ANDROID.toString()) || next.getChannel().toString().equalsIgnoreCase(Channel.ALL.toString()))) {
                    isVisible = true;
                    break;
                }
            }
        }
        if (this.company != null && this.company.isClientSendPushNotification() && !isVisible) {
            OneSignal.startInit(getActivity()).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).init();
            // Reads customer, so the six-argument constructor must have supplied one.
            OneSignal.syncHashedEmail(customer.getEmail());
        }
    }

    /**
     * Removes this instance from the shared list; a second removal in onDetach does nothing
     * because remove on an absent element returns false.
     */
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    /**
     * Also drops the instance here, so the list is updated whichever of onDetach and onDestroy
     * runs first.
     */
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    /**
     * Caches the activity, the connection checker and the Firebase Analytics instance, inflates
     * and binds the layout, and schedules the first branch load.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = (MainActivity) getActivity();
        this.checkConnectInternet = new CheckConnectInternet(this.activity);
        if (this.activity != null) {
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.activity);
        }
        View view = inflater.inflate(R.layout.dialog_check_out_new, container, false);
        init(view);
        // Total 300 ms with a 1000 ms tick interval, so only onFinish matters; the branch load
        // starts about 300 ms after the view is returned.
        new CountDownTimer(300,1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                getLatestBranchToGetOrderTypes();
            }
        }.start();
        return view;
    }

    /**
     * Adopts the given branch and its services, then builds the order type list in a fixed order:
     * delivery, collection, curb-side, catering. An inactive, offline or archived branch, or one
     * with no available type, only gets a toast and no rows.
     */
    private void getOrderTypes(Branch mBranch) {
        this.branch = mBranch;
        this.services = mBranch.getServices();
        ArrayList<String> orderTypes = new ArrayList<>();
        if (!mBranch.isActive() || mBranch.isOffline() || mBranch.isArchive()) {
            // No rows are drawn on this path, so orderType stays null and Continue later reports
            // the location as closed.
            cancelProgressDialog();
            Toast.makeText(this.activity, getResources().getString(R.string.text_not_accepting_orders), Toast.LENGTH_SHORT).show();
        } else {
            // Each flag asks Util whether the branch allows that order type with status AVAILABLE.
            boolean onlyDelivery = Util.canOrderWithOrderType(mBranch, "DELIVERY", "AVAILABLE");
            boolean onlyCollection = Util.canOrderWithOrderType(mBranch, "COLLECTION", "AVAILABLE");
            boolean onlyCurbSide = Util.canOrderWithOrderType(mBranch, "CURB-SIDE", "AVAILABLE");
            boolean onlyCatering = Util.canOrderWithOrderType(mBranch, "CATERING", "AVAILABLE");
            if (onlyDelivery) {
                orderTypes.add("DELIVERY");
            }
            if (onlyCollection) {
                orderTypes.add("COLLECTION");
            }
            if (onlyCurbSide) {
                orderTypes.add("CURB-SIDE");
            }
            if (onlyCatering) {
                orderTypes.add("CATERING");
            }
            if (orderTypes.size() == 0) {
                cancelProgressDialog();
                Toast.makeText(this.activity, activity.getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
            } else {
                cancelProgressDialog();
                getDataFromOrderTypes(orderTypes);
            }
        }
    }

    /**
     * Shows the bar and either fetches the branch again on a background thread, when fromLogin is
     * set, or reuses the constructor's branch. Both paths end in getOrderTypes, except a failed
     * fetch, which shows an error and hides the bars.
     */
    private void getLatestBranchToGetOrderTypes() {
        mProgressBar.show();
        if (this.fromLogin) {
            BranchService branchService = new BranchService();
            BranchService finalMBranchService = branchService;
            new AsyncTask<Void, Void, Branch>() {
                @Override
                protected Branch doInBackground(Void... voids) {
                    try {
                        // Uses the id of the branch passed in, so branch must not be null.
                        return finalMBranchService.findBranchByID(false, branch.getId(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Branch branch2) {
                    // The fresh branch replaces the constructor's one inside getOrderTypes.
                    if (branch2 != null) {
                        getOrderTypes(branch2);
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                    }
                }
            }.execute(new Void[0]);
            return;
        }
        getOrderTypes(this.branch);
    }

    /**
     * Turns API order type codes into localized upper-case labels in strOrderTypes, one per code,
     * then draws the radio rows.
     */
    private void getDataFromOrderTypes(ArrayList<String> orderTypes) {
        // Counts only the four known codes; getOrderTypes adds nothing else, so the count equals
        // the list size.
        int countInt = 0;
        Iterator<String> it = orderTypes.iterator();
        while (it.hasNext()) {
            String orderTypes2 = it.next();
            if (orderTypes2.equals("COLLECTION") || orderTypes2.equals("DELIVERY") || orderTypes2.equals("CURB-SIDE") || orderTypes2.equals("CATERING")) {
                countInt++;
            }
        }
        this.strOrderTypes = new String[countInt];
        // With exactly delivery and collection the labels are written directly; the general loop
        // below would give the same order, delivery then collection, because getOrderTypes adds
        // delivery first.
        if (orderTypes.contains("COLLECTION") && orderTypes.contains("DELIVERY") && !orderTypes.contains("CURB-SIDE") && !orderTypes.contains("CATERING")) {
            this.strOrderTypes[0] = this.activity.getResources().getString(R.string.storeinfo_delivery).toUpperCase();
            this.strOrderTypes[1] = this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase();
        } else {
            for (int j = 0; j < orderTypes.size(); j++) {
                if (orderTypes.get(j).equals("DELIVERY")) {
                    this.strOrderTypes[j] = this.activity.getResources().getString(R.string.storeinfo_delivery).toUpperCase();
                }
                if (orderTypes.get(j).equals("COLLECTION")) {
                    this.strOrderTypes[j] = this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase();
                }
                if (orderTypes.get(j).equals("CURB-SIDE")) {
                    this.strOrderTypes[j] = this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase();
                }
                if (orderTypes.get(j).equals("CATERING")) {
                    this.strOrderTypes[j] = this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase();
                }
            }
        }
        setUIOrderTypes();
    }

    /**
     * Binds every view the dialog uses, hides both progress indicators and routes clicks on the
     * main controls to onClick; the tip buttons get their own listeners later in onTipClick.
     */
    private void init(View view) {
        this.mProgressBar = (LinearProgressIndicator) view.findViewById(R.id.ac_linear_progress);
        this.mProgressBar.hide();
        this.circularProgressIndicator =  view.findViewById(R.id.au_linear_progress);
        this.circularProgressIndicator.hide();
        this.ln_promotional_code = (CardView) view.findViewById(R.id.ln_promotional_code);
        this.relative_address = view.findViewById(R.id.relative_address);
        this.relative_delivery_charge = view.findViewById(R.id.relative_delivery_charge);
        this.relative_delivery_tip = view.findViewById(R.id.relative_delivery_tip);
        this.frTitle = (MaterialToolbar) view.findViewById(R.id.fr_title);
        this.view_order_now = view.findViewById(R.id.view_order_now);
        this.tvSubTotal = (TextView) view.findViewById(R.id.tv_sub_total);
        this.tvDeliveryCharge = (TextView) view.findViewById(R.id.tv_dilivery_charge);
        this.tvOrderDiscount = (TextView) view.findViewById(R.id.tv_order_discount);
        this.tvTotal = (TextView) view.findViewById(R.id.tv_total);
        this.tvSurCharge = (TextView) view.findViewById(R.id.tv_sur_charge);
        this.tvDriverTip = (TextView) view.findViewById(R.id.tv_driver_tip);
        this.view_driver = view.findViewById(R.id.view_driver);
        this.lnOrderType = (LinearLayout) view.findViewById(R.id.ln_order_type);
        this.lnPaymentMethod = (LinearLayout) view.findViewById(R.id.ln_payment_method);
        this.lnInstructions = (RelativeLayout) view.findViewById(R.id.ln_instructions);
        this.lnOrderNow = (RelativeLayout) view.findViewById(R.id.ln_order_now);
        this.lnOrderLater = (RelativeLayout) view.findViewById(R.id.ln_order_later);
        this.lnClosed = (RelativeLayout) view.findViewById(R.id.ln_closed);
        this.tvOrderTimeClosed = (TextView) view.findViewById(R.id.tv_order_time_closed);
        this.imgBack = (ImageView) view.findViewById(R.id.img_back);
        this.tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        this.img_arrow = (ImageView) view.findViewById(R.id.img_arrow);
        this.tvAddress = (TextView) view.findViewById(R.id.tv_address);
        this.tvDeliveryAddress = (TextView) view.findViewById(R.id.tv_delivery_address);
        this.tvName = (TextView) view.findViewById(R.id.tv_names);
        this.tvEmail = (TextView) view.findViewById(R.id.tv_email);
        this.tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        this.tvOrderNow = (TextView) view.findViewById(R.id.tv_order_now);
        this.tvOrderLate = (TextView) view.findViewById(R.id.tv_order_late);
        this.btnContinue = (TextView) view.findViewById(R.id.btn_continue);
        this.lnAddress = (CardView) view.findViewById(R.id.ln_delivery_address);
        this.lnUserInfo = (CardView) view.findViewById(R.id.ac_card_customer);
        this.edtInstructions = (EditText) view.findViewById(R.id.edt_instructions);
        this.rdOrderNow = (RadioButton) view.findViewById(R.id.rd_order_now);
        this.rdOrderLate = (RadioButton) view.findViewById(R.id.rd_order_late);
        this.imgEdit = (ImageView) view.findViewById(R.id.img_edit);
        this.tvSelectDateTime = (TextView) view.findViewById(R.id.tv_select_date_time);
        // Paint flag 8 is Paint.UNDERLINE_TEXT_FLAG, so the select-date link is drawn underlined.
        this.tvSelectDateTime.setPaintFlags(this.tvSelectDateTime.getPaintFlags() | 8);
        this.lnDriverTip = (HorizontalScrollView) view.findViewById(R.id.ln_driver_tip);
        this.lnTip10 = (CardView) view.findViewById(R.id.ln_tip_10);
        this.lnTip15 = (CardView) view.findViewById(R.id.ln_tip_15);
        this.lnTip20 = (CardView) view.findViewById(R.id.ln_tip_20);
        this.lnTip25 = (CardView) view.findViewById(R.id.ln_tip_25);
        this.lnTipEdit = (CardView) view.findViewById(R.id.ln_tip_edit);
        this.tvTip10 = (TextView) view.findViewById(R.id.tv_tip_10);
        this.tvTip10Amount = (TextView) view.findViewById(R.id.tv_tip_10_amount);
        this.tvTip15 = (TextView) view.findViewById(R.id.tv_tip_15);
        this.tvTip15Amount = (TextView) view.findViewById(R.id.tv_tip_15_amount);
        this.tvTip20 = (TextView) view.findViewById(R.id.tv_tip_20);
        this.tvTip20Amount = (TextView) view.findViewById(R.id.tv_tip_20_amount);
        this.tvTip25 = (TextView) view.findViewById(R.id.tv_tip_25);
        this.tvTip25Amount = (TextView) view.findViewById(R.id.tv_tip_25_amount);
        this.tvTipAmount = (TextView) view.findViewById(R.id.tv_tip_amount);
        this.tvTipEdit = (TextView) view.findViewById(R.id.tv_tip_edit);
        this.imgBack.setOnClickListener(this);
        this.btnContinue.setOnClickListener(this);
        this.lnAddress.setOnClickListener(this);
        this.lnUserInfo.setOnClickListener(this);
        this.lnOrderType.setOnClickListener(this);
        this.lnPaymentMethod.setOnClickListener(this);
        this.lnOrderNow.setOnClickListener(this);
        this.rdOrderNow.setOnClickListener(this);
        this.lnOrderLater.setOnClickListener(this);
        this.rdOrderLate.setOnClickListener(this);
        this.ln_promotional_code.setOnClickListener(this);
        this.tvSelectDateTime.setOnClickListener(this);
        this.imgEdit.setOnClickListener(this);
    }

    /**
     * Fills the customer card, starts the address load and, when the company sends push
     * notifications itself, registers this device's OneSignal player id for the customer unless it
     * is already among the customer's credentials.
     */
    private void setData() {
        setCustomerDetails();
        findAddressList();
        if (this.activity.company.isClientSendPushNotification()) {
            boolean isPlayerID = false;
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            if (status != null) {
                // The OneSignal user id serves as the player id; it is compared with each stored
                // credential until one matches.
                String playerIdString = status.getSubscriptionStatus().getUserId();
                Collection<OneSignalCredentials> oneSignalCredentials = this.customer.getOneSignalCredentials();
                if (oneSignalCredentials != null) {
                    Iterator<OneSignalCredentials> it = oneSignalCredentials.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (it.next().getPlayerID().equals(playerIdString)) {
                            isPlayerID = true;
                            break;
                        }
                    }
                }
                if (!isPlayerID) {
                    OneSignalCredentials oneSignalCredentials2 = new OneSignalCredentials();
                    oneSignalCredentials2.setPlayerID(playerIdString);
                    oneSignalCredentials2.setCustomerID(this.customer.getId());
                    createOneSignalCredentials(oneSignalCredentials2);
                }
            }
        }
    }

    /**
     * Writes name, email and phone into the customer card; also called after UserInfoDialog
     * reports an update.
     */
    private void setCustomerDetails() {
        this.tvName.setText(this.customer.getFirstName() + " " + this.customer.getLastName());
        this.tvEmail.setText(this.customer.getEmail());
        this.tvPhone.setText(this.customer.getPhone());
    }

    /**
     * Loads up to 20 saved addresses (page 0) for the customer in the background, stores them on
     * both this customer and the activity's customer, persists the customer and shows the first
     * address, or the add-address prompt when there are none.
     */
    private void findAddressList() {
        AddressService addressService = new AddressService();
        AddressService finalAddressService = addressService;
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... voids) {
                try {
                    return finalAddressService.findAddresses(0, 20, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                // Hides the bar that getPaymentMethodsFromOrderType showed, since the success path
                // there leaves it visible until addresses arrive.
                if (addresses != null) {
                    cancelProgressDialog();
                    // Both references get the list because handleProcessCheckOut reads
                    // this.customer while findAddresses and newAddress read activity.customer.
                    customer.setAddresses(addresses);
                    activity.customer.setAddresses(addresses);
                    saveSharedPreferences(activity.customer);
                    // An empty list shows the add-address prompt only for delivery and catering
                    // labels; collection and curb-side leave the card as it is.
                    if (customer.getAddresses() == null || customer.getAddresses().size() <= 0) {
                        if (tvNameOrderType.getText().equals("DELIVERY") || tvNameOrderType.getText().equals("CATERING")) {
                            tvDeliveryAddress.setText(getResources().getString(R.string.add_new_address));
                            tvDeliveryAddress.setTypeface(tvDeliveryAddress.getTypeface(), Typeface.BOLD);
                            return;
                        }
                        return;
                    }
                    setAddress(0);
                    return;
                }
                cancelProgressDialog();
                Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
            }
        }.execute(new Void[0]);
    }

    /**
     * Creates the credentials record in the background; a failure returns null and nothing on the
     * screen changes.
     */
    private void createOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
        OneSignalCredentialsService oneSignalCredentialsService = new OneSignalCredentialsService();
        OneSignalCredentialsService finalOneSignalCredentialsService = oneSignalCredentialsService;
        new AsyncTask<Void, Void, OneSignalCredentials>() {
            @Override
            protected OneSignalCredentials doInBackground(Void... voids) {
                try {
                    return finalOneSignalCredentialsService.createOneSignalCredentials(oneSignalCredentials);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(OneSignalCredentials oneSignalCredentials2) {
                System.out.println("XXXXXXXXXXXX");
            }
        }.execute(new Void[0]);
    }

    /**
     * Rebuilds the order type radio rows from strOrderTypes. Each row and radio id is its index, a
     * tap on a row forwards to its radio, and the radio handler checks it, greys the others,
     * stores orderType and fetches payment methods for the matching API code. The first radio is
     * clicked at the end so the first type starts selected.
     */
    private void setUIOrderTypes() {
        this.lnOrderType.removeAllViews();
        final List<RadioButton> listRadio = new ArrayList<>();
        for (int i = 0; i < this.strOrderTypes.length; i++) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            // Inflated without a parent, so the explicit layout params are what size the row
            // inside lnOrderType.
            final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_checkout_radio_item, null);
            layout.setLayoutParams(params);
            layout.setId(i);

            this.lnOrderType.addView(layout);
            this.tvNameOrderType = (TextView) layout.findViewById(R.id.tv_name);
            this.tvNameOrderType.setText(this.strOrderTypes[i]);
            try {
                View v = new View(getContext());
                v.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                );
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lineDivider));
                v.setPadding(0, dpAsPixels(10), 0, dpAsPixels(10));
            } catch (Exception e) {
            }
            final AppCompatRadioButton radio = (AppCompatRadioButton) layout.findViewById(com.hbb20.R.id.radio);
            radio.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
            // Radio id i matches the index into strOrderTypes and listRadio, which the click
            // handler relies on.
            radio.setId(i);
            listRadio.add(radio);
            // The last row hides its divider.
            if (i == this.strOrderTypes.length - 1) {
                layout.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radio.performClick();
                }
            });

            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks every radio: the clicked one is checked and tinted orange, the rest
                    // are unchecked and grey, giving single selection across rows that share no
                    // RadioGroup.
                    int selectedId = v.getId();
                    for (int j = 0; j < listRadio.size(); j++) {
                        RadioButton b = (RadioButton) listRadio.toArray()[j];
                        if (b.getId() == selectedId) {
                            b.setChecked(true);

                            b.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
                            orderType = strOrderTypes[j];
                            // Maps the label back to an API code, defaulting to DELIVERY; for
                            // example the upper-cased collection label gives COLLECTION.
                            String strOrderType = "DELIVERY";
                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
                                strOrderType = "COLLECTION";
                            }
                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                                strOrderType = "CURB-SIDE";
                            }
                            if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
                                strOrderType = "CATERING";
                            }
                            getPaymentMethodsFromOrderType(strOrderType);
                        } else {
                            b.setChecked(false);

                            b.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                        }
                    }
                }
            });
        }
        if (listRadio.size() > 0) {
            // performClick runs the radio handler above, so the first order type's payment methods
            // load straight away.
            listRadio.get(0).performClick();
        }
    }

    /**
     * Converts dp to pixels rounding to nearest: 10 dp at density 2.0 gives 10 × 2.0 + 0.5 = 20.5,
     * cast to 20.
     */
    protected int dpAsPixels(float size) {
        return (int) (size * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Applies the per-type layout, fills strOrderTime for the chosen type and refreshes the time
     * rows, then reloads customer data and addresses. Collection and curb-side need no address or
     * instructions, and grocery portal companies get instructions hidden for every type.
     */
    private void getOrderTimes() {
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase()) || this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            this.lnAddress.setVisibility(View.GONE);
            this.lnInstructions.setVisibility(View.GONE);
        } else {
            this.lnAddress.setVisibility(View.VISIBLE);
            this.lnInstructions.setVisibility(View.VISIBLE);
        }
        if (this.company.getCompanyType().equals("GROCERYPORTAL")) {
            this.lnInstructions.setVisibility(View.GONE);
        }
        ArrayList<String> orderTimes = getOrderTime(this.orderType);
        this.strOrderTime = new String[orderTimes.size()];
        for (int j = 0; j < orderTimes.size(); j++) {
            this.strOrderTime[j] = orderTimes.get(j);
        }
        setUIOrderTimes();
        setData();
    }

    /**
     * Resets the time choice to order now, lets setOrderTimesStatuses switch to order later or
     * closed, clears any booked pre-order slot and labels the rows. If strOrderTime is empty,
     * orderTime keeps its previous value.
     */
    private void setUIOrderTimes() {
        String[] strArr = this.strOrderTime;
        if (strArr.length > 0) {
            this.orderTime = strArr[0];
        }
        this.rdOrderNow.setChecked(true);
        try {
            this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
        } catch (Exception e) {
        }

        this.rdOrderLate.setChecked(false);
        try {
            this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
        } catch (Exception e) {
        }


        setOrderTimesStatuses();
        this.positionChooseDate = null;
        this.positionChooseTime = null;
        this.preOrderTimeSlotChoose = null;
        this.preOrderSessionChoose = null;
        this.tvOrderNow.setText(this.activity.getResources().getString(R.string.order_now) + " - " + this.orderTime);
        this.tvOrderLate.setText(this.activity.getResources().getString(R.string.order_for_late));
    }

    /**
     * Decides which time rows are visible for the branch and current order type: both now and
     * later, now only, later only, or a closed message. The closed text says closed when the
     * branch reports CLOSE status for the type and offline otherwise.
     */
    private void setOrderTimesStatuses() {
        String strOrderType = "DELIVERY";
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
            strOrderType = "COLLECTION";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            strOrderType = "CURB-SIDE";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
            strOrderType = "CATERING";
        }
        boolean onlyOrderNow = Util.canOrderWithOrderType(this.branch, strOrderType, "NOW");
        boolean onlyOrderLater = Util.canOrderWithOrderType(this.branch, strOrderType, "LATER");
        boolean onlyOrderClose = Util.canOrderWithOrderType(this.branch, strOrderType, "CLOSE");
        if (onlyOrderNow && onlyOrderLater) {
            this.lnOrderNow.setVisibility(View.VISIBLE);
            this.lnOrderLater.setVisibility(View.VISIBLE);
            this.view_order_now.setVisibility(View.VISIBLE);
            this.lnClosed.setVisibility(View.GONE);
            this.rdOrderNow.setChecked(true);
            try {
                this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
            } catch (Exception e) {
            }

            this.rdOrderLate.setChecked(false);
            try {
                this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
            } catch (Exception e) {
            }
            // With both options, order later starts unbooked, so tapping it opens the pickers.
            this.firstChooseOrderLater = true;
            this.tvSelectDateTime.setVisibility(View.GONE);
            this.imgEdit.setVisibility(View.GONE);
        } else if (onlyOrderNow) {
            this.lnOrderNow.setVisibility(View.VISIBLE);
            this.view_order_now.setVisibility(View.VISIBLE);
            this.lnOrderLater.setVisibility(View.GONE);
            this.lnClosed.setVisibility(View.GONE);
            this.rdOrderNow.setChecked(true);
            this.rdOrderLate.setChecked(false);
            try {
                this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
                this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
            } catch (Exception e) {
            }

            this.tvSelectDateTime.setVisibility(View.GONE);
            this.imgEdit.setVisibility(View.GONE);
        } else if (onlyOrderLater) {
            this.lnOrderNow.setVisibility(View.GONE);
            this.view_order_now.setVisibility(View.GONE);
            this.lnOrderLater.setVisibility(View.VISIBLE);
            this.lnClosed.setVisibility(View.GONE);
            this.rdOrderNow.setChecked(false);
            this.rdOrderLate.setChecked(true);
            try {
                this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
            } catch (Exception e) {
            }

            // Later only: the select-date link is shown and firstChooseOrderLater is false, so
            // tapping the later row just keeps it selected while the link opens the pickers.
            this.tvSelectDateTime.setVisibility(View.VISIBLE);
            this.imgEdit.setVisibility(View.GONE);
            this.firstChooseOrderLater = false;
        } else {
            this.isClosedOrderTime = true;
            this.lnOrderNow.setVisibility(View.GONE);
            this.view_order_now.setVisibility(View.GONE);
            this.lnOrderLater.setVisibility(View.GONE);
            this.lnClosed.setVisibility(View.VISIBLE);
            if (onlyOrderClose) {
                this.tvOrderTimeClosed.setText(this.activity.getResources().getString(R.string.location_is_closed));
            } else {
                this.tvOrderTimeClosed.setText(this.activity.getResources().getString(R.string.location_is_offline));
            }
        }
    }

    /**
     * Fetches the branch's payment methods for the API order type code in the background, keeps
     * enabled ones on channel 0 or 3, and on success draws the payment radios, order times and
     * driver tips in that order. A failed fetch hides the bars and shows an error toast.
     */
    private void getPaymentMethodsFromOrderType(String strOrderType) {
        this.mProgressBar.show();
        PaymentMethodService paymentMethodService = new PaymentMethodService();
        PaymentMethodService finalPaymentMethodService = paymentMethodService;
        String str = strOrderType;
        new AsyncTask<Void, Void, Collection<PaymentMethod>>() {
            @Override
            protected Collection<PaymentMethod> doInBackground(Void... voids) {
                try {
                    return finalPaymentMethodService.findPaymentMethods(branch.getId(), null, str, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<PaymentMethod> paymentMethods) {
                if (paymentMethods != null) {
                    Collection<PaymentMethod> paymentMethodsList = new LinkedList<>();
                    for (PaymentMethod paymentMethod : paymentMethods) {
                        // The same status and channel test appears in setPaymentMethod and the
                        // three-argument minimum check, so those only consider methods that could
                        // be listed here.
                        if (paymentMethod.getStatus().equals("ENABLED") && (paymentMethod.getChannel() == 0 || paymentMethod.getChannel() == 3)) {
                            paymentMethodsList.add(paymentMethod);
                        }
                    }
                    setPaymentMethods(paymentMethodsList);
                    // getOrderTimes reads orderType and ends in setData, which loads addresses and
                    // hides the progress bar when they arrive.
                    getOrderTimes();
                    getDriverTip();
                    return;
                }
                cancelProgressDialog();
                Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
            }
        }.execute(new Void[0]);
    }


    /**
     * Clears any tip, then shows the tip row only when the company enables driver tips and the
     * type is delivery or catering. Preset amounts are 10, 15, 20 and 25 percent of the cart
     * value: a 40.00 cart gives 4.0000, 6.0000, 8.0000 and 10.0000 before currency formatting.
     */
    private void getDriverTip() {
        this.driverTip = BigDecimal.ZERO;
        resetDriverTip();
        if (this.company.getCompanySetting() == null || !this.company.getCompanySetting().isEnableDriverTip() || !(this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_delivery).toUpperCase()) || this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase()))) {
            this.lnDriverTip.setVisibility(View.GONE);
            this.view_driver.setVisibility(View.GONE);
            return;
        }

        this.lnDriverTip.setVisibility(View.VISIBLE);
        this.view_driver.setVisibility(View.VISIBLE);
        this.tvTip10Amount.setText(Util.convertStringCurrencyFomatter(this.activity, this.company, this.shoppingCart.getValue().multiply(new BigDecimal("0.10"))));
        this.tvTip15Amount.setText(Util.convertStringCurrencyFomatter(this.activity, this.company, this.shoppingCart.getValue().multiply(new BigDecimal("0.15"))));
        this.tvTip20Amount.setText(Util.convertStringCurrencyFomatter(this.activity, this.company, this.shoppingCart.getValue().multiply(new BigDecimal("0.20"))));
        this.tvTip25Amount.setText(Util.convertStringCurrencyFomatter(this.activity, this.company, this.shoppingCart.getValue().multiply(new BigDecimal("0.25"))));
        this.tvTipEdit.setText(this.activity.getResources().getString(R.string.text_edit));
        this.tvTipAmount.setVisibility(View.GONE);
        onTipClick();
    }

    /**
     * Restores the unselected look of every tip button and hides the custom amount; it does not
     * change driverTip, so callers set that themselves.
     */
    private void resetDriverTip() {
        this.lnTip10.setBackgroundColor(this.activity.getResources().getColor(R.color.white));
        this.lnTip15.setBackgroundColor(this.activity.getResources().getColor(R.color.white));
        this.lnTip20.setBackgroundColor(this.activity.getResources().getColor(R.color.white));
        this.lnTip25.setBackgroundColor(this.activity.getResources().getColor(R.color.white));
        this.lnTipEdit.setBackgroundColor(this.activity.getResources().getColor(R.color.white));
        this.tvTip10.setTextColor(this.activity.getResources().getColor(R.color.black));
        this.tvTip10Amount.setTextColor(this.activity.getResources().getColor(R.color.namememotos));
        this.tvTip15.setTextColor(this.activity.getResources().getColor(R.color.black));
        this.tvTip15Amount.setTextColor(this.activity.getResources().getColor(R.color.namememotos));
        this.tvTip20.setTextColor(this.activity.getResources().getColor(R.color.black));
        this.tvTip20Amount.setTextColor(this.activity.getResources().getColor(R.color.namememotos));
        this.tvTip25.setTextColor(this.activity.getResources().getColor(R.color.black));
        this.tvTip25Amount.setTextColor(this.activity.getResources().getColor(R.color.namememotos));
        this.tvTipEdit.setTextColor(this.activity.getResources().getColor(R.color.black));
        this.tvTipEdit.setText(R.string.edit_driver_tip);
        this.tvTipAmount.setText("");
        this.tvTipAmount.setTextColor(this.activity.getResources().getColor(R.color.black));
        this.tvTipAmount.setVisibility(View.GONE);
    }

    /**
     * Attaches toggle handlers: a preset tap selects that share of the cart, and tapping the same
     * preset again clears the tip. The edit button opens or clears a custom amount.
     */
    private void onTipClick() {
        this.lnTip10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetDriverTip();
                // With a 40.00 cart this is 4.0000; a second tap computes the same value with the
                // same scale, so equals matches and the tip returns to zero.
                BigDecimal bigDecimal = shoppingCart.getValue().multiply(new BigDecimal("0.10"));
                if (bigDecimal.equals(driverTip)) {
                    driverTip = BigDecimal.ZERO;
                    return;
                }
                driverTip = bigDecimal;
                lnTip10.setBackgroundColor(activity.getResources().getColor(R.color.button_background));
                tvTip10.setTextColor(activity.getResources().getColor(R.color.tabColor));
                tvTip10Amount.setTextColor(activity.getResources().getColor(R.color.tabColor));
            }
        });
        this.lnTip15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetDriverTip();
                BigDecimal bigDecimal = shoppingCart.getValue().multiply(new BigDecimal("0.15"));
                if (bigDecimal.equals(driverTip)) {
                    driverTip = BigDecimal.ZERO;
                    return;
                }
                driverTip = bigDecimal;
                lnTip15.setBackgroundColor(activity.getResources().getColor(R.color.button_background));
                tvTip15.setTextColor(activity.getResources().getColor(R.color.tabColor));
                tvTip15Amount.setTextColor(activity.getResources().getColor(R.color.tabColor));
            }
        });
        this.lnTip20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetDriverTip();
                BigDecimal bigDecimal = shoppingCart.getValue().multiply(new BigDecimal("0.20"));
                if (bigDecimal.equals(driverTip)) {
                    driverTip = BigDecimal.ZERO;
                    return;
                }
                driverTip = bigDecimal;
                lnTip20.setBackgroundColor(activity.getResources().getColor(R.color.button_background));
                tvTip20.setTextColor(activity.getResources().getColor(R.color.tabColor));
                tvTip20Amount.setTextColor(activity.getResources().getColor(R.color.tabColor));
            }
        });
        this.lnTip25.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetDriverTip();
                BigDecimal bigDecimal = shoppingCart.getValue().multiply(new BigDecimal("0.25"));
                if (bigDecimal.equals(driverTip)) {
                    driverTip = BigDecimal.ZERO;
                    return;
                }
                driverTip = bigDecimal;
                lnTip25.setBackgroundColor(activity.getResources().getColor(R.color.button_background));
                tvTip25.setTextColor(activity.getResources().getColor(R.color.tabColor));
                tvTip25Amount.setTextColor(activity.getResources().getColor(R.color.tabColor));
            }
        });
        this.lnTipEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmAmount();
            }
        });
    }

    /**
     * Acts as a toggle: if a custom amount is showing, the tap clears it and sets the tip to zero;
     * otherwise it opens an amount entry dialog that cannot be cancelled by tapping outside.
     */
    private void confirmAmount() {
        if (!this.tvTipAmount.getText().toString().isEmpty()) {
            resetDriverTip();
            this.driverTip = BigDecimal.ZERO;
            return;
        }
        final Dialog dialogConfirmAMount = new Dialog(this.activity);
        dialogConfirmAMount.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogConfirmAMount.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialogConfirmAMount.setContentView(R.layout.dialog_tip_amount);
        dialogConfirmAMount.setCancelable(false);
        ((ImageView) dialogConfirmAMount.findViewById(R.id.img_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogConfirmAMount.dismiss();
            }
        });
        ((TextView) dialogConfirmAMount.findViewById(R.id.tv_currency)).setText(Util.getCompanyCurrencySymbol(this.company));
        final EditText edtAmount = (EditText) dialogConfirmAMount.findViewById(R.id.edt_amount);
        ((Button) dialogConfirmAMount.findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Empty input and text Util cannot convert both keep the dialog open with a toast;
                // a valid number such as 3.5 becomes a 3.5 tip, shown formatted under the edit
                // button, which switches to its clear label.
                if (edtAmount.getText().toString().length() == 0) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.alert_enter_amount), Toast.LENGTH_LONG).show();
                } else if (Util.convertToDouble(edtAmount.getText().toString()) != null) {
                    resetDriverTip();
                    lnTipEdit.setBackgroundColor(activity.getResources().getColor(R.color.button_background));
                    tvTipEdit.setTextColor(activity.getResources().getColor(R.color.tabColor));
                    tvTipEdit.setText(R.string.clear_driver_tip);
                    tvTipAmount.setTextColor(activity.getResources().getColor(R.color.tabColor));
                    driverTip = BigDecimal.valueOf(Double.parseDouble(edtAmount.getText().toString()));
                    tvTipAmount.setText(Util.convertStringCurrencyFomatter(activity, company, driverTip));
                    tvTipAmount.setVisibility(View.VISIBLE);
                    dialogConfirmAMount.dismiss();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.alert_enter_valid_amount), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialogConfirmAMount.show();
    }

    /**
     * Maps each payment type to a display label by position: CASH, CARD, MPESA and CARDTERMINAL
     * use string resources and PAYPAL stays literal. Any other type leaves a null label at its
     * index.
     */
    private void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {
        this.strPaymentMethods = new String[paymentMethods.size()];
        for (int j = 0; j < paymentMethods.size(); j++) {
            // toArray is called for each index, so positions follow the collection's iteration
            // order.
            PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[j];
            if (paymentMethod.getPaymentType().equals("CASH")) {
                this.strPaymentMethods[j] = this.activity.getResources().getString(R.string.cash);
            }
            if (paymentMethod.getPaymentType().equals("CARD")) {
                this.strPaymentMethods[j] = this.activity.getResources().getString(R.string.card);
            }
            if (paymentMethod.getPaymentType().equals("MPESA")) {
                this.strPaymentMethods[j] = this.activity.getResources().getString(R.string.mpesa);
            }
            if (paymentMethod.getPaymentType().equals("PAYPAL")) {
                this.strPaymentMethods[j] = "PAYPAL";
            }
            if (paymentMethod.getPaymentType().equals("CARDTERMINAL")) {
                this.strPaymentMethods[j] = this.activity.getResources().getString(R.string.card_terminal);
            }
        }
        setUIPaymentTypes();
    }

    /**
     * Same single-selection radio pattern as the order types; the clicked radio's label becomes
     * paymentMethods. The first method is clicked at the end so it starts selected.
     */
    private void setUIPaymentTypes() {
        this.lnPaymentMethod.removeAllViews();
        final List<RadioButton> listRadio = new ArrayList();
        for (int i = 0; i < this.strPaymentMethods.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Inflated without a parent; the explicit params make each row fill the width of
            // lnPaymentMethod.
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this.activity).inflate(R.layout.dialog_checkout_radio_item, null);
            layout.setLayoutParams(params);
            layout.setId(i);

            this.lnPaymentMethod.addView(layout);
            ((TextView) layout.findViewById(R.id.tv_name)).setText(this.strPaymentMethods[i]);
            try {
                final View v = new View(getActivity());
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lineDivider));
                int padding = dpAsPixels(10);
                v.setPadding(0, padding, 0, padding);
            } catch (Exception e) {
            }
            final AppCompatRadioButton radio = (AppCompatRadioButton) layout.findViewById(com.hbb20.R.id.radio);

            try {
                radio.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
            } catch (Exception e) {
            }
            radio.setId(i);
            listRadio.add(radio);
            if (i == this.strPaymentMethods.length - 1) {
                layout.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radio.performClick();
                }
            });

            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedId = v.getId();
                    for (int j = 0; j < listRadio.size(); j++) {
                        RadioButton b = (RadioButton) listRadio.toArray()[j];
                        if (b.getId() == selectedId) {
                            b.setChecked(true);
                            try {
                                b.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
                            } catch (Exception e) {
                            }
                            // Stores the label of the clicked radio; creatCustomerOrder and later
                            // steps map it back to an API payment type.
                            paymentMethods = strPaymentMethods[j];
                            paymentMethods.equals(activity.getResources().getString(R.string.card_terminal));
                        } else {
                            b.setChecked(false);
                            try {
                                b.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        }
        if (listRadio.size() > 0) {
            listRadio.get(0).performClick();
        }
    }

    /**
     * Adapter for the time slot picker: shows each Picker name, highlights the selected one in
     * orange and, on tap, makes that row the only selected one and records it in
     * positionChooseTime.
     */
    private class PickerViewTimeAdapter extends BaseAdapter {
        private Collection<Picker> pickers;

        class ViewHolder {
            TextView tvName;

            ViewHolder() {
            }
        }

        public PickerViewTimeAdapter(Collection<Picker> pickers) {
            this.pickers = pickers;
        }

        /**
         * A null list counts as empty.
         */
        public int getCount() {
            Collection<Picker> collection = this.pickers;
            if (collection == null) {
                return 0;
            }
            return collection.size();
        }

        /**
         * Indexes the collection's iteration order through a fresh array on each call.
         */
        public Picker getItem(int position) {
            return (Picker) this.pickers.toArray()[position];
        }

        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Recycles rows through a ViewHolder tag; the click listener is replaced on every bind so
         * it captures the current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowview = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                rowview = LayoutInflater.from(activity).inflate(R.layout.item_picker_dialog, parent, false);
                holder.tvName = (TextView) rowview.findViewById(R.id.tv_name);
                rowview.setTag(holder);
            } else {
                holder = (ViewHolder) rowview.getTag();
            }
            holder.tvName.setText("" + getItem(position).getName());
            if (getItem(position).getSelected()) {
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.orange));
            } else {
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.black));
            }
            rowview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    positionChooseTime = position;
                    for (Picker item : pickers) {
                        item.setSelected(false);
                    }
                    getItem(position).setSelected(true);
                    notifyDataSetChanged();
                }
            });
            return rowview;
        }
    }

    /**
     * Returns the order time texts for a label: it finds the first branch service with the
     * matching API code and yields one entry, the localized ASAP text with the service's minutes,
     * such as the asap_around text, 30 and the minutes text. No matching service gives an empty
     * list.
     */
    private ArrayList<String> getOrderTime(String strOrderType) {
        String str = "DELIVERY";
        if (strOrderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
            str = "COLLECTION";
        }
        if (strOrderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            str = "CURB-SIDE";
        }
        if (strOrderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
            str = "CATERING";
        }
        DecimalFormat formatter = new DecimalFormat("00");
        for (Service service : this.services) {
            // The first service with the same code decides; later services for that code are
            // ignored.
            if (service.getOrderType().equals(str)) {
                int orderTimeMinutes = service.getOrderTime();
                ArrayList<String> orderTimes = new ArrayList<>();
                GregorianCalendar dm = new GregorianCalendar();
                int year = dm.get(Calendar.YEAR);
                int month = dm.get(Calendar.MONTH);
                int date = dm.get(Calendar.DATE);
                int hour = dm.get(Calendar.HOUR_OF_DAY);
                // rounds the current minute up to the next multiple of five, then adds the service time
                int minute = (int) ((float) Math.ceil((float) (dm.get(Calendar.MINUTE) / 5.0)) * 5.0 + orderTimeMinutes);
                // Worked example of the minute above: at 12:07 with a 30 minute service, ceil(7 /
                // 5) = 2, so 10 + 30 = 40; a minute above 59 rolls into the next hour because
                // GregorianCalendar is lenient by default.
                GregorianCalendar setDate = new GregorianCalendar();
                setDate.set(year, month, date, hour, minute, 0);
                orderTimes.add(this.activity.getResources().getString(R.string.asap_around) + " " + orderTimeMinutes + " " + this.activity.getResources().getString(R.string.minutes));
                return orderTimes;
            }
        }
        return new ArrayList<>();
    }

    private void newAddress() {
        final Address address = new Address();
        Collection<AddressField> addressFields = new LinkedList<>();
        AddressField addressField = new AddressField();
        addressField.setFieldName("addressLine1");
        addressField.setLabel("addressline1");
        // The address text and the point below come from static getters on the geolocation dialog,
        // so that dialog must have set them.
        addressField.setFieldValue(NewSelectStoreGeoLocationDialog.getAddressStore());
        AddressField addressField2 = new AddressField();
        addressField2.setFieldName("addressLine2");
        addressField2.setLabel("addressline2");
        // zipCode is used when any company address rule is named zipCode, otherwise postCode.
        Boolean isZipCodeRule = false;
        if (!this.company.getDeliveryZoneType().equals("CITYAREA")) {
            AddressField addressField3 = new AddressField();
            Iterator<AddressFieldRule> it = this.activity.company.getAddressFieldRules().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (it.next().getFieldName().equals("zipCode")) {
                    isZipCodeRule = true;
                    break;
                }
            }
            if (isZipCodeRule.booleanValue()) {
                addressField3.setFieldName("zipCode");
                addressField3.setLabel("zipcode");
            } else {
                addressField3.setFieldName("postCode");
                addressField3.setLabel("postcode");
            }
            addressFields.add(addressField);
            addressFields.add(addressField2);
            addressFields.add(addressField3);
            // Coordinates are stored as "latitude,longitude", the form checkDeliveryZones later
            // splits on the comma.
            if (!(NewSelectStoreGeoLocationDialog.getLatLngStore() == null || (!this.company.getDeliveryZoneType().equals("CITYPOLYGON") && !this.company.getDeliveryZoneType().equals("POLYGON") && !this.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") && !this.company.getDeliveryZoneType().equals("RADIUS_MILES")))) {
                AddressField fCoordinates = new AddressField();
                fCoordinates.setFieldName("coordinates");
                fCoordinates.setLabel("coordinates");
                fCoordinates.setFieldValue(NewSelectStoreGeoLocationDialog.getLatLngStore().latitude + "," + NewSelectStoreGeoLocationDialog.getLatLngStore().longitude);
                addressFields.add(fCoordinates);
            }
        } else {
            AddressField addressCityField = new AddressField();
            addressCityField.setFieldName("city");
            addressCityField.setLabel("city");
            // Needs setCity to have been called with a non-null city.
            addressCityField.setFieldValue(city.getCity());
            AddressField addressAreaField = new AddressField();
            addressAreaField.setFieldName("area");
            addressAreaField.setLabel("area");
            addressFields.add(addressField);
            addressFields.add(addressField2);
            addressFields.add(addressCityField);
            addressFields.add(addressAreaField);
        }
        address.setAddressFields(addressFields);
        address.setArchive(false);
        address.setIsDefault(false);
        address.setCustomerId(this.activity.customer.getId());
        AddressService addressService = new AddressService();
        AddressService finalAddressService = addressService;
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... voids) {
                try {
                    return finalAddressService.createAddress(address);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Address address) {
                // isDetached guards the UI work once the fragment has been detached from the
                // activity.
                if (!isDetached()) {
                    if (address != null) {
                        // On success the addresses are reloaded, which carries checkout on.
                        findAddresses();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Reloads up to 20 addresses for the activity's customer; when any exist it stores them and
     * clicks Continue to restart checkout with the new address. The customer is persisted whenever
     * the fetch succeeds and the fragment is still attached.
     */
    private void findAddresses() {
        AddressService addressService = new AddressService();
        AddressService finalAddressService = addressService;
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... voids) {
                try {
                    return finalAddressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                if (!isDetached()) {
                    if (addresses != null) {
                        if (addresses.size() > 0) {
                            activity.customer.setAddresses(addresses);
                            // Clicking Continue restarts the checkout chain from the branch
                            // reload.
                            btnContinue.performClick();
                        }
                        saveSharedPreferences(activity.customer);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Dispatches clicks by comparing the view with the bound fields.
     */
    public void onClick(View v) {
        if (v == this.imgBack) {
            dismiss();
        } else if (v == this.btnContinue) {
            // Blanks the label for the spinner and disables the button; cancelProgressDialog
            // restores the label, and each failure path or the delayed handler after the summary
            // re-enables it.
            this.btnContinue.setText("");
            this.btnContinue.setEnabled(false);
            // Clearing promoCode makes the chain behave as a real checkout that ends in the order
            // summary.
            this.promoCode = false;
            getLatestBranch(this.branch);
        } else if (v == this.lnAddress) {
            // A null or empty address list sends the user to add an address; otherwise the address
            // book opens at the current choice.
            if (this.customer.getAddresses() != null) {
                if (this.customer.getAddresses().size() > 0) {
                    new AddressBookDialog(this.customer.getAddresses(), this.positionSelect).show(getChildFragmentManager(), "");
                } else {
                    this.activity.openAddNewAddress();
                }
            } else {
                this.activity.openAddNewAddress();
            }
        } else if (v == this.lnUserInfo) {
            UserInfoDialog userInfoDialog = new UserInfoDialog(this.customer);
            userInfoDialog.setUpdateListener(new UserInfoDialog.UpdateListener() {
                public void onUpdate() {
                    setCustomerDetails();
                }
            });
            userInfoDialog.show(getChildFragmentManager(), "");
        } else if (this.lnOrderLater == v) {
            // Before a slot is booked the tap fetches pre-order dates; afterwards it only
            // reselects order later, keeping the booked slot.
            if (this.firstChooseOrderLater) {
                getPreOrderingTimes();
            } else {
                this.rdOrderNow.setChecked(false);
                this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                this.rdOrderLate.setChecked(true);
                this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));

            }
        } else if (this.rdOrderLate == v) {
            if (this.firstChooseOrderLater) {
                getPreOrderingTimes();
            } else {
                this.rdOrderNow.setChecked(false);
                this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                this.rdOrderLate.setChecked(true);
                this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
            }

        } else if (this.lnOrderNow == v) {
            // Choosing order now forgets any booked slot and resets the later row, so the next
            // later tap opens the pickers again.
            this.rdOrderNow.setChecked(true);
            this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
            this.rdOrderLate.setChecked(false);
            this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
            this.positionChooseTime = null;
            this.positionChooseDate = null;
            this.preOrderSessionChoose = null;
            this.preOrderTimeSlotChoose = null;
            this.firstChooseOrderLater = true;
            this.tvOrderLate.setText(this.activity.getResources().getString(R.string.order_for_late));
            this.tvSelectDateTime.setVisibility(View.GONE);
            this.imgEdit.setVisibility(View.GONE);
        } else if (this.rdOrderNow == v) {
            // Same reset as tapping the order-now row.
            this.rdOrderNow.setChecked(true);
            this.rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
            this.rdOrderLate.setChecked(false);
            this.rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
            this.positionChooseTime = null;
            this.positionChooseDate = null;
            this.preOrderSessionChoose = null;
            this.preOrderTimeSlotChoose = null;
            this.firstChooseOrderLater = true;
            this.tvOrderLate.setText(this.activity.getResources().getString(R.string.order_for_late));
            this.tvSelectDateTime.setVisibility(View.GONE);
            this.imgEdit.setVisibility(View.GONE);
        } else if (this.tvSelectDateTime == v) {
            getPreOrderingTimes();
        } else if (this.imgEdit == v) {
            getPreOrderingTimes();
        } else if (this.ln_promotional_code == v) {
            showPromoCodeDialog();
        }
    }


    /**
     * Builds the promo dialog. The positive button shows the invalid message for empty text, only
     * closes after a successful check, and otherwise stores the code, sets promoCode and reruns
     * the checkout chain from getLatestBranch, whose promo step reports the outcome back into this
     * dialog.
     */
    private void showPromoCodeDialog() {
        this.dialogBuilder = new AlertDialog.Builder(getContext()).create();
        View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_promo, null);
        EditText edt = (EditText) dialogView.findViewById(R.id.alert_edt_password);
        this.positive = (CardView) dialogView.findViewById(R.id.btn_positive);
        this.negative = (CardView) dialogView.findViewById(R.id.btn_negative);
        this.linear_progress = (CircularProgressIndicator) dialogView.findViewById(R.id.linear_progress);
        this.linear_progress.hide();
        this.tv_button_positive = (TextView) dialogView.findViewById(R.id.tv_button_positive);
        this.alert_error = (TextView) dialogView.findViewById(R.id.alert_error);
        this.dialogBuilder.setView(dialogView);
        // Prefills the last code entered.
        if (this.edtPromoCode != null) {
            edt.setText(this.edtPromoCode);
        }
        this.positive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (edt.getText().toString().isEmpty()) {
                    alert_error.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.red));
                    alert_error.setText(getResources().getString(R.string.promo_code_invalid));
                } else if (checkIsPromo) {
                    linear_progress.hide();
                    dialogBuilder.dismiss();
                } else {
                    // The code also goes on the field order, and creatCustomerOrder later copies
                    // edtPromoCode onto the order it builds.
                    edtPromoCode = edt.getText().toString();
                    customerOrder.setPromoCode(edtPromoCode);
                    promoCode = true;
                    linear_progress.show();
                    tv_button_positive.setText("");
                    getLatestBranch(branch);
                }
            }
        });

        // After a success the dialog opens once without the cancel button and the flag is cleared,
        // so the following opening checks the code again.
        if (!this.checkIsPromo) {
            this.negative.setVisibility(View.VISIBLE);
            this.negative.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogBuilder.dismiss();
                }
            });
        } else {
            this.checkIsPromo = false;
            this.negative.setVisibility(View.GONE);
        }
        this.dialogBuilder.show();
    }

    /**
     * Public reset of the pre-order choice to the unbooked state, with the select-date link shown.
     */
    public void resetPreOrderDateTime() {
        this.firstChooseOrderLater = true;
        this.positionChooseTime = null;
        this.positionChooseDate = null;
        this.preOrderSessionChoose = null;
        this.preOrderTimeSlotChoose = null;
        this.tvOrderLate.setText(this.activity.getResources().getString(R.string.order_for_late));
        this.tvSelectDateTime.setVisibility(View.VISIBLE);
        this.imgEdit.setVisibility(View.GONE);
    }

    /**
     * Fetches the branch again by id so the open check uses its current state, then continues in
     * checkBranchOpen; a failed fetch re-enables Continue and shows an error.
     */
    private void getLatestBranch(Branch newBranch) {
        if (!this.promoCode) {
            // The Continue spinner stays hidden in the promo flow, where the promo dialog shows
            // its own progress.
            this.circularProgressIndicator.show();
        }
        BranchService branchService = new BranchService();
        BranchService finalBranchService = branchService;
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                try {
                    return finalBranchService.findBranchByID(false, newBranch.getId(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Branch branch2) {
                if (branch2 != null) {
                    checkBranchOpen(branch2);
                    return;
                }
                btnContinue.setEnabled(true);
                Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
            }
        }.execute(new Void[0]);
    }


    /**
     * Adopts the fresh branch and treats it as open when the chosen order type allows ordering now
     * or later; with no order type chosen it passes false.
     */
    private void checkBranchOpen(Branch newBranch) {
        Boolean isBranchOpen = false;
        this.branch = newBranch;
        if (this.orderType != null) {
            String strOrderType = "DELIVERY";
            if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
                strOrderType = "COLLECTION";
            }
            if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                strOrderType = "CURB-SIDE";
            }
            if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
                strOrderType = "CATERING";
            }
            boolean onlyOrderNow = Util.canOrderWithOrderType(newBranch, strOrderType, "NOW");
            boolean onlyOrderLater = Util.canOrderWithOrderType(newBranch, strOrderType, "LATER");
            // Open means the type allows ordering now or later; the closed status is not consulted
            // here.
            if (onlyOrderNow || onlyOrderLater) {
                isBranchOpen = true;
            }
            handleProcessCheckOut(isBranchOpen);
            return;
        }
        handleProcessCheckOut(isBranchOpen);
    }

    /**
     * Gatekeeper before placing the order: closed branches stop with a toast; collection and
     * curb-side continue without an address; delivery and catering need a saved address; polygon
     * and radius zone types also need a non-empty coordinates field on the chosen address,
     * otherwise a notice is shown.
     */
    private void handleProcessCheckOut(Boolean isBranchOpen) {
        // Both inner paths show the same closed message and re-enable Continue.
        if (!isBranchOpen || this.isClosedOrderTime) {
            if (this.orderType == null || this.isClosedOrderTime) {
                cancelProgressDialog();
                this.btnContinue.setEnabled(true);
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
                return;
            }
            cancelProgressDialog();
            this.btnContinue.setEnabled(true);
            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
        } else if (this.orderType != null) {
            if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase()) || this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                // Collection and curb-side skip the address and coordinate checks; catering falls
                // through to them like delivery.
                continueCheckOut();
            } else if (customer.getAddresses() == null) {
                cancelProgressDialog();
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                MainActivity.edit = "";
                this.activity.openAddNewAddress();
                this.btnContinue.setEnabled(true);
            } else if (customer.getAddresses().size() <= 0) {
                cancelProgressDialog();
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.please_add_address_first), Toast.LENGTH_SHORT).show();
                MainActivity.edit = "";
                this.activity.openAddNewAddress();
                this.btnContinue.setEnabled(true);
            } else if ((!company.getDeliveryZoneType().equals("CITYPOLYGON") && !company.getDeliveryZoneType().equals("POLYGON") && !company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") && !company.getDeliveryZoneType().equals("RADIUS_MILES"))) {
                continueCheckOut();
            } else {
                boolean isCoordinates = false;
                if (this.address != null && this.address.getAddressFields() != null) {
                    Iterator<AddressField> it = this.address.getAddressFields().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            AddressField addressField = it.next();
                            // Field names compare lower-cased, and an empty coordinates value
                            // counts as missing.
                            if (addressField.getFieldName().toLowerCase().equals("coordinates") && !(addressField.getFieldValue().equals(""))) {
                                isCoordinates = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (isCoordinates) {
                    continueCheckOut();
                } else {
                    cancelProgressDialog();
                    this.btnContinue.setEnabled(true);
                    showAllergy();
                }
            }
        } else {
            cancelProgressDialog();
            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
            this.btnContinue.setEnabled(true);
        }
    }

    /**
     * Hides both progress indicators and restores the Continue label; it does not re-enable the
     * button.
     */
    private void cancelProgressDialog() {
        this.mProgressBar.hide();
        this.circularProgressIndicator.hide();
        this.btnContinue.setText(R.string.continue_checkout);
    }


    /**
     * Fetches bookable pre-order sessions for the branch and order type, passing the language part
     * of languageCountry, so "en_GB" gives "en", then opens the date picker. A failure shows an
     * error toast.
     */
    private void getPreOrderingTimes() {
        String strOrderType = "DELIVERY";
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
            strOrderType = "COLLECTION";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            strOrderType = "CURB-SIDE";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
            strOrderType = "CATERING";
        }
        this.mProgressBar.show();
        PreOrderingService preOrderingService = new PreOrderingService();
        PreOrderingService finalPreOrderingService = preOrderingService;
        final String finalStrOrderType = strOrderType;
        new AsyncTask<Void, Void, Collection<PreOrderSession>>() {
            @Override
            protected Collection<PreOrderSession> doInBackground(Void... voids) {
                try {
                    return finalPreOrderingService.getPreOrderingTimes(branch.getId(), activity.languageCountry.split("_")[0], finalStrOrderType);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<PreOrderSession> preOrderSessions) {
                cancelProgressDialog();
                if (preOrderSessions != null) {
                    Collection<String> pickerList = new LinkedList<>();
                    for (PreOrderSession preOrderSession : preOrderSessions) {
                        pickerList.add(preOrderSession.getDate());
                    }
                    showDialogPickerDate(preOrderSessions);
                    return;
                }
                Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
            }
        }.execute(new Void[0]);
    }

    /**
     * Tells the user the saved address has no coordinates; the OK button only closes the alert.
     */
    private void showAllergy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(this.activity.getResources().getString(R.string.alert_no_coordinate)).setCancelable(false).setPositiveButton(this.activity.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Stops with a no-internet toast when CheckConnectInternet reports no mobile connection;
     * otherwise asks for a transaction id.
     */
    private void continueCheckOut() {
        if (this.checkConnectInternet.checkMobileInternetConnect()) {
            insertNewTransaction();
            return;
        }
        this.btnContinue.setEnabled(true);
        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        cancelProgressDialog();
    }

    /**
     * Gets a new transaction sequence in the background and builds the order with its id; a
     * failure re-enables Continue.
     */
    private void insertNewTransaction() {
        TransactionSequenceService infoService = new TransactionSequenceService();
        TransactionSequenceService finalInfoService = infoService;
        new AsyncTask<Void, Void, TransactionSequence>() {
            @Override
            protected TransactionSequence doInBackground(Void... voids) {
                try {
                    return finalInfoService.getTransactionSequence();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TransactionSequence transactionSequence) {
                if (transactionSequence != null) {
                    // The sequence id becomes the order's transaction id.
                    creatCustomerOrder(transactionSequence.getSequenceID());
                    return;
                }
                btnContinue.setEnabled(true);
                Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
            }
        }.execute(new Void[0]);
    }

    /**
     * Builds a fresh CustomerOrder from the screen state and the given transaction id, then routes
     * it to coordinate-based zone checking or to local zone matching. A missing payment choice or
     * a missing pre-order slot stops the chain here.
     */
    private void creatCustomerOrder(String transactionId) {
        CustomerOrder customerOrder2 = new CustomerOrder();
        // Delivery and catering orders carry an address copied from the chosen saved address: for
        // each company rule, in rule order, the first field with exactly the same name is copied,
        // with blank or null values sent as empty strings.
        if (!this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase()) && !this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            CustomerOrderAddress customerOrderAddress = new CustomerOrderAddress();
            // this.address was set by setAddress; delivery and catering reach here only after
            // handleProcessCheckOut found saved addresses.
            customerOrderAddress.setId(this.address.getId());
            Collection<CustomerOrderAddressField> customerOrderAddressFields = new LinkedList<>();
            for (AddressFieldRule addressFieldRule : this.company.getAddressFieldRules()) {
                Iterator<AddressField> it = this.address.getAddressFields().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    AddressField addressField = it.next();
                    if (addressFieldRule.getFieldName().equals(addressField.getFieldName())) {
                        CustomerOrderAddressField customerOrderAddressField = new CustomerOrderAddressField();
                        customerOrderAddressField.setFieldName(addressField.getFieldName());
                        String fieldValue = "";
                        if (!(addressField.getFieldValue() == null || addressField.getFieldValue().trim().equals(""))) {
                            fieldValue = addressField.getFieldValue();
                        }
                        customerOrderAddressField.setFieldValue(fieldValue);
                        customerOrderAddressField.setLabel(addressField.getLabel());
                        customerOrderAddressFields.add(customerOrderAddressField);
                        break;
                    }
                }
            }
            customerOrderAddress.setCustomerOrderAddressFields(customerOrderAddressFields);
            customerOrder2.setCustomerOrderAddress(customerOrderAddress);
        }
        customerOrder2.setCustomerId(this.customer.getId());
        customerOrder2.setBranchId(this.branch.getId());
        // Amount and subtotal both start as the cart value; the delivery charge is added to the
        // subtotal later.
        customerOrder2.setAmount(this.shoppingCart.getValue());
        customerOrder2.setSubTotal(this.shoppingCart.getValue());
        customerOrder2.setOrderStatus("PENDING");
        customerOrder2.setTransId(transactionId);
        // Fax, SMS and phone notification flags follow the branch settings.
        setCustomerOrderSendSettings(customerOrder2, this.branch);
        customerOrder2.setCustomerPhone(this.customer.getPhone());
        customerOrder2.setCustomerFirstName(this.customer.getFirstName());
        customerOrder2.setCustomerLastName(this.customer.getLastName());
        customerOrder2.setSpecialInstructions(this.edtInstructions.getText().toString());
        // Device address from getLocalIpAddress, or null when none is found.
        customerOrder2.setIpAddress(getLocalIpAddress());
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
            customerOrder2.setOrderType("COLLECTION");
        } else if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_delivery).toUpperCase())) {
            customerOrder2.setOrderType("DELIVERY");
        } else if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            customerOrder2.setOrderType("CURB-SIDE");
        } else if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
            customerOrder2.setOrderType("CATERING");
        } else {
            // An unmatched label is sent as it is.
            customerOrder2.setOrderType(this.orderType);
        }
        // No payment chosen: an alert explains it and its OK button closes the whole checkout
        // dialog.
        if (this.paymentMethods == null) {
            cancelProgressDialog();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.activity);
            alertDialog.setMessage(getResources().getString(R.string.select_payment_method_null)).setCancelable(false).setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });
            alertDialog.create().show();
            return;
        }
        if (this.paymentMethods.equals(this.activity.getResources().getString(R.string.cash))) {
            customerOrder2.setPaymentType("CASH");
        } else if (this.paymentMethods.equals(this.activity.getResources().getString(R.string.card))) {
            customerOrder2.setPaymentType("CARD");
        } else if (this.paymentMethods.equals(this.activity.getResources().getString(R.string.card_terminal))) {
            customerOrder2.setPaymentType("CARDTERMINAL");
        } else {
            // Labels other than cash, card and card terminal are sent unchanged, for example
            // PAYPAL.
            customerOrder2.setPaymentType(this.paymentMethods);
        }
        // Turns the localized ASAP text into fixed markers: the asap_around text, 30 and the
        // minutes text become "ASAP (AROUND 30 minutes)".
        customerOrder2.setOrderTime(this.orderTime.replace(this.activity.getResources().getString(R.string.asap_around), "ASAP (AROUND").replace(this.activity.getResources().getString(R.string.minutes), "minutes)"));
        customerOrder2.setPromoCode(this.edtPromoCode);
        customerOrder2.setPromoCodeDiscount(BigDecimal.ZERO);
        // The pre-order check runs only for a real checkout; in the promo flow the pre-ordered
        // flag is left unset and the ASAP time stays.
        if (!this.promoCode) {
            if (this.rdOrderLate.isChecked()) {
                if (this.preOrderSessionChoose == null || this.preOrderTimeSlotChoose == null) {
                    cancelProgressDialog();
                    this.btnContinue.setEnabled(true);
                    Toast.makeText(getActivity(), this.activity.getResources().getString(R.string.alert_select_date_time), Toast.LENGTH_LONG).show();
                    return;
                }
                customerOrder2.setPreOrdered(true);
                // A booked slot replaces the ASAP time with the slot's date and time.
                customerOrder2.setOrderTime(this.preOrderTimeSlotChoose.getDateAndTimeSlot());
            } else {
                customerOrder2.setPreOrdered(false);
            }
        }
        // driverTip starts at zero, so a zero tip is sent when none was chosen.
        if (this.driverTip != null) {
            customerOrder2.setDriverTip(this.driverTip);
        }
        // Delivery orders with polygon or radius zone types look the zone up by coordinates on the
        // server; every other order, catering included, goes through local zone matching.
        if ("DELIVERY".equals(customerOrder2.getOrderType()) && (this.company.getDeliveryZoneType().equals("CITYPOLYGON") || this.company.getDeliveryZoneType().equals("POLYGON") || this.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || this.company.getDeliveryZoneType().equals("RADIUS_MILES"))) {
            checkDeliveryZones(this.branch, customerOrder2);
        } else {
            this.customerOrder = customerOrder2;
            // The built order is kept in the customerOrder field before the local zone checks.
            createBrachDeliveryZone(this.branch, customerOrder2);
        }
    }

    /**
     * Builds one CustomerOrderTax per branch tax whose order type matches the order's or ALL. With
     * charge mode 2 the rate multiplies a base chosen by the tax rule: food amount, subtotal, food
     * plus delivery charge, or food plus surcharge; with charge mode 1 the rate is the amount. For
     * example rate 0.20 with subtotal 50.00 gives 10.0000.
     */
    private void setCustomerOrderTaxes(CustomerOrder customerOrder2) {
        BigDecimal taxAmount = BigDecimal.ZERO;
        Collection<CustomerOrderTax> customerOrderTaxes = new LinkedList<>();
        if (this.branch.getTaxes() != null) {
            for (Tax tax : this.branch.getTaxes()) {
                // The tax's order type is compared with the API code on the order, so a DELIVERY
                // tax applies to delivery orders only, while ALL applies to every type.
                if (tax.getOrderType().equals(customerOrder2.getOrderType()) || tax.getOrderType().equals(OrderType.ALL.toString())) {
                    if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD.toString())) {
                        if (tax.getChargeMode() == 2) {
                            taxAmount = customerOrder2.getAmount().multiply(tax.getRate());
                        }
                    } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_SUBTOTAL.toString())) {
                        if (tax.getChargeMode() == 2) {
                            taxAmount = customerOrder2.getSubTotal().multiply(tax.getRate());
                        }
                    } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_DELIVERY_FEE.toString())) {
                        if (tax.getChargeMode() == 2) {
                            taxAmount = (customerOrder2.getAmount().add(customerOrder2.getDeliveryCharge())).multiply(tax.getRate());
                        }
                    } else if (tax.getTaxRule().equals(TaxRule.APPLY_ON_FOOD_AND_CARD_FEE.toString()) && tax.getChargeMode() == 2) {
                        taxAmount = (customerOrder2.getAmount().add(customerOrder2.getSurCharge())).multiply(tax.getRate());
                    }
                    // Charge mode 1 sets the amount to the rate itself, so rate 2.50 gives a 2.50
                    // tax whatever the base.
                    if (tax.getChargeMode() == 1) {
                        taxAmount = tax.getRate();
                    }
                    CustomerOrderTax customerOrderTax = new CustomerOrderTax();
                    customerOrderTax.setOrderType(customerOrder2.getOrderType());
                    customerOrderTax.setTaxRule(tax.getTaxRule());
                    customerOrderTax.setTaxLabel(tax.getTaxLabel());
                    customerOrderTax.setRate(tax.getRate());
                    customerOrderTax.setTaxAmount(taxAmount);
                    customerOrderTax.setChargeMode(tax.getChargeMode());
                    customerOrderTax.setCustomerOrderId(customerOrder2.getId());
                    customerOrderTaxes.add(customerOrderTax);
                }
            }
        }
        // Taxes are recorded on the order but not added to its amount here.
        customerOrder2.setCustomerOrderTaxes(customerOrderTaxes);
    }

    /**
     * Finds the customer's saved address with the order address's id and, if its coordinates field
     * splits into at least two comma-separated parts, looks the zone up by those coordinates.
     * Otherwise Continue is re-enabled with a not-delivered toast.
     */
    private void checkDeliveryZones(Branch branch2, CustomerOrder customerOrder2) {
        Boolean isCheck = false;

        if (customerOrder2.getCustomerOrderAddress() != null && customerOrder2.getCustomerOrderAddress().getId() != null) {
            for (Address address : this.customer.getAddresses()) {
                // Ids are compared as strings.
                if (address.getId().toString().equals(customerOrder2.getCustomerOrderAddress().getId().toString())) {
                    for (AddressField addressField : address.getAddressFields()) {
                        if (addressField.getFieldName().toLowerCase().equals("coordinates")) {
                            if (addressField.getFieldValue() != null) {
                                // Coordinates are stored as "latitude,longitude"; fewer than two
                                // parts counts as no coordinates.
                                String[] coordinates = addressField.getFieldValue().split(",");
                                if (coordinates != null && coordinates.length > 1) {
                                    findDeliveryZones(coordinates, branch2, customerOrder2);
                                    isCheck = true;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        if (!isCheck.booleanValue()) {
            this.btnContinue.setEnabled(true);
            Toast.makeText(this.activity, this.activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
            cancelProgressDialog();
        }
    }

    /**
     * Asks the zone service for one zone (page 0, size 1) of the company's zone type that covers
     * latitude coordinates[0] and longitude coordinates[1]. On a hit it checks the zone minimum,
     * sets the delivery charge, then checks the payment method minimums before postData.
     */
    private void findDeliveryZones(final String[] coordinates, final Branch newBranch, final CustomerOrder customerOrder) {
        DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        DeliveryZoneService finalDeliveryZoneService = deliveryZoneService;
        new AsyncTask<Void, Void, Collection<DeliveryZone>>() {
            @Override
            protected Collection<DeliveryZone> doInBackground(Void... voids) {
                try {
                    // Only zone type, branch, coordinates and paging are sent; the other filters
                    // are null.
                    return finalDeliveryZoneService.findDeliveryZones(0, 1, activity.company.getDeliveryZoneType(), newBranch.getId(), null, coordinates[0], coordinates[1], null, null, null, null, null, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                if (deliveryZones != null) {
                    if (deliveryZones.size() > 0) {
                        // Only the first returned zone is used; the query asks for one anyway.
                        deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                    } else {
                        deliveryZone = null;
                    }
                    if (deliveryZone == null) {
                        btnContinue.setEnabled(true);
                        Toast.makeText(activity, activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                        return;
                    }
                    // Re-orders skip the zone minimum; otherwise a cart below the zone's minimum
                    // delivery stops with that minimum in the message, for example minimum 15.00
                    // against a 12.00 cart.
                    if (!isReOrder && !validateMinimumDeliveryAmountByDeliveryZone(shoppingCart, deliveryZone)) {
                        String priceOrder = Util.convertStringCurrencyFomatter(activity, activity.company, deliveryZone.getMinimumDelivery());
                        btnContinue.setEnabled(true);
                        Toast.makeText(activity, activity.getResources().getString(R.string.value_minimum_is) + " " + priceOrder,Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                        return;
                    }
                    // Delivery adds the zone's charge to the subtotal; other types get a zero
                    // charge.
                    if ("DELIVERY".equals(customerOrder.getOrderType())) {
                        customerOrder.setDeliveryCharge(getDeliveryChargeByDeliveryZoneAndAmount(shoppingCart, deliveryZone));
                        customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
                    } else {
                        customerOrder.setDeliveryCharge(BigDecimal.ZERO);
                    }

                    // Re-orders skip both payment minimum checks and go straight to the surcharge
                    // step.
                    if (isReOrder) {
                        postData(customerOrder);
                        return;
                    }
                    // Rejects carts below the minimum of a zone whose first zip part matches the
                    // branch's own out code; the message takes its amount from getMinOrder.
                    if (validateMinimumAmountPaymentMethod(shoppingCart.getValue()).compareTo(BigDecimal.ZERO) > 0) {
                        btnContinue.setEnabled(true);
                        Toast.makeText(activity, getString(R.string.value_minimum_is) + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                        return;
                    }

                    String strOrderType = "DELIVERY";
                    if (orderType.equals(activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
                        strOrderType = "COLLECTION";
                    }
                    if (orderType.equals(activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
                        strOrderType = "CURB-SIDE";
                    }
                    if (orderType.equals(activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
                        strOrderType = "CATERING";
                    }
                    // Maps the payment label to an API code: the card label or CARD gives CARD,
                    // MPESA and PAYPAL stay, the card terminal label gives CARDTERMINAL, and
                    // anything else, such as the cash label, gives CASH.
                    String strPaymentMethod = "CARD";
                    if (!paymentMethods.equals("CARD") && !paymentMethods.equals(activity.getResources().getString(R.string.card))) {
                        if (paymentMethods.equals("MPESA")) {
                            strPaymentMethod = "MPESA";
                        } else if (paymentMethods.equals("PAYPAL")) {
                            strPaymentMethod = "PAYPAL";
                        } else if (!paymentMethods.equals("CARDTERMINAL") && !paymentMethods.equals(activity.getResources().getString(R.string.card_terminal))) {
                            strPaymentMethod = "CASH";
                        } else {
                            strPaymentMethod = "CARDTERMINAL";
                        }
                    }
                    // A positive result is the minimum for this payment and order type that the
                    // cart fails to reach.
                    BigDecimal minAmount = validateMinimumAmountPaymentMethod(shoppingCart.getValue(), strOrderType, strPaymentMethod);
                    if (minAmount.compareTo(BigDecimal.ZERO) > 0) {
                        btnContinue.setEnabled(true);
                        Toast.makeText(activity, getContext().getResources().getString(R.string.the_minimum_amount, strPaymentMethod, strOrderType, Util.convertStringCurrencyFomatter(activity, activity.company, minAmount)), Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                        return;
                    }
                    postData(customerOrder);
                } else {
                    btnContinue.setEnabled(true);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Validates orders matched locally: for delivery it finds a zone and checks its minimum, for
     * collection, curb-side and catering it requires a positive cart, then sets the delivery
     * charge, checks the payment method minimum and posts. Re-orders skip the minimum checks.
     */
    private void createBrachDeliveryZone(Branch newBranch, CustomerOrder customerOrder) {
        String orderType3 = customerOrder.getOrderType();
        if ("DELIVERY".equals(orderType3)) {
            DeliveryZone deliveryZoneBranch = findDeliveryZoneByBranch(this.activity.company, newBranch, customerOrder);
            if (deliveryZoneBranch == null) {
                this.btnContinue.setEnabled(true);
                // The not-delivered message depends on zone type: zip code and second zip code
                // types have their own texts, while city and area and all other types share one.
                if (this.activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                } else if (this.activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.dont_deliver_to_zipcode), Toast.LENGTH_SHORT).show();
                } else if (this.activity.company.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString().replaceAll("\\s+", ""))) {
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.dont_deliver_to_zipcode2), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.dont_deliver_to_area), Toast.LENGTH_SHORT).show();
                }
                cancelProgressDialog();
                return;
            } else if (!this.isReOrder && !validateMinimumDeliveryAmountByDeliveryZone(this.shoppingCart, deliveryZoneBranch)) {
                this.btnContinue.setEnabled(true);
                Toast.makeText(this.activity, this.activity.getResources().getString(R.string.value_minimum_is) + " " + getMinOrder(customerOrder), Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
                return;
            }
        }
        // Upper-casing lets these checks accept any case of the type code.
        if ("COLLECTION".equals(customerOrder.getOrderType().toUpperCase()) || "CURB-SIDE".equals(customerOrder.getOrderType().toUpperCase()) || "CATERING".equals(customerOrder.getOrderType().toUpperCase())) {
            this.btnContinue.setEnabled(true);
            if (!validateMinimumCollection(this.shoppingCart)) {
                this.btnContinue.setEnabled(true);
                Toast.makeText(this.activity, getResources().getString(R.string.you_shopping), Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
                return;
            }
        }
        if ("DELIVERY".equals(customerOrder.getOrderType().toUpperCase())) {
            // The zone is matched again for the charge; for delivery the block above has already
            // proved a match exists.
            DeliveryZone deliveryZoneBranch = findDeliveryZoneByBranch(this.activity.company, newBranch, customerOrder);
            customerOrder.setDeliveryCharge(getDeliveryChargeByDeliveryZoneAndAmount(this.shoppingCart, deliveryZoneBranch));
            customerOrder.setSubTotal(customerOrder.getSubTotal().add(customerOrder.getDeliveryCharge()));
        } else {
            customerOrder.setDeliveryCharge(BigDecimal.ZERO);
        }
        if (this.isReOrder) {
            postData(customerOrder);
            return;
        }
        String orderType2 = "DELIVERY";
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
            orderType2 = "COLLECTION";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            orderType2 = "CURB-SIDE";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
            orderType2 = "CATERING";
        }
        String paymentType = "CARD";
        if (!this.paymentMethods.equals("CARD") && !this.paymentMethods.equals(this.activity.getResources().getString(R.string.card))) {
            if (this.paymentMethods.equals("MPESA")) {
                paymentType = "MPESA";
            } else if (this.paymentMethods.equals("PAYPAL")) {
                paymentType = "PAYPAL";
            } else if (!this.paymentMethods.equals("CARDTERMINAL") && !this.paymentMethods.equals(this.activity.getResources().getString(R.string.card_terminal))) {
                paymentType = "CASH";
            } else {
                paymentType = "CARDTERMINAL";
            }
        }
        // A positive result names payment type, order type and the minimum amount the cart must
        // reach.
        BigDecimal validateOrderTypeAmount = validateMinimumAmountPaymentMethod(this.shoppingCart.getValue(), orderType2, paymentType);
        if (validateOrderTypeAmount.compareTo(BigDecimal.ZERO) > 0) {
            this.btnContinue.setEnabled(true);
            Toast.makeText(this.activity, getResources().getString(R.string.minimum_order_discount, paymentType, orderType2) + Util.convertStringCurrencyFomatter(this.activity, this.activity.company, validateOrderTypeAmount), Toast.LENGTH_SHORT).show();
            cancelProgressDialog();
            return;
        }
        postData(customerOrder);
    }

    /**
     * Returns the minimum of the first enabled channel 0 or 3 method with this order type and
     * payment type when the total is below it, else zero. With minimum 15.00, a 12.00 cart returns
     * 15.00 and a 20.00 cart returns zero. No branch, no methods or no match also give zero.
     */
    private BigDecimal validateMinimumAmountPaymentMethod(BigDecimal totalCharge, String orderType, String paymentType) {
        if (this.branch == null || this.branch.getPaymentMethods() == null) {
            return BigDecimal.ZERO;
        }
        // only the first matching payment method is checked
        for (PaymentMethod paymentMethod : this.branch.getPaymentMethods()) {
            if (paymentMethod.getStatus().equals("ENABLED") && (paymentMethod.getChannel() == 0 || paymentMethod.getChannel() == 3) && paymentMethod.getOrderType().equals(orderType) && paymentMethod.getPaymentType().equals(paymentType)) {
                if (totalCharge.compareTo(paymentMethod.getMinimumAmount()) < 0) {
                    return paymentMethod.getMinimumAmount();
                }
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * True when the cart reaches the zone minimum; equal counts as enough, so 15.00 against 15.00
     * passes.
     */
    private boolean validateMinimumDeliveryAmountByDeliveryZone(ShoppingCart shoppingCart, DeliveryZone deliveryZoneBranch) {
        if (shoppingCart.getValue().compareTo(deliveryZoneBranch.getMinimumDelivery()) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A null cart or a value of zero or less fails.
     */
    private boolean validateMinimumCollection(ShoppingCart shoppingCart) {
        if (shoppingCart == null || shoppingCart.getValue().compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Uses the branch's own postcode: returns the minimum of a zone, with a non-empty first zip
     * part equal to the branch out code, that the total does not reach, and zero otherwise.
     * Collection and curb-side labels return zero.
     */
    private BigDecimal validateMinimumAmountPaymentMethod(BigDecimal totalCharge) {
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection)) || this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side))) {
            return BigDecimal.ZERO;
        }
        String strPostCode = this.branch.getPostCode();
        // A null out code becomes empty, which cannot match because zones with empty first parts
        // are skipped below.
        String strOutCode = new PostCodeSplitterUtil(strPostCode).getOutCode();
        if (strOutCode == null) {
            strOutCode = "";
        }
        for (DeliveryZone deliveryZone : this.branch.getDeliveryZones()) {
            String firstPartZipCode;
            if (deliveryZone.getFirstPartZipCode() != null) {
                firstPartZipCode = deliveryZone.getFirstPartZipCode();
            } else {
                firstPartZipCode = "";
            }


            if (firstPartZipCode.toLowerCase().equals(strOutCode.toLowerCase()) && !firstPartZipCode.equals("")) {
                BigDecimal minimumDelivery = deliveryZone.getMinimumDelivery();
                // Returns at the first matching zone whose minimum is not reached; matching zones
                // whose minimum is met are passed over.
                if (totalCharge.compareTo(minimumDelivery) < 0) {
                    return minimumDelivery;
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Matches the order's address to a branch zone by the company's zone type, ignoring case: city
     * and area, full zip code, or the second zip code type using out code plus first character of
     * the in code. Returns null when nothing matches or the type is none of these.
     */
    private DeliveryZone findDeliveryZoneByBranch(Company company2, Branch branch2, CustomerOrder customerOrder) {


        DeliveryZone deliveryZone = null;
        if (company2.getDeliveryZoneType().replaceAll("\\s+", "").equalsIgnoreCase(DeliveryZoneType.CITYAREA.toString().replaceAll("\\s+", ""))) {
            for (DeliveryZone deliveryZoneBranch : branch2.getDeliveryZones()) {
                String cityValue = "";
                String areaValue = cityValue;
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                // With no address fields the activity's picked city and area are used; when both
                // are null the search ends with null.
                if (customerOrderAddressFields == null || customerOrderAddressFields.isEmpty()) {
                    cityValue = this.activity.city.getCity();
                    areaValue = this.activity.area.getArea();
                    if (cityValue == null && areaValue == null) {
                        return null;
                    }
                } else {
                    // Values come from the customer's saved address with the same id, not from the
                    // copied order fields.
                    int intValue = customerOrder.getCustomerOrderAddress().getId().intValue();
                    for (Address address : this.customer.getAddresses()) {
                        if (address.getId().intValue() == intValue) {
                            for (AddressField addressField : address.getAddressFields()) {
                                if (addressField.getFieldName().equalsIgnoreCase("city")) {
                                    cityValue = addressField.getFieldValue();
                                } else if (addressField.getFieldName().equalsIgnoreCase("area")) {
                                    areaValue = addressField.getFieldValue();
                                }
                            }
                        }
                    }
                }
                // No break, so the last matching zone wins.
                if (deliveryZoneBranch.getArea().equalsIgnoreCase(areaValue) && deliveryZoneBranch.getCity().equalsIgnoreCase(cityValue)) {
                    deliveryZone = deliveryZoneBranch;
                }
            }
        } else if (company2.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE.toString())) {
            for (DeliveryZone deliveryZoneBranch : branch2.getDeliveryZones()) {
                String zipValue = "";
                Collection<CustomerOrderAddressField> customerOrderAddressFields = customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields();
                if (customerOrderAddressFields == null || customerOrderAddressFields.isEmpty()) {
                    // Without address fields the activity postcode is used; otherwise the last
                    // zipcode or postcode field.
                    zipValue = this.activity.postCode;
                    if (zipValue == null) {
                        return null;
                    }
                } else {
                    for (CustomerOrderAddressField customerOrderAddressField : customerOrderAddressFields) {
                        if (customerOrderAddressField.getFieldName().equalsIgnoreCase("zipcode") || customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode")) {
                            zipValue = customerOrderAddressField.getFieldValue();
                        }
                    }
                }
                // Again the last matching zone wins.
                if (deliveryZoneBranch.getZipCode().equalsIgnoreCase(zipValue)) {
                    deliveryZone = deliveryZoneBranch;
                }
            }
        } else if (company2.getDeliveryZoneType().equalsIgnoreCase(DeliveryZoneType.ZIPCODE2.toString())) {
            String postCode = "";
            String outCode = postCode;
            if (customerOrder.getCustomerOrderAddress() != null && customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields() != null) {
                for (CustomerOrderAddressField customerOrderAddressField : customerOrder.getCustomerOrderAddress().getCustomerOrderAddressFields()) {
                    if (!(customerOrderAddressField == null || customerOrderAddressField.getFieldName() == null || !customerOrderAddressField.getFieldName().equalsIgnoreCase("postcode"))) {
                        postCode = customerOrderAddressField.getFieldValue();
                    }
                }
            }
            boolean isDelivery = false;
            // With no postcode field both the out code and the first character stay empty strings.
            if (postCode.length() > 0) {
                outCode = new PostCodeSplitterUtil(postCode).getOutCode();
            }
            String inCodeFirstLetter = "";
            String firstLetter = inCodeFirstLetter;
            if (postCode.length() > 0) {
                // Only the first character of the in code is kept, so a zone's second part is
                // compared with a single character.
                firstLetter = String.valueOf(new PostCodeSplitterUtil(postCode).getInCode().charAt(0));
            }



            if (branch2.getDeliveryZones() != null) {
                for (DeliveryZone deliveryZoneBranch : branch2.getDeliveryZones()) {
                    // First pass: both zip parts must match; with out code AB1 and an in code
                    // starting 2, a zone with parts AB1 and 2 is chosen.
                    if (deliveryZoneBranch != null && deliveryZoneBranch.getFirstPartZipCode() != null && deliveryZoneBranch.getSecondPartZipCode() != null && deliveryZoneBranch.getFirstPartZipCode().equalsIgnoreCase(outCode) && deliveryZoneBranch.getSecondPartZipCode().equalsIgnoreCase(firstLetter)) {
                        deliveryZone = deliveryZoneBranch;
                        isDelivery = true;
                    }
                }
            }
            if (branch2.getDeliveryZones() != null && branch2.getDeliveryZones().size() == 0) {
                deliveryZone = null;
            }
            // Fallback when no exact pair matched: a zone with the same out code and a null or
            // empty second part, or a second part contained in that single character, is taken,
            // the last such zone winning.
            if (!isDelivery && branch2.getDeliveryZones() != null) {
                for (DeliveryZone deliveryZoneBranch : branch2.getDeliveryZones()) {
                    if (!(deliveryZoneBranch == null || deliveryZoneBranch.getFirstPartZipCode() == null)) {
                        if (deliveryZoneBranch.getFirstPartZipCode().equalsIgnoreCase(outCode) && (deliveryZoneBranch.getSecondPartZipCode() == null || deliveryZoneBranch.getSecondPartZipCode().length() == 0 || firstLetter.contains(deliveryZoneBranch.getSecondPartZipCode()))) {
                            deliveryZone = deliveryZoneBranch;
                        }
                    }
                }
            }
        }
        return deliveryZone;
    }

    /**
     * Above the free-delivery threshold the zone's delivery fee applies, otherwise the
     * less-than-free charge; with threshold 30.00 a 35.00 cart pays the delivery fee, while a
     * 30.00 cart pays the other charge because the test is strictly greater.
     */
    private BigDecimal getDeliveryChargeByDeliveryZoneAndAmount(ShoppingCart shoppingCart, DeliveryZone deliveryZoneBranch) {
        if (shoppingCart.getValue().compareTo(deliveryZoneBranch.getMinimumFreeDelivery()) > 0) {
            return deliveryZoneBranch.getDeliveryFee();
        }
        return deliveryZoneBranch.getLessThanFreeDeliveryCharge();
    }

    /**
     * Finds the enabled channel 0 or 3 method for this payment type and order type, stores it in
     * paymentMethod for the order summary and returns it; null when none matches.
     */
    private PaymentMethod setPaymentMethod(Branch branch2, String strPaymentMethod, String strOrderType) {
        if (branch2 != null && branch2.getPaymentMethods() != null) {
            for (PaymentMethod paymentMethod : branch2.getPaymentMethods()) {
                if (paymentMethod.getStatus().equals("ENABLED") && (paymentMethod.getChannel() == 0 || paymentMethod.getChannel() == 3) && paymentMethod.getPaymentType().equals(strPaymentMethod) && paymentMethod.getOrderType().equals(strOrderType)) {
                    this.paymentMethod = paymentMethod;
                    return paymentMethod;
                }
            }
        }
        return null;
    }

    /**
     * Adds taxes, maps the chosen labels to API codes and asks the rule service for the surcharge
     * of the matched payment method in the background, then continues with discounts. A null
     * result re-enables Continue with an error.
     */
    private void postData(final CustomerOrder customerOrder) {
        // Taxes are built first from the amounts already on the order, including the delivery
        // charge set by the zone step.
        setCustomerOrderTaxes(customerOrder);
        String orderType2;
        String paymentType;
        String strOrderType = "DELIVERY";
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
            strOrderType = "COLLECTION";
        }
        // Collection label gives COLLECTION, curb-side and catering labels override it, and
        // anything else stays DELIVERY.
        orderType2 = strOrderType;
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            orderType2 = "CURB-SIDE";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
            orderType2 = "CATERING";
        }
        if (!this.paymentMethods.equals("CARD") && !this.paymentMethods.equals(this.activity.getResources().getString(R.string.card))) {
            if (this.paymentMethods.equals("MPESA")) {
                paymentType = "MPESA";
            } else if (this.paymentMethods.equals("PAYPAL")) {
                paymentType = "PAYPAL";
            } else if (this.paymentMethods.equals("CARDTERMINAL") || this.paymentMethods.equals(this.activity.getResources().getString(R.string.card_terminal))) {
                paymentType = "CARDTERMINAL";
            } else {
                paymentType = "CASH";
            }
        } else {
            paymentType = "CARD";
        }
        PaymentMethodRuleService paymentMethodRuleService = new PaymentMethodRuleService();
        PaymentMethodRuleService finalPaymentMethodRuleService = paymentMethodRuleService;
        String finalStrOrderType = orderType2;
        String finalStrPaymentMethods = paymentType;
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                // setPaymentMethod runs on the background thread here and passes null when no
                // method matches.
                return finalPaymentMethodRuleService.chargeSurcharge(customerOrder, setPaymentMethod(branch, finalStrPaymentMethods, finalStrOrderType));
            }

            @Override
            protected void onPostExecute(CustomerOrder result) {
                if (result != null) {
                    // The surcharged order continues to order discounts, then promo code, locale
                    // and customer update.
                    calculateDiscounts(result);
                    return;
                }
                btnContinue.setEnabled(true);
                Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
            }
        }.execute(new Void[0]);
    }

    /**
     * Zeroes the order discount and lets the discount rule service recompute it in the background
     * before the promo step.
     */
    private void calculateDiscounts(final CustomerOrder customerOrder) {
        customerOrder.setOrderDiscount(BigDecimal.ZERO);
        OrderDiscountRuleService orderDiscountRuleService = new OrderDiscountRuleService();
        OrderDiscountRuleService finalOrderDiscountRuleService = orderDiscountRuleService;
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                return finalOrderDiscountRuleService.calculateDiscounts(branch, customerOrder);
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder2) {
                if (customerOrder2 != null) {
                    calculatePromoCodeDiscounts(customerOrder2);
                    return;
                }
                btnContinue.setEnabled(true);
                Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
            }
        }.execute(new Void[0]);
    }

    /**
     * Goes straight to the locale step when no promo code was entered. Otherwise recomputes the
     * promo discount; in the promo flow a non-zero discount marks the dialog as accepted and zero
     * marks the code invalid, and either way the chain carries on.
     */
    private void calculatePromoCodeDiscounts(final CustomerOrder customerOrder) {
        if (this.edtPromoCode == null || this.edtPromoCode.equals("")) {
            checkLanguageLocale(customerOrder);
            return;
        }
        customerOrder.setPromoCode(this.edtPromoCode);
        customerOrder.setPromoCodeDiscount(BigDecimal.ZERO);
        PromoCodeDiscountRuleService promoCodeDiscountRuleService = new PromoCodeDiscountRuleService();
        PromoCodeDiscountRuleService finalPromoCodeDiscountRuleService = promoCodeDiscountRuleService;
        new AsyncTask<Void, Void, CustomerOrder>() {
            @Override
            protected CustomerOrder doInBackground(Void... voids) {
                return finalPromoCodeDiscountRuleService.calculatePromoCodeDiscounts(branch, customerOrder);
            }

            @Override
            protected void onPostExecute(CustomerOrder customerOrder2) {
                if (customerOrder2 != null) {
                    BigDecimal value = customerOrder2.getPromoCodeDiscount();
                    // Feedback goes to the promo dialog only in the promo flow; a real checkout
                    // keeps whatever discount the service returned.
                    if (promoCode) {
                        // compareTo is used rather than equals, so 0.00 also counts as no
                        // discount.
                        if (value.compareTo(BigDecimal.ZERO) != 0) {
                            alert_error.setTextColor(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.colorPrimary));
                            alert_error.setText(getResources().getString(R.string.promo_code_successfully));
                            checkIsPromo = true;
                            tv_button_positive.setText(getResources().getString(R.string.alert_ok));
                            negative.setVisibility(View.GONE);
                            linear_progress.hide();
                        } else {
                            linear_progress.hide();
                            negative.setVisibility(View.VISIBLE);
                            alert_error.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.red));
                            alert_error.setText(getResources().getString(R.string.promo_code_invalid));
                            tv_button_positive.setText(getResources().getString(R.string.alert_yes));
                        }
                    }
                    // The chain continues whether or not the code gave a discount.
                    checkLanguageLocale(customerOrder2);
                    return;
                }
                btnContinue.setEnabled(true);
                Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                cancelProgressDialog();
            }
        }.execute(new Void[0]);
    }

    /**
     * Looks up earlier uses of a promo rule by this customer: any prior use shows a refusal that
     * continues without recomputing, none recomputes the promo discount, and a failed lookup stops
     * with an error.
     */
    private void findPromoCodeDiscountRuleTransactions(final Integer promoCodeDiscountRuleId, final CustomerOrder customerOrder) {
        PromoCodeDiscountRuleTransactionService promoCodeDiscountRuleTransactionService = new PromoCodeDiscountRuleTransactionService();
        PromoCodeDiscountRuleTransactionService finalPromoCodeDiscountRuleTransactionService = promoCodeDiscountRuleTransactionService;
        new AsyncTask<Void, Void, Collection<PromoCodeDiscountRuleTransaction>>() {
            @Override
            protected Collection<PromoCodeDiscountRuleTransaction> doInBackground(Void... voids) {
                try {
                    return finalPromoCodeDiscountRuleTransactionService.findPromoCodeDiscountRuleTransactions(promoCodeDiscountRuleId, customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<PromoCodeDiscountRuleTransaction> promoCodeDiscountRuleTransactions) {
                if (promoCodeDiscountRuleTransactions != null) {
                    if (promoCodeDiscountRuleTransactions.size() > 0) {
                        showDialogPromoCodeNotAllow(activity.getResources().getString(R.string.you_already_used_coupon), customerOrder);
                    } else {
                        calculatePromoCodeDiscounts(customerOrder);
                    }
                } else {
                    btnContinue.setEnabled(true);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Shows the message as a non-cancellable title; OK shows the bar and continues the chain with
     * the order as it is.
     */
    private void showDialogPromoCodeNotAllow(String message, final CustomerOrder customerOrder) {
        cancelProgressDialog();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.activity);
        builder.setTitle(message);
        builder.setPositiveButton(getContext().getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mProgressBar.show();
                checkLanguageLocale(customerOrder);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Marks the customer for push when OneSignal reports a subscription, then sets the customer's
     * country and language from the company locale matching languageCountry, where a locale with
     * language en and country GB matches "en_GB", or from the default locale when languageCountry
     * is empty. Then updates the customer.
     */
    private void checkLanguageLocale(CustomerOrder customerOrder) {
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        if (status != null && status.getSubscriptionStatus().getSubscribed()) {
            this.customer.setReceivePushNotification(true);
        }
        // Empty languageCountry means no language choice on the activity, so the company's default
        // locale is used instead.
        if (!this.activity.languageCountry.equals("")) {
            if (this.activity.company.getLanguageLocales() != null) {
                int i = 0;
                while (true) {
                    if (i >= this.activity.company.getLanguageLocales().size()) {
                        break;
                    }
                    LanguageLocale languageLocale = (LanguageLocale) this.activity.company.getLanguageLocales().toArray()[i];
                    if ((languageLocale.getLanguage() + "_" + languageLocale.getCountry()).equals(this.activity.languageCountry)) {
                        // Stored values are replaced when either is null, or when both country and
                        // language differ from the locale.
                        if (this.customer.getLanguage() == null || this.customer.getCountry() == null) {
                            this.customer.setCountry(languageLocale.getCountry());
                            this.customer.setLanguage(languageLocale.getLanguage());
                        } else if (!this.customer.getCountry().equals(languageLocale.getCountry()) && !this.customer.getLanguage().equals(languageLocale.getLanguage())) {
                            this.customer.setCountry(languageLocale.getCountry());
                            this.customer.setLanguage(languageLocale.getLanguage());
                        }
                        break;
                    } else {
                        i++;
                    }
                }
            }
        } else if (this.activity.company.getLanguageLocales() != null) {
            int i2 = 0;
            while (true) {
                if (i2 >= this.activity.company.getLanguageLocales().size()) {
                    break;
                }
                LanguageLocale languageLocale2 = (LanguageLocale) this.activity.company.getLanguageLocales().toArray()[i2];
                if (languageLocale2.getIsDefault()) {
                    if (this.customer.getLanguage() == null || this.customer.getCountry() == null) {
                        this.customer.setCountry(languageLocale2.getCountry());
                        this.customer.setLanguage(languageLocale2.getLanguage());
                    } else if (!this.customer.getCountry().equals(languageLocale2.getCountry()) && !this.customer.getLanguage().equals(languageLocale2.getLanguage())) {
                        this.customer.setCountry(languageLocale2.getCountry());
                        this.customer.setLanguage(languageLocale2.getLanguage());
                    }
                    break;
                } else {
                    i2++;
                }
            }
        }
        // Runs on every path through this method, with or without a locale change.
        updateCustomer(customerOrder);
    }

    /**
     * Saves the customer on the server in the background; errors are only printed. Afterwards it
     * persists the customer locally and, outside the promo flow, opens the order summary with the
     * order, branch, matched payment method and booked slot.
     */
    private void updateCustomer(final CustomerOrder customerOrder) {
        CustomerService customerService = new CustomerService();
        CustomerService finalCustomerService = customerService;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    finalCustomerService.update(customer);
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Nothing further happens once the fragment is detached.
                if (!isDetached()) {
                    cancelProgressDialog();
                    saveSharedPreferences(customer);
                    // In the promo flow the chain ends here without opening the summary.
                    if (!promoCode) {
                        try {
                            new OrderSummaryDialog(shoppingCart, branch, customer, customerOrder, paymentMethod, preOrderTimeSlotChoose).show(activity.getSupportFragmentManager(), "order_summary");
                            // Continue is re-enabled 700 ms after the summary is shown.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    btnContinue.setEnabled(true);
                                }
                            }, 700);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Makes the given customer the activity's customer and stores it as JSON under the key
     * "customer" in default shared preferences; apply writes asynchronously.
     */
    private void saveSharedPreferences(Customer customer2) {
        this.activity.customer = customer2;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        // Gson serializes the whole customer, including the address list just loaded.
        editor.putString("customer", new Gson().toJson(customer2));
        editor.apply();
    }

    /**
     * Copies the branch's fax, SMS and phone notification flags onto the order.
     */
    private void setCustomerOrderSendSettings(CustomerOrder customerOrder, Branch branch2) {
        if (branch2.getClientSendFax()) {
            customerOrder.setSendFax(true);
        } else {
            customerOrder.setSendFax(false);
        }
        if (branch2.getClientSendSms()) {
            customerOrder.setSendSms(true);
        } else {
            customerOrder.setSendSms(false);
        }
        if (branch2.getClientPhoneNotify()) {
            customerOrder.setPhoneNotify(true);
        } else {
            customerOrder.setPhoneNotify(false);
        }
    }

    /**
     * Returns the first non-loopback address of any network interface, formatted through
     * Formatter.formatIpAddress of its hashCode; null when none exists or the interfaces cannot be
     * listed.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (true) {
                    if (!enumIpAddr.hasMoreElements()) {
                        break;
                    }
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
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
     * Exposes the live list itself, so callers see later additions and removals.
     */
    public static List<NewCheckOutDialog> getInstances() {
        return instances;
    }

    /**
     * Shows sessions as day and date rows, so a day of MONDAY gives "Monday, " followed by the
     * date. Next requires a selected row and then opens the time picker for the session at
     * positionChooseDate; the close icon dismisses without booking.
     */
    public void showDialogPickerDate(Collection<PreOrderSession> preOrderSessions) {
        final Collection<Picker> pickerList = new LinkedList<>();
        for (PreOrderSession preOrderSession : preOrderSessions) {
            Picker picker = new Picker();
            picker.setName(preOrderSession.getDay().substring(0, 1).toUpperCase() + preOrderSession.getDay().substring(1).toLowerCase() + ", " + preOrderSession.getDate());
            pickerList.add(picker);
        }
        final Dialog dialogDate = new Dialog(this.activity);
        dialogDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDate.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialogDate.setContentView(R.layout.dialog_picker_view);
        dialogDate.setCancelable(false);
        ((ImageView) dialogDate.findViewById(R.id.img_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogDate.dismiss();
            }
        });
        ListView listView = (ListView) dialogDate.findViewById(R.id.list_view);
        listView.setAdapter(new PickerViewDateAdapter(pickerList, listView));
        ((TextView) dialogDate.findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean checkPick = false;
                Iterator it = pickerList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (((Picker) it.next()).getSelected()) {
                        checkPick = true;
                        break;
                    }
                }
                // Nothing selected keeps the picker open and re-enables Continue.
                if (!checkPick) {
                    btnContinue.setEnabled(true);
                    Toast.makeText(activity, activity.getResources().getString(R.string.alert_select_date), Toast.LENGTH_LONG).show();
                    return;
                }
                // positionChooseDate is set by PickerViewDateAdapter when a row is tapped, which
                // the selection check above requires.
                PreOrderSession preOrderSession = (PreOrderSession) preOrderSessions.toArray()[positionChooseDate.intValue()];
                showDialogPickerTime(preOrderSession, dialogDate);
            }
        });
        dialogDate.show();
    }

    /**
     * Shows the session's time slots; back closes only this list, close dismisses both pickers,
     * and the button, labelled by order type, books the slot at positionChooseTime after checking
     * a row is selected.
     */
    public void showDialogPickerTime(final PreOrderSession preOrderSession, final Dialog dialogDate) {
        Collection<PreOrderTimeSlot> preOrderTimeSlots = preOrderSession.getPreOrderTimeSlots();
        final Collection<Picker> pickerList = new LinkedList<>();
        for (PreOrderTimeSlot preOrderTimeSlot : preOrderTimeSlots) {
            Picker picker = new Picker();
            picker.setName(preOrderTimeSlot.getTimeSlot());
            pickerList.add(picker);
        }
        final Dialog dialogTime = new Dialog(this.activity);
        dialogTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTime.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialogTime.setContentView(R.layout.dialog_picker_view);
        dialogTime.setCancelable(false);
        ((TextView) dialogTime.findViewById(R.id.tv_date)).setText(this.activity.getResources().getString(R.string.select_order_time));
        ImageView imgBack = (ImageView) dialogTime.findViewById(R.id.img_back);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogTime.dismiss();
            }
        });
        ((ImageView) dialogTime.findViewById(R.id.img_close)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogTime.dismiss();
                dialogDate.dismiss();
            }
        });
        ((ListView) dialogTime.findViewById(R.id.list_view)).setAdapter(new PickerViewTimeAdapter(pickerList));
        MaterialTextView btnBook = (MaterialTextView) dialogTime.findViewById(R.id.btn_next);
        String strOrderType = "DELIVERY";
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_collection).toUpperCase())) {
            strOrderType = "COLLECTION";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_curb_side).toUpperCase())) {
            strOrderType = "CURB-SIDE";
        }
        if (this.orderType.equals(this.activity.getResources().getString(R.string.storeinfo_catering).toUpperCase())) {
            strOrderType = "CATERING";
        }
        // The book button label follows the order type derived from orderType the same way as
        // elsewhere.
        if (strOrderType.equals("DELIVERY")) {
            btnBook.setText(this.activity.getResources().getString(R.string.book_delivery_time));
        } else if (strOrderType.equals("COLLECTION")) {
            btnBook.setText(this.activity.getResources().getString(R.string.book_collection_time));
        } else if (strOrderType.equals("CURB-SIDE")) {
            btnBook.setText(this.activity.getResources().getString(R.string.book_curbside_time));
        } else if (strOrderType.equals("CATERING")) {
            btnBook.setText(this.activity.getResources().getString(R.string.book_catering_time));
        }
        btnBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                boolean checkPick = false;
                Iterator it = pickerList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (((Picker) it.next()).getSelected()) {
                        checkPick = true;
                        break;
                    }
                }
                if (!checkPick) {
                    btnContinue.setEnabled(true);
                    Toast.makeText(activity, activity.getResources().getString(R.string.alert_select_time), Toast.LENGTH_LONG).show();
                    return;
                }
                // positionChooseTime is set when a time row is tapped, which the check above
                // requires.
                PreOrderTimeSlot preOrderTimeSlot = (PreOrderTimeSlot) preOrderTimeSlots.toArray()[positionChooseTime.intValue()];
                bookPreOrderTimeSlot(dialogDate, dialogTime, preOrderTimeSlot, preOrderSession);
                imgEdit.setVisibility(View.VISIBLE);
            }
        });
        dialogTime.show();
    }

    /**
     * Books the slot for the customer in the background. True stores the session and slot, closes
     * both pickers, selects order later and shows the date and slot on its row; false reports the
     * slot unavailable; null reports an error.
     */
    private void bookPreOrderTimeSlot(final Dialog dialogDate, final Dialog dialogTime, final PreOrderTimeSlot preOrderTimeSlot, final PreOrderSession preOrderSession) {
        this.mProgressBar.show();
        PreOrderingService preOrderingService = new PreOrderingService();
        PreOrderingService finalPreOrderingService = preOrderingService;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    return finalPreOrderingService.bookPreOrderTimeSlot(customer.getId(), preOrderTimeSlot);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Boolean bookings) {
                // A null result means the booking call threw.
                if (bookings != null) {
                    if (bookings.booleanValue()) {
                        preOrderSessionChoose = preOrderSession;
                        preOrderTimeSlotChoose = preOrderTimeSlot;
                        cancelProgressDialog();
                        dialogTime.dismiss();
                        dialogDate.dismiss();
                        rdOrderNow.setChecked(false);
                        rdOrderNow.setButtonTintList(ContextCompat.getColorStateList(getContext(), com.fenretia.R.color.grey));
                        rdOrderLate.setChecked(true);
                        rdOrderLate.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.orange));
                        firstChooseOrderLater = false;
                        tvSelectDateTime.setVisibility(View.GONE);
                        imgEdit.setVisibility(View.VISIBLE);
                        // The later row gains a second line with the session date and slot in
                        // parentheses.
                        tvOrderLate.setText(activity.getResources().getString(R.string.order_for_late) + "\n(" + preOrderSessionChoose.getDate() + " " + preOrderTimeSlotChoose.getTimeSlot() + ")");
                    } else {
                        cancelProgressDialog();
                        btnContinue.setEnabled(true);
                        Toast.makeText(activity, activity.getResources().getString(R.string.time_slot_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    cancelProgressDialog();
                    btnContinue.setEnabled(true);
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Logs an initiated-checkout app event through the Facebook SDK logger with the given content
     * and currency and the total as the event value; the payment flag is sent as 1 or 0.
     */
    public void logInitiateCheckoutEvent(String contentData, String contentId, String contentType, int numItems, boolean paymentInfoAvailable, String sCurrencyCode, double totalAmount) {
        AppEventsLogger logger = AppEventsLogger.newLogger(this.activity);
        Bundle params = new Bundle();
        params.putString("fb_content", contentData);
        params.putString("fb_content_id", contentId);
        params.putString("fb_content_type", contentType);
        params.putInt("fb_num_items", numItems);
        params.putInt("fb_payment_info_available", paymentInfoAvailable ? 1 : 0);
        params.putString("fb_currency", sCurrencyCode);
        logger.logEvent("fb_mobile_initiated_checkout", totalAmount, params);
    }

    /**
     * Logs a Firebase begin_checkout event with the same data; nothing is logged if Firebase
     * Analytics was not set up in onCreateView.
     */
    public void logInitiateCheckoutFirebaseEvent(String contentData, String contentId, String contentType, int numItems, boolean paymentInfoAvailable, String sCurrencyCode, double totalAmount) {
        Bundle params = new Bundle();
        params.putString("content", contentData);
        params.putString("content_id", contentId);
        params.putString("content_type", contentType);
        params.putInt("num_items", numItems);
        params.putInt("payment_info_available", paymentInfoAvailable ? 1 : 0);
        params.putString("currency", sCurrencyCode);
        params.putDouble("total_price", totalAmount);
        if (this.mFirebaseAnalytics != null) {
            this.mFirebaseAnalytics.logEvent("begin_checkout", params);
        }
    }

    /**
     * Adapter for the date picker with the same single-selection behaviour as the time adapter,
     * recording the tapped row in positionChooseDate.
     */
    private class PickerViewDateAdapter extends BaseAdapter {
        private ListView listView;
        private Collection<Picker> pickers;

        class ViewHolder {
            TextView tvName;

            ViewHolder() {
            }
        }

        public PickerViewDateAdapter(Collection<Picker> pickers, ListView list) {
            this.pickers = pickers;
            this.listView = list;
        }

        public int getCount() {
            Collection<Picker> collection = this.pickers;
            if (collection == null) {
                return 0;
            }
            return collection.size();
        }

        public Picker getItem(int position) {
            return (Picker) this.pickers.toArray()[position];
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowview = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                rowview = LayoutInflater.from(activity).inflate(R.layout.item_picker_dialog, parent, false);
                holder.tvName = (TextView) rowview.findViewById(R.id.tv_name);
                rowview.setTag(holder);
            } else {
                holder = (ViewHolder) rowview.getTag();
            }
            holder.tvName.setText("" + getItem(position).getName());
            if (getItem(position).getSelected()) {
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.orange));
            } else {
                holder.tvName.setTextColor(activity.getResources().getColor(R.color.black));
            }
            rowview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Records the tapped date row; showDialogPickerDate reads it when Next is
                    // pressed.
                    positionChooseDate = position;
                    for (Picker item : pickers) {
                        item.setSelected(false);
                    }
                    getItem(position).setSelected(true);
                    notifyDataSetChanged();
                }
            });
            return rowview;
        }
    }
}
