/*
 * Builds the rows of an expandable list where each group is a category name and its children are a
 * menu description followed by that group's categories. getGroupCount and getChildrenCount size
 * the list from categoryNames and categoryMap, adding one extra child per group for the
 * description row. getChildView picks the row by child position: position 0 reads the menu at the
 * same index in menus, and later positions read categoryMap's collection at childPosition - 1.
 * Text is chosen by comparing the activity's languageCountry with the menu's second and third
 * languages, falling back to the first. The last description view inflated is kept so
 * showMoreDescription can expand or collapse it.
 */
package evnelia.com.evnelia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.cloudinary.Transformation;
import com.cloudinary.Url;
import com.cloudinary.android.MediaManager;
import com.cloudinary.android.ResponsiveUrl;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import evnelia.com.evnelia.activity.MainActivity;

public class ExpandableListStoresAdapter extends BaseExpandableListAdapter {
    private Activity context;
    /**
     * Keyed by the strings in categoryNames; every name needs an entry, otherwise get returns null
     * and getChildrenCount and getChildView fail on it.
     */
    private Map<String, Collection<Category>> categoryMap;
    /**
     * Group order; index i here must line up with the i-th element of menus, because the
     * description row reads menus by the same group position.
     */
    private List<String> categoryNames;
    private Company company;
    private Collection<OrderItem> orderItems;
    private Collection<Menu> menus;
    /**
     * Supplies the language codes compared against languageCountry for every group, not the
     * languages of each group's own menu.
     */
    private Menu menu;
    private MainActivity activity;
    /**
     * Holds the description view from the most recent description row inflated by getChildView;
     * showMoreDescription acts only on this one view.
     */
    private TextView tvDescription;

