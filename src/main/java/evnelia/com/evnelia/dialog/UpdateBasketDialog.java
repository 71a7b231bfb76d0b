/*
 * Lets the user edit a line already in the shopping cart: it shows the product with its photo,
 * localized name and description, rebuilds the product's option groups, and preselects the options
 * already stored on the order item. Choices of the product's own groups go into
 * arrOrderItemOptions. Choices from groups nested under a chosen option are loaded in the
 * background by findOptionById, drawn by getlinearChild2 and kept in arrOrderItemOptions2. Every
 * selection or quantity change calls setPriceTotal. On confirm, onAddToCart checks each registered
 * group minimum against both lists and scrolls to the highest unmet group. If every minimum is
 * met, the branch status is checked and the same OrderItem is written back and handed with its
 * cart position to MainActivity.
 */
package evnelia.com.evnelia.dialog;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.cloudinary.Transformation;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

import timber.log.Timber;

import zendesk.chat.ChatEngine;
import zendesk.messaging.MessagingActivity;

/**
 * Edits one existing cart line. The two-argument constructor supplies the item on first show.
 * After recreation the item comes from saved state instead. With the no-argument constructor and
 * no saved state, orderItem stays null and init fails when it reads the quantity.
 */
public class UpdateBasketDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreateView, so the dialog must be shown from MainActivity. The
     * cart, company, language index and branch are all read from it.
     */
    private MainActivity activity;

    private ImageView imgProduct;
    private ImageView imgPreview;
    private TextView tvBasket, tvAmountBasket;
    private LinearLayout lnBasket;

    private TextView tvName, tvDesciptions, tvQuantity;
    private EditText edtInstructions;

    private LinearLayout lnContainer;
    private LinearLayout lnContainer2;
    /**
     * Selected options of the product's top-level groups. It is cleared and refilled each time
     * getlinearChild rebuilds the view.
     */
    private final List<OrderItemOption> arrOrderItemOptions = new ArrayList<>();
    /**
     * Selected options of nested groups. Each entry records the top-level option it belongs to as
     * its parentOption, which is how deselecting a parent finds and drops its children.
     */
    private final List<OrderItemOption> arrOrderItemOptions2 = new ArrayList<>();

    /**
     * Groups that still need a choice, keyed by group id plus parent option id. Top-level groups
     * use parent id -1. Each entry holds the header view id that onAddToCart scrolls to.
     */
    private final List<AddItemDialog.OptionMessage> optionGroupMessages = new ArrayList<>();

    private TextView tvPrice;
    private ScrollView scrollView;

    private OrderItem orderItem;
    private Product product;

    /**
     * Default of 1 is replaced by the item's quantity in init. The minus button never takes it
     * below 1.
     */
    private int quantity = 1;

    /**
     * Index of this line in the cart, passed unchanged to activity.updateBasket so the right entry
     * is replaced.
     */
    private int position;

    /**
     * One vertical container per top-level group, in the same order as product.getOptionGroups().
     * The container at index i holds the nested groups of whichever option of group i was chosen.
     */
    private LinearLayout[] linears;
    /**
     * Set once getlinearChild builds the groups. onAddToCart only blocks saving for unmet groups
     * when this is true.
     */
    private boolean hasOptions = false;

    public UpdateBasketDialog() {
        // Required empty public constructor
    }

    public UpdateBasketDialog(OrderItem orderItem, int position) {
        this.orderItem = orderItem;
        this.position = position;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog reads the item back from the JSON string written in
        // onSaveInstanceState. The keys "orderItem" and "position" must match on both sides.
        if (savedInstanceState != null) {
            orderItem = new Gson().fromJson(savedInstanceState.getString("orderItem"), OrderItem.class);
            position = savedInstanceState.getInt("position");
        }
        setStyle(STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the original item and position are saved. The selection lists are not stored and
        // are rebuilt from orderItem when the view is created again.
        outState.putString("orderItem", new Gson().toJson(orderItem));
        outState.putInt("position", position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the window animation
        // is skipped then.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // Reuses the add-item layout; init then changes the title and button texts to the update
        // wording.
        View view = inflater.inflate(R.layout.dialog_add_item, container, false);
        // init must run first: it binds every view field and copies quantity and instructions from
        // orderItem. setBasket and getItem write into those views.
        init(view);
        setBasket();
        getItem();
        return view;
    }

    /**
     * Sums the quantities of all cart lines, so lines of 2 and 3 show "5", next to the formatted
     * cart value. The basket strip itself is hidden.
     */
    private void setBasket() {
        lnBasket.setVisibility(View.GONE);
        int sum = 0;
        for (OrderItem item : activity.shoppingCart.getItems()) {
            sum += item.getQuantity();
        }
        tvAmountBasket.setText(String.valueOf(sum));
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    private void getItem() {
        product = orderItem.getProduct();

        // The photo area is made visible only for a non-null, non-empty URL.
        if (product.getProductPhotoUrl() != null) {
            String url = product.getProductPhotoUrl();
            if (!url.isEmpty()) {
                ((View) imgProduct.getParent()).setVisibility(View.VISIBLE);

                // The last path segment is used as the media public id, so "a/b/photo" gives
                // "photo".
                String[] parts = url.split("/");
                String publicId = parts[parts.length - 1];

                // Requests a secure URL with automatic quality and format. The responsive helper
                // then sizes it to the ImageView's width before calling back.
                Url imageUrl = MediaManager.get().url().secure(true)
                        .transformation(new Transformation().quality("auto").fetchFormat("auto"))
                        .publicId(publicId);
                //Get a responsive image and show it in an ImageView, based on the image width.
                MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL).generate(imageUrl, imgProduct, new ResponsiveUrl.Callback() {
                    @Override
                    public void onUrlReady(Url url) {
                        // Picasso fills and center-crops the view, showing the no_image drawable
                        // while loading and on failure.
                        Picasso.get().load(url.generate()).fit().centerCrop()
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image).into(imgProduct);
                    }
                });
            }
        }
        String name, desc;
        // Language index 2 or 3 selects the second or third name when it is non-empty. Otherwise
        // it falls back to the default name. The description always follows whichever name was
        // picked, even if that description is empty.
        if(activity.intLanguage == 2) {
            if(product.getName2() != null && !product.getName2().equals("")) {
                name = product.getName2();
                desc = product.getDescription2();
            } else {
                name = product.getName();
                desc = product.getDescription();
            }
        } else if(activity.intLanguage == 3) {
            if(product.getName3() != null && !product.getName3().equals("")) {
                name = product.getName3();
                desc = product.getDescription3();
            } else {
                name = product.getName();
                desc = product.getDescription();
            }
        } else {
            name = product.getName();
            desc = product.getDescription();
        }
        tvName.setText(name);
        tvDesciptions.setText(desc);
        // The description row is hidden when the chosen description is null or empty.
        boolean isDesc = desc != null && !desc.isEmpty();
        tvDesciptions.setVisibility(isDesc ? View.VISIBLE : View.GONE);
        tvQuantity.setText(String.valueOf(quantity));

        // When the product has no group collection at all, no option views are built and the
        // containers keep their layout visibility.
        if (product.getOptionGroups() != null) {
            // BigDecimal.equals compares scale as well as value, so only a zero with scale 0 takes
            // this branch; a price of 0.00 goes to the final else. Both paths call getlinearChild.
            // The else path also hides lnContainer2.
            if (product.getPrice().equals(BigDecimal.ZERO) && product.getOptionGroups().size() > 0) {
                lnContainer.setVisibility(View.VISIBLE);
                getlinearChild(product);
            } else if (product.getOptionGroups().size() < 1) {
                //Xoa lineer layout khi khong co bat ky nhom option nao
                lnContainer.setVisibility(View.GONE);
                // With no option groups, both option containers are hidden.
                lnContainer2.setVisibility(View.GONE);

                OrderItemOption orderItemOption = new OrderItemOption();
                Option option = new Option();
                option.setPrice(product.getPrice());
                orderItemOption.setOption(option);
            } else {
                //Tao lineer layout voi 1 option
                lnContainer.setVisibility(View.VISIBLE);
                lnContainer2.setVisibility(View.GONE);
                getlinearChild(product);
            }
        }
        // Runs after getlinearChild so the preselected options are already in the lists when the
        // first total is shown.
        setPriceTotal();
    }

    /**
     * Draws the nested groups of parentOption into linears[finalI], clearing it first so a new
     * choice replaces the old nested groups. id is the parent option's id. Headers get id + 2000 +
     * i, so the second nested group of option 15 gets 2016. Messages are registered under parentId
     * id so they can be dropped when that parent is deselected.
     */
    private void getlinearChild2(Option parentOption, OptionGroup parentOptionGroup, int finalI, int id) {
        linears[finalI].removeAllViews();

        for (int i = 0; i < parentOption.getOptionGroups().size(); i++) {
            // Takes the i-th group in the collection's iteration order; options are indexed the
            // same way below.
            OptionGroup optionGroup = (OptionGroup) parentOption.getOptionGroups().toArray()[i];
            Collection<Option> options = optionGroup.getOptions();

            LinearLayout linearLayoutLabel = (LinearLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_add_item_option, null);
            linearLayoutLabel.setId(id + 2000 + i);

            TextView adb_tv_title = linearLayoutLabel.findViewById(R.id.adb_tv_title_card);
            TextView adb_tv_title_desc = linearLayoutLabel.findViewById(R.id.adb_tv_title_desc);

            String name, desc;
            // The default language shows getName1 in the title, while the reminder message below
            // uses getName.
            String title1 = optionGroup.getName1();
            if(activity.intLanguage == 2) {
                if(optionGroup.getName2() != null && !optionGroup.getName2().equals("")) {
                    title1 = optionGroup.getName2();
                } else {
                    title1 = optionGroup.getName();
                }
            } else if(activity.intLanguage == 3) {
                if(optionGroup.getName3() != null && !optionGroup.getName3().equals("")) {
                    title1 = optionGroup.getName3();
                } else {
                    title1 = optionGroup.getName();
                }
            }
            String title_small = getResources().getString(R.string.choose) + " " + title1;
            try {
                adb_tv_title.setText(title_small);
            } catch (Exception e) {
            }

            // Label rules: min 1 and max 1 shows the plain required text; equal min and max, such
            // as 2 and 2, shows the select-N text. Any other positive minimum, such as 1 and 3,
            // shows the min/max text. A minimum of 0 shows optional up to max.
            int minChoice = optionGroup.getMinChoice();
            int maxChoice = optionGroup.getMaxChoice();

            String optionRequired = new String();
            if (minChoice > 0) {
                if (minChoice == 1 && maxChoice == 1) {
                    optionRequired = getString(R.string.required);
                } else if (minChoice == maxChoice) {
                    optionRequired = getResources().getString(R.string.required_select, maxChoice);
                } else {
                    try {
                        optionRequired = getString(R.string.required_min_max, minChoice, maxChoice);
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    optionRequired = getString(R.string.optional_to) + " " + getString(R.string.storeinfo_collection) + " " + getString(R.string.to, maxChoice);
                } catch (Exception e) {
                }
            }
            adb_tv_title_desc.setText(optionRequired);

            // The header is added before its option rows so it appears above them.
            linears[finalI].addView(linearLayoutLabel);

            if(activity.intLanguage == 2) {
                if(optionGroup.getName2() != null && !optionGroup.getName2().equals("")) {
                    name = optionGroup.getName2();
                } else {
                    name = optionGroup.getName();
                }
            } else if(activity.intLanguage == 3) {
                if(optionGroup.getName3() != null && !optionGroup.getName3().equals("")) {
                    name = optionGroup.getName3();
                } else {
                    name = optionGroup.getName();
                }
            } else {
                name = optionGroup.getName();
            }
            desc = getResources().getString(R.string.please_choose) + " " + name;
            // Registers the reminder shown when fewer than minChoice options of this nested group
            // are chosen under this parent.
            addOptionGroupMessage(optionGroup.getId(), desc, minChoice, id, linearLayoutLabel.getId());

            // Per-group collections captured by every listener created for this group, so a click
            // can reach all sibling radios or checkboxes.
            Collection<RadioButton> btns = new LinkedList<>();
            Collection<CheckBox> chkboxes = new LinkedList<>();

            for (int k = 0; k < options.size(); k++) {
                Option option = (Option) options.toArray()[k];
                @SuppressLint("InflateParams") RelativeLayout linear = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.dialog_add_item_option_item, null);
                linear.setBackgroundColor(Color.TRANSPARENT);
                // Row and control ids are the option's index k, so they repeat across groups. They
                // are only compared within one group's btns or chkboxes.
                linear.setId(k);

                linears[finalI].addView(linear);

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                int margin = activity.getResources().getDimensionPixelSize(R.dimen.page_margin);
                params3.setMargins(margin, 0, margin, 0);
                View line = new View(activity);
                line.setLayoutParams(params3);
                line.setBackgroundColor(activity.getResources().getColor((R.color.lineDivider)));
                // Each option row is followed by a 1-pixel divider inset by the page margin.
                linears[finalI].addView(line);

                TextView tv_name = linear.findViewById(R.id.tv_name);
                String name_en = option.getName1();
                if (activity.intLanguage == 2) {
                    if (option.getName2() != null && !option.getName2().equals("")) {
                        name_en = option.getName2();
                    } else {
                        name_en = option.getName();
                    }
                } else if (activity.intLanguage == 3) {
                    if (option.getName3() != null && !option.getName3().equals("")) {
                        name_en = option.getName3();
                    } else {
                        name_en = option.getName();
                    }
                }
                tv_name.setText(name_en);
                // Option names are right-aligned when the default locale's display language name
                // equals the given string.
                if (Locale.getDefault().getDisplayLanguage().equals("العربية"))
                    tv_name.setGravity(Gravity.END);
                TextView txtPrice = linear.findViewById(R.id.tv_price);
                // The price label is filled only when the price's string form is not exactly
                // "0.00". A zero with another scale, such as "0", is still shown formatted.
                if (!String.valueOf(option.getPrice()).equals("0.00")) {
                    txtPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, option.getPrice()));
                }

                // A group with exactly one required and allowed choice uses radio buttons, as long
                // as the option is active and not archived. Other active options use checkboxes;
                // the rest are shown as sold.
                if (option.getActive() && !option.getArchive() && minChoice == 1 && maxChoice == 1) {
                    linear.findViewById(R.id.check).setVisibility(View.GONE);
                    AppCompatRadioButton radio = linear.findViewById(R.id.radio);
                    // The radio's id is set to k so the click handler can tell which radio of the
                    // group was pressed.
                    radio.setId(k);
                    btns.add(radio);

                    // Preselects this radio when any stored option of the order item has the same
                    // option id, matching on the option id alone.
                    for (OrderItemOption item1 : orderItem.getOrderItemOptions()) {
                        if (!option.getId().equals(item1.getOption().getId())) continue;
                        OrderItemOption orderItemOption = new OrderItemOption();
                        orderItemOption.setOption(option);
                        orderItemOption.setParentOptionGroup(optionGroup);
                        radio.setChecked(true);
                        radio.setButtonTintList(ColorStateList.valueOf(getResources()
                                .getColor(radio.isChecked() ? R.color.colorPrimary : R.color.grey)));
                        ((ViewGroup) radio.getParent().getParent()).setBackgroundColor(radio.isChecked() ? ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail) : Color.TRANSPARENT);

                        // contains uses OrderItemOption.equals. parentOption is set only after the
                        // check, so the compared object does not carry it.
                        if (!arrOrderItemOptions2.contains(orderItemOption)) {
                            orderItemOption.setParentOption(parentOption);
                            arrOrderItemOptions2.add(orderItemOption);
                        }
                    }

                    // A tap anywhere on the row is forwarded to the radio so both take the same
                    // path.
                    linear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radio.performClick();
                        }
                    });

                    // Checks the clicked radio and adds its option, and unchecks every other radio
                    // of the group. For each unchecked one, it removes nested selections whose
                    // option is any other option of this group. With options A, B and C and a
                    // click on B, the passes for A and C both drop entries for A and C.
                    RadioButton.OnClickListener onClickListener = new RadioButton.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OrderItemOption orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(optionGroup);

                            for (int n = 0; n < btns.size(); n++) {
                                RadioButton rdb = (RadioButton) btns.toArray()[n];
                                if (rdb.getId() == view.getId()) {
                                    rdb.setChecked(true);
                                    if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                        orderItemOption.setParentOption(parentOption);
                                        arrOrderItemOptions2.add(orderItemOption);
                                    }
                                } else {
                                    rdb.setChecked(false);
                                    List<OrderItemOption> newList = new ArrayList<>(arrOrderItemOptions2);
                                    for (Option item : options) {
                                        if (!item.getId().equals(option.getId())) {
                                            for (OrderItemOption item1 : newList) {
                                                if (!item1.getOption().getId().equals(item.getId())) continue;
                                                arrOrderItemOptions2.remove(item1);
                                            }
                                        }
                                    }
                                }
                                // Checked radios get the primary tint and the highlighted row
                                // background; others get grey and a transparent background.
                                rdb.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((rdb.isChecked() ? R.color.colorPrimary : R.color.grey))));
                                ((ViewGroup) rdb.getParent().getParent()).setBackgroundColor(rdb.isChecked() ? ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail) : Color.TRANSPARENT);
                            }
                            // Recomputes the total after the selection lists have been updated.
                            setPriceTotal();
                        }
                    };
                    radio.setOnClickListener(onClickListener);

                } else if (option.getActive() && !option.getArchive()) {
                    linear.findViewById(R.id.radio).setVisibility(View.GONE);
                    AppCompatCheckBox checkBox = linear.findViewById(R.id.check);
                    checkBox.setId(k);
                    chkboxes.add(checkBox);

                    for (OrderItemOption item1 : orderItem.getOrderItemOptions()) {
                        // Preselects only when both the option id matches and the stored item's
                        // parent option id equals this nested group's parent id. The same option
                        // under another parent stays unchecked.
                        if (!option.getId().equals(item1.getOption().getId())
                                || item1.getParentOption().getId() != id) continue;
                        OrderItemOption orderItemOption = new OrderItemOption();
                        orderItemOption.setOption(option);
                        orderItemOption.setParentOptionGroup(optionGroup);
                        checkBox.setChecked(true);
                        checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((R.color.colorPrimary))));
                        linear.setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail));

                        if (!arrOrderItemOptions2.contains(orderItemOption)) {
                            orderItemOption.setParentOption(parentOption);
                            arrOrderItemOptions2.add(orderItemOption);
                        }
                    }

                    linear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkBox.performClick();
                        }
                    });

                    // Counts the checked boxes of this group. Once the count reaches maxChoice,
                    // every unchecked box is disabled and its row dimmed to half opacity. With max
                    // 2, checking a second box locks the third until one is cleared.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int count = 0;

                            for (CheckBox checkBox : chkboxes) {
                                count += checkBox.isChecked() ? 1 : 0;
                            }

                            for (CheckBox checkBox : chkboxes) {
                                // The ancestor three levels above the checkbox is treated as the
                                // option row whose clickability and opacity follow the checkbox.
                                View productOption = (View) checkBox.getParent().getParent().getParent();

                                if (count >= maxChoice) {
                                    checkBox.setEnabled(checkBox.isChecked());
                                } else {
                                    checkBox.setEnabled(true);
                                }

                                productOption.setClickable(checkBox.isEnabled());
                                productOption.setEnabled(checkBox.isEnabled());
                                productOption.setAlpha(checkBox.isEnabled() ? 1.0f : .5f);
                            }

                            OrderItemOption orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(optionGroup);
                            // The checkbox has already toggled by the time this runs, so isChecked
                            // is the new state. Checked adds the option with its parent; unchecked
                            // removes an equal entry.
                            if (checkBox.isChecked()) {
                                checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((R.color.colorPrimary))));
                                linear.setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail));
                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(parentOption);
                                    arrOrderItemOptions2.add(orderItemOption);
                                }

                            } else {
                                checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((R.color.grey))));
                                linear.setBackgroundColor(Color.TRANSPARENT);
                                arrOrderItemOptions2.remove(orderItemOption);
                            }
                            setPriceTotal();
                        }
                    });

                    // After the last checkbox of the group is wired, it is flipped and then
                    // clicked. performClick flips it back and runs the listener, so the checked
                    // state is unchanged while the max-choice locking and the price reflect the
                    // preselected boxes.
                    if (k == options.size() - 1) {
                        checkBox.setChecked(!checkBox.isChecked());
                        checkBox.performClick();
                    }

                } else {
                    linear.findViewById(R.id.check).setVisibility(View.GONE);
                    linear.findViewById(R.id.radio).setVisibility(View.GONE);
                    linear.findViewById(R.id.tv_price).setVisibility(View.GONE);
                    linear.findViewById(R.id.tv_sold).setVisibility(View.VISIBLE);
                    linear.setAlpha(.5f);
                }
            }
        }
    }

    /**
     * Adds a reminder only when none exists yet for the same group id and parent id, so rebuilding
     * a nested group does not register it twice. The whole list is then logged.
     */
    private void addOptionGroupMessage(int optionGroupId, String message, int min, int parentId, int headerId) {
        AddItemDialog.OptionMessage optionMsg = null;
        for (AddItemDialog.OptionMessage m : optionGroupMessages) {
            if (optionGroupId == m.id && parentId == m.parentId) {
                optionMsg = m;
            }
        }

        if (optionMsg == null) {
            optionGroupMessages.add(new AddItemDialog.OptionMessage(optionGroupId, message, min, parentId, headerId));
            Timber.d("+++ id: %s parentId: %s min: %s msg: %s", optionGroupId, parentId, min, message);
        }

        for (AddItemDialog.OptionMessage m : optionGroupMessages) {
            Timber.d("NOW id: %s parentId: %s min: %s msg: %s", m.id, m.parentId, m.min, m.message);
        }
    }

    /**
     * Removes every reminder under the given parent option, iterating over a copy so the list can
     * be changed during the loop. Only the last removed entry is logged.
     */
    private void removeOptionGroupMessageByParentId(int parentId) {
        AddItemDialog.OptionMessage optionMsg = null;
        for (AddItemDialog.OptionMessage m : new ArrayList<>(optionGroupMessages)) {
            if (parentId == m.parentId) {
                optionMsg = m;
                optionGroupMessages.remove(optionMsg);
            }
        }
        if (optionMsg != null) {
            Timber.d("--- id: %s parentId: %s min: %s msg: %s", optionMsg.id, optionMsg.parentId, optionMsg.min, optionMsg.message);
        } else {
            Timber.d("--- parentId: %s not found", parentId);
        }
        for (AddItemDialog.OptionMessage m : optionGroupMessages) {
            Timber.d("NOW id: %s parentId: %s min: %s msg: %s", m.id, m.parentId, m.min, m.message);
        }
    }

    /**
     * Removes only the first reminder with this group id, whatever its parent id.
     */
    private void removeOptionGroupMessageById(int optionGroupId) {
        AddItemDialog.OptionMessage optionMsg = null;
        for (AddItemDialog.OptionMessage m : optionGroupMessages) {
            if (optionGroupId == m.id) {
                optionMsg = m;
                break;
            }
        }
        if (optionMsg != null) {
            Timber.d("--- id: %s parentId: %s min: %s msg: %s", optionMsg.id, optionMsg.parentId, optionMsg.min, optionMsg.message);
            optionGroupMessages.remove(optionMsg);
        } else {
            Timber.d("--- id: %s not found", optionGroupId);
        }
        Timber.d("--------------------");
        for (AddItemDialog.OptionMessage m : optionGroupMessages) {
            Timber.d("NOW id: %s parentId: %s min: %s msg: %s", m.id, m.parentId, m.min, m.message);
        }
    }

    /**
     * Builds the product's top-level groups into lnContainer. With no product or no group
     * collection, it only shows a toast and leaves the views empty.
     */
    private void getlinearChild(Product product) {
        if (product == null || product.getOptionGroups() == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.init_data), Toast.LENGTH_SHORT).show();
            return;
        }
        arrOrderItemOptions.clear();
        // Resets the top-level selections and creates one nested-group container per top-level
        // group.
        linears = new LinearLayout[product.getOptionGroups().size()];
        hasOptions = true;
        for (int i = 0; i < product.getOptionGroups().size(); i++) {
            final int finalI = i;
            OptionGroup optionGroup = (OptionGroup) product.getOptionGroups().toArray()[i];
            Collection<Option> options = optionGroup.getOptions();

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linears[i] = new LinearLayout(activity);
            linears[i].setOrientation(LinearLayout.VERTICAL);
            linears[i].setLayoutParams(params2);

            //label option group
            LinearLayout linearLayoutLabel = (LinearLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_add_item_option, null);
            // The header's id is the group id. onAddToCart finds this header through the stored
            // headerId when scrolling to an unmet group.
            linearLayoutLabel.setId(optionGroup.getId());

            TextView adb_tv_title = linearLayoutLabel.findViewById(R.id.adb_tv_title_card);
            TextView adb_tv_title_desc = linearLayoutLabel.findViewById(R.id.adb_tv_title_desc);

            String name, desc;
            String title1 = optionGroup.getName1();
            if(activity.intLanguage == 2) {
                if(optionGroup.getName2() != null && !optionGroup.getName2().equals("")) {
                    title1 = optionGroup.getName2();
                } else {
                    title1 = optionGroup.getName();
                }
            } else if(activity.intLanguage == 3) {
                if(optionGroup.getName3() != null && !optionGroup.getName3().equals("")) {
                    title1 = optionGroup.getName3();
                } else {
                    title1 = optionGroup.getName();
                }
            }
            String title_small = getResources().getString(R.string.choose) + " " + title1;
            adb_tv_title.setText(title_small);


            int minChoice = optionGroup.getMinChoice();
            int maxChoice = optionGroup.getMaxChoice();

            // Fixed English labels with the same min/max rules as the nested groups; min 0 and max
            // 3 gives "Optional (Pick up to 3)".
            String optionRequired = minChoice > 0
                    ? minChoice == 1 && maxChoice == 1
                    ? "Required"
                    : minChoice == maxChoice
                    ? String.format("Required (Select %s options)", maxChoice)
                    : String.format("Required (min = %s, max = %s)", minChoice, maxChoice)
                    : String.format("Optional (Pick up to %s)", maxChoice);
            adb_tv_title_desc.setText(optionRequired);

            if(activity.intLanguage == 2) {
                if(optionGroup.getName2() != null && !optionGroup.getName2().equals("")) {
                    name = optionGroup.getName2();
                } else {
                    name = optionGroup.getName();
                }
            } else if(activity.intLanguage == 3) {
                if(optionGroup.getName3() != null && !optionGroup.getName3().equals("")) {
                    name = optionGroup.getName3();
                } else {
                    name = optionGroup.getName();
                }
            } else {
                // The default language uses getName1 for the reminder here, while nested groups
                // use getName.
                name = optionGroup.getName1();
            }
            desc = getResources().getString(R.string.please_choose) + " " + name;
            // Top-level reminders use parent id -1.
            addOptionGroupMessage(optionGroup.getId(), desc, minChoice, -1, linearLayoutLabel.getId());

            lnContainer.addView(linearLayoutLabel);

            Collection<RadioButton> btns = new LinkedList<>();
            Collection<CheckBox> chkboxes = new LinkedList<>();
            // A group with a null option list shows only its header.
            if (options != null) {
                for (int k = 0; k < options.size(); k++) {
                    Option option = (Option) options.toArray()[k];
                    @SuppressLint("InflateParams") RelativeLayout linear = (RelativeLayout) LayoutInflater.from(activity)
                            .inflate(R.layout.dialog_add_item_option_item, null);
                    linear.setId(k);

                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    params3.setMargins(0, 0, 0, 0);
                    View line = new View(activity);
                    line.setLayoutParams(params3);
                    line.setBackgroundColor(activity.getResources().getColor((R.color.lineDivider)));
                    // Each option adds its row and divider, then linears[i] is detached and
                    // re-added. For two options the order becomes row0, line0, row1, line1,
                    // linears[i], so the nested groups always sit below the group's last option.
                    lnContainer.addView(linear);
                    lnContainer.addView(line);
                    if (linears[i].getParent() != null) {
                        ((ViewGroup) linears[i].getParent()).removeView(linears[i]);
                    }
                    lnContainer.addView(linears[i]);

                    TextView tv_name = linear.findViewById(R.id.tv_name);
                    String name_en = option.getName1();
                    if (activity.intLanguage == 2) {
                        if (option.getName2() != null && !option.getName2().equals("")) {
                            name_en = option.getName2();
                        } else {
                            name_en = option.getName();
                        }
                    } else if (activity.intLanguage == 3) {
                        if (option.getName3() != null && !option.getName3().equals("")) {
                            name_en = option.getName3();
                        } else {
                            name_en = option.getName();
                        }
                    }
                    tv_name.setText(name_en);
                    if (Locale.getDefault().getDisplayLanguage().equals("العربية"))
                        tv_name.setGravity(Gravity.END);
                    TextView txtPrice = linear.findViewById(R.id.tv_price);
                    if (!String.valueOf(option.getPrice()).equals("0.00")) {
                        txtPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, option.getPrice()));
                    }
                    // Radios here also require the group itself to be active and not archived.
                    // Otherwise every option of the group falls through to the sold display.
                    if (optionGroup.isActive() && !optionGroup.isArchive() && option.getActive() && !option.getArchive() && minChoice == 1 && maxChoice == 1) {
                        linear.findViewById(R.id.check).setVisibility(View.GONE);
                        AppCompatRadioButton radio = linear.findViewById(R.id.radio);
                        radio.setId(k);
                        // The option id is stored on the radio so the click handler can read it
                        // back as the parent id of that option's nested selections.
                        radio.setTag(AddItemDialog.TAG_OPTION_ID, option.getId());
                        btns.add(radio);

                        // Preselects the first stored option with a matching id and records it. If
                        // that option has nested groups, they are loaded in the background;
                        // otherwise the nested container is emptied. The loop then stops.
                        for (OrderItemOption item1 : orderItem.getOrderItemOptions()) {
                            if (!option.getId().equals(item1.getOption().getId())) continue;
                            radio.setChecked(true);
                            radio.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((R.color.orange))));
                            ((ViewGroup) radio.getParent().getParent()).setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail));

                            OrderItemOption orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(optionGroup);
                            arrOrderItemOptions.add(orderItemOption);

                            if (option.getHasOptionGroups()) {
                                findOptionById(option.getId(), optionGroup, i, true, linear);
                            } else {
                                linears[i].removeAllViews();
                            }
                            break;
                        }

                        linear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                radio.performClick();
                            }
                        });

                        // Walks every radio of the group. The clicked one is checked, its option
                        // is added, and the group's reminder is removed because the single choice
                        // is now made. Each other radio is unchecked, and its nested reminders,
                        // its nested selections and its own top-level selection are removed using
                        // the option id stored in its tag.
                        radio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                for (int n = 0; n < btns.size(); n++) {
                                    RadioButton rdb = (RadioButton) btns.toArray()[n];
                                    OrderItemOption orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(option);
                                    orderItemOption.setParentOptionGroup(optionGroup);

                                    if (rdb.getId() == view.getId()) {
                                        rdb.setChecked(true);
                                        if (!arrOrderItemOptions.contains(orderItemOption)) {
                                            arrOrderItemOptions.add(orderItemOption);
                                        }
                                        removeOptionGroupMessageById(optionGroup.getId());
                                    } else {
                                        rdb.setChecked(false);
                                        int parentId = (int) rdb.getTag(AddItemDialog.TAG_OPTION_ID);
                                        removeOptionGroupMessageByParentId(parentId);

                                        List<OrderItemOption> itemOptions = new ArrayList<>();
                                        for (OrderItemOption item1 : arrOrderItemOptions2) {
                                            if (item1.getParentOption().getId() == parentId) {
                                                itemOptions.add(item1);
                                            }
                                        }
                                        for (OrderItemOption item : itemOptions) {
                                            arrOrderItemOptions2.remove(item);
                                        }
                                        // remove the previously selected option of this group
                                        itemOptions.clear();
                                        for (OrderItemOption item : arrOrderItemOptions) {
                                            if (item.getOption().getId() == parentId) {
                                                itemOptions.add(item);
                                            }
                                        }
                                        for (OrderItemOption item : itemOptions) {
                                            arrOrderItemOptions.remove(item);
                                        }
                                    }
                                    rdb.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((rdb.isChecked() ? R.color.orange : R.color.grey))));
                                    ((ViewGroup) rdb.getParent().getParent()).setBackgroundColor(ContextCompat.getColor(activity, rdb.isChecked() ? R.color.backgroundClickBurgerDetail : R.color.white));
                                }

                                // After the group's selection is updated, nested groups of the
                                // chosen option are loaded, or the nested container is cleared
                                // when it has none.
                                if (option.getHasOptionGroups()) {
                                    findOptionById(option.getId(), optionGroup, finalI, true, linear);
                                } else {
                                    linears[finalI].removeAllViews();
                                }

                                setPriceTotal();
                            }
                        });

                    } else {
                        if (optionGroup.isActive() && !optionGroup.isArchive() && option.getActive() && !option.getArchive()) {
                            linear.findViewById(R.id.radio).setVisibility(View.GONE);
                            AppCompatCheckBox checkBox = linear.findViewById(R.id.check);
                            checkBox.setId(k);
                            chkboxes.add(checkBox);

                            // Preselects every stored option with the same id. One that has nested
                            // groups starts their background load without clearing first.
                            for (OrderItemOption item1 : orderItem.getOrderItemOptions()) {
                                if (!option.getId().equals(item1.getOption().getId())) continue;
                                OrderItemOption orderItemOption = new OrderItemOption();
                                orderItemOption.setOption(option);
                                orderItemOption.setParentOptionGroup(optionGroup);
                                checkBox.setChecked(true);
                                checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((R.color.orange))));
                                linear.setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail));
                                if (!arrOrderItemOptions.contains(orderItemOption)) {
                                    arrOrderItemOptions.add(orderItemOption);
                                }
                                if (option.getHasOptionGroups()) {
                                    findOptionById(option.getId(), optionGroup, i, false, linear);
                                }
                            }

                            linear.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    checkBox.performClick();
                                }
                            });

                            // Applies the same maxChoice locking as the nested checkboxes. When
                            // checked, an option with nested groups starts their load; one without
                            // nested groups is added to arrOrderItemOptions.
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int count = 0;

                                    for (CheckBox checkBox : chkboxes) {
                                        count += checkBox.isChecked() ? 1 : 0;
                                    }

                                    for (CheckBox checkBox : chkboxes) {
                                        View productOption = (View) checkBox.getParent().getParent().getParent();
                                        if (count >= maxChoice) {
                                            checkBox.setEnabled(checkBox.isChecked());
                                        } else {
                                            checkBox.setEnabled(true);
                                        }

                                        productOption.setClickable(checkBox.isEnabled());
                                        productOption.setEnabled(checkBox.isEnabled());
                                        productOption.setAlpha(checkBox.isEnabled() ? 1.0f : .5f);
                                    }

                                    OrderItemOption orderItemOption = new OrderItemOption();
                                    orderItemOption.setOption(option);
                                    orderItemOption.setParentOptionGroup(optionGroup);
                                    if (checkBox.isChecked()) {
                                        checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((R.color.orange))));
                                        linear.setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundClickBurgerDetail));

                                        if (option.getHasOptionGroups()) {
                                            findOptionById(option.getId(), optionGroup, finalI, false, linear);
                                        } else if (!arrOrderItemOptions.contains(orderItemOption)) {
                                            arrOrderItemOptions.add(orderItemOption);
                                        }
                                    } else {
                                        checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor((R.color.grey))));
                                        linear.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

                                        // Unchecking removes the option and every nested selection
                                        // whose parent option id equals this option's id. Null
                                        // options or parents are skipped by the guard.
                                        arrOrderItemOptions.remove(orderItemOption);

                                        List<OrderItemOption> newList = new ArrayList<>(arrOrderItemOptions2);
                                        for (int d = 0; d < newList.size(); d++) {
                                            OrderItemOption item1 = newList.get(d);
                                            if (item1.getOption() != null
                                                    && item1.getParentOption() != null
                                                    && item1.getParentOption().getId().equals(orderItemOption.getOption().getId())) {
                                                arrOrderItemOptions2.remove(item1);
                                            }
                                        }
                                    }
                                    setPriceTotal();
                                }
                            });

                            // Same flip-and-click step as for nested checkboxes, applying the
                            // max-choice locking and price to the preselected state.
                            if (k == options.size() - 1) {
                                checkBox.setChecked(!checkBox.isChecked());
                                checkBox.performClick();
                            }
                        } else {
                            linear.findViewById(R.id.check).setVisibility(View.GONE);
                            linear.findViewById(R.id.radio).setVisibility(View.GONE);
                            linear.findViewById(R.id.tv_price).setVisibility(View.GONE);
                            linear.findViewById(R.id.tv_sold).setVisibility(View.VISIBLE);
                            linear.setAlpha(.5f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the row's progress bar and looks up the option by id in the background. The callback
     * returns early if the fragment is no longer added, since the views may be gone. A null result
     * or missing group list gives an error toast. Otherwise any nested groups are drawn into
     * linears[index]. getlinearChild2 clears that container first, so for checkbox groups only the
     * most recently loaded option's nested groups stay on screen.
     */
    private void findOptionById(int optionID, OptionGroup parentOptionGroup, int index, boolean isRadio, ViewGroup container) {
        container.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        new AddItemDialog.FindOptionByIDTask(new AddItemDialog.TaskListener<Option>() {
            @Override
            public void onResult(Option option) {
                if (!isAdded()) return;
                container.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                if (option == null || option.getOptionGroups() == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    return;
                }
                if (isRadio) {
                    linears[index].removeAllViews();
                }
                if (option.getOptionGroups().size() > 0) {
                    lnContainer2.removeAllViews();
                    getlinearChild2(option, parentOptionGroup, index, optionID);
                }
            }
        }).execute(optionID);
    }

    /**
     * Binds the views, sets the update wording on the title and button, and routes back, minus,
     * plus, basket, add and preview clicks to onClick. It also copies quantity and instructions
     * from the item being edited.
     */
    private void init(final View view) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(activity.getResources().getString(R.string.update_cart));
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
        CardView btnAdd = view.findViewById(R.id.btn_add_to_cart);
        tvPrice = btnAdd.findViewById(R.id.tv_price);
        scrollView = view.findViewById(R.id.scroll_view);

        final View btnBack = view.findViewById(R.id.img_back);
        btnBack.setOnClickListener(this);
        view.findViewById(R.id.img_minus).setOnClickListener(this);
        view.findViewById(R.id.img_plus).setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        imgPreview.setOnClickListener(this);

        // The chat button starts hidden; if shown, its click opens the chat messaging screen on
        // the host activity.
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

        quantity = orderItem.getQuantity();
        tvQuantity.setText(quantity + "");
        edtInstructions.setText(orderItem.getInstructions());
        ((TextView) btnAdd.findViewById(R.id.adb_button_add)).setText(activity.getResources().getString(R.string.update_cart));
    }

    @Override
    public void onClick(View view) {
        // The back button is matched by id; the basket strip and preview image are matched by
        // reference to the bound fields.
        if (view.getId() == R.id.img_back) dismiss();
        else if (view == lnBasket) {
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        } else if (view == imgPreview) {
            new AddItemImageDialog(product.getProductPhotoUrl()).show(getChildFragmentManager(), "product_image");
        } else if (view.getId() == R.id.img_minus || view.getId() == R.id.img_plus) {
            // Plus adds 1 and minus subtracts 1, then the value is clamped. Minus at 1 gives 0,
            // which becomes 1 again.
            quantity += view.getId() == R.id.img_plus ? 1 : -1;
            quantity = Math.max(1, quantity);
            tvQuantity.setText(String.valueOf(quantity));
            setPriceTotal();
        } else if (view.getId() == R.id.btn_add_to_cart) onAddToCart();
    }

    private void onAddToCart() {
        // Snapshots both selection lists before counting.
        OrderItemOption[] listOne = arrOrderItemOptions.toArray(new OrderItemOption[0]);
        OrderItemOption[] listTwo = arrOrderItemOptions2.toArray(new OrderItemOption[0]);

        AddItemDialog.OptionMessage activeMsg = null;
        int topScrollY = Integer.MAX_VALUE;
        View scrollToView = null;
        // For each reminder, counts the top-level choices in its group and the nested choices with
        // both its group id and its parent id. A count below the group minimum makes it a
        // candidate. Among candidates, the header highest in the scroll content wins: unmet groups
        // at y 300 and 120 give 120.
        for (AddItemDialog.OptionMessage msg : optionGroupMessages) {
            int optionGroupId = msg.id;
            int parentId = msg.parentId;
            int count = 0;
            for (OrderItemOption item : listOne) {
                if (item != null && item.getOption() != null) {
                    Option opt = item.getOption();
                    Timber.d("Option1 id: %s parentId: %s name:%s",
                            opt.getId(),
                            opt.getOptionGroupId(),
                            opt.getName());
                    if (opt.getOptionGroupId() == optionGroupId) {
                        count++;
                    }
                }
            }
            for (OrderItemOption item : listTwo) {
                Option opt = item.getOption();
                Timber.d("Option2 id: %s parentId: %s name:%s",
                        opt.getId(),
                        opt.getOptionGroupId(),
                        opt.getName() + " " + item.getParentOption().getId());
                if (item.getParentOption().getId() == parentId &&
                        opt.getOptionGroupId() == optionGroupId) {
                    count++;
                }
            }
            if (count < msg.min) {
                Timber.d("Message id: %s parentId: %s msg: %s", optionGroupId, msg.parentId, msg.message);
                View targetView = lnContainer.findViewById(msg.headerId);
                // Returns -1 for a missing header; the null check on the next line skips that
                // case.
                int y = getScrollViewChildTop(targetView);
                if (targetView != null && y < topScrollY) {
                    topScrollY = y;
                    activeMsg = msg;
                    scrollToView = targetView;
                }
            }
        }
        // Blocks saving only when options were built and an unmet group's header was found. It
        // then scrolls there and shows that group's reminder.
        if (hasOptions && scrollToView != null) {
            scrollAndWarn(scrollToView);
            Toast.makeText(activity, activeMsg.message, Toast.LENGTH_SHORT).show();
        } else {
            checkBranchOpen(activity.branch);
        }
    }

    /**
     * Scrolls the header to the top of the scroll view and flashes its title_container between
     * white and a half-transparent warning color.
     */
    private void scrollAndWarn(View view) {
        int scrollTo = getScrollViewChildTop(view);
        scrollView.smoothScrollTo(0, scrollTo);
        final int whiteColor = ContextCompat.getColor(activity, R.color.white);
        final int warningColor = ContextCompat.getColor(activity, R.color.orange);
        // Keeps the warning color's RGB and forces alpha 0x7F, so 0xAARRGGBB becomes 0x7FRRGGBB.
        int baseColor = (warningColor & 0x00FF_FFFF) | 0x7F00_0000;
        ValueAnimator colorAnimation = ValueAnimator.ofArgb(whiteColor, baseColor, whiteColor);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                View container = view.findViewById(R.id.title_container);
                container.setBackgroundColor(value);
            }
        });
        colorAnimation.setDuration(800);
        // One repeat makes two 800 ms white-to-warning-to-white cycles, 1.6 seconds in total.
        colorAnimation.setRepeatCount(1);
        colorAnimation.start();
    }

    /**
     * Returns the view's top offset inside the ScrollView's content by adding getTop of the view
     * and each ancestor until the direct child of the ScrollView. A header at 40 inside a
     * container at 200 gives 240. The view must have a ScrollView ancestor, because the loop only
     * stops there.
     */
    private int getScrollViewChildTop (View scrollViewChild) {
        if (scrollViewChild == null) return -1;

        int scrollViewChildTop = scrollViewChild.getTop();
        ViewParent parent;

        while (!((parent = scrollViewChild.getParent()) instanceof ScrollView)) {
            scrollViewChild = (View) parent;
            scrollViewChildTop += scrollViewChild.getTop();
        }

        return scrollViewChildTop;
    }

    /**
     * OPEN or PREORDER status saves the line. CLOSE shows the closed message, and any other status
     * shows the offline message.
     */
    private void checkBranchOpen(final Branch branch) {
        boolean isOpen = Util.checkBranchStatus(branch, "OPEN");
        boolean isPreOrder = Util.checkBranchStatus(branch, "PREORDER");
        boolean isClose = Util.checkBranchStatus(branch, "CLOSE");
        if (isOpen || isPreOrder) addBasket();
        else {
            if (isClose)
                Toast.makeText(activity, getResources().getString(R.string.location_is_closed), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, getResources().getString(R.string.location_is_offline), Toast.LENGTH_SHORT).show();
        }
    }

    private void setPriceTotal() {
        BigDecimal value = totalPrice();
        // The button text is cleared only when the total's string form is exactly "0.00".
        // Otherwise it shows the formatted amount inside the update-cart price template.
        if (!value.toString().equals("0.00")) {
            String price = Util.convertStringCurrencyFomatter(activity, activity.company, value);
            String str = activity.getResources().getString(R.string.add_update_cart_price);
            tvPrice.setText(String.format(str, price));
        } else {
            tvPrice.setText("");
        }
    }

    /**
     * Prices a temporary OrderItem so the item being edited is untouched. The product price times
     * quantity is added to each selected option's price times quantity. A 5.00 product, quantity
     * 2, with options 1.00 and 0.50 gives 10 + 2 + 1 = 13.0. The sum uses doubles before
     * conversion.
     */
    private BigDecimal totalPrice() {
        double value = 0.;

        OrderItem orderItem = new OrderItem();
        orderItem.setProduct(product);
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);

        Collection<OrderItemOption> optionList = new LinkedList<>();
        for (OrderItemOption o : arrOrderItemOptions) {
            if (o != null && o.getOption() != null) {
                optionList.add(o);
            }
        }
        // Nested selections are appended without the null filter applied to the top-level ones.
        optionList.addAll(arrOrderItemOptions2);

        // Pairwise swap sort that orders entries by their parent group id, ascending. It relies on
        // optionList being a LinkedList for the List cast and on every entry having a parent
        // group.
        for (int i = 0; i < optionList.size(); ++i)
            for (int j = i + 1; j <= optionList.size() - 1; ++j) {
                OrderItemOption o1 = (OrderItemOption) optionList.toArray()[i];
                OrderItemOption o2 = (OrderItemOption) optionList.toArray()[j];
                if (o1.getParentOptionGroup().getId() > o2.getParentOptionGroup().getId())
                    Collections.swap((List<?>) optionList, i, j);
            }

        orderItem.setOrderItemOptions(optionList);

        value += orderItem.getProduct().getPrice().doubleValue() * orderItem.getQuantity();
        for (int i = 0; i < orderItem.getOrderItemOptions().size(); i++) {
            OrderItemOption item = (OrderItemOption) orderItem.getOrderItemOptions().toArray()[i];
            // An entry without an option adds the product price times quantity instead of an
            // option price.
            double optionPrice = item.getOption() != null
                    ? item.getOption().getPrice().doubleValue()
                    * orderItem.getQuantity()
                    : orderItem.getProduct().getPrice().doubleValue()
                    * orderItem.getQuantity();
            value += optionPrice;
        }
        return BigDecimal.valueOf(value);
    }

    private void addBasket() {
        // Writes the edits into the same OrderItem instance that was passed in, rather than
        // creating a new one, and clears forWho.
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);
        orderItem.setOrderItemOptions(createOrderItemOptions(orderItem));

        // The activity replaces the cart line at position. The listener is then told the basket
        // changed before the dialog closes.
        activity.updateBasket(orderItem, position);
        AddItemListener.getIntance().setBasket();
        dismiss();
    }

    /**
     * Merges both selection lists, skipping top-level entries without an option, and applies the
     * same parent-group ordering as totalPrice. It then sets quantity 1 and the product price as
     * purchase subtotal on each entry. These are the same objects held in the selection lists, not
     * copies.
     */
    private Collection<OrderItemOption> createOrderItemOptions(OrderItem orderItem) {
        Collection<OrderItemOption> orderItemOptions = new LinkedList<>();
        Collection<OrderItemOption> optionList = new LinkedList<>();

        for (OrderItemOption o : arrOrderItemOptions) {
            if (o != null && o.getOption() != null) {
                optionList.add(o);
            }
        }

        optionList.addAll(arrOrderItemOptions2);

        for (int i = 0; i < optionList.size(); ++i)
            for (int j = i + 1; j <= optionList.size() - 1; ++j) {
                OrderItemOption o1 = (OrderItemOption) optionList.toArray()[i];
                OrderItemOption o2 = (OrderItemOption) optionList.toArray()[j];
                if (o1.getParentOptionGroup().getId() > o2.getParentOptionGroup().getId())
                    Collections.swap((List<?>) optionList, i, j);
            }

        for (int i = 0; i < optionList.size(); i++) {
            OrderItemOption item = (OrderItemOption) optionList.toArray()[i];
            item.setQuantity(1);
            item.setPurchaseSubTotal(orderItem.getProduct().getPrice());
            orderItemOptions.add(item);
        }
        return orderItemOptions;
    }

}
