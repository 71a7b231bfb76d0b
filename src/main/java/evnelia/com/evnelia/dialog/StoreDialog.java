/*
 * Shows one branch in a full-screen dialog with its open status, order and payment icons, address,
 * logo, rating, discount offers, delivery fee and minimum order, a basket summary, and a pager of
 * menu, optional reviews and info pages kept in step with a tab strip. onCreateView casts the host
 * to MainActivity and wires views in init. onViewCreated then fills in the details and offers when
 * a branch is set, shows the basket, links pager and tabs, and may warn about a store change.
 * Offer text depends on the code from mergeOrderDiscountRules. Fee and minimum come from a
 * background zone query chosen by the company's delivery zone type.
 */
package evnelia.com.evnelia.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.api.v2.DeliveryZoneService;
import com.selnenix.core.util.DateUtil;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.fragment.FragmentInfoStore;
import evnelia.com.evnelia.fragment.FragmentMenuStore;
import evnelia.com.evnelia.fragment.FragmentReviewStore;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

/**
 * Most methods read shared state from the host activity: company, shoppingCart, branchId,
 * postCode, city, area and picked coordinates. They therefore need the activity field, which is
 * set in onCreateView before init and onViewCreated run.
 */
public class StoreDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Tab strip whose indexes mirror the pager positions one to one; changePage keeps the two in
     * step.
     */
    private FragmentTabHost mTabHost;
    private StoreDialogAdapter storeDialogAdapter;
    private ViewPager viewPage;
    /**
     * Host activity, cast in onCreateView; the cast fails if the dialog is shown from any other
     * activity type.
     */
    private MainActivity activity;
    /**
     * Branch whose details are shown; null when the no-argument constructor is used, in which case
     * offers and store details are skipped.
     */
    private Branch branch;
    private FrameLayout frTitle;
    private View viewPaymentMethod;
    private ImageView imgLogo;
    private ImageView imgDelivery;
    private ImageView imgCollection;
    private ImageView imgCard;
    private ImageView imgCash;
    private TextView tvName;
    private TextView tvAddress;
    private TextView tvDeliveryFee;
    private TextView tvMinOrder;
    private TextView tvPostCode;
    private TextView tvIsOpen;
    private TextView tvAmountBasket;
    private ImageView imgBack;
    private ImageView imgBasket;
    private TextView tvBasket;
    private LinearLayout lnBasket;
    private LinearLayout lnDeliveryFee;
    private LinearLayout lnOff;
    private LinearLayout lnMinOrder;
    private LinearLayout lnReviews;
    /**
     * One-shot timer that delays the change-store prompt by a second; cancelled in onDestroy so
     * the prompt does not fire after the dialog is gone.
     */
    private CountDownTimer countDownTimer;
    private RatingBar ratingBar;
    private TextView tvCountReviews;
    /**
     * Review count; together with numberStar it decides whether the rating row is shown and is
     * passed to the review or info page.
     */
    private Integer count;
    /**
     * Average star value shown in the rating bar; info pages receive 0 when it is null.
     */
    private Double numberStar;

    /**
     * Static registry of dialogs that have gone through onCreate; getInstances hands out this same
     * list object, not a copy.
     */
    private static List<StoreDialog> instances = new ArrayList<>();

    /**
     * Leaves branch, count and numberStar null, so no reviews tab is added, the rating row is
     * hidden and store details are not filled.
     */
    public StoreDialog() {
    }

    /**
     * Without a review summary the rating row is hidden and the info page receives 0 for both
     * values.
     */
    public StoreDialog(Branch branch){
        this.branch = branch;
    }

    /**
     * Supplies the review summary used by the rating bar and by the review and info pages.
     */
    public StoreDialog(Branch branch, Integer count, Double numberStar){
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here in onCreate, before the dialog window is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registered on every onCreate; removal happens in both onDetach and onDestroy, and
        // removing an absent element from an ArrayList just returns false.
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending change-store prompt so it cannot show after the fragment is destroyed.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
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
        // The window exists only once the dialog is created, so the fade animation is applied in
        // onStart rather than earlier.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be assigned before init, because init reads activity resources to build the tab
        // labels.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_store, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Branch-dependent parts run only when a branch was given; the basket, paging and
        // store-change check run either way.
        if(branch != null){
            checkOrderDiscount();
            setStoreDetail();
        }
        // setBasket and changePage depend on views that init found, so this order must follow
        // onCreateView.
        setBasket();
        changePage();
        checkChangedStore();
    }

    /**
     * Fires only when the activity has a remembered branch id (not -1) that differs from the
     * activity's current branch and the cart holds items. Example: branchId 5, current branch id
     * 7, two items in the cart leads to the timer starting. Note that it compares the activity's
     * branch, not this dialog's branch field.
     */
    private void checkChangedStore(){
        if(activity.branchId != -1 && activity.branchId != activity.branch.getId().intValue() && activity.shoppingCart.getItemCount() != 0){
            // Cancels any earlier timer so at most one prompt is pending.
            if(countDownTimer != null){
                countDownTimer.cancel();
            }
            // A 1000 ms total with a 1000 ms interval means onFinish runs once, about a second
            // later; onTick does nothing.
            countDownTimer = new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    showDialogChangeStore();
                }
            }.start();
        }
    }

    /**
     * Not cancellable and has only an OK button, so the user must accept that the basket is
     * cleared.
     */
    private void showDialogChangeStore(){
        new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Empties the basket, then asks the shared AddItemListener instance to
                        // refresh basket displays.
                        activity.clearAllBasket();
                        AddItemListener.getIntance().setBasket();
                    }
                })
                .create()
                .show();
    }

    /**
     * Turns each discount rule into display text in the form chosen by the merge code. It keeps
     * only active, unarchived, unexpired rules and appends a first-time note for use-once rules.
     * It then adds one white, centred TextView per offer to lnOff, skipping an offer equal to the
     * one before it.
     */
    private void checkOrderDiscount(){
        // Computed once over all rules before the loop, so every rule is formatted under the same
        // merge code.
        int resultMerge = mergeOrderDiscountRules(branch.getOrderDiscountRules());
        Collection<String> offLists = new LinkedList<>();
        // Once-flags: in a merged group, only the first rule of that order or payment type gets
        // text, and later ones keep an empty offer. Each flag is set when the text is built,
        // before the active and expiry checks below.
        int checkDeliveryOnce = 0;
        int checkCollectionOnce = 0;
        int checkCashOnce = 0;
        int checkCardOnce = 0;
        for(OrderDiscountRule orderDiscountRule: branch.getOrderDiscountRules()){
            // Charge mode 1 formats the discount as currency and mode 2 as a percentage; any other
            // mode leaves offer empty, so the rule is dropped.
            int type = orderDiscountRule.getChargeMode();
            // Any payment type other than CASH is labelled as card.
            String paymentType = orderDiscountRule.getPaymentType().equals("CASH") ? getResources().getString(R.string.cash) : getResources().getString(R.string.card);
            String orderType = "";
            // Any order type other than DELIVERY is labelled as collection.
            if(orderDiscountRule.getOrderType().equals("DELIVERY")){
                orderType = getResources().getString(R.string.storeinfo_delivery);
            }else{
                orderType = getResources().getString(R.string.storeinfo_collection);
            }
            // An empty offer means the rule produces no line; the length check after the switch
            // drops it.
            String offer = "";
            switch (resultMerge){
                // No merging: every rule gets the full text with amount, threshold, order type and
                // payment type.
                case 0:
                    if(type == 1){
                        offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }else if(type == 2){
                        // Percent example: a discount of 0.15 becomes 15.0 after multiplying by
                        // 100, Math.round gives 15, and the text starts with "15% ".
                        offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }

                    break;
                // The delivery pair is alike: non-delivery rules keep the full text, while the
                // first delivery rule drops the payment type and later delivery rules get nothing.
                case 1:
                    if(!orderDiscountRule.getOrderType().equals("DELIVERY")){
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }
                    }else if(checkDeliveryOnce == 0){
                        // Only the first delivery rule reaches this point; setting the flag leaves
                        // later delivery rules with an empty offer.
                        checkDeliveryOnce = 1;
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                    }
                    break;
                // Mirror of case 1 for the collection pair: non-collection rules keep the full
                // text, and only the first collection rule is shown, without a payment type.
                case 2:
                    if(!orderDiscountRule.getOrderType().equals("COLLECTION")){
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }
                    }else if(checkCollectionOnce == 0){
                        checkCollectionOnce = 1;
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                    }
                    break;
                // Both pairs are alike within themselves but differ from each other: the first
                // delivery and first collection rules are shown without a payment type. Rules of
                // any other order type get no text here.
                case 3:
                    if(orderDiscountRule.getOrderType().equals("DELIVERY") && checkDeliveryOnce == 0){
                        checkDeliveryOnce = 1;
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                    }
                    // This is a separate if, not an else: a rule is either delivery or collection,
                    // so at most one block runs for it.
                    if(orderDiscountRule.getOrderType().equals("COLLECTION") && checkCollectionOnce == 0){
                        checkCollectionOnce = 1;
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                    }
                    break;
                // All four rules are alike: only the first rule in iteration order is shown, with
                // neither order type nor payment type.
                case 4:
                    if(checkDeliveryOnce == 0 && checkCollectionOnce == 0){
                        checkDeliveryOnce = 1;
                        checkCollectionOnce = 1;
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                        }
                    }

                    break;
                // Payment code 0 plus 5: nothing merged by payment, so every rule gets the full
                // text, as in case 0.
                case 5:
                    if(type == 1){
                        offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }else if(type == 2){
                        offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                    break;
                // The cash pair is alike: the first cash rule shows only its payment type, later
                // cash rules get nothing, and card rules keep the full text.
                case 6:
                    if(orderDiscountRule.getPaymentType().equals("CASH")){
                        if(checkCashOnce == 0){
                            checkCashOnce = 1;
                            if(type == 1){
                                offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }else if(type == 2){
                                offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }
                        }
                    }else{
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }
                    }
                    break;
                // Mirror of case 6 for the card pair: the first card rule shows only its payment
                // type and non-card rules keep the full text.
                case 7:
                    if(orderDiscountRule.getPaymentType().equals("CARD")){
                        if(checkCardOnce == 0){
                            checkCardOnce = 1;
                            if(type == 1){
                                offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }else if(type == 2){
                                offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }
                        }
                    }else{
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                        }
                    }
                    break;
                // Both payment pairs are alike within themselves but differ from each other: the
                // first cash and first card rules are each shown with only their payment type.
                case 8:
                    if(orderDiscountRule.getPaymentType().equals("CASH")){
                        if(checkCashOnce == 0){
                            checkCashOnce = 1;
                            if(type == 1){
                                offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }else if(type == 2){
                                offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }
                        }
                    }
                    if(orderDiscountRule.getPaymentType().equals("CARD")){
                        if(checkCardOnce == 0){
                            checkCardOnce = 1;
                            if(type == 1){
                                offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }else if(type == 2){
                                offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                        + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                            }
                        }
                    }
                    break;
                // All payment rules are alike: only the first rule is shown, as amount and
                // threshold alone.
                case 9:
                    if(checkCashOnce == 0 && checkCardOnce == 0){
                        checkCashOnce = 1;
                        checkCardOnce = 1;
                        if(type == 1){
                            offer = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                        }else if(type == 2){
                            offer = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " "
                                    + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                        }
                    }
                    break;
            }

            // Filters out empty, inactive and archived rules before the date check.
            if(offer.length() > 0 && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()){
                // Both dates are parsed at day precision; a rule with no expiry date is compared
                // against today and so always passes the check below.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date dateExpiry = new Date();
                Date dateTimeZone = new Date();
                try{
                    // Today is taken in the branch's time zone through DateUtil, so the day
                    // boundary follows the branch, not the device.
                    String expireDate = orderDiscountRule.getExpiryDate() != null ?
                            orderDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone());
                    String currentDate = DateUtil.getCurrentDate(branch.getTimeZone());
                    dateExpiry = simpleDateFormat.parse(expireDate);
                    dateTimeZone = simpleDateFormat.parse(currentDate);
                }catch (ParseException e){
                    e.printStackTrace();
                }
                // The expiry day itself still counts: an expiry equal to today compares as 0 and
                // the offer is kept.
                if(dateExpiry.compareTo(dateTimeZone) >= 0){
                    // Use-once rules get the first-time suffix, so they never equal a plain offer
                    // in the duplicate check below.
                    if(!orderDiscountRule.isUseOnceOnly()){
                        offLists.add(offer);
                    }else{
                        offLists.add(offer + " " + getResources().getString(R.string.first_time));
                    }
                }
            }
        }
        // Padding is applied only when at least one offer exists; with an empty list lnOff stays
        // unpadded and empty.
        for(int i = 0; i < offLists.size(); i++){
            lnOff.setPadding(0, 10, 0, 10);
            // Duplicates are checked only against the previous entry. Example: offers [A, A, B, A]
            // render as A, B, A.
            if(i > 0){
                if(!offLists.toArray()[i].equals(offLists.toArray()[i - 1])){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(activity);
                    textView.setLayoutParams(params);
                    textView.setTextSize(14);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(activity.getResources().getColor(R.color.white));
                    textView.setText(offLists.toArray()[i].toString());
                    lnOff.addView(textView);
                }
            }else{
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView textView = new TextView(activity);
                textView.setLayoutParams(params);
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(activity.getResources().getColor(R.color.white));
                textView.setText(offLists.toArray()[i].toString());
                lnOff.addView(textView);
            }
        }
    }

    /**
     * A pair counts as alike only when its list holds exactly two rules with equal discount and
     * equal subtotal. Order-type merging is tried first; payment-type codes are computed only when
     * it yields 0.
     */
    private int mergeOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRules){
        // 0 = nothing merged, 1 = delivery rules alike, 2 = collection rules alike,
        // 3 = both alike but differing, 4 = all alike; 5..9 = the same by payment type (cash/card) plus 5
        int state = 0, statePayment = 2;
        // Rules of any order type other than DELIVERY or COLLECTION go into neither list and
        // cannot cause a merge.
        Collection<OrderDiscountRule> deliveryLists = new LinkedList<>();
        Collection<OrderDiscountRule> collectionLists = new LinkedList<>();
        for(OrderDiscountRule orderDiscountRule: orderDiscountRules){
            if(orderDiscountRule.getOrderType().equals("DELIVERY")){
                deliveryLists.add(orderDiscountRule);
            }
            if(orderDiscountRule.getOrderType().equals("COLLECTION")){
                collectionLists.add(orderDiscountRule);
            }
        }
        // Exactly two are required: one delivery rule or three delivery rules never merge.
        if(deliveryLists.size() == 2){
            OrderDiscountRule firstOrderDiscountRules = (OrderDiscountRule)deliveryLists.toArray()[0];
            OrderDiscountRule secondOrderDiscountRules = (OrderDiscountRule)deliveryLists.toArray()[1];
            // Values are compared as doubles, so BigDecimal 5.0 and 5.00 count as equal, whereas
            // BigDecimal.equals would treat them as different because of scale.
            if(firstOrderDiscountRules.getDiscount().doubleValue() == secondOrderDiscountRules.getDiscount().doubleValue() &&
                    firstOrderDiscountRules.getSubTotal().doubleValue() == secondOrderDiscountRules.getSubTotal().doubleValue()){
                state = 1;
            }
        }
        if(collectionLists.size() == 2){
            OrderDiscountRule firstOrderDiscountRules = (OrderDiscountRule)collectionLists.toArray()[0];
            OrderDiscountRule secondOrderDiscountRules = (OrderDiscountRule)collectionLists.toArray()[1];
            if(firstOrderDiscountRules.getDiscount().doubleValue() == secondOrderDiscountRules.getDiscount().doubleValue() &&
                    firstOrderDiscountRules.getSubTotal().doubleValue() == secondOrderDiscountRules.getSubTotal().doubleValue()){
                // A collection pair alone gives 2; if the delivery pair was also alike, the first
                // rule of each pair is compared to choose 4 or 3.
                if(state == 0){
                    state = 2;
                }else if(state == 1){
                    if(deliveryLists.size() == 2){
                        OrderDiscountRule firstOrderDiscountRules1 = (OrderDiscountRule)deliveryLists.toArray()[0];
                        OrderDiscountRule firstOrderDiscountRules2 = (OrderDiscountRule)collectionLists.toArray()[0];
                        // Example: delivery pair (2.00 off over 20.00) and collection pair (2.00
                        // over 20.00) give 4; a collection pair of (1.00 over 15.00) gives 3.
                        if(firstOrderDiscountRules1.getDiscount().doubleValue() == firstOrderDiscountRules2.getDiscount().doubleValue() &&
                                firstOrderDiscountRules1.getSubTotal().doubleValue() == firstOrderDiscountRules2.getSubTotal().doubleValue()){
                            state = 4;
                        }else{
                            state = 3;
                        }
                    }else{
                        state = 3;
                    }
                }
            }
        }
        // Payment-type merging is tried only when order-type merging found nothing; its 0 to 4
        // result is shifted to 5 to 9.
        if(state == 0){
            int cashState = 0;
            Collection<OrderDiscountRule> cashLists = new LinkedList<>();
            Collection<OrderDiscountRule> cardLists = new LinkedList<>();
            for(OrderDiscountRule orderDiscountRule: orderDiscountRules){
                if(orderDiscountRule.getPaymentType().equals("CASH")){
                    cashLists.add(orderDiscountRule);
                }
                if(orderDiscountRule.getPaymentType().equals("CARD")){
                    cardLists.add(orderDiscountRule);
                }
            }
            // Example: two cash rules both at 1.00 off over 10.00, with card rules that differ,
            // give cashState 1, statePayment 1, and a return value of 6.
            if(cashLists.size() == 2){
                OrderDiscountRule firstOrderDiscountRules = (OrderDiscountRule)cashLists.toArray()[0];
                OrderDiscountRule secondOrderDiscountRules = (OrderDiscountRule)cashLists.toArray()[1];
                if(firstOrderDiscountRules.getDiscount().doubleValue() == secondOrderDiscountRules.getDiscount().doubleValue() &&
                        firstOrderDiscountRules.getSubTotal().doubleValue() == secondOrderDiscountRules.getSubTotal().doubleValue()){
                    cashState = 1;
                }
            }
            if(cardLists.size() == 2){
                OrderDiscountRule firstOrderDiscountRules = (OrderDiscountRule)cardLists.toArray()[0];
                OrderDiscountRule secondOrderDiscountRules = (OrderDiscountRule)cardLists.toArray()[1];
                if(firstOrderDiscountRules.getDiscount().doubleValue() == secondOrderDiscountRules.getDiscount().doubleValue() &&
                        firstOrderDiscountRules.getSubTotal().doubleValue() == secondOrderDiscountRules.getSubTotal().doubleValue()){
                    // When both payment pairs are alike, the first cash and first card rules are
                    // compared to tell "all alike" (4) from "both alike but differing" (3).
                    if(cashState != 0){
                        if(cashState == 1){
                            if(cashLists.size() == 2){
                                OrderDiscountRule firstOrderDiscountRules1 = (OrderDiscountRule)cashLists.toArray()[0];
                                OrderDiscountRule firstOrderDiscountRules2 = (OrderDiscountRule)cardLists.toArray()[0];
                                if(firstOrderDiscountRules1.getDiscount().doubleValue() == firstOrderDiscountRules2.getDiscount().doubleValue() &&
                                        firstOrderDiscountRules1.getSubTotal().doubleValue() == firstOrderDiscountRules2.getSubTotal().doubleValue()){
                                    statePayment = 4;
                                }else{
                                    statePayment = 3;
                                }
                            }else{
                                statePayment = 3;
                            }
                        }else{
                            statePayment = cashState;
                        }
                    }
                }else{
                    // The card pair is not alike, so the result is just the cash outcome: 0 or 1.
                    statePayment = cashState;
                }
            }else{
                // Without exactly two card rules, the result is also just the cash outcome.
                statePayment = cashState;
            }
            return statePayment + 5;
        }
        return state;
    }

    /**
     * Checked in priority order: open wins over pre-order, pre-order over closed, and a branch in
     * none of these states is shown as offline.
     */
    private void getOpenStatuses() {
        boolean branchOpenned = Util.checkBranchStatus(branch, "OPEN");
        boolean branchPreOrder = Util.checkBranchStatus(branch, "PREORDER");
        boolean branchClosed = Util.checkBranchStatus(branch, "CLOSE");
        if (branchOpenned) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_open));
            tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.open_retaurant));
        } else {
            if (branchPreOrder) {
                tvIsOpen.setText(activity.getResources().getString(R.string.pre_order));
                tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.pre_order_retaurant));
            } else {
                if (branchClosed) {
                    tvIsOpen.setText(activity.getResources().getString(R.string.store_close));
                    tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.closed_retaurant));
                } else {
                    tvIsOpen.setText(activity.getResources().getString(R.string.store_offline));
                    tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.offline_retaurant));
                }
            }
        }
    }

    /**
     * Fills the header from the branch and the company: status, distinct order and payment types,
     * address, logo, rating and the delivery-only rows. It then starts the zone query for the
     * supported zone types.
     */
    private void setStoreDetail(){
        getOpenStatuses();
        Collection<PaymentMethod> paymentMethodCollection = branch.getPaymentMethods();
        List<String> orderTypeList = new ArrayList<>();
        List<String> paymentTypeList = new ArrayList<>();
        // With no payment methods both lists stay empty, every icon is hidden and the whole row
        // goes too.
        if(paymentMethodCollection != null){
            for(int i = 0; i < paymentMethodCollection.size(); i++){
                PaymentMethod paymentMethod = (PaymentMethod)paymentMethodCollection.toArray()[i];
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();
                // Keeps each type once, so the lists hold distinct values in first-seen order.
                if(!orderTypeList.contains(orderType)){
                    orderTypeList.add(orderType);
                }
                if(!paymentTypeList.contains(paymentType)){
                    paymentTypeList.add(paymentType);
                }
            }
        }
        if(!orderTypeList.contains("DELIVERY")){
            imgDelivery.setVisibility(View.GONE);
        }
        if(!orderTypeList.contains("COLLECTION")){
            imgCollection.setVisibility(View.GONE);
        }
        if(!paymentTypeList.contains("CARD")){
            imgCard.setVisibility(View.GONE);
        }
        // The cash icon also stands for MPESA, so it stays visible when either type is offered.
        if(!paymentTypeList.contains("CASH") && !paymentTypeList.contains("MPESA")){
            imgCash.setVisibility(View.GONE);
        }
        if(orderTypeList.size() == 0 && paymentTypeList.size() == 0){
            viewPaymentMethod.setVisibility(View.GONE);
        }
        StringBuffer stringBuffer = new StringBuffer();
        if(branch.getAddressLine2() != null){
            if(branch.getAddressLine2().equals("")){
                stringBuffer.append(branch.getAddressLine1() + ", " +
                        branch.getPostCode());
            }else{
                stringBuffer.append(branch.getAddressLine1() + ", " +
                        branch.getAddressLine2() + ", " +
                        branch.getPostCode());
            }
        }

        // Restaurant-type companies never show the logo, whatever the branch holds.
        if(activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("RESTAURANT")){
            imgLogo.setVisibility(View.GONE);
        }else{
            if(branch != null && branch.getLocationWebLogoUrl() != null){
                String branchPhoto = branch.getLocationWebLogoUrl();
                if(branchPhoto.isEmpty() || branchPhoto.length() <= 0){
                    imgLogo.setVisibility(View.GONE);
                }else{
                    imgLogo.setVisibility(View.VISIBLE);
                    // Only the last path segment of the logo URL is used as the Cloudinary public
                    // id; for example, "a/b/c" yields "c".
                    String[] separated = branchPhoto.split("/");
                    String photo = separated[separated.length - 1];
                    // Builds a secure image URL with automatic quality and format. The responsive
                    // URL is then sized to imgLogo, and Picasso loads it with rounded corners and
                    // no_image as placeholder and error image.
                    Url imageUrl = MediaManager.get().url()
                            .secure(true)
                            .transformation(new com.cloudinary.Transformation().quality("auto").fetchFormat("auto"))
                            .publicId(photo);
                    MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(imageUrl, imgLogo, new ResponsiveUrl.Callback() {
                        @Override
                        public void onUrlReady(Url url) {
                            Picasso.get()
                                    .load(url.generate())
                                    .fit()
                                    .transform(transformation)
                                    .placeholder(R.drawable.no_image)
                                    .error(R.drawable.no_image)
                                    .into(imgLogo);
                        }
                    });
                }
            }
        }
        // Concatenating with "" shows the text "null" rather than throwing if the branch has no
        // name.
        tvName.setText(branch.getName() + "");
        tvAddress.setText(stringBuffer);
        // INVISIBLE, not GONE, so the empty address still keeps its space in the layout.
        if(stringBuffer.toString().equals("")){
            tvAddress.setVisibility(View.INVISIBLE);
        }
        // The rating row needs both values; if either is missing it is removed.
        if(count != null && numberStar != null){
            ratingBar.setRating(numberStar.floatValue());
            tvCountReviews.setText("(" + count + ")");
        } else {
            lnReviews.setVisibility(View.GONE);
        }
        if(branch.getServices() != null){
            // Stays true only when every service's order type is COLLECTION, and also when the
            // service collection is empty. In that case the fee row is hidden but keeps its space,
            // and the minimum-order row is removed.
            boolean checkForDelivery = true;
            for(Service service: branch.getServices()){
                if(!service.getOrderType().equals("COLLECTION")){
                    checkForDelivery = false;
                    break;
                }
            }
            if(checkForDelivery){
                lnDeliveryFee.setVisibility(View.INVISIBLE);
                lnMinOrder.setVisibility(View.GONE);
            }
        }
        // ZIPCODE2 shows only the outward part of the branch postcode. CITYAREA hides the
        // postcode. ZIPCODE and the polygon and radius types show the full postcode. Any other
        // zone type shows the postcode view untouched and starts no zone query.
        if(activity.company.getDeliveryZoneType().equals("ZIPCODE2")){
            String postCode = getOutCodeFromPostCode(branch.getPostCode());
            tvPostCode.setText(postCode);
            findDeliveryZones();
        }else{
            if(activity.company.getDeliveryZoneType().equals("CITYAREA")){
                tvPostCode.setVisibility(View.GONE);
                findDeliveryZones();
            }else{
                if(activity.company.getDeliveryZoneType().equals("ZIPCODE")){
                    tvPostCode.setText(branch.getPostCode());
                    findDeliveryZones();
                }else {
                    if(activity.company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                            activity.company.getDeliveryZoneType().equals("POLYGON") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_MILES")){
                        tvPostCode.setText(branch.getPostCode());
                        findDeliveryZones();
                    }
                }
            }
        }
    }

    /**
     * Runs the zone query off the main thread with arguments picked by zone type, then shows the
     * fee and minimum on the main thread in onPostExecute. Exceptions are printed and treated as a
     * null result, and an unmatched zone type also returns null.
     */
    private void findDeliveryZones(){
        DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        new AsyncTask<Void, Void, Collection<DeliveryZone>>(){

            @Override
            protected Collection<DeliveryZone> doInBackground(Void... voids) {
                try{
                    if(activity.company.getDeliveryZoneType().equals("CITYPOLYGON") || activity.company.getDeliveryZoneType().equals("POLYGON")
                            || activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")){
                        // Polygon and radius types pass the branch id as the fourth argument and
                        // the activity's picked latitude and longitude as the sixth and seventh;
                        // all other arguments are null.
                        return deliveryZoneService.findDeliveryZones(null, null,null,
                                branch.getId(), null, String.valueOf(activity.latLngPicker.latitude), String.valueOf(activity.latLngPicker.longitude),
                                null, null, null, null, null, null,
                                null, null, null);
                    }
                    // ZIPCODE2 passes the activity's postCode as the last argument.
                    if(activity.company.getDeliveryZoneType().equals("ZIPCODE2")){
                        return deliveryZoneService.findDeliveryZones(null, null,null,
                                branch.getId(), null, null, null,
                                null, null, null, null, null, null,
                                null, null, activity.postCode);
                    }
                    // City and area are passed only if the activity holds them; otherwise null is
                    // sent in their place.
                    if(activity.company.getDeliveryZoneType().equals("CITYAREA")){
                        return deliveryZoneService.findDeliveryZones(null, null,null,
                                branch.getId(), null, null, null,
                                activity.city != null ? activity.city.getCity() : null, null, null, null, activity.area != null ? activity.area.getArea() : null, null,
                                null, null, null);
                    }
                    // ZIPCODE passes the activity's postCode as the fifth argument, next to the
                    // branch id.
                    if(activity.company.getDeliveryZoneType().equals("ZIPCODE")){
                        return deliveryZoneService.findDeliveryZones(null, null,null,
                                branch.getId(), activity.postCode, null, null,
                                null, null, null, null, null, null,
                                null, null, null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                // Radius types use the smallest radius among the results; other types take the
                // first result. An empty or null result falls back to the branch's own first
                // delivery zone, and if there is none nothing is shown.
                DeliveryZone deliveryZone = null;
                if(deliveryZones != null){
                    if(deliveryZones.size() > 0){
                        if(activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")){
                            deliveryZone = (DeliveryZone)deliveryZones.toArray()[0];
                            BigDecimal bigDecimal = deliveryZone.getRadius();
                            // The strict less-than keeps the earliest zone among equal radii.
                            // Example: radii 5, 3, 3 select the second zone.
                            for(DeliveryZone deliveryZone1: deliveryZones){
                                BigDecimal bigDecimal2 = deliveryZone1.getRadius();
                                if(bigDecimal2.compareTo(bigDecimal) < 0){
                                    deliveryZone = deliveryZone1;
                                    bigDecimal = deliveryZone1.getRadius();
                                }
                            }
                        }else{
                            deliveryZone = (DeliveryZone)deliveryZones.toArray()[0];
                        }
                    }else{
                        if(branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0){
                            deliveryZone = (DeliveryZone)branch.getDeliveryZones().toArray()[0];
                        }
                    }
                }else{
                    if(branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0){
                        deliveryZone = (DeliveryZone)branch.getDeliveryZones().toArray()[0];
                    }
                }
                if(deliveryZone != null){
                    BigDecimal fee = BigDecimal.ZERO;
                    fee = deliveryZone.getDeliveryFee();
                    // compareTo treats 0 and 0.00 alike, so any zero fee is shown as "FREE".
                    String strFee = fee.compareTo(BigDecimal.ZERO) == 0 ? "FREE" : Util.convertStringCurrencyFomatter(activity, activity.company, fee);
                    tvDeliveryFee.setText(strFee);

                    BigDecimal min = BigDecimal.ZERO;
                    min = deliveryZone.getMinimumDelivery();
                    String strMin = Util.convertStringCurrencyFomatter(activity, activity.company, min);
                    tvMinOrder.setText(strMin);
                    // This runs after setStoreDetail has returned, so it shows the minimum-order
                    // row even where the collection-only check hid it.
                    lnMinOrder.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Case-insensitive zip code match over the branch's zones; the loop does not stop, so the last
     * match wins and null is returned when nothing matches.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String item){
        DeliveryZone deliveryZone = null;
        for(DeliveryZone item1 : branch.getDeliveryZones()){
            if(item1.getZipCode().toLowerCase().equals(item.toLowerCase())){
                deliveryZone = item1;
            }
        }
        return deliveryZone;
    }
    /**
     * Requires both the area and the city (passed as item) to match case-insensitively; as above,
     * the last match wins.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String item, String area){
        DeliveryZone deliveryZone = null;
        for(DeliveryZone item1 : branch.getDeliveryZones()){
            if(item1.getArea().toLowerCase().equals(area.toLowerCase()) && item1.getCity().toLowerCase().equals(item.toLowerCase())){
                deliveryZone = item1;
            }
        }
        return deliveryZone;
    }

    /**
     * Returns the minimum of the first zone whose outward code matches postCode
     * case-insensitively, treating a null outward code as "". With no match it formats zero.
     */
    private String getMinDeliveryAmount(String postCode, Collection<DeliveryZone> deliveryZones) {
        String min = "";
        BigDecimal minValue = BigDecimal.ZERO;
        for (DeliveryZone item : deliveryZones) {
            String firstPartPostCode = item.getFirstPartZipCode() != null ? item.getFirstPartZipCode() : "";
            if (firstPartPostCode.toLowerCase().equals(postCode.toLowerCase())) {
                minValue = item.getMinimumDelivery();
                break;
            }
        }
        min = Util.convertStringCurrencyFomatter(activity, activity.company, minValue);
        return min;
    }

    /**
     * First looks for a zone matching both postcode parts, then falls back to the first zone
     * matching the outward part alone. Example: zones (AB1, 2CD, fee 3) and (AB1, none, fee 2)
     * with input AB1 and 9ZZ pick fee 3 from the fallback. A zero or unmatched fee shows "FREE".
     */
    private String getDeliveryCharge(String firstPartPostCode, String secondPartPostCode, Collection<DeliveryZone> deliveryZones) {
        String fee = "";
        boolean fullPostcodeMatched = false;
        BigDecimal feeValue = BigDecimal.ZERO;
        for (DeliveryZone item : deliveryZones) {
            String firstPostCode = item.getFirstPartZipCode() != null ? item.getFirstPartZipCode() : "";
            String secondPostCode = item.getSecondPartZipCode() != null ? item.getSecondPartZipCode() : "";
            if (firstPostCode.toLowerCase().equals(firstPartPostCode.toLowerCase()) && secondPostCode.toLowerCase().equals(secondPartPostCode.toLowerCase())) {
                feeValue = item.getDeliveryFee();
                fullPostcodeMatched = true;
                break;
            }
        }
        if (!fullPostcodeMatched) {
            for (DeliveryZone item : deliveryZones) {
                if (item.getFirstPartZipCode().toLowerCase().equals(firstPartPostCode.toLowerCase())) {
                    feeValue = item.getDeliveryFee();
                    break;
                }
            }
        }
        if (feeValue.compareTo(BigDecimal.ZERO) == 0) {
            fee = "FREE";
        } else {
            fee = Util.convertStringCurrencyFomatter(activity, activity.company, feeValue);
        }
        return fee;
    }

    private String getOutCodeFromPostCode(String postCode){
        String result = "";
        // Needs at least three characters. Example: "AB1 2CD" has length 7, substring(0, 4) gives
        // "AB1 ", and removing spaces leaves "AB1".
        if(postCode != null && !postCode.equals("")){
            // drop the three-character inward code
            result = postCode.substring(0, postCode.length() - 3).replace(" ", "");
        }
        return result;
    }

    private String getSecondPartCodeFromPostCode(String postCode){
        String result = "";
        if(postCode != null && !postCode.equals("")){
            String merged = postCode.replace(" ", "");
            // The end index works out to 4 for any length, so this is the single character at
            // index 3 of the space-free code; for example, "AB12CD" gives "2". It needs at least
            // four characters.
            result = merged.substring(3, merged.length() - (merged.length() - 4)).replace(" ", "");
        }
        return result;
    }

    /**
     * Public so the basket summary can be refreshed while the dialog is open. It sums item
     * quantities rather than counting lines, then shows the cart value in company currency format.
     */
    public void setBasket(){
        int itemCount = 0;
        for(OrderItem item : activity.shoppingCart.getItems()){
            // Example: two lines with quantities 2 and 3 show 5.
            itemCount = itemCount + item.getQuantity();
        }
        tvAmountBasket.setText(itemCount + "");
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * Rounded-corner transformation with a 10 dp radius and no border, applied to the logo by
     * Picasso; it is built when the dialog object is constructed.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(10)
            .oval(false)
            .build();

    /**
     * Finds all views, sets up the pager and tab strip, and attaches click handlers. It must run
     * before onViewCreated, which fills these views.
     */
    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        imgLogo = view.findViewById(R.id.img_picture);
        imgDelivery = view.findViewById(R.id.img_delivery);
        imgCollection = view.findViewById(R.id.img_collection);
        imgCard = view.findViewById(R.id.img_card);
        imgCash = view.findViewById(R.id.img_cash);
        viewPaymentMethod = view.findViewById(R.id.view_paymentMethod);
        tvName = view.findViewById(R.id.tv_name);
        tvAddress = view.findViewById(R.id.tv_address);
        tvDeliveryFee = view.findViewById(R.id.tv_delivery_fee);
        tvMinOrder = view.findViewById(R.id.tv_min_order);
        tvPostCode = view.findViewById(R.id.tv_post_code);
        tvIsOpen  = view.findViewById(R.id.tv_is_open);
        imgBack = view.findViewById(R.id.img_back);
        imgBasket = view.findViewById(R.id.img_basket);
        tvBasket = view.findViewById(R.id.tv_basket);
        lnBasket = view.findViewById(R.id.ln_basket);
        lnOff = view.findViewById(R.id.ln_off);

        lnDeliveryFee = view.findViewById(R.id.ln_delivery_fee);
        lnMinOrder = view.findViewById(R.id.ln_min_order);
        lnReviews = view.findViewById(R.id.ln_reviews);
        ratingBar = view.findViewById(R.id.rate_num_star);
        tvCountReviews = view.findViewById(R.id.tv_count_reviews);

        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);

        storeDialogAdapter = new StoreDialogAdapter(getChildFragmentManager());
        viewPage = view.findViewById(R.id.pager);
        if(branch != null && branch.getHasReviews()){
            // Three pages exist with reviews and two without, so these limits keep every page
            // alive next to the current one.
            viewPage.setOffscreenPageLimit(2);
        }else{
            viewPage.setOffscreenPageLimit(1);
        }
        viewPage.setAdapter(storeDialogAdapter);
        viewPage.setCurrentItem(0);
        mTabHost = view.findViewById(R.id.tabs);
        // Each tab registers a plain Fragment.class with no arguments; the visible pages come from
        // the pager adapter, and the tabs only supply the indexes to switch to.
        mTabHost.setup(getActivity(), getChildFragmentManager());
        // Tab order (menu, then reviews if any, then info) must match the adapter positions,
        // because changePage maps indexes directly. Only the first tab starts highlighted.
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_menu).toUpperCase(), true)),
                Fragment.class, null);
        if(branch != null && branch.getHasReviews()){
            mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_reviews).toUpperCase(), false)),
                    Fragment.class, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_info).toUpperCase(), false)),
                Fragment.class, null);
        // The chat button starts hidden, but its click handler still opens Zendesk messaging with
        // the chat engine if it is ever shown.
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity.builder().withEngines(ChatEngine.engine()).show(activity);
            }
        });
        // Both views share this fragment's onClick, which tells them apart by identity.
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    /**
     * Inflates the tab layout with no parent and colours its label yellow when selected and black
     * otherwise.
     */
    private View getTabIndicator(Context context, String title, boolean isSelected) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        if(isSelected) {
            tv.setTextColor(activity.getResources().getColor(R.color.yellow));
        }else{
            tv.setTextColor(activity.getResources().getColor(R.color.black));
        }
        return view;
    }

    /**
     * Links the two widgets both ways: selecting a page selects the tab with the same index, and
     * changing a tab moves the pager and recolours the labels.
     */
    private void changePage(){
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                mTabHost.setCurrentTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int i = mTabHost.getCurrentTab();
                viewPage.setCurrentItem(i);
                // First resets every label to black, then marks only the current tab's label
                // yellow, so exactly one label is highlighted.
                for(int tabCounter = 0; tabCounter < mTabHost.getTabWidget().getChildCount(); tabCounter++) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(tabCounter).findViewById(R.id.textView);
                    tv.setTextColor(activity.getResources().getColor(R.color.black));
                }
                TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(R.id.textView);
                tv.setTextColor(activity.getResources().getColor(R.color.yellow));
            }
        });
    }
    @Override
    public void onClick(View view) {
        // Back closes the dialog; the basket row opens a BasketDialog for the activity's cart as a
        // child fragment with an empty tag.
        if(view == imgBack){
            dismiss();
        }
        if(view == lnBasket){
            BasketDialog basketDialog = new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<StoreDialog> getInstances() {
        return instances;
    }

    /**
     * Builds the pages lazily by position: 0 is the menu, and 1 is reviews when the branch has
     * them or info otherwise. Position 2, reached only with reviews, is info.
     */
    private class StoreDialogAdapter extends FragmentPagerAdapter {

        public StoreDialogAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i){
                case 0:
                    return new FragmentMenuStore(branch, activity.company);
                case 1:
                    if(branch != null && branch.getHasReviews()){
                        // The review page receives count and numberStar as they are, possibly
                        // null.
                        return new FragmentReviewStore(branch, activity.company, count, numberStar);
                    }else{
                        // The info page receives 0 in place of a missing count or star value.
                        return new FragmentInfoStore(branch, activity.company, count != null ? count.intValue() : 0, numberStar != null ? numberStar.doubleValue() : 0);
                    }
                case 2:
                    return new FragmentInfoStore(branch, activity.company, count != null ? count.intValue() : 0, numberStar != null ? numberStar.doubleValue() : 0);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must agree with the tabs added in init: three with reviews, two without.
            if(branch != null && branch.getHasReviews()){
                return 3;
            }else{
                return 2;
            }
        }
    }
}
