/*
 * Backs the product menu's expandable list, where each group is a category named by categoryNames.
 * Its children are one description row followed by that category's products from productMap. Child
 * 0 renders the category description from categories, indexed by group position. Later children
 * render a product with its photo, allergy icons, localized name and description, formatted price
 * and the quantity already ordered from orderItems. Product text uses the activity's intLanguage,
 * while the category description matches languageCountry against the menu's languages. The most
 * recently inflated description view is kept in a field, so showMoreDescription can toggle its
 * line limit.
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

import com.selnenix.core.model.Allergy;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Menu;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.Product;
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
import evnelia.com.evnelia.util.Util;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Every category name must be a key, since getChildrenCount and getChildView read the
     * collection without a null check.
     */
    private Map<String, Collection<Product>> productMap;
    private Activity context;
    private List<String> categoryNames;
    private Company company;
    /**
     * Scanned on every product bind to find an ordered quantity; this class only reads it.
     */
    private Collection<OrderItem> orderItems;
    /**
     * Indexed by group position in getChildView, so its iteration order must line up with
     * categoryNames.
     */
    private Collection<Category> categories;
    private Menu menu;
    /**
     * Supplies intLanguage for product text and languageCountry for category descriptions.
     */
    private MainActivity activity;

    public ExpandableListAdapter(Activity context, List<String> categoryNames, Map<String, Collection<Product>> productMap, Company company, Collection<OrderItem> orderItems, Collection<Category> categories, Menu menu, MainActivity activity) {
        this.context = context;
        this.productMap = productMap;
        this.categoryNames = categoryNames;
        this.company = company;
        this.orderItems = orderItems;
        this.categories = categories;
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's whole product collection and does not use childPosition;
        // getChildView does its own indexing.
        return productMap.get(categoryNames.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        // Child 0 is the category description row, so products occupy positions 1 to n and are
        // read at childPosition - 1. For example, with three products the group has four children,
        // and childPosition 2 shows the product at index 1.
        if (childPosition != 0) {
            convertView = layoutInflater.inflate(R.layout.item_product, null);
            final ImageView imgProduct = (ImageView) convertView.findViewById(R.id.img_product);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            TextView tvProductDescription = (TextView) convertView.findViewById(R.id.tv_description);
            TextView tvQuantity = (TextView) convertView.findViewById(R.id.tv_quantity);
            LinearLayout lnAlergies = (LinearLayout) convertView.findViewById(R.id.ln_allergies);
            // Copying to an array ties the product order to the collection's iteration order.
            Product product = (Product) productMap.get(categoryNames.get(groupPosition)).toArray()[childPosition - 1];
            String photoUrl =  product.getProductPhotoUrl();
            // A null or empty photo URL hides the photo instead of showing the placeholder.
            if (photoUrl != null)
            {
                if (!photoUrl.isEmpty() && photoUrl.length() > 0)
                {
                    // Only the last path segment becomes the Cloudinary public id, the same way as
                    // for allergy icons.
                    String[] urlParts = photoUrl.split("/");
                    String fileName = urlParts[urlParts.length - 1];
                    Url url = MediaManager.get().url()
                            .secure(true)
                            .transformation(new Transformation().quality("auto").fetchFormat("auto"))
                            .publicId(fileName);

                    // The URL arrives asynchronously once the view's size is known; Picasso then
                    // fits the photo and falls back to no_image.
                    MediaManager
                            .get()
                            .responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL)
                            .generate(url, imgProduct, new ResponsiveUrl.Callback(){
                                @Override
                                public void onUrlReady(Url u) {
                                    Picasso.get().load(u.generate()).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgProduct);
                                }});
                }
                else
                    imgProduct.setVisibility(View.GONE);
            }
            else
                imgProduct.setVisibility(View.GONE);
            // Clears any icon views already in the container before one icon is added per allergy.
            lnAlergies.removeAllViews();
            // A null allergy list hides the strip. A non-null list shows it even if no allergy has
            // an icon, and allergies without an icon URL are skipped.
            if (product.getAllergies() != null)
            {
                lnAlergies.setVisibility(View.VISIBLE);
                for (Allergy allergy : product.getAllergies())
                {
                    String iconUrl =  allergy.getFoodAllergyIconPhotoUrl();
                    if (iconUrl != null && !iconUrl.isEmpty() && iconUrl.length() > 0)
                    {
                        // Icons are 35 by 35 raw pixels, because LayoutParams sizes are in pixels,
                        // with two pixels of horizontal padding on each side.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(35,35);
                        // Each icon view is a new final local, so every callback loads into its
                        // own view after the loop has moved on.
                        final ImageView imgAllergy = new ImageView(activity);
                        imgAllergy.setLayoutParams(lp);
                        imgAllergy.setPadding(2, 0, 2, 0);

                        String[] urlParts = iconUrl.split("/");
                        String fileName = urlParts[urlParts.length - 1];
                        Url url = MediaManager.get().url()
                                .secure(true)
                                .transformation(new Transformation().quality("auto").fetchFormat("auto"))
                                .publicId(fileName);

                        MediaManager
                                .get()
                                .responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL)
                                .generate(url, imgAllergy, new ResponsiveUrl.Callback(){
                                    @Override
                                    public void onUrlReady(Url u) {
                                        Picasso.get().load(u.generate()).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgAllergy);
                                    }});
                        lnAlergies.addView(imgAllergy);
                    }
                }
            }
            else
                lnAlergies.setVisibility(View.GONE);
            // intLanguage 2 and 3 pick the second and third variants; any other value shows name1.
            if (activity.intLanguage == 2)
                tvName.setText(product.getName2());
            else if (activity.intLanguage == 3)
                tvName.setText(product.getName3());
            else
                tvName.setText(product.getName1());

            // The description uses the same language number, and a null or empty description hides
            // the field.
            if (activity.intLanguage == 2)
            {
                if (product.getDescription2() != null)
                {
                    if (!product.getDescription2().equals(""))
                    {
                        tvProductDescription.setVisibility(View.VISIBLE);
                        tvProductDescription.setText(product.getDescription2());
                    }
                    else
                        tvProductDescription.setVisibility(View.GONE);
                }
                else
                    tvProductDescription.setVisibility(View.GONE);
            }
            else if (activity.intLanguage == 3)
            {
                if (product.getDescription3() != null)
                {
                    if (!product.getDescription3().equals(""))
                    {
                        tvProductDescription.setVisibility(View.VISIBLE);
                        tvProductDescription.setText(product.getDescription3());
                    }
                    else
                        tvProductDescription.setVisibility(View.GONE);
                }
                else
                    tvProductDescription.setVisibility(View.GONE);
            }
            else
            {
                if (product.getDescription1() != null)
                {
                    if (!product.getDescription1().equals(""))
                    {
                        tvProductDescription.setVisibility(View.VISIBLE);
                        tvProductDescription.setText(product.getDescription1());
                    }
                    else
                        tvProductDescription.setVisibility(View.GONE);
                }
                else
                    tvProductDescription.setVisibility(View.GONE);
            }

            // The price is hidden when its string form is exactly 0.00; otherwise Util formats it
            // with the company's currency.
            if (String.valueOf(product.getPrice()).equals("0.00"))
                tvPrice.setVisibility(View.GONE);
            else
            {
                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Util.convertStringCurrencyFomatter(context, company, product.getPrice()));
            }

            // The quantity is shown only for products whose option group list is non-null and
            // empty. Products with option groups keep the view invisible but still laid out.
            if (product.getOptionGroups() != null)
            {
                if (product.getOptionGroups().size() == 0)
                {
                    // An order item matches on product name and category id. Each match overwrites
                    // the text, so the last match wins, and with no match the view keeps the
                    // visibility the layout gives it.
                    for (OrderItem orderItem : orderItems)
                    {
                        if (orderItem.getProduct().getName().equals(product.getName()) && orderItem.getProduct().getCategoryId() == product.getCategoryId())
                        {
                            tvQuantity.setText(orderItem.getQuantity() + "x");
                            tvQuantity.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                    tvQuantity.setVisibility(View.INVISIBLE);
            }
            else
                tvQuantity.setVisibility(View.INVISIBLE);

        }
        else
        {
            // The category is taken by its position in categories, not looked up by name.
            Category category = (Category) categories.toArray()[groupPosition];
            // The language is matched against the menu's second language, then its third;
            // otherwise the base description is used. A null or empty description inflates
            // item_null instead of the description layout.
            if (activity.languageCountry.equals(menu.getLanguage2()))
            {
                if (category.getDescription2() != null && category.getDescription2().length() > 0)
                {
                    convertView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
                    // This overwrites the shared tvDescription field, so showMoreDescription acts
                    // on whichever description row was bound last.
                    tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
                    tvDescription.setText(category.getDescription2());
                }
                else
                    convertView = layoutInflater.inflate(R.layout.item_null, null);
            }
            else if (activity.languageCountry.equals(menu.getLanguage3()))
            {
                if (category.getDescription3() != null && category.getDescription3().length() > 0)
                {
                    convertView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
                    tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
                    tvDescription.setText(category.getDescription3());
                }
                else
                    convertView = layoutInflater.inflate(R.layout.item_null, null);
            }
            else
            {
                if (category.getDescription() != null && category.getDescription().length() > 0)
                {
                    convertView = layoutInflater.inflate(R.layout.item_description_cagetory, null);
                    tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
                    tvDescription.setText(category.getDescription());
                }
                else
                    convertView = layoutInflater.inflate(R.layout.item_null, null);
            }
        }

        return convertView;
    }

    /**
     * Null until the first description row is bound; rows that inflate item_null leave it
     * unchanged.
     */
    private TextView tvDescription;

    /**
     * Toggles between four lines and unlimited: a limit of exactly 4 becomes Integer.MAX_VALUE,
     * and any other limit, including a non-4 initial one, becomes 4. It does nothing before a
     * description row has been bound.
     */
    public void showMoreDescription() {
        if (tvDescription == null) {
            return;
        }
        if (tvDescription.getMaxLines() == 4) {
            tvDescription.setMaxLines(Integer.MAX_VALUE);
        } else {
            tvDescription.setMaxLines(4);
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The extra child is the description row at position 0, present even when the category has
        // no description, in which case it renders item_null.
        return productMap.get(categoryNames.get(groupPosition)).size() + 1;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String categoryName = (String) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Group rows match the allergy list's: bold category name, with the arrow and background
        // color chosen by expanded state.
        convertView = inflater.inflate(R.layout.item_menu, null);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        tvName.setTypeface(null, Typeface.BOLD);
        tvName.setText(categoryName);

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        LinearLayout lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);

        if (isExpanded) {
            imgIcon.setImageResource(R.drawable.icon_up);
            lnContainer.setBackgroundColor(Color.parseColor("#dbe1e2"));
        } else {
            imgIcon.setImageResource(R.drawable.icon_down);
            lnContainer.setBackgroundColor(Color.parseColor("#e3eaec"));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
