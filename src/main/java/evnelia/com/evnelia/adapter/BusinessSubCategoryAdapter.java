/*
 * Lists business subcategories in a RecyclerView with the same row behaviour as the category list:
 * a layout chosen from MainActivity.value(), a localized label for known names, and a Picasso
 * icon. Data comes from a List the caller owns. Bind and click both index it by adapter position
 * through toArray(), so list order is display order. A tap hands the matching subcategory to the
 * listener given to the constructor, by way of each view holder.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.BusinessSubCategory;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;

public class BusinessSubCategoryAdapter extends RecyclerView.Adapter<BusinessSubCategoryAdapter.MyViewHolder> {

    private Context context;
    /**
     * Row positions follow this list's order; null is treated as empty by getItemCount. The
     * adapter keeps the caller's reference, so the caller must notify the adapter after changing
     * it.
     */
    private List<BusinessSubCategory> businessSubCategories;
    private MainActivity mainActivity;
    /**
     * Passed to each new view holder, which calls it on every tap without a null check.
     */
    private RecyclerViewClickListener mListener;

    /**
     * Only the list and listener affect behaviour; the listener must be non-null if rows are
     * clickable.
     */
    public BusinessSubCategoryAdapter(Context context, List<BusinessSubCategory> businessSubCategories,
                                      RecyclerViewClickListener listener) {
        this.context = context;
        this.businessSubCategories = businessSubCategories;
        mListener = listener;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Chosen once per holder: "2_column_grid" gives item_igo_delivery, and any other non-null
        // value gives item_business_category. Either layout must provide tv_name and img_category
        // for MyViewHolder.
        if (!MainActivity.value().equals("2_column_grid")) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_category, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_igo_delivery, parent, false);
        }
        return new BusinessSubCategoryAdapter.MyViewHolder(itemView, mListener);
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // toArray() on a List copies it in list order, so this element equals get(position); the
        // copy is repeated on every bind.
        BusinessSubCategory businessSubCategory = (BusinessSubCategory) businessSubCategories.toArray()[position];

        // Exact, case-sensitive match from the model's English name to a string resource. For
        // example, "Fast Food" shows R.string.fast_food, while "fast food" or a null name falls to
        // the final else. This chain checks "Retail" before "Desserts", but since each name
        // matches only one branch, the order does not change the result.
        if ("Takeaway".equals(businessSubCategory.getName())) {
            String takeaway = holder.itemView.getContext().getResources().getString(R.string.takeaway);
            holder.itemName.setText(takeaway);
        } else if ("Shopping".equals(businessSubCategory.getName())) {
            String shopping = holder.itemView.getContext().getResources().getString(R.string.shopping);
            holder.itemName.setText(shopping);
        } else if ("Pharmacy".equals(businessSubCategory.getName())) {
            String pharmacy = holder.itemView.getContext().getResources().getString(R.string.pharmacy);
            holder.itemName.setText(pharmacy);
        } else if ("Bakery".equals(businessSubCategory.getName())) {
            String bakery = holder.itemView.getContext().getResources().getString(R.string.bakery);
            holder.itemName.setText(bakery);
        } else if ("Drinks".equals(businessSubCategory.getName())) {
            String drinks = holder.itemView.getContext().getResources().getString(R.string.drinks);
            holder.itemName.setText(drinks);
        } else if ("Markets".equals(businessSubCategory.getName())) {
            String markets = holder.itemView.getContext().getResources().getString(R.string.markets);
            holder.itemName.setText(markets);
        } else if ("Groceries".equals(businessSubCategory.getName())) {
            String groceries = holder.itemView.getContext().getResources().getString(R.string.groceries);
            holder.itemName.setText(groceries);
        } else if ("Convenience".equals(businessSubCategory.getName())) {
            String convenience = holder.itemView.getContext().getResources().getString(R.string.convenience);
            holder.itemName.setText(convenience);
        } else if ("Restaurants".equals(businessSubCategory.getName())) {
            String restaurants = holder.itemView.getContext().getResources().getString(R.string.restaurants);
            holder.itemName.setText(restaurants);
        } else if ("Water".equals(businessSubCategory.getName())) {
            String water = holder.itemView.getContext().getResources().getString(R.string.water);
            holder.itemName.setText(water);
        } else if ("Pet Supplies".equals(businessSubCategory.getName())) {
            String pet_supplies = holder.itemView.getContext().getResources().getString(R.string.pet_supplies);
            holder.itemName.setText(pet_supplies);
        } else if ("Office Supplies".equals(businessSubCategory.getName())) {
            String office_supplies = holder.itemView.getContext().getResources().getString(R.string.office_supplies);
            holder.itemName.setText(office_supplies);
        } else if ("Electronics".equals(businessSubCategory.getName())) {
            String electronics = holder.itemView.getContext().getResources().getString(R.string.electronics);
            holder.itemName.setText(electronics);
        } else if ("Flowers".equals(businessSubCategory.getName())) {
            String flowers = holder.itemView.getContext().getResources().getString(R.string.flowers);
            holder.itemName.setText(flowers);
        } else if ("Auto Spare Parts".equals(businessSubCategory.getName())) {
            String auto_spare_parts = holder.itemView.getContext().getResources().getString(R.string.auto_spare_parts);
            holder.itemName.setText(auto_spare_parts);
        } else if ("Cannabis".equals(businessSubCategory.getName())) {
            String cannabis = holder.itemView.getContext().getResources().getString(R.string.cannabis);
            holder.itemName.setText(cannabis);
        } else if ("Baby".equals(businessSubCategory.getName())) {
            String baby = holder.itemView.getContext().getResources().getString(R.string.baby);
            holder.itemName.setText(baby);
        } else if ("Italian".equals(businessSubCategory.getName())) {
            String italian = holder.itemView.getContext().getResources().getString(R.string.italian);
            holder.itemName.setText(italian);
        } else if ("Angolan".equals(businessSubCategory.getName())) {
            String angolan = holder.itemView.getContext().getResources().getString(R.string.angolan);
            holder.itemName.setText(angolan);
        } else if ("Asian".equals(businessSubCategory.getName())) {
            String asian = holder.itemView.getContext().getResources().getString(R.string.asian);
            holder.itemName.setText(asian);
        } else if ("Breakfast".equals(businessSubCategory.getName())) {
            String breakfast = holder.itemView.getContext().getResources().getString(R.string.breakfast);
            holder.itemName.setText(breakfast);
        } else if ("Fast Food".equals(businessSubCategory.getName())) {
            String fast_food = holder.itemView.getContext().getResources().getString(R.string.fast_food);
            holder.itemName.setText(fast_food);
        } else if ("Steakhouse".equals(businessSubCategory.getName())) {
            String steakhouse = holder.itemView.getContext().getResources().getString(R.string.steakhouse);
            holder.itemName.setText(steakhouse);
        } else if ("Gourmet".equals(businessSubCategory.getName())) {
            String gourmet = holder.itemView.getContext().getResources().getString(R.string.gourmet);
            holder.itemName.setText(gourmet);
        } else if ("Portuguese".equals(businessSubCategory.getName())) {
            String portuguese = holder.itemView.getContext().getResources().getString(R.string.portuguese);
            holder.itemName.setText(portuguese);
        } else if ("Brazilian".equals(businessSubCategory.getName())) {
            String brazilian = holder.itemView.getContext().getResources().getString(R.string.brazilian);
            holder.itemName.setText(brazilian);
        } else if ("Retail".equals(businessSubCategory.getName())) {
            String retail = holder.itemView.getContext().getResources().getString(R.string.retail);
            holder.itemName.setText(retail);
        } else if ("Desserts".equals(businessSubCategory.getName())) {
            String desserts = holder.itemView.getContext().getResources().getString(R.string.desserts);
            holder.itemName.setText(desserts);
        } else {
            // Any name outside the mapping, including null, is displayed unchanged.
            holder.itemName.setText(businessSubCategory.getName());
        }


        // Icons load only for non-null, non-empty URLs; for other rows the image view is not
        // reset, so it keeps its previous content.
        if(businessSubCategory.getIconUrl() !=null && !businessSubCategory.getIconUrl().isEmpty()){
            if(businessSubCategory.getIconUrl().length() > 0){
                String[] urlParts = businessSubCategory.getIconUrl().split("/");
                String finalUrl = urlParts[urlParts.length - 1];
                // Picasso is given the whole URL. fit() defers decoding until the view has a size,
                // centerCrop fills that size, and no_image is the placeholder and the error image.
                // A new into() on a recycled view replaces its earlier request.
                Picasso.get()
                        .load(businessSubCategory.getIconUrl())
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
        // Null list means no rows, so binding is never reached.
        return businessSubCategories==null?0:businessSubCategories.size();
    }

    /**
     * Non-static inner class: onClick reads businessSubCategories from the enclosing adapter when
     * the tap happens.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView itemName;
        public AppCompatImageView imgCategory;
        private BusinessSubCategoryAdapter.RecyclerViewClickListener mListener;

        /**
         * Each holder keeps its own copy of the listener reference, taken from the adapter when
         * the holder is created.
         */
        public MyViewHolder(View view, BusinessSubCategoryAdapter.RecyclerViewClickListener listener) {
            super(view);
            mListener = listener;
            itemName = view.findViewById(R.id.tv_name);
            imgCategory = view.findViewById(R.id.img_category);
            // Attach a click listener to the entire row view
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The holder's current adapter position indexes a fresh array of the list, matching
            // what onBindViewHolder shows while the list is unchanged; the subcategory is then
            // handed straight to the listener.
            BusinessSubCategory category= (BusinessSubCategory) businessSubCategories.toArray()[this.getAdapterPosition()];
            mListener.onItemClick(category);
        }
    }

    /**
     * Implemented by the screen that hosts the list to react to a tapped subcategory.
     */
    public interface RecyclerViewClickListener {
        public void onItemClick(BusinessSubCategory category);
    }
}
