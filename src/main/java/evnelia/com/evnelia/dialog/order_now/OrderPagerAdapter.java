/*
 * Supplies the pages of a tabbed order view by creating one DeliveryFragment for each tab
 * position. Each constructor fills a different set of search inputs, and getItem checks them in a
 * fixed order: a business category with its sub-categories and location first, then a category id,
 * and otherwise a location with an optional postcode. Positions 0 to 3 map to delivery,
 * collection, catering and curb-side, and each pairs a localized title with a fixed type code in a
 * TypeDto. getCount reports the tab count given at construction.
 */
package evnelia.com.evnelia.dialog.order_now;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selnenix.core.model.BusinessCategory;
import com.google.android.gms.maps.model.LatLng;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.dialog.order_now.custom_tab.TypeDto;
import evnelia.com.evnelia.dialog.order_now.custom_tab.delivery.DeliveryFragment;

public class OrderPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Unboxed from the Integer constructor argument, so a null tab count throws
     * NullPointerException while the adapter is built; the pager asks for exactly this many pages.
     */
    private final int totalTabs;
    private LatLng latLng;
    private Context context;
    /**
     * Rewritten on every getItem call, so it holds the type of the most recently built page, not
     * necessarily the visible one.
     */
    private TypeDto typeDto;
    /**
     * Starts empty, but the first constructor replaces it with the caller's collection, so a null
     * argument there leaves it null.
     */
    private Collection<Integer> listSubCategoryId = new LinkedList<>();
    private BusinessCategory businessCategory;
    private String postCodeSearch;
    private Integer categoryId;

    public OrderPagerAdapter(Context context, FragmentManager fm, Integer tabsNumber, BusinessCategory businessCategory, Collection<Integer> listSubCategoryId, LatLng latLng) {
        // Only the visible page is moved to the resumed state; the other pages stay at most
        // started, so work done in onResume runs only for the shown tab.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.listSubCategoryId = listSubCategoryId;
        this.businessCategory = businessCategory;
        this.latLng = latLng;
        this.context = context;
        this.totalTabs = tabsNumber;
    }

    /**
     * Leaves postCodeSearch, businessCategory and categoryId null, so getItem takes the location
     * branch with a null postcode.
     */
    public OrderPagerAdapter(Context context, FragmentManager fragmentManager, Integer tabsNumber, LatLng latLng) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.totalTabs = tabsNumber;
        this.context = context;
        this.latLng = latLng;
    }

    public OrderPagerAdapter(Context context, FragmentManager fragmentManager, Integer tabsNumber, LatLng latLng, String postCodeSearch) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.totalTabs = tabsNumber;
        this.context = context;
        this.latLng = latLng;
        this.postCodeSearch = postCodeSearch;
    }

    /**
     * Sets no location, so getItem builds pages from categoryId alone, while the default case
     * still passes a null location and postcode.
     */
    public OrderPagerAdapter(Context context, FragmentManager fragmentManager, Integer tabsNumber, Integer categoryId) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.totalTabs = tabsNumber;
        this.categoryId = categoryId;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                typeDto = new TypeDto(context.getResources().getString(R.string.storeinfo_delivery), "DELIVERY");
                // The branch order sets precedence: if both a category and a categoryId are set,
                // the category wins; with neither set, the location and postcode are used.
                if (businessCategory != null) {
                    return new DeliveryFragment(businessCategory, listSubCategoryId, latLng, context.getResources().getString(R.string.storeinfo_delivery), typeDto);
                } else if (categoryId != null) {
                    return new DeliveryFragment(categoryId, context.getResources().getString(R.string.storeinfo_delivery), typeDto);
                } else {
                    return new DeliveryFragment(latLng, postCodeSearch, context.getResources().getString(R.string.storeinfo_delivery), typeDto);
                }
            case 1:
                typeDto = new TypeDto(context.getResources().getString(R.string.storeinfo_collection), "COLLECTION");
                if (businessCategory != null) {
                    return new DeliveryFragment(businessCategory, listSubCategoryId, latLng, context.getResources().getString(R.string.storeinfo_collection).toUpperCase(), typeDto);
                } else if (categoryId != null) {
                    return new DeliveryFragment(categoryId, context.getResources().getString(R.string.storeinfo_collection).toUpperCase(), typeDto);
                } else {
                    return new DeliveryFragment(latLng, postCodeSearch, context.getResources().getString(R.string.storeinfo_collection).toUpperCase(), typeDto);
                }
            case 2:
                typeDto = new TypeDto(context.getResources().getString(R.string.storeinfo_catering), "CATERING");
                if (businessCategory != null) {
                    return new DeliveryFragment(businessCategory, listSubCategoryId, latLng, context.getResources().getString(R.string.storeinfo_catering).toUpperCase(), typeDto);
                } else if (categoryId != null) {
                    return new DeliveryFragment(categoryId, context.getResources().getString(R.string.storeinfo_catering).toUpperCase(), typeDto);
                } else {
                    return new DeliveryFragment(latLng, postCodeSearch, context.getResources().getString(R.string.storeinfo_catering).toUpperCase(), typeDto);
                }
            case 3:
                typeDto = new TypeDto(context.getResources().getString(R.string.storeinfo_curb_side), "CURB-SIDE");
                if (businessCategory != null) {
                    return new DeliveryFragment(businessCategory, listSubCategoryId, latLng, context.getResources().getString(R.string.storeinfo_curb_side).toUpperCase(), typeDto);
                } else if (categoryId != null) {
                    return new DeliveryFragment(categoryId, context.getResources().getString(R.string.storeinfo_curb_side).toUpperCase(), typeDto);
                } else {
                    return new DeliveryFragment(latLng, postCodeSearch, context.getResources().getString(R.string.storeinfo_curb_side).toUpperCase(), typeDto);
                }
            // Reached when the tab count is above four. It builds a delivery page from location
            // and postcode and ignores any category or categoryId, so position 4 with only
            // categoryId set gets a null location.
            default:
                typeDto = new TypeDto(context.getResources().getString(R.string.storeinfo_delivery), "DELIVERY");
                return new DeliveryFragment(latLng, postCodeSearch, context.getResources().getString(R.string.storeinfo_delivery).toUpperCase(), typeDto);
        }
    }

    @Override
    public int getCount() {
        return totalTabs;
    }


}
