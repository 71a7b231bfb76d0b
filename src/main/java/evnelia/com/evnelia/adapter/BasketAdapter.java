/*
 * RecyclerView adapter for basket order items. Each row shows the item name in the activity's
 * intLanguage, its quantity, subtotal, instructions and option lines. The owner must set
 * basketDialog before binding, because onBindViewHolder reads its isReOrder flag and shoppingCart.
 * Plus, minus and delete clicks change the cart or the item collection, then refresh the basket
 * through the AddItemListener singleton. setData swaps the collection and the delete mode; in
 * delete mode, rows fade to a delete button and lose their click listener.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Fade;
import evnelia.com.evnelia.util.Util;

public class BasketAdapter extends RecyclerView.Adapter<BasketAdapter.ItemViewHolder> {

    private final Context context;
    private final Company company;
    private final MainActivity activity;
    private OnItemClickListener itemClickListener;
    /**
     * Any Collection; positions follow its iteration order, which is why getItem converts it to an
     * array.
     */
    private Collection<OrderItem> orderItems;
    /**
     * Not set by the constructor; it must be assigned before the first bind, because binding
     * dereferences it.
     */
    public BasketDialog basketDialog;
    private boolean isDelete;

    public BasketAdapter(MainActivity activity, Collection<OrderItem> orderItems, Company company, boolean isDelete) {
        this.context = activity.getBaseContext();
        this.orderItems = orderItems;
        this.company = company;
        this.isDelete = isDelete;
        this.activity = activity;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_basket, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {

        final OrderItem item = getItem(position);

        // An empty instructions string hides the instruction row; a non-empty one shows it with
        // the text.
        if(item.getInstructions().length() > 0){
            holder.lnInstruction.setVisibility(View.VISIBLE);
            holder.tvInstruction.setText(item.getInstructions());
        } else {
            holder.lnInstruction.setVisibility(View.GONE);
        }


        // In reorder mode the quantity controls are hidden and no plus or minus listeners are
        // attached.
        if (!basketDialog.isReOrder) {
            holder.quantityContainer.setVisibility(View.VISIBLE);
            // One listener serves both plus and minus, told apart by view id; any id other than
            // img_plus decrements.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String orderID = item.getOrderItemId();
                    if (view.getId() == R.id.img_plus) {

                        basketDialog.shoppingCart.incrementOrderItem(orderID);
                    } else {

                        basketDialog.shoppingCart.decrementOrderItem(orderID);
                    }

                    AddItemListener.getIntance().setBasket();
                    // Minus stays enabled only while the quantity read from item is above 1; for
                    // example, 2 enables it and 1 disables it.
                    holder.minus.setEnabled(item.getQuantity() > 1);
                }
            };

            holder.minus.setEnabled(item.getQuantity() > 1);
            holder.plus.setOnClickListener(onClickListener);
            holder.minus.setOnClickListener(onClickListener);
        } else {
            holder.quantityContainer.setVisibility(View.GONE);
        }

        // Divider shown on every row but the last; INVISIBLE rather than GONE keeps the space.
        // With 3 items, positions 0 and 1 show it and position 2 hides it.
        holder.itemView.findViewById(R.id.basket_first_line).setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        holder.tvQuantity.setText("" + item.getQuantity());
        // Language 2 or 3 uses getName2 or getName3 when non-empty, otherwise getName; any other
        // language keeps getName1.
        String name = item.getProduct().getName1();
        if(activity.intLanguage == 2) {
            name = item.getProduct().getName2() != null && !item.getProduct().getName2().equals("") ? item.getProduct().getName2(): item.getProduct().getName();
        } else if(activity.intLanguage == 3) {
            name = item.getProduct().getName3() != null && !item.getProduct().getName3().equals("") ? item.getProduct().getName3(): item.getProduct().getName();
        }
        holder.tvName.setText(name);
        holder.tvPrice.setText(Util.convertStringCurrencyFomatter(context, company, item.getPurchaseSubTotal()));

        // Shared by both new containers; the margins are raw pixels, not dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 5, 0, 0);

        LinearLayout mOptionGroupLayout = new LinearLayout(context);
        mOptionGroupLayout.setOrientation(LinearLayout.VERTICAL);
        mOptionGroupLayout.setLayoutParams(layoutParams);

        LinearLayout mOptionLayout = new LinearLayout(context);
        mOptionLayout.setOrientation(LinearLayout.VERTICAL);
        mOptionLayout.setLayoutParams(layoutParams);


        // A recycled holder still has the previous item's option views, so they are cleared before
        // new ones are added.
        holder.lnContainer.removeAllViews();



        // Each option without a parent adds a '-' line. Then every option whose parent id matches
        // it adds an indented '+' line. The inner scan runs over all options, so n options cost
        // n×n checks.
        for (OrderItemOption option : item.getOrderItemOptions()) {
            if (option.getOption() != null) {
                if (option.getParentOption() == null) {
                    mOptionGroupLayout.addView(createTextView(0, option.getOption()));
                }
                for (OrderItemOption childOption : item.getOrderItemOptions()) {
                    if (childOption.getOption() != null) {
                        if (childOption.getParentOption() != null) {
                            if (childOption.getParentOption().getId().equals(option.getOption().getId())) {
                                TextView textView = createTextView(12, childOption.getOption());
                                textView.setTextColor(context.getResources().getColor(R.color.white_dark));
                                mOptionGroupLayout.addView(textView);
                            }
                        }
                    }
                }
            }
        }

        holder.lnContainer.addView(mOptionGroupLayout);
        holder.lnContainer.addView(mOptionLayout);

        // Delete mode: the delete button fades in, the quantity controls fade out to GONE, and the
        // row's click listener and ripple are removed.
        if (isDelete) {
            Fade.in(holder.delete, 300);
            Fade.out(holder.quantityContainer, 300, View.GONE);
            holder.itemView.setOnClickListener(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.itemView.setForeground(null);
            }
        } else {
            Fade.in(holder.quantityContainer, 300);
            Fade.out(holder.delete, 300, View.GONE);
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports the position captured at bind time.
                        itemClickListener.onItemClick(holder.itemView, position);
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    TypedValue value = new TypedValue();

                    // Resolves the theme's borderless selectable background to use as a touch
                    // ripple; View.setForeground exists only from API 23, hence the version check.
                    holder.itemView.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);

                    Drawable drawable = ResourcesCompat.getDrawable(
                            holder.itemView.getResources(),
                            value.resourceId,
                            holder.itemView.getContext().getTheme());

                    // Custom Foreground

                    holder.itemView.setForeground(drawable);
                }
            }
        }
        // Removes the item from the shared collection, passes the collection to AddItemListener
        // and refreshes the basket; the adapter does not notify itself here.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderItems.remove(item);
                AddItemListener.getIntance().deleteItem(orderItems);
                AddItemListener.getIntance().setBasket();
            }
        });
    }

    /**
     * space is a start margin in dp. A space of 0 marks a top-level option with a '-' prefix; any
     * other value marks a child with '+'. For example, space 12 and option Cheese give '+ Cheese'
     * indented 12 dp.
     */
    private TextView createTextView(int space, Option option) {

        TextView tvOption = new TextView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMarginStart(Util.dpAsPixels(context, space));

        tvOption.setLayoutParams(layoutParams);
        // The setTextAppearance overload without a Context exists from API 23; older devices use
        // the one that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tvOption.setTextAppearance(R.style.TextView);

        } else {

            tvOption.setTextAppearance(context, R.style.TextView);
        }


        String optionName = option.getName();
        if(activity.intLanguage == 2) {
            optionName = option.getName2() != null && !option.getName2().equals("") ? option.getName2(): option.getName();
        } else if(activity.intLanguage == 3) {
            optionName = option.getName3() != null && !option.getName3().equals("") ? option.getName3(): option.getName();
        }
        tvOption.setText(String.format("%s %s", space == 0 ? "-" : "+", optionName));
        return tvOption;
    }

    @Override
    public int getItemCount() {
        // A null collection counts as empty.
        return orderItems == null ? 0 : orderItems.size();
    }

    public OrderItem getItem(int position) {
        // Copies the whole collection into an array on every call, so binding n rows costs O(n²).
        // position must be below getItemCount.
        return (OrderItem) orderItems.toArray()[position];
    }

    /**
     * Replaces both the items and the delete mode, then rebinds every row.
     */
    public void setData(Collection<OrderItem> orderItems, boolean isDelete) {
        this.isDelete = isDelete;
        this.orderItems = orderItems;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not search for them
     * again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        LinearLayout lnInstruction;
        LinearLayout lnContainer;
        TextView tvInstruction;
        TextView tvPrice;
        TextView tvQuantity;
        ImageView plus;
        ImageView minus;
        View line;
        ImageView delete;
        RelativeLayout quantityContainer;

        ItemViewHolder(View itemView) {
            super(itemView);
            lnInstruction = itemView.findViewById(R.id.ln_instruction);
            lnContainer = itemView.findViewById(R.id.ln_container);
            delete = itemView.findViewById(R.id.delete);
            tvName = itemView.findViewById(R.id.tv_name_option_group);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvQuantity = itemView.findViewById(R.id.tv_quantity);
            tvInstruction = itemView.findViewById(R.id.tv_instruction);
            line = itemView.findViewById(R.id.basket_first_line);
            plus = itemView.findViewById(R.id.img_plus);
            minus = itemView.findViewById(R.id.img_minus);
            quantityContainer = itemView.findViewById(R.id.quantity_container);
        }
    }
}
