/*
 * Shows an order's items in a RecyclerView, one item_summary row per OrderItem, taken by position
 * from the collection given to the constructor. onBindViewHolder fills in several things: the
 * quantity, a name chosen by the activity's intLanguage, and the formatted subtotal. It also shows
 * an instruction row only when the instructions are non-empty. Last, it builds an option list in
 * code inside lnContainer, with top-level options prefixed " - " and their child options indented
 * and prefixed " + ". OrderSummaryHolder keeps the row's views so binding does not look them up
 * again.
 */
package evnelia.com.evnelia.dialog.order_summary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class OrderSummaryAdapter extends RecyclerView.Adapter<OrderSummaryAdapter.OrderSummaryHolder> {
    private Context context;
    /**
     * Items are reached by position through getItem, so the collection's iteration order is the
     * display order; a null collection gives an empty list through getItemCount.
     */
    private Collection<OrderItem> orderItems;
    private Company company;
    /**
     * Its intLanguage is read at bind time, so a change there shows on the next rebind.
     */
    private MainActivity activity;

    public OrderSummaryAdapter(Context context, Collection<OrderItem> orderItems, Company company, MainActivity activity) {
        this.context = context;
        this.orderItems = orderItems;
        this.company = company;
        this.activity = activity;
    }
    /**
     * Copies the collection to an array on every call and indexes it; position must be below the
     * size, e.g. position 2 of a three-item collection returns its third element.
     */
    public OrderItem getItem(int position) {
        return (OrderItem) orderItems.toArray()[position];
    }
    @Override
    public OrderSummaryAdapter.OrderSummaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_summary, parent, false);
        return new OrderSummaryHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderSummaryAdapter.OrderSummaryHolder holder, int position) {
        // Empty instructions hide the row with GONE so it takes no space; the else branch is
        // needed because a recycled holder may still show an earlier item's instruction.
        if(getItem(position).getInstructions().length() > 0){
            holder.lnInstruction.setVisibility(View.VISIBLE);
            holder.tvInstruction.setText(""+getItem(position).getInstructions());
        }
        else{
            holder.lnInstruction.setVisibility(View.GONE);
        }
        // The quantity is followed by "X", e.g. quantity 3 shows "3X".
        holder.tvQuantity.setText(""+getItem(position).getQuantity()+"X");
        // For intLanguage 2 or 3 the matching product name is used when it is non-null, otherwise
        // getName; any other value uses getName1.
        if(activity.intLanguage == 2){
            if(getItem(position).getProduct().getName2() != null){
                holder.tvName.setText(""+getItem(position).getProduct().getName2());
            }
            else{
                holder.tvName.setText(""+getItem(position).getProduct().getName());
            }
        }
        else if(activity.intLanguage == 3){
            if(getItem(position).getProduct().getName3() != null){
                holder.tvName.setText(""+getItem(position).getProduct().getName3());
            }
            else{
                holder.tvName.setText(""+getItem(position).getProduct().getName());
            }
        }
        else{
            holder.tvName.setText(""+getItem(position).getProduct().getName1());
        }
        // The subtotal text comes from Util.convertStringCurrencyFomatter with the company, so the
        // currency format follows the company passed in.
        holder.tvPrice.setText(Util.convertStringCurrencyFomatter(context, company, getItem(position).getPurchaseSubTotal()));
        LinearLayout.LayoutParams zoneParamIcon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels: 10 on the left and 5 on top.
        zoneParamIcon.setMargins(10 , 5, 0 , 0);
        LinearLayout linearOptions = new LinearLayout(context);
        linearOptions.setOrientation(LinearLayout.VERTICAL);
        linearOptions.setLayoutParams(zoneParamIcon);
        LinearLayout lnOptions1 = new LinearLayout(context);
        lnOptions1.setOrientation(LinearLayout.VERTICAL);
        lnOptions1.setLayoutParams(zoneParamIcon);
        // Clears options added by an earlier bind of this recycled holder; without it each rebind
        // would stack another option list under the row.
        holder.lnContainer.removeAllViews();
        // Each entry with a non-null option is visited in collection order, and only entries
        // without a parent option get a " - " line of their own.
        for (int i = 0; i < getItem(position).getOrderItemOptions().size(); i++) {
            OrderItemOption op = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[i];
            if(op.getOption() != null) {
                if(op.getParentOption() == null) {
                    LinearLayout.LayoutParams llOptionContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView titleOption = new TextView(context);
                    titleOption.setLayoutParams(llOptionContent);
                    // Uses the same language rule as the product name, but falls back to getName1
                    // when the localized option name is null.
                    if(activity.intLanguage == 2){
                        titleOption.setText(" - " + (op.getOption().getName2() != null ? op.getOption().getName2().toString() : op.getOption().getName1().toString()));
                    }
                    else if(activity.intLanguage == 3){
                        titleOption.setText(" - " + (op.getOption().getName3() != null ? op.getOption().getName3().toString() : op.getOption().getName1().toString()));
                    }
                    else{
                        titleOption.setText(" - " + op.getOption().getName1().toString());
                    }
                    // setTextSize with one argument uses scaled pixels (sp).
                    titleOption.setTextSize(14);
                    titleOption.setTextColor(context.getResources().getColor(R.color.black));
                    linearOptions.addView(titleOption);
                }
                // Child options whose parent is this option
                for (int j = 0; j < getItem(position).getOrderItemOptions().size(); j++) {
                    OrderItemOption o = (OrderItemOption) getItem(position).getOrderItemOptions().toArray()[j];
                    if(o.getOption() != null && o.getParentOption() != null) {
                        // Parent and option ids are matched by their string forms, so a child
                        // appears right after the entry whose option id it names; this inner scan
                        // runs for every entry that has an option, child entries included.
                        if (o.getParentOption().getId().toString().equals(op.getOption().getId().toString())) {
                            LinearLayout.LayoutParams llOptChild = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            TextView titleOptionChild = new TextView(context);
                            titleOptionChild.setLayoutParams(llOptChild);
                            if(activity.intLanguage == 2){
                                titleOptionChild.setText("     + " + (o.getOption().getName2() != null ? o.getOption().getName2().toString() : o.getOption().getName1().toString()));
                            }
                            else if(activity.intLanguage == 3){
                                titleOptionChild.setText("     + " + (o.getOption().getName3() != null ? o.getOption().getName3().toString() : o.getOption().getName1().toString()));
                            }
                            else{
                                titleOptionChild.setText("     + " + o.getOption().getName1().toString());
                            }
                            titleOptionChild.setTextSize(14);
                            titleOptionChild.setTextColor(context.getResources().getColor(R.color.white_dark));
                            linearOptions.addView(titleOptionChild);
                        }
                    }
                }
            }
        }

        // The whole option block is added once per bind, after all its lines have been collected.
        holder.lnContainer.addView(linearOptions);


    }


    @Override
    public int getItemCount() {
        if (this.orderItems == null) {
            return 0;
        } else {
            return this.orderItems.size();
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself.
        return i;
    }

    /**
     * Looks up the six views once per inflated row; the name TextView is the one with id
     * tv_name_option_group.
     */
    static class OrderSummaryHolder extends RecyclerView.ViewHolder{
        private LinearLayout lnInstruction, lnContainer;
        private TextView tvName, tvPrice, tvQuantity, tvInstruction;
        public OrderSummaryHolder(View itemView){
            super(itemView);
            lnInstruction = (LinearLayout) itemView.findViewById(R.id.ln_instruction);
            lnContainer = (LinearLayout) itemView.findViewById(R.id.ln_container);
            tvName = (TextView) itemView.findViewById(R.id.tv_name_option_group);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            tvQuantity = (TextView) itemView.findViewById(R.id.tv_quantity);
            tvInstruction = (TextView) itemView.findViewById(R.id.tv_instruction);
        }
    }
    class ViewHolder {
        TextView tvName, tvPrice, tvQuantity, tvInstruction;
        LinearLayout lnInstruction, lnContainer;
    }
}
