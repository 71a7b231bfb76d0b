/*
 * Lists business categories in a RecyclerView, one row per category, showing a localized name and
 * an icon loaded by Picasso, and passes row taps to a listener supplied by the caller.
 * onCreateViewHolder picks one of two row layouts from the string MainActivity.value() returns.
 * onBindViewHolder and the holder's onClick both find the category by turning the collection into
 * an array and indexing it by adapter position, so the collection's iteration order is the
 * on-screen order. The constructor stores the caller's collection reference, so later changes to
 * it show only after the caller notifies the adapter.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.BusinessCategory;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;

public class BusinessCategoryAdapter extends RecyclerView.Adapter<BusinessCategoryAdapter.MyViewHolder> {

    private Context context;
    /**
     * Positions index into toArray() of this collection; null is accepted and gives an empty list
     * because getItemCount returns 0, so onBindViewHolder is never asked for a row.
     */
    private Collection<BusinessCategory> businessCategories;
    private MainActivity mainActivity;
    /**
     * Given to every view holder when it is created and called with the tapped category; onClick
     * calls it with no null check, so it must be non-null whenever rows can be tapped.
     */
    private RecyclerViewClickListener mListener;

    public BusinessCategoryAdapter(Context context, Collection<BusinessCategory> businessCategories, RecyclerViewClickListener listener) {
        this.context = context;
        this.businessCategories = businessCategories;
        mListener = listener;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // The layout is chosen each time a holder is created, so holders already built keep their
        // layout if the value later changes. value() must not return null here. Both layouts need
        // views with ids tv_name and img_category, because MyViewHolder looks up those two ids.
        if (!MainActivity.value().equals("2_column_grid")) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_category, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_igo_delivery, parent, false);
        }
        return new MyViewHolder(itemView, mListener);
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // toArray() builds a new array of the whole collection on every bind, so each row costs
        // O(n); position must be below size(), which RecyclerView keeps true while getItemCount
        // matches the collection.
        BusinessCategory businessCategory = (BusinessCategory) businessCategories.toArray()[position];

        // Known English names map to string resources so the label follows the device language.
        // For example, "Pet Supplies" shows R.string.pet_supplies. Matching is exact and
        // case-sensitive, so "takeaway" or "Sushi" falls through to the final else. A null name
        // also falls through, because a literal's equals(null) is false.
        if ("Takeaway".equals(businessCategory.getName())) {
            String takeaway = holder.itemView.getContext().getResources().getString(R.string.takeaway);
            holder.itemName.setText(takeaway);
        } else if ("Shopping".equals(businessCategory.getName())) {
            String shopping = holder.itemView.getContext().getResources().getString(R.string.shopping);
            holder.itemName.setText(shopping);
        } else if ("Pharmacy".equals(businessCategory.getName())) {
            String pharmacy = holder.itemView.getContext().getResources().getString(R.string.pharmacy);
            holder.itemName.setText(pharmacy);
        } else if ("Bakery".equals(businessCategory.getName())) {
            String bakery = holder.itemView.getContext().getResources().getString(R.string.bakery);
            holder.itemName.setText(bakery);
        } else if ("Drinks".equals(businessCategory.getName())) {
            String drinks = holder.itemView.getContext().getResources().getString(R.string.drinks);
            holder.itemName.setText(drinks);
        } else if ("Markets".equals(businessCategory.getName())) {
            String markets = holder.itemView.getContext().getResources().getString(R.string.markets);
            holder.itemName.setText(markets);
        } else if ("Groceries".equals(businessCategory.getName())) {
            String groceries = holder.itemView.getContext().getResources().getString(R.string.groceries);
            holder.itemName.setText(groceries);
        } else if ("Convenience".equals(businessCategory.getName())) {
            String convenience = holder.itemView.getContext().getResources().getString(R.string.convenience);
            holder.itemName.setText(convenience);
        } else if ("Restaurants".equals(businessCategory.getName())) {
            String restaurants = holder.itemView.getContext().getResources().getString(R.string.restaurants);
            holder.itemName.setText(restaurants);
        } else if ("Water".equals(businessCategory.getName())) {
            String water = holder.itemView.getContext().getResources().getString(R.string.water);
            holder.itemName.setText(water);
        } else if ("Pet Supplies".equals(businessCategory.getName())) {
            String pet_supplies = holder.itemView.getContext().getResources().getString(R.string.pet_supplies);
            holder.itemName.setText(pet_supplies);
        } else if ("Office Supplies".equals(businessCategory.getName())) {
            String office_supplies = holder.itemView.getContext().getResources().getString(R.string.office_supplies);
            holder.itemName.setText(office_supplies);
        } else if ("Electronics".equals(businessCategory.getName())) {
            String electronics = holder.itemView.getContext().getResources().getString(R.string.electronics);
            holder.itemName.setText(electronics);
        } else if ("Flowers".equals(businessCategory.getName())) {
            String flowers = holder.itemView.getContext().getResources().getString(R.string.flowers);
            holder.itemName.setText(flowers);
        } else if ("Auto Spare Parts".equals(businessCategory.getName())) {
            String auto_spare_parts = holder.itemView.getContext().getResources().getString(R.string.auto_spare_parts);
            holder.itemName.setText(auto_spare_parts);
        } else if ("Cannabis".equals(businessCategory.getName())) {
            String cannabis = holder.itemView.getContext().getResources().getString(R.string.cannabis);
            holder.itemName.setText(cannabis);
        } else if ("Baby".equals(businessCategory.getName())) {
            String baby = holder.itemView.getContext().getResources().getString(R.string.baby);
            holder.itemName.setText(baby);
        } else if ("Italian".equals(businessCategory.getName())) {
            String italian = holder.itemView.getContext().getResources().getString(R.string.italian);
            holder.itemName.setText(italian);
        } else if ("Angolan".equals(businessCategory.getName())) {
            String angolan = holder.itemView.getContext().getResources().getString(R.string.angolan);
            holder.itemName.setText(angolan);
        } else if ("Asian".equals(businessCategory.getName())) {
            String asian = holder.itemView.getContext().getResources().getString(R.string.asian);
            holder.itemName.setText(asian);
        } else if ("Breakfast".equals(businessCategory.getName())) {
            String breakfast = holder.itemView.getContext().getResources().getString(R.string.breakfast);
            holder.itemName.setText(breakfast);
        } else if ("Fast Food".equals(businessCategory.getName())) {
            String fast_food = holder.itemView.getContext().getResources().getString(R.string.fast_food);
            holder.itemName.setText(fast_food);
        } else if ("Steakhouse".equals(businessCategory.getName())) {
            String steakhouse = holder.itemView.getContext().getResources().getString(R.string.steakhouse);
            holder.itemName.setText(steakhouse);
        } else if ("Gourmet".equals(businessCategory.getName())) {
            String gourmet = holder.itemView.getContext().getResources().getString(R.string.gourmet);
            holder.itemName.setText(gourmet);
        } else if ("Portuguese".equals(businessCategory.getName())) {
            String portuguese = holder.itemView.getContext().getResources().getString(R.string.portuguese);
            holder.itemName.setText(portuguese);
        } else if ("Brazilian".equals(businessCategory.getName())) {
            String brazilian = holder.itemView.getContext().getResources().getString(R.string.brazilian);
            holder.itemName.setText(brazilian);
        } else if ("Desserts".equals(businessCategory.getName())) {
            String desserts = holder.itemView.getContext().getResources().getString(R.string.desserts);
            holder.itemName.setText(desserts);
        } else if ("Retail".equals(businessCategory.getName())) {
            String retail = holder.itemView.getContext().getResources().getString(R.string.retail);
            holder.itemName.setText(retail);
        } else {
            // Names with no mapping are shown exactly as they arrive from the model.
            holder.itemName.setText(businessCategory.getName());
        }

        // An icon is requested only for a non-null, non-empty URL; otherwise no request is made
        // and the image view keeps whatever it last displayed.
        if(businessCategory.getIconUrl() !=null && !businessCategory.getIconUrl().isEmpty()){
            if(businessCategory.getIconUrl().length() > 0){
                String[] urlParts = businessCategory.getIconUrl().split("/");
                String finalUrl = urlParts[urlParts.length - 1];
                // The full icon URL is loaded. fit() waits for the view's measured size and
                // resizes to it, centerCrop fills that box, and no_image shows both while loading
                // and if the load fails. Picasso cancels an earlier request aimed at the same
                // reused image view.
                Picasso.get()
                        .load(businessCategory.getIconUrl())
                        .fit()
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .centerCrop()
                        .into(holder.imgCategory);
            }
        }
    }



    @Override
    public int getItemCount() {
        // A null collection counts as zero rows rather than throwing.
        return businessCategories==null?0:businessCategories.size();
    }

    /**
     * An inner, non-static class so that onClick can read the adapter's businessCategories at tap
     * time.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView itemName;
        public AppCompatImageView imgCategory;
        private RecyclerViewClickListener mListener;

        public MyViewHolder(View view, RecyclerViewClickListener listener) {
            super(view);
            mListener = listener;
            itemName = view.findViewById(R.id.tv_name);
            imgCategory = view.findViewById(R.id.img_category);
            // Attach a click listener to the entire row view
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position in the adapter; it is
            // NO_POSITION while the adapter has pending changes that leave the row without a known
            // position, and returning early then keeps the array index in range.
            int position = this.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // This uses the same toArray lookup as onBindViewHolder, so the tapped category
            // matches the one shown, as long as the collection has not changed without a notify.
            BusinessCategory category= (BusinessCategory) businessCategories.toArray()[position];
            mListener.onItemClick(category);
        }
    }

    /**
     * Callback the hosting screen implements to receive the category whose row was tapped.
     */
    public interface RecyclerViewClickListener {
        public void onItemClick(BusinessCategory category);
    }
}
