/*
 * Shows cuisine types in a ListView-style BaseAdapter, each row with a localized name and a
 * checkbox. Which rows are ticked is kept as positions in the activity's listPosition. getView
 * copies that into each CuisineType's selected flag before drawing, so listPosition decides what
 * is shown. Tapping a checkbox, or the row, which forwards to the checkbox, toggles the flag,
 * updates listPosition and unticks the "all" checkbox supplied by the caller. Saved positions
 * point at the same cuisines only while the collection keeps its order and contents.
 */
package evnelia.com.evnelia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnenix.core.model.CuisineType;
import com.ordertiger.R;

import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;

public class CuisinesAdapter extends BaseAdapter {

    /**
     * The activity is used to inflate rows and holds listPosition, which outlives recycled rows.
     */
    private MainActivity activity;
    /**
     * Indexed by position through toArray(); null makes getCount return 0.
     */
    private Collection<CuisineType> cuisineTypes;

    /**
     * The "all" checkbox owned by the caller; any single-item toggle unticks it.
     */
    private CheckBox ckAll;

    public CuisinesAdapter(MainActivity activity, Collection<CuisineType> cuisineTypes,
                           CheckBox ckAll){
        this.activity = activity;
        this.cuisineTypes = cuisineTypes;

        this.ckAll = ckAll;
    }

    @Override
    public int getCount() {
        return cuisineTypes==null?0:cuisineTypes.size();
    }

