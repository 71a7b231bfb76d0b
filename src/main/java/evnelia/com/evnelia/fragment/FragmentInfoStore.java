/*
 * Builds a store-branch info screen: name, address, average rating, a map marker, opening hours
 * per order type, accepted payment types and delivery zones. The Branch and Company given to the
 * constructor survive recreation as JSON strings written in onSaveInstanceState and read back in
 * onCreate. onCreateView binds the views in init, starts the asynchronous map, fills the static
 * texts, then picks a default order-type tab by simulating a click. Each tab click runs
 * getOpenTime, which refills the seven day views from the branch's opening times for that type.
 * Delivery zones are rendered by the inner adapter, and the phone view starts a call once the
 * CALL_PHONE permission check passes.
 */
package evnelia.com.evnelia.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ordertiger.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.confirmation.NoScrollMap;
import evnelia.com.evnelia.dialog.reviews.InfoDialog;
import evnelia.com.evnelia.object.NestedListView;
import evnelia.com.evnelia.util.Util;

public class FragmentInfoStore extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Request code passed with the CALL_PHONE permission request and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CALL = 2;
    private MainActivity activity;
    private WebView webView;

    // Order type filters, including "Curb-Side", and branch details
    private TextView tvDelivery, tvCollection, tvCurbSide, tvCatering, tvName, tvAddressLine, tvPostCode,
            tvPhone, tvOpenTimeMon, tvOpenTimeTue, tvOpenTimeWeb, tvOpenTimeThu, tvOpenTimeFri, tvOpenTimeSat, tvOpenTimeSun;

    private TextView tv_count_star;
    private RatingBar reviews_rating_bar;
    private LinearLayout lnRateTotal, lnPaymentTypes, lnDeliveryZones;
    private CardView lnDeliveryZonesContainer, card_zone;
    private NestedListView listView;
    private NestedScrollView info_nested_scroll;


    private String tuesday = "", wednesday = "", thursday = "", friday = "", saturday = "", sunday = "", monday = "";
    /**
     * Scratch list holding the branch's DayOpeningTime entries for the order type being shown;
     * resetAll clears it and getOpenTime refills it on every call.
     */
    private final ArrayList<DayOpeningTime> openingTimeOrderType = new ArrayList<>();

    /**
     * Day views in Sunday-first order; getOpenTime writes each entry's text into the first view
     * whose text is still empty, so this order decides which day an entry lands on.
     */
    private final ArrayList<TextView> tvOpenTimes = new ArrayList<>();
    private GoogleMap mMap;
    private Branch branch;
    private Company company;
    /**
     * Boxed so that null means no review data was supplied (no-argument or two-argument
     * constructor), which makes init hide the rating row.
     */
    private Integer count;
    private Double numStar;

    /**
     * No-argument constructor for system recreation; branch, company, count and numStar then come
     * only from the saved state read in onCreate.
     */
    public FragmentInfoStore(){
        super();
    }

    public FragmentInfoStore(Branch branch, Company company) {
        super();
        this.branch = branch;
        this.company = company;
    }

    /**
     * Same as the two-argument constructor, plus the review count and average star value used for
     * the rating row in init.
     */
    public FragmentInfoStore(Branch branch, Company company, int count, double numStar) {
        super();
        this.branch = branch;
        this.company = company;
        this.count = count;
        this.numStar = numStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote: Gson turns the JSON strings back into Branch
        // and Company, and count and numStar come back as the boxed values stored, or null if they
        // were never set.
        if (savedInstanceState != null) {
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            company = new Gson().fromJson(savedInstanceState.getString("company"), Company.class);
            count = (Integer) savedInstanceState.getSerializable("count");
            numStar = (Double) savedInstanceState.getSerializable("numStar");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Branch and Company are stored as JSON strings so they come back after rotation or
        // process recreation; a null field is written by Gson as "null", which fromJson turns back
        // into null.
        outState.putString("branch", new Gson().toJson(branch));
        outState.putString("company", new Gson().toJson(company));
        outState.putSerializable("count", count);
        outState.putSerializable("numStar", numStar);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Looks up the map fragment under R.id.map_info in this fragment's FragmentManager and, if
        // one is found, removes it in a new transaction when this fragment is destroyed.
        NoScrollMap mapFragment = (NoScrollMap) getFragmentManager().findFragmentById(R.id.map_info);
        if (mapFragment != null) {
            getFragmentManager().beginTransaction().remove(mapFragment).commit();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info_store, container, false);
        // The cast assumes the host is MainActivity; any other host throws a ClassCastException
        // here.
        activity = (MainActivity) getActivity();
        InfoDialog.changeProgress(false);

        // Initializing components and variables
        init(view);

        createGoogleMap(view);

        // Runs after init because it writes into tvName and tvAddressLine; the address part
        // dereferences branch without a null check, so branch must be set by now.
        getDataBranch();

        // Checking which order type is available from branch
        boolean hasDelivery = false, hasCollection = false, hasCurbSide = false, hasCatering = false;
        if (branch != null && branch.getServices() != null) {
            for (Service service : branch.getServices()) {
                if (service.isActive() && service.getOrderType().equals("DELIVERY")) {
                    hasDelivery = true;
                }
                if (service.isActive() && service.getOrderType().equals("COLLECTION")) {
                    hasCollection = true;
                }
                if (service.isActive() && service.getOrderType().equals("CURB-SIDE")) {
                    hasCurbSide = true;
                }
                if (service.isActive() && service.getOrderType().equals("CATERING")) {
                    hasCatering = true;
                }
            }
        }

        // Deciding whether to show or hide buttons depending if it matches order type the branch has available
        if (hasCurbSide) {
            tvCurbSide.setVisibility(View.VISIBLE);
            getOpenTime("CURB-SIDE", tvCatering);
        } else {
            tvCurbSide.setVisibility(View.GONE);
        }
        if (hasCatering) {
            tvCatering.setVisibility(View.VISIBLE);
            getOpenTime("CATERING", tvCatering);
        } else {
            tvCatering.setVisibility(View.GONE);
        }
        if (hasCollection) {
            tvCollection.setVisibility(View.VISIBLE);
            getOpenTime("COLLECTION", tvCatering);
        } else {
            tvCollection.setVisibility(View.GONE);
        }
        if (hasDelivery) {
            tvDelivery.setVisibility(View.VISIBLE);
            getOpenTime("DELIVERY", tvCatering);
        } else {
            tvDelivery.setVisibility(View.GONE);
        }

        // Payment types and delivery zones are filled once per view creation and do not change
        // when another order-type tab is selected.
        getPaymentType();
        getDeliveryZonez();
        // Selects a default tab by simulating a click, in the priority delivery, collection,
        // curb-side, catering; performClick goes through onClick, which reloads the hours for that
        // type and highlights that tab. With no active type, no tab is selected.
        if (hasDelivery) {
            tvDelivery.performClick();
        } else if (hasCollection) {
            tvCollection.performClick();
        } else if (hasCurbSide) {
            tvCurbSide.performClick();
        } else if (hasCatering) {
            tvCatering.performClick();
        }


        return view;
    }

    /**
     * Binds every view, registers this fragment as click listener for the four tabs and the phone
     * view, and sets up the rating row from count and numStar.
     */
    private void init(View view) {
        tvName = (TextView) view.findViewById(R.id.tv_name);

        lnRateTotal = (LinearLayout) view.findViewById(R.id.lnRateTotal);
        card_zone = (CardView) view.findViewById(R.id.card_zone);

        tvAddressLine = (TextView) view.findViewById(R.id.tv_address_line);
        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvPhone = (TextView) view.findViewById(R.id.tv_phone);
        tv_count_star = (TextView) view.findViewById(R.id.tv_count_star);
        reviews_rating_bar = (RatingBar) view.findViewById(R.id.reviews_rating_bar);
        tvDelivery = (TextView) view.findViewById(R.id.tv_delivery);
        tvCollection = (TextView) view.findViewById(R.id.tv_collection);
        tvCurbSide = (TextView) view.findViewById(R.id.tv_curb_side);
        tvCatering = (TextView) view.findViewById(R.id.tv_catering);

        tvOpenTimeMon = (TextView) view.findViewById(R.id.tv_open_time_monday);
        tvOpenTimeTue = (TextView) view.findViewById(R.id.tv_open_time_tuesday);
        tvOpenTimeWeb = (TextView) view.findViewById(R.id.tv_open_time_webnesday);
        tvOpenTimeThu = (TextView) view.findViewById(R.id.tv_open_time_thurday);
        tvOpenTimeFri = (TextView) view.findViewById(R.id.tv_open_time_friday);
        tvOpenTimeSat = (TextView) view.findViewById(R.id.tv_open_time_saturday);
        tvOpenTimeSun = (TextView) view.findViewById(R.id.tv_open_time_sunday);
        lnPaymentTypes = (LinearLayout) view.findViewById(R.id.ln_payment_type);
        lnDeliveryZones = (LinearLayout) view.findViewById(R.id.ln_delivery_zones);
        lnDeliveryZonesContainer = (CardView) view.findViewById(R.id.ln_delivery_zones_container);
        listView = (NestedListView) view.findViewById(R.id.list_view);
        info_nested_scroll = (NestedScrollView) view.findViewById(R.id.info_nested_scroll);

        tvDelivery.setOnClickListener(this);
        tvCollection.setOnClickListener(this);
        tvCurbSide.setOnClickListener(this);
        tvCatering.setOnClickListener(this);

        tvPhone.setOnClickListener(this);
        // The phone view gets a click listener but starts hidden.
        tvPhone.setVisibility(View.GONE);

        // The rating row shows only when both values are present and non-zero. For numStar 4.5 and
        // count 12 the bar is set to 4.5 and the text to "4.5 (12 " plus the localized reviews
        // word and ")"; otherwise the whole lnRateTotal row is GONE.
        if(count != null && numStar != null && count != 0 && numStar !=0 ) {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            reviews_rating_bar.setRating(numStar.floatValue());
            tv_count_star.setText(numStar.floatValue() + " (" + count + " " + getResources().getString(R.string.reviews) + ")");
        }else  {
            lnRateTotal.setVisibility(View.GONE);
        }
    }


    private void createGoogleMap(View view) {
        // The map is a child fragment of this layout, so it is looked up in the child fragment
        // manager; getMapAsync later calls onMapReady with the GoogleMap instance.
        NoScrollMap mapFragment = (NoScrollMap) getChildFragmentManager().findFragmentById(R.id.map_info);
        mapFragment.getMapAsync(this);
        // The listener, when NoScrollMap invokes it, asks the enclosing NestedScrollView not to
        // intercept the current touch stream, so the gesture stays with the map instead of
        // scrolling the page.
        mapFragment.setListener(() -> info_nested_scroll.requestDisallowInterceptTouchEvent(true));

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        // A marker is placed only when both coordinates are non-null, not blank once all
        // whitespace is removed, and accepted by Util.convertToDouble; for example a latitude of "
        // " is rejected. Otherwise the map stays at its default camera with no marker.
        if (branch.getLatitude() != null && branch.getLongitude() != null &&
                !branch.getLatitude().replaceAll("\\s", "").equals("") &&
                !branch.getLongitude().replaceAll("\\s", "").equals("") &&
                Util.convertToDouble(branch.getLatitude()) != null &&
                Util.convertToDouble(branch.getLongitude()) != null) {
            LatLng latLng = new LatLng(Double.parseDouble(branch.getLatitude()), Double.parseDouble(branch.getLongitude()));

            // Loading the store logo to choose which marker to display
            new AsyncTask<Void, Void, Bitmap>() {
                // Runs off the main thread, so the network fetch of the logo URL does not block
                // the UI.
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bitmap = null;

                    // If the app is for RESTAURANT then we don't get image icon from store
                    // Using the default image.
                    if (company.getCompanyType().equals("RESTAURANT")) {
                        // For RESTAURANT companies no download is attempted and the null result
                        // leads to the default marker; company must be non-null here.
                        return null;
                    } else {
                        bitmap = Util.getBitmapFromURL(branch.getLocationWebLogoUrl()); // Get bitmap
                        return bitmap;
                    }
                }

                // Runs on the main thread, where GoogleMap calls such as addMarker and moveCamera
                // must be made.
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) { // If the logo was loaded show the custom marker icon

                        // The downloaded bitmap only decides which marker style is used; the icon
                        // drawn is the ic_marker_map resource rasterized by getBitmapDescriptor.
                        mMap.addMarker(new MarkerOptions().position(latLng).
                                icon(getBitmapDescriptor(R.drawable.ic_marker_map)));
                    } else { // If bitmap is not available then show default icon
                        mMap.addMarker(new MarkerOptions().position(latLng));
                    }

                    // Centers the camera on the branch at zoom level 15 after the marker has been
                    // added.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                }
            }.execute();
        }

    }

    /**
     * Rasterizes a drawable resource, such as a vector, into an ARGB_8888 bitmap of its intrinsic
     * size and wraps it as a map marker icon. Any exception, for example getContext() returning
     * null after detach, makes it return null.
     */
    private BitmapDescriptor getBitmapDescriptor(int id) {
        try {
            Drawable vectorDrawable = getContext().getDrawable(id);

            // A drawable draws only inside its bounds, so they are set to the intrinsic size
            // before drawing onto the canvas of the same size.
            vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
            Bitmap bm = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            vectorDrawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bm);
        } catch (Exception ex) {
            return null;
        }
    }


    private void getDataBranch() {
        tvName.setText(branch != null && branch.getName() != null ? branch.getName() : "");
        tvAddressLine.setText(branch.getAddressLine1() + ", " + branch.getPostCode());
    }



    /**
     * Rebuilds the weekly hours for one order type and then highlights tv as the selected tab.
     * Steps: register the day views, clear their texts and the scratch list, collect matching
     * entries in branch order, then give each entry the next empty day view.
     */
    private void getOpenTime(String type, TextView tv) {
        // The "00" pattern pads minutes to two digits while hours stay unpadded; a slot of 9:5 to
        // 17:30 prints "9:05 - 17:30".
        NumberFormat fmt = new DecimalFormat("00");
        setTvTime();
        resetAll();
        // collect the opening times of the selected order type
        if (branch.getDayOpeningTimes() != null) {
            // Entries are taken in the order the branch lists them, and each entry's order type
            // must be non-null for the equals call.
            for (DayOpeningTime openTime : branch.getDayOpeningTimes()) {
                if (openTime.getOrderType().equals(type)) {
                    openingTimeOrderType.add(openTime); // add order type  to list
                }
            }
        }
        // display open time in TextView
        days:
        for (DayOpeningTime Time : openingTimeOrderType) {

                // A day with a null or empty slot list fills the next empty view with the
                // localized closed text, then stops at that view.
                if (Time.getDayTimeSlots() == null || Time.getDayTimeSlots().size() == 0) {

                    for (TextView view : tvOpenTimes) {
                        if (view.getText().toString().isEmpty()) {
                            view.setText(getString(R.string.store_close));
                            break;
                        }
                    }
                } else {
                    // Single slot: the next empty view gets "start - close" and the break ends the
                    // search. Two or more slots: the first slot writes slots one and two joined by
                    // " | ", and continue days skips the remaining slots. For 11:00-14:00 and
                    // 17:00-22:00 the text is "11:00 - 14:00 | 17:00 - 22:00"; a third slot is
                    // never shown.
                    for (DayTimeSlot slot : Time.getDayTimeSlots()) {
                        for (TextView view : tvOpenTimes) {
                            if (view.getText().toString().isEmpty()) {
                                if (Time.getDayTimeSlots().size() == 1) {
                                    // time only
                                    view.setText(String.format(slot.getStartHour() + ":" + fmt.format(slot.getStartMinute()) + " - " + slot.getClosingHour() + ":" + fmt.format(slot.getClosingMinute())));
                                } else if (Time.getDayTimeSlots().size() > 1) {
                                    // Two times, both shown in one line, so the day is done
                                    view.setText(String.format(slot.getStartHour() + ":" + fmt.format(slot.getStartMinute()) + " - " + slot.getClosingHour() + ":" + fmt.format(slot.getClosingMinute()) + " | " + Time.getDayTimeSlots().get(1).getStartHour() + ":" + fmt.format(Time.getDayTimeSlots().get(1).getStartMinute()) + " - " + Time.getDayTimeSlots().get(1).getClosingHour() + ":" + fmt.format(Time.getDayTimeSlots().get(1).getClosingMinute())));
                                    // Jumps to the next DayOpeningTime, so the second slot is not
                                    // written again into another day view.
                                    continue days;
                                }
                                // Stops after filling one view, so each slot fills at most one day
                                // view.
                                break;
                            }
                        }
                    }
                }

        }

        // Highlight the selected order type
        resetTvOrderType();
        // resetTvOrderType has just set all four tabs to a white background with gray text, so
        // after this only tv shows white text on the primary color.
        tv.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
        tv.setBackgroundResource(com.fenretia.R.color.colorPrimary);

    }

    /**
     * Puts all four order-type tabs back to the unselected look: white background and gray_bright
     * text.
     */
    private void resetTvOrderType() {
        tvDelivery.setBackgroundResource(R.color.white);
        tvCollection.setBackgroundResource(R.color.white);
        tvCurbSide.setBackgroundResource(R.color.white);
        tvCatering.setBackgroundResource(R.color.white);

        tvDelivery.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray_bright));
        tvCollection.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray_bright));
        tvCurbSide.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray_bright));
        tvCatering.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray_bright));
    }

    /**
     * Clears every day view and the scratch list so hours from the previously selected type do not
     * remain; getOpenTime depends on empty text to find the next free day.
     */
    private void resetAll() {
        for (TextView view : tvOpenTimes)
            view.setText("");
        openingTimeOrderType.clear();
    }

    /**
     * Appends the day views starting with Sunday, so the first matching opening-time entry is
     * written to the Sunday view.
     */
    private void setTvTime() {
        tvOpenTimes.add(tvOpenTimeSun);
        tvOpenTimes.add(tvOpenTimeMon);
        tvOpenTimes.add(tvOpenTimeTue);
        tvOpenTimes.add(tvOpenTimeWeb);
        tvOpenTimes.add(tvOpenTimeThu);
        tvOpenTimes.add(tvOpenTimeFri);
        tvOpenTimes.add(tvOpenTimeSat);
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest integer; with
     * density 2.625, 10 dp gives 26.25 + 0.5 = 26.75, truncated to 26.
     */
    protected int dpAsPixels(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fpixels = metrics.density * dp;
        return (int) (fpixels + 0.5f);

    }

    private void getPaymentType() {
        // Collects the distinct payment types of methods whose status is ENABLED and whose channel
        // is 0 or 3, keeping first-seen order.
        ArrayList<String> paymentTypes = new ArrayList<>();
        // Counts the rows added so far, so a divider goes between rows and never after the last
        // one.
        int i = 0;
        if (branch != null && branch.getPaymentMethods() != null) {
            for (PaymentMethod paymentMethod : branch.getPaymentMethods()) {
                // Status is compared with equals on the method's value, so a null status throws
                // here.
                if (paymentMethod.getStatus().equals("ENABLED") && ((paymentMethod.getChannel() == 0) || (paymentMethod.getChannel() == 3)))
                    if (!paymentTypes.contains(paymentMethod.getPaymentType()))
                        paymentTypes.add(paymentMethod.getPaymentType());
            }
        }
        for (String paymentType : paymentTypes) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            TextView tv = new TextView(getActivity());

            // A new divider is created for every type but is only attached when more rows follow;
            // three types give row, divider, row, divider, row.
            View divider = new View(getContext());
            divider.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
            ));
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lineDivider));
            divider.setPadding(0, dpAsPixels(10), 0, dpAsPixels(10));


            layoutParams.setMargins(0, dpAsPixels(10), 0, dpAsPixels(10));
            tv.setLayoutParams(layoutParams);
            // Multi lingual support for "CASH" and "CARD"
            if (paymentType.equals("CASH")) {
                // CASH and CARD are shown through localized string resources; any other type is
                // shown with its raw value after " - ".
                tv.setText(" - " + getResources().getString(R.string.cash));
            } else if (paymentType.equals("CARD")) {
                tv.setText(" - " + getResources().getString(R.string.card));
            } else {
                tv.setText(" - " + paymentType);
            }
            tv.setTextSize(16);
            tv.setTextColor(getActivity().getResources().getColor(R.color.black));
            lnPaymentTypes.addView(tv);

            i++;
            // i equals the list size only after the last row, which is when the divider is left
            // out.
            if (paymentTypes.size() != i) {
                lnPaymentTypes.addView(divider);
            }
        }

    }
    /**
     * Fills the delivery zone list from the branch when there is at least one zone and the company
     * zone type is none of CITYPOLYGON, POLYGON, RADIUS_KILOMETRES or RADIUS_MILES; otherwise all
     * three zone containers are hidden.
     */
    private void getDeliveryZonez() {
        // A null zone collection skips both branches, so the zone containers keep whatever
        // visibility the layout gives them.
        if (branch.getDeliveryZones() != null) {
            Collection<DeliveryZone> deliveryZone = branch.getDeliveryZones();
            // List the zones unless there are none or the zone type is area based
            if (deliveryZone != null && deliveryZone.size() != 0 &&
                    !company.getDeliveryZoneType().equals("CITYPOLYGON") &&
                    !company.getDeliveryZoneType().equals("POLYGON") &&
                    !company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") &&
                    !company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                DeliveryTimeZonesAdapter adapter = new DeliveryTimeZonesAdapter(getActivity(), deliveryZone);
                listView.setAdapter(adapter);
                // Disabling the list keeps its rows from reacting to presses.
                listView.setEnabled(false);
            } else {
                lnDeliveryZonesContainer.setVisibility(View.GONE);
                card_zone.setVisibility(View.GONE);
                lnDeliveryZones.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If CALL_PHONE is not granted, the permission is requested with REQUEST_CALL and no call is
     * made now; otherwise an ACTION_CALL intent with a tel: URI dials the number right away.
     */
    private void checkPerCallSuport(String phone) {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
        } else {
            Intent intent = new Intent("android.intent.action.CALL");
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALL: {
                // Calls only when the first result is granted; an empty result array, as after a
                // cancelled request, goes to the error toast. The second self-check returns
                // silently if the permission still isn't granted.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // The number is read again from branch, because the request flow does not
                    // carry the phone passed to checkPerCallSuport.
                    String phone = branch.getPhone();
                    Intent intent = new Intent("android.intent.action.CALL");
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }

        }

    }

    @Override
    public void onClick(View v) {

        // Tabs are matched by identity with ==; each tab reloads the hours for its own type and
        // highlights itself, and the phone view starts the call flow.
        if (v == tvDelivery) {
            getOpenTime("DELIVERY", tvDelivery);

        } else if (v == tvCollection) {
            getOpenTime("COLLECTION", tvCollection);
        } else if (v == tvCurbSide) {
            getOpenTime("CURB-SIDE", tvCurbSide);
        } else if (v == tvCatering) {
            getOpenTime("CATERING", tvCatering);
        } else if (v == tvPhone) {
            checkPerCallSuport(branch.getPhone());
        }

    }

    /**
     * Adapter with one row per delivery zone; each row's text format depends on the outer
     * fragment's company delivery zone type.
     */
    private class DeliveryTimeZonesAdapter extends BaseAdapter {

        private Context context;
        private Collection<DeliveryZone> deliveryZones;

        public DeliveryTimeZonesAdapter(Context context, Collection<DeliveryZone> deliveryZones) {
            this.context = context;
            this.deliveryZones = deliveryZones;
        }

        @Override
        public int getCount() {
            // A null collection gives zero rows, so the list shows nothing.
            return deliveryZones == null ? 0 : deliveryZones.size();
        }

        @Override
        public DeliveryZone getItem(int position) {
            // A Collection has no index access, so each call copies it to an array and indexes
            // that; positions depend on the collection's iteration order, and getView calls this
            // several times per row.
            return deliveryZones.toArray(new DeliveryZone[deliveryZones.size()])[position];
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as item id.
            return position;
        }

        /**
         * Caches the row's child views on the row via setTag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvZone;
            LinearLayout ln_zipcode;
            TextView tvPostCode;
            TextView tvDeliveryFee;
            TextView tvMinDelivery;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            FragmentInfoStore.DeliveryTimeZonesAdapter.ViewHolder holder = null;

            // A null convertView means a new row: inflate it and cache its children; otherwise
            // reuse the holder stored on the recycled row.
            if (convertView == null) {
                holder = new FragmentInfoStore.DeliveryTimeZonesAdapter.ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_delivery_timezones, parent, false);
                holder.tvZone = (TextView) convertView.findViewById(R.id.tv_zone);
                holder.tvPostCode = (TextView) convertView.findViewById(R.id.tv_post_code);
                holder.tvDeliveryFee = (TextView) convertView.findViewById(R.id.tv_delivery_fee);
                holder.tvMinDelivery = (TextView) convertView.findViewById(R.id.tv_min_delivery);
                holder.ln_zipcode = (LinearLayout) convertView.findViewById(R.id.ln_zipcode);

                convertView.setTag(holder);

            } else {
                holder = (FragmentInfoStore.DeliveryTimeZonesAdapter.ViewHolder) convertView.getTag();
            }

            // Zone text by type: CITYAREA sets the zones label and shows "area/city", ZIPCODE
            // shows the zip code, ZIPCODE2 joins both zip parts with a space, and any other type
            // shows the zone name.
            if (company.getDeliveryZoneType().equals("CITYAREA")) {
                holder.tvZone.setText(getResources().getString(R.string.zones));
                holder.tvPostCode.setText(getItem(position).getArea() + "/" + getItem(position).getCity());
            } else {
                if (company.getDeliveryZoneType().equals("ZIPCODE")) {
                    holder.tvPostCode.setText(getItem(position).getZipCode());

                } else if (company.getDeliveryZoneType().equals("ZIPCODE2")) {
                    holder.tvPostCode.setText(getItem(position).getFirstPartZipCode() + " " + getItem(position).getSecondPartZipCode());

                } else {
                    holder.tvPostCode.setText(getItem(position).getName());

                }

            }
            if (company.getDeliveryZoneType().equals("RADIUS_MILES") && company.getDeliveryZoneType().equals("RADIUS_KILOMETRES")) {
                holder.ln_zipcode.setVisibility(View.GONE);
            }

            // Minimum order value formatted with the company's currency settings; the leading ""
            // turns the result into a String.
            holder.tvMinDelivery.setText("" + Util.convertStringCurrencyFomatter(context, company, getItem(position).getMinimumDelivery()));
            // Fee non-zero with a different non-zero below-threshold charge, e.g. fee 2.50, charge
            // 4.00, minimum 20.00, gives "2.50 over 20.00, 4.00 if less than 20.00" in company
            // currency format; an equal or zero charge shows only the fee. Equality compares
            // BigDecimal string forms, so 2.5 and 2.50 count as different.
            if (getItem(position).getDeliveryFee().compareTo(BigDecimal.ZERO) != 0) {


                if (getItem(position).getLessThanFreeDeliveryCharge().compareTo(BigDecimal.ZERO) != 0) {

                    if (!String.valueOf(getItem(position).getLessThanFreeDeliveryCharge()).equals(String.valueOf(getItem(position).getDeliveryFee()))) {
                        holder.tvDeliveryFee.setText(Util.convertStringCurrencyFomatter(context, company, getItem(position).getDeliveryFee()) +
                                " over " + Util.convertStringCurrencyFomatter(context, company, getItem(position).getMinimumFreeDelivery()) + ", " +
                                Util.convertStringCurrencyFomatter(context, company, getItem(position).getLessThanFreeDeliveryCharge()) + " if less than " +
                                Util.convertStringCurrencyFomatter(context, company, getItem(position).getMinimumFreeDelivery()));

                    } else {
                        holder.tvDeliveryFee.setText("" + Util.convertStringCurrencyFomatter(context, company, getItem(position).getDeliveryFee()));
                    }
                } else {
                    holder.tvDeliveryFee.setText("" + Util.convertStringCurrencyFomatter(context, company, getItem(position).getDeliveryFee()));
                }
            } else {
                // Zero fee: a non-zero below-threshold charge gives "Free Delivery over" the
                // minimum plus that charge if less than the minimum; otherwise the text is just
                // "Free Delivery".
                if (getItem(position).getLessThanFreeDeliveryCharge().compareTo(BigDecimal.ZERO) != 0) {
                    holder.tvDeliveryFee.setText("Free Delivery over " +
                            Util.convertStringCurrencyFomatter(context, company, getItem(position).getMinimumFreeDelivery()) + ", " +
                            Util.convertStringCurrencyFomatter(context, company, getItem(position).getLessThanFreeDeliveryCharge()) + " if less than " +
                            Util.convertStringCurrencyFomatter(context, company, getItem(position).getMinimumFreeDelivery()));
                } else {
                    holder.tvDeliveryFee.setText("Free Delivery");
                }
            }

            return convertView;
        }


    }
}
