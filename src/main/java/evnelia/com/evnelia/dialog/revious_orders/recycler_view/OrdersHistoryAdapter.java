/*
 * Shows order history in a `RecyclerView` whose single list of `OrderStatusItem` mixes status
 * header rows and order rows. The constructor scans the list once and sorts each item by its
 * `orderStatus` string into three lists, whose sizes later feed the header counts.
 * `getItemViewType` picks type 1 (header) for ids -3, -2 and -1 and type 2 otherwise, and
 * `onBindViewHolder` binds a holder of the matching class over the existing item view. Tapping an
 * order row sends Pending orders to `onItemClickPending` and every other status to
 * `onItemClickAny`.
 */
package evnelia.com.evnelia.dialog.revious_orders.recycler_view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CustomerOrder;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;

public class OrdersHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnItemClickListener {
        void onItemClickAny(OrderStatusItem item);

        void onItemClickPending(OrderStatusItem item);
    }

    /**
     * The constant names, as returned by `toString`, are what `orderStatus` strings are compared
     * against, so matches are exact and case-sensitive: "Pending", "Accepted", "Canceled".
     */
    public enum OrderStatus {
        Pending,
        Accepted,
        Canceled
    }

    /**
     * Only the sizes of these lists are read. Each one holds the status string of every matching
     * item, header rows included.
     */
    private final ArrayList<String> listPending = new ArrayList<>();
    private final ArrayList<String> listAccepted = new ArrayList<>();
    private final ArrayList<String> listCanceled = new ArrayList<>();

    private ArrayList<OrderStatusItem> list = new ArrayList<>();
    private OnItemClickListener clickListener;

    public OrdersHistoryAdapter(ArrayList<OrderStatusItem> list, OnItemClickListener clickListener) {
        this.list = list;
        this.clickListener = clickListener;
        // The counts are taken only here, so items added to or removed from the list afterwards do
        // not change the header numbers.
        getCountItemStatus();
    }

    public OrdersHistoryAdapter(Activity context, Collection<CustomerOrder> customerOrders, Collection<Branch> branches, Company company) {
    }
/**
 * An item whose status matches none of the three names is counted nowhere, and an item with a null
 * `orderStatus` throws a `NullPointerException` here.
 */
private  void  getCountItemStatus(){
        for (OrderStatusItem orderStatusItem : list){
            if (orderStatusItem.orderStatus.equals(OrderStatus.Pending.toString())){
                listPending.add(orderStatusItem.orderStatus);
            }else if (orderStatusItem.orderStatus.equals(OrderStatus.Accepted.toString())){
                listAccepted.add(orderStatusItem.orderStatus);
            }else if (orderStatusItem.orderStatus.equals(OrderStatus.Canceled.toString())){
                listCanceled.add(orderStatusItem.orderStatus);
            }


        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {   //layout ONE
            return new OrdersItemStatusViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_orders_status, parent, false));
        } else {              //layout TWO
            return new OrdersItemDataViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_orders_data, parent, false), clickListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {

            // A new holder is wrapped around the recycled item view, so its `findViewById` lookups
            // run again on every bind instead of reusing `holder`.
            OrdersItemStatusViewHolder vh0 = new OrdersItemStatusViewHolder(holder.itemView);

            vh0.bind(list.get(position), listPending, listAccepted, listCanceled);

        }else {
            OrdersItemDataViewHolder vh1 = new OrdersItemDataViewHolder(holder.itemView, clickListener);

            vh1.bind(list.get(position));

        }
    }


    @Override
    public int getItemViewType(int position) {
        // For example, id -2 gives type 1 and a header layout, while id 5 gives type 2 and an
        // order row.
        if (list.get(position).id == -3 || list.get(position).id == -2 || list.get(position).id == -1) {
            return 1;
        }
        return 2 ;
    }


    @Override
    public int getItemCount() {
        return list.size();
    }


    static class OrdersItemStatusViewHolder extends RecyclerView.ViewHolder {
        private final TextView orders_tittle_status;
        private int count = 0 ;
        private String ordersStatusCount = "";

        public OrdersItemStatusViewHolder(View itemView) {
            super(itemView);
            this.orders_tittle_status = itemView.findViewById(R.id.orders_tittle_status);

        }

        public void bind(OrderStatusItem item, ArrayList<String> listPending, ArrayList<String> listAccepted, ArrayList<String> listCanceled) {
            if (OrderStatus.Pending.toString().equals(item.orderStatus)){
                // One is subtracted because the header row carries the same status and was counted
                // too. A Pending header plus three Pending orders gives a size of 4, and the text
                // shows "Pending3".
                count = listPending.size() - 1 ;
                ordersStatusCount = item.orderStatus+count;
                orders_tittle_status.setText(ordersStatusCount);
            } else if (OrderStatus.Accepted.toString().equals(item.orderStatus)){
                count = listAccepted.size() - 1 ;
                ordersStatusCount = item.orderStatus+count;
                orders_tittle_status.setText(ordersStatusCount);
            } else {
                count = listCanceled.size() - 1 ;
                ordersStatusCount = item.orderStatus+count;
                orders_tittle_status.setText(ordersStatusCount);
            }
        }
    }

    static class OrdersItemDataViewHolder extends RecyclerView.ViewHolder {
        private final TextView orders_item_tittle;

        private final TextView orders_item_price;
        private final TextView orders_item_status_order;
        private final TextView orders_item_status_payment;
        private final TextView orders_item_date;
        private final ImageView orders_item_image;
        private final OnItemClickListener clickListener;

        public OrdersItemDataViewHolder(View itemView, OnItemClickListener clickListener) {
            super(itemView);
            this.orders_item_status_order = itemView.findViewById(R.id.orders_item_status_order);
            this.orders_item_image = itemView.findViewById(R.id.orders_item_image);
            this.orders_item_tittle = itemView.findViewById(R.id.orders_item_tittle);
            this.orders_item_price = itemView.findViewById(R.id.orders_item_price);
            this.orders_item_status_payment = itemView.findViewById(R.id.orders_item_status_payment);
            this.orders_item_date = itemView.findViewById(R.id.orders_item_date);
            this.clickListener = clickListener;
        }

        public void bind(OrderStatusItem item) {
            int image = item.image;

           // Only Accepted and Canceled set a color. Any other status keeps whatever color the
           // view already has, which may come from an item bound to it earlier.
           if (item.orderStatus.equals(OrderStatus.Accepted.toString())) {
                // This color comes from the `R` class of a different package than the other
                // resources.
                orders_item_status_order.setTextColor(ContextCompat.getColor(itemView.getContext(), com.fenretia.R.color.colorPrimary));

            } else if (item.orderStatus.equals(OrderStatus.Canceled.toString())) {
              orders_item_status_order.setTextColor( ContextCompat.getColor(itemView.getContext(), R.color.red));
            }


            orders_item_tittle.setText(item.title);
            orders_item_price.setText(item.price);
            orders_item_status_order.setText(item.orderStatus);
            orders_item_status_payment.setText(item.paymentStatus);
            orders_item_date.setText(item.data);
            // The click listener is set again on each bind and captures this item, so a reused
            // view reports the item it currently shows.
            itemView.setOnClickListener(v -> {
                // With a null listener, taps are ignored.
                if (clickListener == null) return;
                if (OrderStatus.Pending.toString().equals(item.orderStatus)) {
                    clickListener.onItemClickPending(item);
                } else {
                    clickListener.onItemClickAny(item);
                }
            });
        }
    }
}