    @Override
    public CuisineType getItem(int position) {
        // Builds a new array from the collection on each call; getView calls this repeatedly in
        // its name chain, copying the collection each time.
        return (CuisineType) cuisineTypes.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay stable if the collection is reordered.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final CuisineType cuisineType= (CuisineType) cuisineTypes.toArray()[position];

        RowViewHolder holder = null;
        // The row and holder are created only when there is no recycled view; otherwise the holder
        // is read back from the view's tag set below.
        if(convertView==null){
             convertView = LayoutInflater.from(activity).inflate(R.layout.item_cuisines, parent, false);

             TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
             // The checkbox id comes from a library's R class, not the app's, so item_cuisines
             // must use that id for the lookup to succeed.
             CheckBox checkBox = (CheckBox) convertView.findViewById(com.hbb20.R.id.checkbox);

             holder = new RowViewHolder();

            holder.checkBox = checkBox;
            holder.tvName = tvName;

            convertView.setTag(holder);
        }else {
            holder = (RowViewHolder) convertView.getTag();
        }

        if(holder!=null){
            // The flag is rewritten from listPosition on every draw. For example, if listPosition
            // holds 2 and 5, only rows 2 and 5 draw as ticked, whatever their flags held before.
            if(activity.listPosition.contains(position)){
                cuisineType.setSelected(true);
            }else {
                cuisineType.setSelected(false);
            }


            // Exact, case-sensitive lookup from English cuisine name to a string resource using
            // the parent's context. For example, "Italian" shows R.string.italian, while an
            // unknown or null name reaches the final else unchanged.
            if ("Takeaway".equals(getItem(position).getName())) {
                String takeaway = parent.getContext().getResources().getString(R.string.takeaway);
                holder.tvName.setText(takeaway);
            } else if ("Shopping".equals(getItem(position).getName())) {
                String shopping = parent.getContext().getResources().getString(R.string.shopping);
                holder.tvName.setText(shopping);
            } else if ("Pharmacy".equals(getItem(position).getName())) {
                String pharmacy = parent.getContext().getResources().getString(R.string.pharmacy);
                holder.tvName.setText(pharmacy);
            } else if ("Bakery".equals(getItem(position).getName())) {
                String bakery = parent.getContext().getResources().getString(R.string.bakery);
                holder.tvName.setText(bakery);
            } else if ("Drinks".equals(getItem(position).getName())) {
                String drinks = parent.getContext().getResources().getString(R.string.drinks);
                holder.tvName.setText(drinks);
            } else if ("Markets".equals(getItem(position).getName())) {
                String markets = parent.getContext().getResources().getString(R.string.markets);
                holder.tvName.setText(markets);
            } else if ("Groceries".equals(getItem(position).getName())) {
                String groceries = parent.getContext().getResources().getString(R.string.groceries);
                holder.tvName.setText(groceries);
            } else if ("Convenience".equals(getItem(position).getName())) {
                String convenience = parent.getContext().getResources().getString(R.string.convenience);
                holder.tvName.setText(convenience);
            } else if ("Restaurants".equals(getItem(position).getName())) {
                String restaurants = parent.getContext().getResources().getString(R.string.restaurants);
                holder.tvName.setText(restaurants);
            } else if ("Water".equals(getItem(position).getName())) {
                String water = parent.getContext().getResources().getString(R.string.water);
                holder.tvName.setText(water);
            } else if ("Pet Supplies".equals(getItem(position).getName())) {
                String pet_supplies = parent.getContext().getResources().getString(R.string.pet_supplies);
                holder.tvName.setText(pet_supplies);
            } else if ("Office Supplies".equals(getItem(position).getName())) {
                String office_supplies = parent.getContext().getResources().getString(R.string.office_supplies);
                holder.tvName.setText(office_supplies);
            } else if ("Electronics".equals(getItem(position).getName())) {
                String electronics = parent.getContext().getResources().getString(R.string.electronics);
                holder.tvName.setText(electronics);
            } else if ("Flowers".equals(getItem(position).getName())) {
                String flowers = parent.getContext().getResources().getString(R.string.flowers);
                holder.tvName.setText(flowers);
            } else if ("Auto Spare Parts".equals(getItem(position).getName())) {
                String auto_spare_parts = parent.getContext().getResources().getString(R.string.auto_spare_parts);
                holder.tvName.setText(auto_spare_parts);
            } else if ("Cannabis".equals(getItem(position).getName())) {
                String cannabis = parent.getContext().getResources().getString(R.string.cannabis);
                holder.tvName.setText(cannabis);
            } else if ("Baby".equals(getItem(position).getName())) {
                String baby = parent.getContext().getResources().getString(R.string.baby);
                holder.tvName.setText(baby);
            } else if ("Italian".equals(getItem(position).getName())) {
                String italian = parent.getContext().getResources().getString(R.string.italian);
                holder.tvName.setText(italian);
            } else if ("Angolan".equals(getItem(position).getName())) {
                String angolan = parent.getContext().getResources().getString(R.string.angolan);
                holder.tvName.setText(angolan);
            } else if ("Asian".equals(getItem(position).getName())) {
                String asian = parent.getContext().getResources().getString(R.string.asian);
                holder.tvName.setText(asian);
            } else if ("Breakfast".equals(getItem(position).getName())) {
                String breakfast = parent.getContext().getResources().getString(R.string.breakfast);
                holder.tvName.setText(breakfast);
            } else if ("Fast Food".equals(getItem(position).getName())) {
                String fast_food = parent.getContext().getResources().getString(R.string.fast_food);
                holder.tvName.setText(fast_food);
            } else if ("Steakhouse".equals(getItem(position).getName())) {
                String steakhouse = parent.getContext().getResources().getString(R.string.steakhouse);
                holder.tvName.setText(steakhouse);
            } else if ("Gourmet".equals(getItem(position).getName())) {
                String gourmet = parent.getContext().getResources().getString(R.string.gourmet);
                holder.tvName.setText(gourmet);
            } else if ("Portuguese".equals(getItem(position).getName())) {
                String portuguese = parent.getContext().getResources().getString(R.string.portuguese);
                holder.tvName.setText(portuguese);
            } else if ("Brazilian".equals(getItem(position).getName())) {
                String brazilian = parent.getContext().getResources().getString(R.string.brazilian);
                holder.tvName.setText(brazilian);
            } else if ("Desserts".equals(getItem(position).getName())) {
                String desserts = parent.getContext().getResources().getString(R.string.desserts);
                holder.tvName.setText(desserts);
            } else if ("Retail".equals(getItem(position).getName())) {
                String retail = parent.getContext().getResources().getString(R.string.retail);
                holder.tvName.setText(retail);
            } else {
                holder.tvName.setText(getItem(position).getName());
            }

            // Selected rows get the orange_light tint and unselected rows the grey one. Both
            // branches set checked from the flag, so a recycled checkbox never keeps the state of
            // its former row.
            if(cuisineType.getSelected()){
                holder.checkBox.setChecked(cuisineType.getSelected());
                holder.checkBox.setButtonTintList(ContextCompat.getColorStateList(convertView.getContext(), R.color.orange_light));
            }else {
                holder.checkBox.setButtonTintList(ContextCompat.getColorStateList(convertView.getContext(),
                        com.fenretia.R.color.grey));
                holder.checkBox.setChecked(cuisineType.getSelected());
            }

            // A new listener is attached on every getView because it captures this call's position
            // and cuisineType; a recycled checkbox must act for the row it now shows.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ckAll.setChecked(false);

                    // v is the checkbox itself, and View.findViewById returns the view itself when
                    // its own id matches, so this yields the same checkbox.
                    CheckBox checkbox = (CheckBox) v.findViewById(com.hbb20.R.id.checkbox);
                    if(checkbox!=null){
                        // The flag and listPosition change only in touch mode; a click outside
                        // touch mode leaves both unchanged.
                        if(checkbox.isInTouchMode()){
                            cuisineType.setSelected(!cuisineType.getSelected());

                            if(cuisineType.getSelected()){
                                // The contains check keeps each position in listPosition at most
                                // once.
                                if(!activity.listPosition.contains(position)){
                                    activity.listPosition.add(position);
                                }
                            }else {
                                // The Integer cast makes this remove the value position rather
                                // than the element at that index. For example, with [0, 3] and
                                // position 3 this leaves [0], where an int argument on a List
                                // would pick index 3 and throw.
                                activity.listPosition.remove((Integer)position);
                            }

                        }
                    }
                }
            });
        }

        // holder is reassigned above, so the anonymous listener below needs this final copy to
        // capture it.
        final RowViewHolder finalHolder = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick on a CheckBox toggles its checked state and runs its click
                // listener, so a row tap behaves like a checkbox tap; ckAll is then unticked
                // again.
                finalHolder.checkBox.performClick();
                ckAll.setChecked(false);
            }
        });

        return convertView;
    }

    /**
     * Caches the two child views in the row's tag so that recycled rows skip findViewById.
     */
    static class RowViewHolder {
        public CheckBox checkBox;
        public TextView tvName;
    }
}