    public ExpandableListStoresAdapter(Activity context, List<String> categoryNames,
                                       Map<String, Collection<Category>> categoryMap, Company company,
                                       Collection<OrderItem> orderItems, Collection<Menu> menus ,Menu menu, MainActivity activity){
        this.context = context;
        this.categoryMap = categoryMap;
        this.categoryNames = categoryNames;
        this.company = company;
        this.orderItems = orderItems;
        this.menus = menus;
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categoryMap.get(categoryNames.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no state from an
        // earlier row carries over.
        LayoutInflater layoutInflater = context.getLayoutInflater();
        View v;
        if (childPosition != 0){
            v = layoutInflater.inflate(R.layout.item_product, null);
            final ImageView imgProduct = (ImageView) v.findViewById(R.id.img_product);
            ImageView imgDisclosure = (ImageView) v.findViewById(R.id.img_disclosure);
            final TextView tvName = (TextView) v.findViewById(R.id.tv_name);
            TextView tvPrice = (TextView) v.findViewById(R.id.tv_price);
            TextView tvProductDescription = (TextView) v.findViewById(R.id.tv_description);
            TextView tvQuantity = (TextView) v.findViewById(R.id.tv_quantity);

            imgDisclosure.setVisibility(View.VISIBLE);

            // The first child of each group is the menu description, so categories start at index 1
            Category category = (Category) categoryMap.get(categoryNames.get(groupPosition)).toArray()[childPosition - 1];

            String url = category.getCategoryUrl();

            if (url != null){
                if (!url.isEmpty() && url.length() > 0) {
                    // The last path segment of the stored URL becomes the Cloudinary public id,
                    // e.g. "a/b/abc.jpg" gives "abc.jpg".
                    String[] arrSplit = url.split("/");
                    String publicId = arrSplit[arrSplit.length - 1];

                    // A secure URL with automatic quality and format is built from that id, the
                    // responsive preset sizes it to imgProduct, and Picasso loads it in the
                    // callback, showing no_image while loading or on error.
                    Url cloudinaryUrl = MediaManager.get().url().secure(true)
                            .transformation(new Transformation()
                                    .quality("auto")
                                    .fetchFormat("auto"))
                            .publicId(publicId);
                    MediaManager.get().responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL)
                            .generate(cloudinaryUrl, imgProduct, new ResponsiveUrl.Callback() {
                                @Override
                                public void onUrlReady(Url url) {
                                    Picasso.get()
                                            .load(url.generate())
                                            .fit()
                                            .placeholder(R.drawable.no_image)
                                            .error(R.drawable.no_image)
                                            .into(imgProduct);
                                }
                            });
                } else imgProduct.setVisibility(View.GONE);
            } else imgProduct.setVisibility(View.GONE);

            // Language 2 is tested first, so if languageCountry matches both language 2 and
            // language 3 the second-language name wins; any other value uses name 1.
            if (activity.languageCountry.equals(menu.getLanguage2())){
                tvName.setText(category.getName2());
            } else   if (activity.languageCountry.equals(menu.getLanguage3())){
                tvName.setText(category.getName3());
            } else {
                tvName.setText(category.getName1());
            }


            // Same language order as the name; a null or empty description in the chosen language
            // hides the view instead of falling back to another language.
            if (activity.languageCountry.equals(menu.getLanguage2())){
                if (category.getDescription2() != null){
                    if (!category.getDescription2().equals("")){
                        tvProductDescription.setVisibility(View.VISIBLE);
                        tvProductDescription.setText(category.getDescription2());
                    } else tvProductDescription.setVisibility(View.GONE);
                } else tvProductDescription.setVisibility(View.GONE);
            } else   if (activity.languageCountry.equals(menu.getLanguage3())){
                if (category.getDescription3() != null){
                    if (!category.getDescription3().equals("")){
                        tvProductDescription.setVisibility(View.VISIBLE);
                        tvProductDescription.setText(category.getDescription3());
                    } else tvProductDescription.setVisibility(View.GONE);
                } else tvProductDescription.setVisibility(View.GONE);
            }  else {
                if (category.getDescription() != null){
                    if (!category.getDescription().equals("")){
                        tvProductDescription.setVisibility(View.VISIBLE);
                        tvProductDescription.setText(category.getDescription());
                    } else tvProductDescription.setVisibility(View.GONE);
                } else tvProductDescription.setVisibility(View.GONE);
            }
        } else {
           // Child 0 of group i shows the description of the i-th menu in menus' iteration order,
           // so menus must be ordered like categoryNames.
           Menu me = (Menu) menus.toArray()[groupPosition];

            // A null or empty description inflates item_null instead, giving an empty row, and
            // tvDescription then keeps the view from an earlier row.
            if (activity.languageCountry.equals(this.menu.getLanguage2())){
                if (me.getDescription2() != null) {
                    if (me.getDescription2().length() > 0) {
                        v = layoutInflater.inflate(R.layout.item_description_cagetory, null);
                        tvDescription = (TextView) v.findViewById(R.id.tv_description);
                        tvDescription.setText(me.getDescription2());
                    } else v = layoutInflater.inflate(R.layout.item_null,null);
                } else v = layoutInflater.inflate(R.layout.item_null,null);
            } else if (activity.languageCountry.equals(this.menu.getLanguage3())){
                if (me.getDescription3() != null) {
                    if (me.getDescription3().length() > 0) {
                        v = layoutInflater.inflate(R.layout.item_description_cagetory, null);
                        tvDescription = (TextView) v.findViewById(R.id.tv_description);
                        tvDescription.setText(me.getDescription3());
                    } else v = layoutInflater.inflate(R.layout.item_null,null);
                } else v = layoutInflater.inflate(R.layout.item_null,null);

            }  else {
                if (me.getDescription() != null) {
                    if (me.getDescription().length() > 0) {
                        v = layoutInflater.inflate(R.layout.item_description_cagetory, null);
                        tvDescription = (TextView) v.findViewById(R.id.tv_description);
                        tvDescription.setText(me.getDescription());
                    } else v = layoutInflater.inflate(R.layout.item_null,null);
                } else v = layoutInflater.inflate(R.layout.item_null,null);
            }
        }
        return v;
    }

    /**
     * Toggles between four lines and unlimited lines; getChildView must have inflated a
     * description row first, otherwise tvDescription is null.
     */
    public void showMoreDescription(){
        if (tvDescription.getMaxLines() == 4){
            tvDescription.setMaxLines(Integer.MAX_VALUE);
        } else {
            tvDescription.setMaxLines(4);
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One extra child per group for the description row at position 0, e.g. three categories
        // give four children.
        return categoryMap.get(categoryNames.get(groupPosition)).size() + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categoryNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categoryNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String categoryName = (String) getGroup(groupPosition);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated fresh on each call and shows the group name in bold.
        View v = inflater.inflate(R.layout.item_menu, null);
        TextView tvName = (TextView) v.findViewById(R.id.tv_name);
        tvName.setTypeface(null, Typeface.BOLD);
        tvName.setText(categoryName);
        ImageView imgIcon = (ImageView) v.findViewById(R.id.img_icon);
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.ln_container);

        // The arrow icon and the background color both follow the expanded state, so they switch
        // on each expand or collapse.
        if (isExpanded){
            imgIcon.setImageResource(R.drawable.icon_up);
            linearLayout.setBackgroundColor(Color.parseColor("#dbe1e2"));
        } else {
            imgIcon.setImageResource(R.drawable.icon_down);
            linearLayout.setBackgroundColor(Color.parseColor("#e3eaec"));
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves (see getGroupId and getChildId), so they hold only
        // while the data keeps its order.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
