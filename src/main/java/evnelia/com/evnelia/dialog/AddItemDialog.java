/*
 * Shows a full-screen dialog where the user configures one product (quantity, instructions and
 * choices from its option groups) and then adds it to the shopping cart held by the hosting
 * MainActivity. onCreateView binds the views, shows the cart totals and builds the product header
 * and the first-level option rows. Picking an option that has groups of its own fetches that
 * option on a background task and renders its groups beneath the parent group. Top-level picks
 * collect in arrOrderItemOptions, nested picks in arrOrderItemOptions2, and optionGroupMessages
 * records each group's minimum and prompt. Adding to the cart checks those minimums, then the
 * store and branch rules, before building the OrderItem and dismissing.
 */
package evnelia.com.evnelia.dialog;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.service.api.v2.OptionService;
import com.cloudinary.Transformation;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

import timber.log.Timber;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

/**
 * Implements View.OnClickListener so that one onClick handles back, plus, minus, basket, preview
 * and add-to-cart. The host must be a MainActivity, because onCreateView casts getActivity() to it
 * and later code reads its cart, company and branch fields.
 */
public class AddItemDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, set in onCreateView. It supplies shoppingCart, company, branch, branchId and
     * intLanguage, and receives addBasket. setBasket and getItem dereference it without a null
     * check.
     */
    private MainActivity activity;

    private ImageView imgProduct, imgPreview;
    private TextView tvBasket, tvAmountBasket,
            tvName, tvDesciptions, tvQuantity, tvPrice;
    private EditText edtInstructions;
    private LinearLayout lnBasket;
    private LinearLayout lnContainer, lnContainer2;
    /**
     * Holds one vertical container per top-level option group, indexed by the group's position in
     * product.getOptionGroups(). It holds the nested rows for the options picked in that group,
     * and getlinearChild2 replaces its contents on each fetch.
     */
    private LinearLayout[] linears;
    private ScrollView scrollView;

    /**
     * View tag key set on top-level radio buttons to hold the option id. When another radio in the
     * same group is picked, the id is read back so that the deselected option's nested prompts and
     * picks can be dropped.
     */
    public static final int TAG_OPTION_ID = R.id.tag_option_id;

    /**
     * Number of units ordered. onClick clamps it to at least 1, and totalPrice multiplies both the
     * product price and every option price by it.
     */
    private int quantity = 1;

    /**
     * Set only by the five-argument constructor. With the no-argument constructor it stays null,
     * and getItem then shows the "select product" alert and dismisses.
     */
    private Product product;
    private Category category;
    /**
     * Its branch id is compared with activity.branchId for companies of other types than
     * GROCERYPORTAL, and its ids are written to the activity in addBasket.
     */
    private Menu menu;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Filled and handed to activity.addBasket only by addBasket. totalPrice builds its own
     * temporary OrderItem instead of touching this one.
     */
    private final OrderItem orderItem = new OrderItem();
    /**
     * First-level picks, one entry per chosen option of a product-level group. It is cleared each
     * time getlinearChild rebuilds the rows.
     */
    private final List<OrderItemOption> arrOrderItemOptions = new ArrayList<>();
    /**
     * Second-level picks; each entry's parentOption is the top-level option whose fetched groups
     * it came from. Deselecting that option removes its entries.
     */
    private final List<OrderItemOption> arrOrderItemOptions2 = new ArrayList<>();

    /**
     * No-argument constructor. With it, product, category and menu stay null, so getItem shows the
     * alert.
     */
    public AddItemDialog() {

    }

    /**
     * Keeps the menu, category and product in fields; the two position arguments are not stored.
     * Nothing is placed in a Bundle.
     */
    public AddItemDialog(Menu menu, int parentPosition, int childPosition, Category category, Product product) {
        this.menu = menu;
        this.category = category;
        this.product = product;
    }

    /**
     * Applies the app's Theme_Base with STYLE_NORMAL before the dialog is created, so the
     * fragment's dialog takes that theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
    }

    /**
     * The window animation is set here because the dialog's window exists by onStart. getDialog()
     * is null when the fragment is not shown as a dialog, hence the guard.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    /**
     * Order matters: init binds every view field that setBasket and getItem then write to, so it
     * must run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
        View view = inflater.inflate(R.layout.dialog_add_item, container, false);
        init(view);
        setBasket();
        getItem();

        return view;
    }

    /**
     * Sums item quantities rather than counting cart entries. For example, entries with quantities
     * 2 and 3 show "5", and the cart value is formatted with the company's currency.
     */
    private void setBasket() {
        int qty = 0;
        for (OrderItem orderItem : activity.shoppingCart.getItems()) {
            qty += orderItem.getQuantity();
        }

        tvAmountBasket.setText(String.valueOf(qty));
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));

    }

    /**
     * Fills the product header and, depending on price and groups, builds the option rows. It
     * finishes by computing the first price label.
     */
    private void getItem() {

        // A null product gets a non-cancelable alert whose OK button dismisses the dialog. The
        // return skips everything that reads product.
        if (product == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(getResources().getString(R.string.select_product_null)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dismiss();
                                }
                            }).create().show();
            return;
        }

        // The image block is made visible only for a non-null, non-empty photo URL; otherwise the
        // layout's default visibility is kept.
        if (product.getProductPhotoUrl() != null) {
            String productPhotoUrl = product.getProductPhotoUrl();
            if (!productPhotoUrl.isEmpty()) {
                ((View) imgProduct.getParent()).setVisibility(View.VISIBLE);
                // The public id is the last path segment of the stored URL, so "a/b/c.jpg" gives
                // "c.jpg". A URL without a slash is used whole.
                String[] split = productPhotoUrl.split("/");
                String photoId = split[split.length - 1];

                // Builds an https URL with automatic quality and format for that public id.
                Url url = MediaManager.get().url()
                        .secure(true)
                        .transformation(new Transformation().quality("auto").fetchFormat("auto"))
                        .publicId(photoId);

                // The responsive URL is sized from imgProduct's measured bounds and delivered
                // asynchronously. Picasso then loads it with fit and centerCrop, using no_image
                // both as the placeholder and on error.
                MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(url, imgProduct, new ResponsiveUrl.Callback() {
                    @Override
                    public void onUrlReady(Url responsiveUrl) {
                        Picasso.get().load(responsiveUrl.generate()).fit().centerCrop()
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .into(imgProduct);
                    }
                });
            }
        }

        String productName = product.getName();
        String productDesc = product.getDescription();

        // intLanguage 2 or 3 selects name2 or name3, falling back to the default name when the
        // localized one is null or empty. The description follows whichever name was chosen, so a
        // localized name with an empty localized description hides the description.
        if (activity.intLanguage == 2) {
            if (product.getName2() != null && !product.getName2().equals("")) {
                productName = product.getName2();
                productDesc = product.getDescription2();
            } else {
                productName = product.getName();
                productDesc = product.getDescription();
            }
        } else if (activity.intLanguage == 3) {
            if (product.getName3() != null && !product.getName3().equals("")) {
                productName = product.getName3();
                productDesc = product.getDescription3();
            } else {
                productName = product.getName();
                productDesc = product.getDescription();
            }
        }

        tvName.setText(productName);
        tvDesciptions.setText(productDesc);
        // The description row is hidden when the chosen text is null or empty.
        tvDesciptions.setVisibility(productDesc != null && !productDesc.isEmpty() ? View.VISIBLE : View.GONE);
        tvQuantity.setText(String.valueOf(quantity));

        // No rows are built when getOptionGroups() is null. A zero price with groups shows
        // lnContainer and leaves lnContainer2's visibility as it was; no groups hides both
        // containers; a price with groups shows lnContainer and hides lnContainer2.
        if (product.getOptionGroups() != null) {
            // BigDecimal.equals compares scale as well as value, so only a zero with scale 0
            // matches ZERO here; a price of 0.00 takes the last branch.
            if (product.getPrice().equals(BigDecimal.ZERO) && product.getOptionGroups().size() > 0) {
                lnContainer.setVisibility(View.VISIBLE);
                getlinearChild(product);
            } else if (product.getOptionGroups().size() < 1) {
                lnContainer.setVisibility(View.GONE);
                lnContainer2.setVisibility(View.GONE);
                OrderItemOption orderItemOption = new OrderItemOption();
                Option option = new Option();
                option.setPrice(product.getPrice());
                orderItemOption.setOption(option);
            } else {
                lnContainer.setVisibility(View.VISIBLE);
                lnContainer2.setVisibility(View.GONE);
                getlinearChild(product);
            }
        }
        // Sets the initial button label from the product price and the quantity, before any option
        // is chosen.
        setPriceTotal();
    }

    /**
     * Renders the groups of a fetched option into the container of the top-level group at index
     * finalI. optionId is the fetched option's id; it becomes the parentId of each prompt and
     * offsets the header ids. Any exception raised while building ends the method with no message.
     */
    private void getlinearChild2(final Option option2, final OptionGroup parentOptionGroup, final int finalI, final int optionId) {
        try {
            // Clears rows from an earlier fetch for this group so that only the latest option's
            // groups are shown.
            linears[finalI].removeAllViews();
            for (int c = 0; c < option2.getOptionGroups().size(); c++) {
                // Converts the collection to an array on every pass to index it; the order of the
                // rows is the collection's iteration order.
                final OptionGroup parentOptionGroup2 = (OptionGroup) option2.getOptionGroups().toArray()[c];
                Collection<Option> options2 = parentOptionGroup2.getOptions();

                LayoutInflater chooseInflater = LayoutInflater.from(activity);
                LinearLayout lnOptionTitle = (LinearLayout) chooseInflater.inflate(R.layout.dialog_add_item_option, null);
                // Nested header ids are optionId + 2000 + group index. For example, option 15's
                // second group gets 2016, which onAddToCart later finds via
                // lnContainer.findViewById.
                lnOptionTitle.setId(optionId + 2000 + c);
                TextView adbTvTitleCard = lnOptionTitle.findViewById(R.id.adb_tv_title_card);
                TextView adbTvTitleDesc = lnOptionTitle.findViewById(R.id.adb_tv_title_desc);

                String optionGroupName = parentOptionGroup2.getName();

                if (activity.intLanguage == 2) {
                    if (parentOptionGroup2.getName2() != null && !parentOptionGroup2.getName2().equals("")) {
                        optionGroupName = parentOptionGroup2.getName2();
                    } else {
                        optionGroupName = parentOptionGroup2.getName();
                    }
                } else if (activity.intLanguage == 3) {
                    if (parentOptionGroup2.getName3() != null && !parentOptionGroup2.getName3().equals("")) {
                        optionGroupName = parentOptionGroup2.getName3();
                    } else {
                        optionGroupName = parentOptionGroup2.getName();
                    }
                }

                // Header text is the "choose" string followed by the localized group name.
                adbTvTitleCard.setText(String.format("%s %s", getResources().getString(R.string.choose), optionGroupName));

                final int min = parentOptionGroup2.getMinChoice();
                final int max = parentOptionGroup2.getMaxChoice();

                // For min > 0: min 1 and max 1 gives "required", min equal to max gives
                // select_options(max), and otherwise min_max(min, max). Min 0 gives the optional
                // text with max. For example, min 2 and max 4 shows min_max(2, 4).
                String str;
                if (min > 0) {
                    if (min == 1 && max == 1) {
                        str = activity.getResources().getString(R.string.required);
                    } else if (min == max) {
                        str = getContext().getResources().getString(R.string.select_options, max);
                    } else {
                        str = getContext().getResources().getString(R.string.min_max, min, max);
                    }
                } else {
                    str = activity.getResources().getString(R.string.optional_add_item, max);
                }
                adbTvTitleDesc.setText(str);
                // The header is added before the option rows so that it sits on top of them within
                // this group's container.
                linears[finalI].addView(lnOptionTitle);

                String optionGroupName2 = (activity.intLanguage == 2)
                        ? ((parentOptionGroup2.getName2() != null && !parentOptionGroup2.getName2().equals(""))
                        ? parentOptionGroup2.getName2() : parentOptionGroup2.getName())
                        : ((activity.intLanguage == 3)
                        ? ((parentOptionGroup2.getName3() != null && !parentOptionGroup2.getName3().equals(""))
                        ? parentOptionGroup2.getName3() : parentOptionGroup2.getName())
                        : parentOptionGroup2.getName());

                String msg = getResources().getString(R.string.please_choose) + " " + optionGroupName2;
                // Prompts are keyed by group id and parent option id, so the same group under two
                // parent options is tracked twice. addOptionGroupMessage ignores repeats, so
                // refetching does not add duplicates.
                addOptionGroupMessage(parentOptionGroup2.getId(), msg, min, optionId, lnOptionTitle.getId());

                // Per-group collections, captured by this group's listeners, so the single-choice
                // and max-choice rules apply only within this one group.
                final Collection<RadioButton> radios = new LinkedList<>();
                final Collection<CheckBox> checkBoxes = new LinkedList<>();
                for (int e = 0; e < options2.size(); e++) {

                    final Option option3 = (Option) options2.toArray()[e];

                    final RelativeLayout lnOption = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_add_item_option_item, null);
                    lnOption.setBackgroundColor(Color.TRANSPARENT);
                    // Row and control ids are the option's index within the group, so they are
                    // unique only inside one group. The listeners compare them only against
                    // controls of the same group.
                    lnOption.setId(e);

                    linears[finalI].addView(lnOption);

                    // A one-pixel divider, inset by page_margin on both sides, follows each nested
                    // option row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    int padding = (int) activity.getResources().getDimensionPixelSize(R.dimen.page_margin);
                    params.setMargins(padding, 0, padding, 0);
                    View vLine = new View(activity);
                    vLine.setLayoutParams(params);
                    vLine.setBackgroundColor(activity.getResources().getColor(R.color.lineDivider));
                    linears[finalI].addView(vLine);

                    TextView tvName = lnOption.findViewById(R.id.tv_name);

                    // Starts from name1; languages 2 and 3 replace it with name2 or name3, falling
                    // back to getName() when the localized name is empty.
                    String name = option3.getName1();
                    if (activity.intLanguage == 2) {
                        if (option3.getName2() != null && !option3.getName2().equals("")) {
                            name = option3.getName2();
                        } else {
                            name = option3.getName();
                        }
                    } else if (activity.intLanguage == 3) {
                        if (option3.getName3() != null && !option3.getName3().equals("")) {
                            name = option3.getName3();
                        } else {
                            name = option3.getName();
                        }
                    }

                    tvName.setText(name);

                    // Names are end-aligned when the default locale's display language equals this
                    // literal.
                    if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                        tvName.setGravity(Gravity.END);
                    }

                    TextView tvPrice = lnOption.findViewById(R.id.tv_price);
                    // The price label is filled unless the price's text form is exactly "0.00";
                    // otherwise it keeps the layout's default text.
                    if (!String.valueOf(option3.getPrice()).equals("0.00")) {
                        tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, option3.getPrice()));
                    }

                    // Only active, non-archived options get a control. Others hide the check,
                    // radio and price, show the sold label and are dimmed to half opacity.
                    if (option3.getActive() && !option3.getArchive()) {
                        // A group with min 1 and max 1 uses radio buttons (exactly one choice);
                        // any other min and max uses checkboxes limited by max.
                        if (min == 1 && max == 1) {
                            lnOption.findViewById(R.id.check).setVisibility(View.GONE);

                            final AppCompatRadioButton radio = lnOption.findViewById(com.hbb20.R.id.radio);
                            radio.setId(e);
                            radios.add(radio);

                            // Clicking anywhere on the row forwards to the radio, so the whole row
                            // acts as the control.
                            lnOption.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    radio.performClick();
                                }
                            });

                            radio.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // contains and remove rely on OrderItemOption.equals, so this
                                    // fresh instance matches a stored entry only if equals
                                    // compares content rather than identity.
                                    OrderItemOption orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(option3);
                                    orderItemOption.setParentOptionGroup(parentOptionGroup2);

                                    // The clicked radio is checked and its pick is added with
                                    // option2 as its parent option. Each other radio is unchecked,
                                    // and any nested pick whose option is another option of this
                                    // group is removed, so the group keeps at most one pick.
                                    for (int b = 0; b < radios.size(); b++) {
                                        final RadioButton rb = ((RadioButton) radios.toArray()[b]);
                                        if (rb.getId() == view.getId()) {
                                            rb.setChecked(true);
                                            if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                                orderItemOption.setParentOption(option2);
                                                arrOrderItemOptions2.add(orderItemOption);
                                            }
                                        } else {
                                            // The removal list is a copy, so entries can be
                                            // removed from arrOrderItemOptions2 while it is being
                                            // scanned.
                                            rb.setChecked(false);
                                            List<OrderItemOption> remListItems = new ArrayList<>(arrOrderItemOptions2);
                                            for (Option o : options2) {
                                                if (!o.getId().equals(option3.getId())) {
                                                    for (OrderItemOption oi : remListItems) {
                                                        if (oi.getOption().getId().equals(o.getId())) {
                                                            arrOrderItemOptions2.remove(oi);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Checked radios are tinted primary and their row is
                                        // highlighted; unchecked ones are grey with a zero
                                        // background. The row is two parents above the radio.
                                        rb.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((rb.isChecked() ? com.fenretia.R.color.colorPrimary : com.fenretia.R.color.grey))));
                                        View parent = (View) rb.getParent().getParent();
                                        parent.setBackgroundColor(rb.isChecked() ? ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail) : 0);
                                    }
                                    // Recomputes the button label after the selection changes.
                                    setPriceTotal();
                                }
                            });

                        } else {
                            // Multi-choice group: the radio is hidden and the checkbox is used
                            // instead.
                            lnOption.findViewById(com.hbb20.R.id.radio).setVisibility(View.GONE);

                            final AppCompatCheckBox checkBox = lnOption.findViewById(R.id.check);
                            checkBox.setId(e);
                            checkBoxes.add(checkBox);

                            lnOption.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkBox.performClick();
                                }
                            });

                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // By the time this listener runs the click has already toggled
                                    // the box, so the count includes it. For example, with max 2,
                                    // checking the second box disables the unchecked ones, and
                                    // unchecking either box re-enables all of them.
                                    int ch = 0;
                                    for (CheckBox rb : checkBoxes
                                    ) {
                                        ch += rb.isChecked() ? 1 : 0;
                                    }

                                    // Each box's row (three parents up) follows the box's enabled
                                    // state, and disabled rows are dimmed to half opacity so they
                                    // can't be tapped.
                                    for (CheckBox rb : checkBoxes
                                    ) {
                                        View parent = (View) rb.getParent().getParent().getParent();

                                        if (ch >= max) {
                                            rb.setEnabled(rb.isChecked());
                                        } else {
                                            rb.setEnabled(true);
                                        }
                                        parent.setClickable(rb.isEnabled());
                                        parent.setEnabled(rb.isEnabled());
                                        parent.setAlpha(rb.isEnabled() ? 1f : 0.5f);
                                    }

                                    // Checking adds the pick with option2 as its parent option, if
                                    // it is not already present; unchecking removes the matching
                                    // entry.
                                    OrderItemOption orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(option3);
                                    orderItemOption.setParentOptionGroup(parentOptionGroup2);


                                    if (checkBox.isChecked()) {
                                        checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor(com.fenretia.R.color.colorPrimary)));
                                        lnOption.setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail));
                                        if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                            orderItemOption.setParentOption(option2);
                                            arrOrderItemOptions2.add(orderItemOption);
                                        }
                                    } else {
                                        // Unchecked boxes go grey and their row background is
                                        // cleared.
                                        checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor(com.fenretia.R.color.grey)));
                                        lnOption.setBackgroundColor(Color.TRANSPARENT);
                                        arrOrderItemOptions2.remove(orderItemOption);
                                    }
                                    setPriceTotal();
                                }
                            });
                        }
                    } else {
                        // Unavailable option: no control and no price, the sold label is shown and
                        // the row is dimmed.
                        lnOption.findViewById(R.id.check).setVisibility(View.GONE);
                        lnOption.findViewById(com.hbb20.R.id.radio).setVisibility(View.GONE);
                        lnOption.findViewById(R.id.tv_price).setVisibility(View.GONE);

                        lnOption.findViewById(R.id.tv_sold).setVisibility(View.VISIBLE);
                        lnOption.setAlpha(0.5f);
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * One required-count record per rendered group. id is the group id; parentId is -1 for
     * product-level groups or the parent option's id for nested ones; min is the group's minimum;
     * headerId is the view id used to find its header when scrolling to a missing choice.
     */
    static public class OptionMessage {
        int id;
        int parentId;
        int min;
        String message;
        int headerId;

        OptionMessage(int id, String message, int min, int parentId, int headerId) {
            this.id = id;
            this.message = message;
            this.min = min;
            this.parentId = parentId;
            this.headerId = headerId;
        }
    }

    /**
     * Prompts checked by onAddToCart. Entries are added as groups render and removed as radio
     * choices change.
     */
    private final List<OptionMessage> optionGroupMessages = new ArrayList<>();

    /**
     * Adds a prompt unless one with the same id and parentId exists, then logs the whole list
     * through Timber.
     */
    private void addOptionGroupMessage(int id, String msg, int min, int parentId, int headerId) {
        OptionMessage optionMessage2 = null;
        for (OptionMessage optionMessage : optionGroupMessages
        ) {
            if (id == optionMessage.id && parentId == optionMessage.parentId) {
                optionMessage2 = optionMessage;
            }
        }
        if (optionMessage2 == null) {
            optionGroupMessages.add(new OptionMessage(id, msg, min, parentId, headerId));
            Timber.d("+++ id: %s parentId: %s min: %s msg: %s", id, parentId, min, msg);
        }
        for (OptionMessage optionMessage : optionGroupMessages
        ) {
            Timber.d("NOW id: %s parentId: %s min: %s msg: %s", optionMessage.id, optionMessage.parentId, optionMessage.min, optionMessage.message);
        }
    }

    /**
     * Set when product-level groups are rendered. onAddToCart blocks on a missing minimum only
     * when it is true.
     */
    private boolean hasOptions = false;

    /**
     * Removes every prompt whose parentId matches, meaning all nested-group prompts under one
     * option. It iterates a copy so that removing from the live list is allowed. Only the last
     * removed entry is logged.
     */
    private void removeOptionGroupMessageByParentId(int parentId) {
        OptionMessage optionMessage2 = null;
        for (OptionMessage optionMessage : new ArrayList<>(optionGroupMessages)
        ) {
            if (parentId == optionMessage.parentId) {
                optionMessage2 = optionMessage;
                optionGroupMessages.remove(optionMessage2);
            }
        }

        if (optionMessage2 != null) {
            Timber.d("--- id: %s parentId: %s min: %s msg: %s", optionMessage2.id, optionMessage2.parentId, optionMessage2.min, optionMessage2.message);
        } else {
            Timber.d("--- parentId: %s not found", parentId);
        }

        for (OptionMessage optionMessage : optionGroupMessages
        ) {
            Timber.d("NOW id: %s parentId: %s min: %s msg: %s", optionMessage.id, optionMessage.parentId, optionMessage.min, optionMessage.message);
        }
    }

    /**
     * Removes only the first prompt with this id, whatever its parentId. The radio listener uses
     * it to drop a product-level group's prompt once a choice is made.
     */
    private void removeOptionGroupMessageById(int id) {
        OptionMessage optionMessage2 = null;
        for (OptionMessage optionMessage : optionGroupMessages
        ) {
            if (id == optionMessage.id) {
                optionMessage2 = optionMessage;
                break;
            }
        }

        if (optionMessage2 != null) {
            Timber.d("--- id: %s parentId: %s min: %s msg: %s", optionMessage2.id, optionMessage2.parentId, optionMessage2.min, optionMessage2.message);
            optionGroupMessages.remove(optionMessage2);
        } else {
            Timber.d("--- id: %s not found", id);
        }
        Timber.d("--------------------");
        for (OptionMessage optionMessage : optionGroupMessages
        ) {
            Timber.d("NOW id: %s parentId: %s min: %s msg: %s", optionMessage.id, optionMessage.parentId, optionMessage.min, optionMessage.message);
        }
    }

    /**
     * Renders each product-level group into lnContainer as a header, its option rows with
     * dividers, and its nested container. It registers a prompt with parentId -1 for each group
     * and wires the radio or checkbox listeners that fill arrOrderItemOptions.
     */
    private void getlinearChild(final Product product) {

        // Clears earlier top-level picks so that a rebuild starts empty.
        arrOrderItemOptions.clear();

        // Sized to the number of groups, so each group's index addresses its own nested container.
        linears = new LinearLayout[product.getOptionGroups().size()];
        hasOptions = true;

        for (int c = 0; c < product.getOptionGroups().size(); c++) {
            final OptionGroup parentOptionGroup = (OptionGroup) product.getOptionGroups().toArray()[c];
            Collection<Option> options = parentOptionGroup.getOptions();
            final int finalI = c;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linears[c] = new LinearLayout(activity);
            linears[c].setOrientation(LinearLayout.VERTICAL);
            linears[c].setLayoutParams(params);

            LayoutInflater chooseInflater = LayoutInflater.from(activity);
            LinearLayout lnOptionTitle = (LinearLayout) chooseInflater.inflate(R.layout.dialog_add_item_option, null);
            // A product-level header's id is its group id. onAddToCart uses that id to locate the
            // header, which is why nested headers use the offset ids.
            lnOptionTitle.setId(parentOptionGroup.getId());
            TextView adbTvTitleCard = lnOptionTitle.findViewById(R.id.adb_tv_title_card);
            TextView adbTvTitleDesc = lnOptionTitle.findViewById(R.id.adb_tv_title_desc);

            String optionGroupName = parentOptionGroup.getName1();

            if (activity.intLanguage == 2) {
                if (parentOptionGroup.getName2() != null && !parentOptionGroup.getName2().equals("")) {
                    optionGroupName = parentOptionGroup.getName2();
                } else {
                    optionGroupName = parentOptionGroup.getName();
                }
            } else if (activity.intLanguage == 3) {
                if (parentOptionGroup.getName3() != null && !parentOptionGroup.getName3().equals("")) {
                    optionGroupName = parentOptionGroup.getName3();
                } else {
                    optionGroupName = parentOptionGroup.getName();
                }
            }

            adbTvTitleCard.setText(String.format("%s %s", getResources().getString(R.string.choose), optionGroupName));

            // These two values, captured by the listeners, decide between radio and checkbox and
            // cap how many boxes can be checked.
            final int min = parentOptionGroup.getMinChoice();
            final int max = parentOptionGroup.getMaxChoice();

            String str;
            if (min > 0) {
                if (min == 1 && max == 1) {
                    str = activity.getResources().getString(R.string.required);
                } else if (min == max) {
                    str = getContext().getResources().getString(R.string.select_options, max);
                } else {
                    str = getContext().getResources().getString(R.string.min_max, min, max);
                }
            } else {
                str = activity.getResources().getString(R.string.optional_add_item, max);
            }
            adbTvTitleDesc.setText(str);

            String optionGroupName2 = (activity.intLanguage == 2) ?
                    ((parentOptionGroup.getName2() != null && !parentOptionGroup.getName2().equals("")) ?
                            parentOptionGroup.getName2() : parentOptionGroup.getName()) :
                    ((activity.intLanguage == 3) ?
                            ((parentOptionGroup.getName3() != null && !parentOptionGroup.getName3().equals("")) ?
                                    parentOptionGroup.getName3() : parentOptionGroup.getName()) :
                            parentOptionGroup.getName1());

            String msg = getResources().getString(R.string.please_choose) + " " + optionGroupName2;

            // parentId -1 marks a product-level group, so onAddToCart counts its picks from
            // arrOrderItemOptions alone.
            addOptionGroupMessage(parentOptionGroup.getId(), msg, min, -1, lnOptionTitle.getId());

            lnContainer.addView(lnOptionTitle);

            // Per-group control lists shared by this group's listeners only.
            final Collection<RadioButton> radios = new LinkedList<>();
            final Collection<CheckBox> checkBoxes = new LinkedList<>();

            // A group whose options are null gets a header and a prompt but no rows, and its
            // nested container is never attached.
            if (options != null) {
                for (int b = 0; b < options.size(); b++) {

                    final Option option = (Option) options.toArray()[b];

                    final RelativeLayout lnOption = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.dialog_add_item_option_item, null);

                    lnOption.setId(b);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    params2.setMargins(0, 0, 0, 0);
                    View vLine = new View(activity);
                    vLine.setLayoutParams(params2);
                    vLine.setBackgroundColor(activity.getResources().getColor(R.color.lineDivider));

                    lnContainer.addView(lnOption);
                    lnContainer.addView(vLine);

                    // Detaching and re-adding the nested container after every row leaves it
                    // directly below the group's last option row.
                    ViewGroup parentView = (ViewGroup) linears[c].getParent();
                    if (parentView != null)
                        parentView.removeView(linears[c]);
                    lnContainer.addView(linears[c]);

                    TextView tvName = lnOption.findViewById(R.id.tv_name);

                    // Starts from name1; languages 2 and 3 use name2 or name3, falling back to
                    // getName() when empty.
                    String name = option.getName1();

                    if (activity.intLanguage == 2) {
                        if (option.getName2() != null && !option.getName2().equals("")) {
                            name = option.getName2();
                        } else {
                            name = option.getName();
                        }
                    } else if (activity.intLanguage == 3) {
                        if (option.getName3() != null && !option.getName3().equals("")) {
                            name = option.getName3();
                        } else {
                            name = option.getName();
                        }
                    }

                    tvName.setText(name);

                    // Names are end-aligned when the default locale's display language equals this
                    // literal.
                    if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                        tvName.setGravity(Gravity.END);
                    }

                    TextView tvPrice = lnOption.findViewById(R.id.tv_price);
                    // The price label is filled unless the price's text is exactly "0.00".
                    if (!String.valueOf(option.getPrice()).equals("0.00")) {
                        tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, option.getPrice()));
                    }

                    // Both the group and the option must be active and not archived for the row to
                    // get a control.
                    if (parentOptionGroup.isActive() && !parentOptionGroup.isArchive() && option.getActive() && !option.getArchive()) {

                        if (min == 1 && max == 1) {
                            lnOption.findViewById(R.id.check).setVisibility(View.GONE);

                            final AppCompatRadioButton radio = lnOption.findViewById(com.hbb20.R.id.radio);
                            radio.setId(b);
                            // The option id is stored on the radio so that, when the radio is
                            // later deselected, the listener knows which option's nested data to
                            // clear.
                            radio.setTag(TAG_OPTION_ID, option.getId());

                            radios.add(radio);

                            lnOption.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    radio.performClick();
                                }
                            });

                            // Applies single choice to the group, keeps the picks and prompts
                            // consistent, then shows or clears nested rows for the chosen option.
                            radio.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The new OrderItemOption is built for the clicked option on
                                    // every pass, but it is added only on the pass for the clicked
                                    // radio.
                                    for (int b = 0; b < radios.size(); b++) {
                                        final RadioButton rb = ((RadioButton) radios.toArray()[b]);

                                        OrderItemOption orderItemOption = new OrderItemOption();
                                        orderItemOption.setOption(option);
                                        orderItemOption.setParentOptionGroup(parentOptionGroup);

                                        // The clicked radio is checked, its pick is added, and the
                                        // group's own prompt is removed since the group now has
                                        // its one choice.
                                        if (rb.getId() == view.getId()) {
                                            rb.setChecked(true);
                                            if (!arrOrderItemOptions.contains(orderItemOption)) {
                                                arrOrderItemOptions.add(orderItemOption);
                                            }

                                            removeOptionGroupMessageById(parentOptionGroup.getId());
                                        } else {
                                            // For each other radio: its option's nested prompts
                                            // are removed, then its nested picks in
                                            // arrOrderItemOptions2 and its own entry in
                                            // arrOrderItemOptions. Candidates are collected first
                                            // and removed afterwards, so no list is changed while
                                            // being iterated.
                                            rb.setChecked(false);
                                            int parentOptionId = (int) rb.getTag(TAG_OPTION_ID);

                                            removeOptionGroupMessageByParentId(parentOptionId);

                                            List<OrderItemOption> remListItems = new ArrayList<>();
                                            for (OrderItemOption optionItem : arrOrderItemOptions2) {
                                                if (optionItem.getParentOption().getId() == parentOptionId) {
                                                    remListItems.add(optionItem);
                                                }
                                            }
                                            for (OrderItemOption item : remListItems) {
                                                arrOrderItemOptions2.remove(item);
                                            }

                                            remListItems.clear();
                                            for (OrderItemOption optionItem : arrOrderItemOptions) {
                                                if (optionItem.getOption().getId() == parentOptionId) {
                                                    remListItems.add(optionItem);
                                                }
                                            }
                                            for (OrderItemOption item : remListItems) {
                                                arrOrderItemOptions.remove(item);
                                            }
                                        }

                                        // Checked radios are tinted orange with a highlighted row;
                                        // the others are tinted grey with a white row.
                                        rb.setButtonTintList(
                                                ColorStateList.valueOf(activity.getResources()
                                                        .getColor((rb.isChecked() ? R.color.orange : com.fenretia.R.color.grey))));

                                        ViewGroup parent = (ViewGroup) rb.getParent().getParent();
                                        int color = ContextCompat.getColor(activity, rb.isChecked() ? R.color.backgroundClickBurgerDetail : R.color.white);
                                        parent.setBackgroundColor(color);
                                    }
                                    // An option with groups is fetched and its groups are rendered
                                    // under this group. Otherwise the group's nested container is
                                    // emptied, removing rows left by a previously chosen option.
                                    if (option.getHasOptionGroups()) {
                                        findOptionById(option.getId(), parentOptionGroup, finalI, true, lnOption);
                                    } else {
                                        linears[finalI].removeAllViews();
                                    }
                                    setPriceTotal();
                                }
                            });

                        } else {
                            lnOption.findViewById(com.hbb20.R.id.radio).setVisibility(View.GONE);

                            final AppCompatCheckBox checkBox = lnOption.findViewById(R.id.check);
                            checkBox.setId(b);

                            checkBoxes.add(checkBox);

                            lnOption.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkBox.performClick();
                                }
                            });

                            // Multi-choice listener: it enforces max, adds or removes the pick,
                            // drops nested picks of an unchecked option, and refreshes the nested
                            // rows and the price.
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The count already includes this click's toggle. Reaching max
                                    // disables every unchecked box and dims its row; below max all
                                    // boxes are enabled again.
                                    int ch = 0;
                                    for (CheckBox rb : checkBoxes) {
                                        ch += rb.isChecked() ? 1 : 0;
                                    }

                                    for (CheckBox rb : checkBoxes) {
                                        View parent = (View) rb.getParent().getParent().getParent();

                                        if (ch >= max) {
                                            rb.setEnabled(rb.isChecked());
                                        } else {
                                            rb.setEnabled(true);
                                        }
                                        parent.setClickable(rb.isEnabled());
                                        parent.setEnabled(rb.isEnabled());
                                        parent.setAlpha(rb.isEnabled() ? 1f : 0.5f);
                                    }

                                    // Checking adds the pick if it is not already present;
                                    // unchecking removes it along with every nested pick whose
                                    // parent option is this option.
                                    OrderItemOption orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(option);
                                    orderItemOption.setParentOptionGroup(parentOptionGroup);
                                    if (checkBox.isChecked()) {
                                        checkBox.setButtonTintList(
                                                ColorStateList.valueOf(activity.getResources().getColor(R.color.orange)));

                                        lnOption.setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail));

                                        if (!arrOrderItemOptions.contains(orderItemOption)) {
                                            arrOrderItemOptions.add(orderItemOption);
                                        }
                                    } else {
                                        checkBox.setButtonTintList(
                                                ColorStateList.valueOf(activity.getResources().getColor(com.fenretia.R.color.grey)));

                                        lnOption.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

                                        arrOrderItemOptions.remove(orderItemOption);
                                        // Iterates a copy so that entries can be removed from
                                        // arrOrderItemOptions2 while scanning; entries with a null
                                        // option or a null parent option are skipped.
                                        List<OrderItemOption> selectedChildOptions = new ArrayList<>(arrOrderItemOptions2);
                                        for (int h = 0; h < selectedChildOptions.size(); h++) {
                                            OrderItemOption orderItemOption2 = selectedChildOptions.get(h);
                                            if (orderItemOption2.getOption() != null && orderItemOption2.getParentOption() != null) {
                                                if (orderItemOption2.getParentOption().getId().equals(orderItemOption.getOption().getId())) {
                                                    arrOrderItemOptions2.remove(orderItemOption2);
                                                }
                                            }
                                        }
                                    }

                                    // linears[finalI] is shared by every option of the group. Any
                                    // path other than a checked option with groups therefore
                                    // clears all nested rows shown for the group.
                                    if (checkBox.isChecked() && option.getHasOptionGroups()) {
                                        findOptionById(option.getId(), parentOptionGroup, finalI, true, lnOption);
                                    } else {
                                        linears[finalI].removeAllViews();
                                    }
                                    setPriceTotal();
                                }
                            });
                        }
                    } else {
                        // Unavailable option or group: the controls and price are hidden, the sold
                        // label is shown and the row is dimmed.
                        lnOption.findViewById(R.id.check).setVisibility(View.GONE);
                        lnOption.findViewById(com.hbb20.R.id.radio).setVisibility(View.GONE);
                        lnOption.findViewById(R.id.tv_price).setVisibility(View.GONE);

                        lnOption.findViewById(R.id.tv_sold).setVisibility(View.VISIBLE);
                        lnOption.setAlpha(0.5f);
                    }
                }
            }
        }
    }

    /**
     * Fetches one option by id through OptionService off the main thread and reports the result to
     * the listener on the main thread.
     */
    public static class FindOptionByIDTask extends AsyncTask<Integer, Void, Option> {

        private final TaskListener<Option> listener;

        FindOptionByIDTask(TaskListener<Option> listener) {
            this.listener = listener;
        }

        /**
         * The first argument is the id, so execute must be passed at least one value. Any
         * exception is printed and turns into a null result.
         */
        @Override
        protected Option doInBackground(Integer... intgs) {
            OptionService orderService = new OptionService();
            try {
                return orderService.findOptionByID(intgs[0]);
            } catch (Exception http) {
                http.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, so the listener can touch views; it also receives null on
         * failure.
         */
        @Override
        protected void onPostExecute(Option result) {
            listener.onResult(result);
        }
    }

    /**
     * Shows the row's progress bar, fetches the option, and on the result renders its groups into
     * the container at finalI. Both callers pass true for isRadio.
     */
    private void findOptionById(final int id, final OptionGroup parentOptionGroup, final int finalI, final boolean isRadio, final ViewGroup viewGroup) {
        viewGroup.findViewById(com.facebook.R.id.progress_bar).setVisibility(View.VISIBLE);
        FindOptionByIDTask findOptionById = new FindOptionByIDTask(new TaskListener<Option>() {
            @Override
            public void onResult(Option result) {
                // The result may arrive after the dialog is gone. Returning when the fragment is
                // not added avoids getResources and view calls on a detached fragment.
                if (!isAdded()) return;
                viewGroup.findViewById(com.facebook.R.id.progress_bar).setVisibility(View.GONE);
                // A null result or a null group list shows the response_error toast. A list that
                // is present but empty changes nothing beyond clearing the container when isRadio
                // is true.
                if (result != null && result.getOptionGroups() != null) {
                    if (isRadio) {
                        linears[finalI].removeAllViews();
                    }

                    // lnContainer2 is emptied before the nested rows are built into the group's
                    // own container.
                    if (result.getOptionGroups().size() > 0) {
                        lnContainer2.removeAllViews();
                        getlinearChild2(result, parentOptionGroup, finalI, id);
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The id is the single execute argument read by doInBackground.
        findOptionById.execute(id);
    }

    /**
     * Callback used by FindOptionByIDTask to hand its result back to the dialog.
     */
    public interface TaskListener<T> {
        void onResult(T result);
    }

    /**
     * Binds view fields and click handlers. It runs before anything else reads or writes those
     * fields.
     */
    private void init(View view) {
        imgProduct = view.findViewById(R.id.img_product);
        imgPreview = view.findViewById(R.id.img_preview);
        tvBasket = view.findViewById(R.id.tv_basket);
        lnBasket = view.findViewById(R.id.ln_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);
        tvName = view.findViewById(R.id.tv_name);
        tvDesciptions = view.findViewById(R.id.tv_description);
        tvQuantity = view.findViewById(R.id.tv_quantity);
        edtInstructions = view.findViewById(R.id.edt_instruction);
        lnContainer = view.findViewById(R.id.ln_container);
        lnContainer2 = view.findViewById(R.id.ln_container2);

        CardView btnAddToCart = view.findViewById(R.id.btn_add_to_cart);
        // tvPrice is looked up inside the add-to-cart card, not the root, so it is the button's
        // own label that setPriceTotal writes.
        tvPrice = btnAddToCart.findViewById(R.id.tv_price);

        scrollView = view.findViewById(R.id.scroll_view);

        view.findViewById(R.id.img_back).setOnClickListener(this);
        view.findViewById(R.id.img_minus).setOnClickListener(this);
        view.findViewById(R.id.img_plus).setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        btnAddToCart.setOnClickListener(this);
        imgPreview.setOnClickListener(this);

        // The chat button is hidden, but its click handler still opens the messaging screen with
        // the chat engine, if shown.
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagingActivity.builder()
                        .withEngines(ChatEngine.engine())
                        .show(activity);
            }
        });

    }

    /**
     * Back and the plus, minus and add buttons are matched by view id; the basket and the preview
     * image are matched by identity with the bound fields.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            dismiss();
        } else if (v == lnBasket) {
            BasketDialog basketDialog = new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        } else if (v == imgPreview) {
            AddItemImageDialog addItemImageDialog = new AddItemImageDialog(product.getProductPhotoUrl());
            addItemImageDialog.show(getChildFragmentManager(), "product_image");
        } else if (v.getId() == R.id.img_minus || v.getId() == R.id.img_plus) {
            // Plus adds 1 and minus subtracts 1, with a floor of 1; pressing minus at 1 gives 0,
            // which is raised back to 1.
            int q = (v.getId() == R.id.img_plus) ? 1 : -1;
            quantity += q;
            quantity = Math.max(1, quantity);
            tvQuantity.setText(String.valueOf(quantity));
            setPriceTotal();
        } else if (v.getId() == R.id.btn_add_to_cart) {
            onAddToCart();
        }
    }

    /**
     * Validates group minimums and, if they are met, runs the store check and the branch-open
     * check that lead to addBasket.
     */
    private void onAddToCart() {

        // Array snapshots are taken so the counting loops read fixed copies of both selection
        // lists.
        OrderItemOption[] arOrderItemOptions = arrOrderItemOptions.toArray(new OrderItemOption[0]);
        OrderItemOption[] arOrderItemOptions2 = arrOrderItemOptions2.toArray(new OrderItemOption[0]);

        String missed = "";
        View missedView = null;
        int minY = Integer.MAX_VALUE;
        // For each prompt, counts the picks that satisfy it and remembers which unmet group lies
        // highest on screen.
        for (OptionMessage optionMessage : optionGroupMessages) {
            int optionGroupId = optionMessage.id;
            int parentId = optionMessage.parentId;
            int count = 0;
            // Top-level picks count when their option's optionGroupId equals the prompt's group
            // id, whatever the prompt's parentId.
            for (OrderItemOption orderItemOption : arOrderItemOptions) {
                if (orderItemOption != null && orderItemOption.getOption() != null) {
                    Option o = orderItemOption.getOption();
                    Timber.d("Option1 id: %s parentId: %s name:%s", o.getId(), o.getOptionGroupId(), o.getName());
                    if (o.getOptionGroupId() == optionGroupId) {
                        count++;
                    }
                }
            }
            // Nested picks count only when both their parent option id and their group id match
            // the prompt. For example, a prompt for group 7 under option 15 with min 2 and one
            // such pick gives count 1, so the group is unmet.
            for (OrderItemOption orderItemOption : arOrderItemOptions2) {
                Option o = orderItemOption.getOption();
                Timber.d("Option2 id: %s parentId: %s name:%s", o.getId(), o.getOptionGroupId(), o.getName() + " " + orderItemOption.getParentOption().getId());
                if (orderItemOption.getParentOption().getId() == parentId && o.getOptionGroupId() == optionGroupId) {
                    count++;
                }
            }
            if (count < optionMessage.min) {
                Timber.d("Message id: %s parentId: %s msg: %s", optionGroupId, optionMessage.parentId, optionMessage.message);
                View v = lnContainer.findViewById(optionMessage.headerId);
                // keep the missing group closest to the top of the scroll view
                int y = getScrollViewChildTop(v);
                // A prompt whose header view is not found is skipped, since getScrollViewChildTop
                // returns -1 for null and the null check excludes it.
                if(v != null && y < minY) {
                    minY = y;
                    missed = optionMessage.message;
                    missedView = v;
                }
            }
        }
        // When an unmet group was found, the view scrolls to it and flashes it, its prompt is
        // toasted, and nothing is added.
        if (hasOptions && missedView != null) {
            scrollAndWarn(missedView);
            Toast.makeText(activity, missed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Exceptions thrown by the store and branch checks are caught and ignored.
        try {
            // Nothing happens when the company type is null.
            if (activity.company.getCompanyType() != null) {
                if (activity.company.getCompanyType().equals("GROCERYPORTAL")) {
                    // For GROCERYPORTAL the cart's branch is compared with the current branch; for
                    // other types with the menu's branch. A non-empty cart from another branch
                    // (branchId not -1) asks before clearing it.
                    if (activity.branchId != -1 && activity.branchId != activity.branch.getId() && activity.shoppingCart.getItemCount() != 0) {
                        showDialogChangeStore();
                    } else {
                        checkBranchOpen(activity.branch);
                    }
                } else {
                    if (activity.branchId != -1 && activity.branchId != menu.getBranchId() && activity.shoppingCart.getItemCount() != 0) {
                        showDialogChangeStore();
                    } else {
                        checkBranchOpen(activity.branch);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Scrolls the header into view and fades its title_container from white to translucent orange
     * and back.
     */
    private void scrollAndWarn(final View v) {
        int top = getScrollViewChildTop(v);
        scrollView.smoothScrollTo(0, top);
        int fromColor = ContextCompat.getColor(activity, R.color.white);
        // Keeps the orange's RGB bits and sets the alpha byte to 0x7F, just under half opacity.
        int toColor = (ContextCompat.getColor(activity, R.color.orange) & 0xFFFFFF) | 0x7F000000;
        int endColor = ContextCompat.getColor(activity, R.color.white);


        // 800 ms per cycle, and a repeat count of 1 plays the flash twice.
        ValueAnimator anim = ValueAnimator.ofArgb(fromColor, toColor, endColor);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                v.findViewById(R.id.title_container).setBackgroundColor(animatedValue);
            }
        });
        anim.setDuration(800);
        anim.setRepeatCount(1);
        anim.start();

    }

    /**
     * Returns the view's vertical offset within the ScrollView's content by adding getTop of the
     * view and of each ancestor until reaching the ScrollView's direct child. For example, a
     * header at top 40 inside a container at top 300 gives 340. A null view gives -1, and a
     * non-null view must be inside a ScrollView.
     */
    private int getScrollViewChildTop(View view) {
        if (view == null) return -1;
        int total = view.getTop();
        View parent;
        while (!((parent = (View) view.getParent()) instanceof ScrollView)) {
            view = parent;
            total += view.getTop();
        }
        return total;
    }

    /**
     * Queries Util for three statuses. OPEN or PREORDER adds to the basket; CLOSE shows the
     * "closed" toast; none of these shows the "offline" toast.
     */
    private void checkBranchOpen(final Branch branch) {
        boolean isBranchToday = Util.checkBranchStatus(branch, "OPEN");
        boolean isBranchTomorrow = Util.checkBranchStatus(branch, "PREORDER");
        boolean isBranchOfflineHrs = Util.checkBranchStatus(branch, "CLOSE");

        if (isBranchToday || isBranchTomorrow) {
            addBasket();
        } else if (isBranchOfflineHrs) {
            Toast.makeText(activity, getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, getResources().getString(R.string.location_is_offline), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the total in the add_update_cart_price format; the label is left empty when the
     * total's text is exactly "0.00".
     */
    private void setPriceTotal() {
        BigDecimal totalOrder = totalPrice();
        if (!totalOrder.toString().equals("0.00")) {
            String totalPrice = Util.convertStringCurrencyFomatter(activity, activity.company, totalOrder);
            String add_update_cart_price = activity.getResources().getString(R.string.add_update_cart_price);
            tvPrice.setText(String.format(add_update_cart_price, totalPrice));
        } else {
            tvPrice.setText("");
        }
    }

    /**
     * Computes the price from a temporary OrderItem built from the current selections, without
     * touching the orderItem field.
     */
    private BigDecimal totalPrice() {
        OrderItem orderItem = new OrderItem();
        orderItem.setOrderItemId(generateRandomString());
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);

        // Top-level entries with a null option are skipped; nested entries are added as they are.
        Collection<OrderItemOption> options = new LinkedList<>();
        for (OrderItemOption itemOption : arrOrderItemOptions
        ) {
            if (itemOption != null && itemOption.getOption() != null) {
                options.add(itemOption);
            }
        }
        options.addAll(arrOrderItemOptions2);

        // sort options list by OptionGroup.id
        for (int i = 0; i < options.size(); i++) {
            // Exchange sort: each later entry with a lower group id is swapped into position i.
            // Group ids 3, 1, 2 become 1, 3, 2 on the first pass and 1, 2, 3 on the second. The
            // List cast holds because options is a LinkedList.
            for (int j = i + 1; j <= options.size() - 1; j++) {
                OrderItemOption optionI = (OrderItemOption) options.toArray()[i];
                OrderItemOption optionJ = (OrderItemOption) options.toArray()[j];
                if (optionI.getParentOptionGroup().getId() > optionJ.getParentOptionGroup().getId()) {
                    Collections.swap((List<OrderItemOption>) options, i, j);
                }
            }
        }
        orderItem.setOrderItemOptions(options);

        // The total is (product price + sum of option prices) × quantity, computed in double. For
        // example, a price of 5.00 with options of 1.50 and 0.50 and quantity 2 gives 14.0.
        double subPrice = 0d + (orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity());

        // An entry with a null option adds the product price again for that entry.
        for (int i = 0; i < orderItem.getOrderItemOptions().size(); i++) {
            OrderItemOption orderItemOption = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[i];
            if (orderItemOption.getOption() != null) {
                subPrice += (orderItemOption.getOption().getPrice().doubleValue() * orderItem.getQuantity());
            } else {
                subPrice += (orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity());
            }
        }
        // BigDecimal.valueOf uses the double's shortest decimal string.
        return BigDecimal.valueOf(subPrice);
    }

    /**
     * Commits the configured item: it records the branch and menu on the activity, fills and adds
     * the OrderItem, sends the analytics event, notifies the AddItemListener singleton and closes.
     */
    private void addBasket() {

        // These ids are what onAddToCart compares on the next add to decide whether the store has
        // changed.
        activity.branchId = activity.branch.getId();
        activity.menuId = menu.getId();
        activity.branchIdMenu = menu.getBranchId();

        orderItem.setOrderItemId(generateRandomString());
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);

        // The options are merged and ordered by group id in createOrderItemOptions, which also
        // sets their quantity and subtotal.
        orderItem.setOrderItemOptions(createOrderItemOptions(orderItem));

        activity.addBasket(orderItem);

        // The CleverTap event is sent only when the activity holds an instance; its properties mix
        // product, category, store and company fields.
        if (activity.clevertapDefaultInstance != null) {
            HashMap<String, Object> props2 = new HashMap<String, Object>();
            props2.put("Customisation_Available", product.getHasOptionGroups());
            props2.put("Category_Rank", category.getPosition());
            props2.put("Product_Rank", product.getPosition());
            props2.put("Category_Name", category.getName());
            props2.put("Product_ID", product.getId());
            props2.put("Image_Displayed", product.getProductPhotoUrl());
            props2.put("Price", orderItem.getPurchaseSubTotal());
            props2.put("Description_Displayed", product.getDescription());
            props2.put("Product_Name", product.getName());
            props2.put("Store_ID", activity.branch.getId());
            props2.put("Store_Name", activity.branch.getName());
            props2.put("Device_Type", "ANDROID_ORDERING");
            props2.put("Country_ID", activity.company.getCompanyLocale().getCountry());
            props2.put("Company_ID", activity.branch.getCompanyId());
            activity.clevertapDefaultInstance.pushEvent("PRODUCT_ADDED", props2);
        }

        // Listeners are notified before dismiss so that they see the updated cart.
        AddItemListener.getIntance().setBasket();
        dismiss();
    }

    /**
     * Logs a Facebook add-to-cart app event with the content fields and currency as parameters and
     * price as the value to sum.
     */
    private void logAddToCartEvent(String contentData, String contentId, String contentType, String currency, double price) {

        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, price, params);
    }

    /**
     * Sends the same fields as an add_to_cart Firebase event. It is skipped when the analytics
     * instance was never created because the activity was null.
     */
    private void logAddToCartFirebaseEvent(String contentData, String contentId, String contentType, String currency, double price) {
        Bundle params = new Bundle();
        params.putString("content", contentData);
        params.putString("content_id", contentId);
        params.putString("content_type", contentType);
        params.putString("currency", currency);
        params.putDouble("price", price);

        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("add_to_cart", params);
        }
    }

    /**
     * A non-cancelable prompt. OK empties the entire cart and then runs the branch-open check,
     * which may add the item; Cancel does nothing, so the item is not added.
     */
    private void showDialogChangeStore() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(getResources().getString(R.string.change_store)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.clearAllBasket();
                                checkBranchOpen(activity.branch);
                            }
                        }).setNegativeButton(getResources().getString(R.string.alert_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Builds an 8-character id from 36 lowercase letters and digits, giving 36^8 (about 2.8
     * trillion) possible values, drawn with a new Random each call.
     */
    private String generateRandomString() {
        String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(8);
        // The loop runs 8 times, matching the builder's initial capacity.
        for (int i = 0; i < 8; i++)
            sb.append(ALPHANUMERIC.charAt(rnd.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }

    /**
     * Merges non-null top-level picks with all nested picks, orders them by parent group id, and
     * prepares each one for the order.
     */
    private Collection<OrderItemOption> createOrderItemOptions(OrderItem orderItem) {
        Collection<OrderItemOption> collection = new LinkedList<>();

        Collection<OrderItemOption> collection2 = new LinkedList<>();

        // The same merge and exchange sort as totalPrice, so the order shown and the order stored
        // match.
        for (OrderItemOption itemOption : arrOrderItemOptions
        ) {
            if (itemOption != null && itemOption.getOption() != null) {
                collection2.add(itemOption);
            }
        }
        collection2.addAll(arrOrderItemOptions2);

        // sort options list by OptionGroup.id
        for (int i = 0; i < collection2.size(); i++) {
            for (int j = i + 1; j <= collection2.size() - 1; j++) {
                OrderItemOption optionI = (OrderItemOption) collection2.toArray()[i];
                OrderItemOption optionJ = (OrderItemOption) collection2.toArray()[j];
                if (optionI.getParentOptionGroup().getId() > optionJ.getParentOptionGroup().getId()) {
                    Collections.swap((List<OrderItemOption>) collection2, i, j);
                }
            }
        }

        // The entries are the same objects held in the selection lists, so these setters change
        // them there too.
        for (int g = 0; g < collection2.size(); g++) {
            OrderItemOption orderItemOption = (OrderItemOption) collection2.toArray()[g];
            orderItemOption.setQuantity(1);
            // Each entry's purchase subtotal is set to the product price, and its quantity to 1.
            orderItemOption.setPurchaseSubTotal(orderItem.getProduct().getPrice());
            collection.add(orderItemOption);
        }
        return collection;
    }
}
