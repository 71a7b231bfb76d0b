/*
 * Backs an expandable list of allergies grouped by category, where categoryNames sets the group
 * order. Each name keys a collection in allergyMap, and that collection's iteration order sets the
 * child order. Group rows show the category name in bold, with an arrow and background that follow
 * the expanded state. Child rows load the allergy icon through Cloudinary and Picasso. They pick
 * the name and description by matching the activity's languageCountry against the menu's second
 * and third languages, falling back to the first. Every row is inflated fresh on each call, so no
 * view state carries between positions.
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
import com.selnenix.core.model.Menu;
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

public class ExpandableAllergyListAdapter extends BaseExpandableListAdapter
{
    /**
     * Every entry of categoryNames must be a key here, because getChildrenCount and getChildView
     * read the collection without a null check.
     */
    private Map<String, Collection<Allergy>> allergyMap;
    private Activity context;
    private List<String> categoryNames;
    private Menu menu;
    /**
     * Read only for its languageCountry field, which selects which of the three name and
     * description variants each child row shows.
     */
    private MainActivity activity;

    public ExpandableAllergyListAdapter(Activity context, List<String> categoryNames, Map<String, Collection<Allergy>> allergyMap, Menu menu, MainActivity activity)
    {
        this.context = context;
        this.allergyMap = allergyMap;
        this.categoryNames = categoryNames;
        this.menu = menu;
        this.activity = activity;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Returns the group's whole allergy collection and does not use childPosition;
        // getChildView picks out the single allergy itself.
        return allergyMap.get(categoryNames.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = context.getLayoutInflater();
        // A new row is inflated on every call and convertView is replaced, so each bound view
        // starts from the layout's defaults.
        convertView = layoutInflater.inflate(R.layout.item_allergy, null);
        final ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
        // The collection is copied to an array for indexing, so children follow its iteration
        // order; a childPosition at or past its size throws ArrayIndexOutOfBoundsException.
        Allergy allergy = (Allergy) allergyMap.get(categoryNames.get(groupPosition)).toArray()[childPosition];
        String iconUrl =  allergy.getFoodAllergyIconPhotoUrl();
        // A null or empty icon URL hides the icon entirely rather than showing the placeholder.
        if (iconUrl != null)
        {
            if (!iconUrl.isEmpty() && iconUrl.length() > 0)
            {
                // Only the last path segment is used as the Cloudinary public id, so a URL ending
                // in icons/nuts.png yields nuts.png. secure(true) asks for an https address, and
                // quality and format are left to automatic selection.
                String[] urlParts = iconUrl.split("/");
                String fileName = urlParts[urlParts.length - 1];
                Url url = MediaManager.get().url()
                        .secure(true)
                        .transformation(new Transformation().quality("auto").fetchFormat("auto"))
                        .publicId(fileName);

                // The responsive URL is built from the image view's size once it is known and
                // arrives in the callback. Picasso then fits the image to the view and shows
                // no_image while loading and on failure.
                MediaManager
                        .get()
                        .responsiveUrl(ResponsiveUrl.Preset.AUTO_FILL)
                        .generate(url, imgIcon, new ResponsiveUrl.Callback(){
                            @Override
                            public void onUrlReady(Url u) {
                                Picasso.get().load(u.generate()).fit().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgIcon);
                            }});
            }
            else
                imgIcon.setVisibility(View.GONE);
        }
        else
            imgIcon.setVisibility(View.GONE);
        // The language is matched against the menu's second language, then its third; any other
        // value, including the first language, shows name1.
        if (activity.languageCountry.equals(menu.getLanguage2()))
            tvName.setText(allergy.getName2());
        else if (activity.languageCountry.equals(menu.getLanguage3()))
            tvName.setText(allergy.getName3());
        else
            tvName.setText(allergy.getName1());
        // The description follows the same language choice; a null or empty description hides the
        // field so the row shows only the name.
        if (activity.languageCountry.equals(menu.getLanguage2()))
        {
            if (allergy.getDescription2() != null)
            {
                if (!allergy.getDescription2().equals(""))
                {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(allergy.getDescription2());
                }
                else
                    tvDescription.setVisibility(View.GONE);
            }
            else
                tvDescription.setVisibility(View.GONE);
        }
        else if (activity.languageCountry.equals(menu.getLanguage3()))
        {
            if (allergy.getDescription3() != null)
            {
                if (!allergy.getDescription3().equals(""))
                {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(allergy.getDescription3());
                }
                else
                    tvDescription.setVisibility(View.GONE);
            }
            else
                tvDescription.setVisibility(View.GONE);
        }
        else
        {
            if (allergy.getDescription1() != null)
            {
                if (!allergy.getDescription1().equals(""))
                {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(allergy.getDescription1());
                }
                else
                    tvDescription.setVisibility(View.GONE);
            }
            else
                tvDescription.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // The group size is the collection size, so an empty collection gives a group with no
        // children.
        return allergyMap.get(categoryNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return categoryNames.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return categoryNames.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String categoryName = (String) getGroup(groupPosition);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Group rows use the item_menu layout and show the category key itself as the bold title.
        convertView = inflater.inflate(R.layout.item_menu, null);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        tvName.setTypeface(null, Typeface.BOLD);
        tvName.setText(categoryName);

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
        LinearLayout lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);

        // Expanded groups show the up arrow and one background color; collapsed groups show the
        // down arrow and another.
        if (isExpanded)
        {
            imgIcon.setImageResource(R.drawable.icon_up);
            lnContainer.setBackgroundColor(Color.parseColor("#dbe1e2"));
        } else
        {
            imgIcon.setImageResource(R.drawable.icon_down);
            lnContainer.setBackgroundColor(Color.parseColor("#e3eaec"));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
