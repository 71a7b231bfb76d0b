/*
 * Builds a pager of previous-order pages. The constructor appends two localized titles to the
 * caller's list, and that list then supplies both the tab titles and the page count. Each page is
 * a `CurrentOrders` fragment that gets the same customer and checkout flag but a different
 * comma-separated status filter. The list is stored by reference, so the caller's list is the one
 * that grows.
 */
package evnelia.com.evnelia.dialog.revious_orders.recycler_view;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.selnenix.core.model.Customer;
import com.ordertiger.R;

import java.util.ArrayList;

import evnelia.com.evnelia.dialog.revious_orders.tab_layout.CurrentOrders;

public class HistoryPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> list = new ArrayList<>();
    private Customer customer;
    private boolean isCheckout;
    public HistoryPagerAdapter( ArrayList<String> list, FragmentManager fm, Customer customer, boolean isCheckout ,Context context) {
        // With this behavior only the visible page reaches the resumed state; off-screen pages
        // stay at most started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.list = list ;
        this.customer = customer;
        this.isCheckout = isCheckout;
        // The titles are appended to whatever the list already holds, so a non-empty list gives
        // more pages than the two built here. Reusing the same list adds the titles again.
        this.list.add(context.getResources().getString(R.string.current_orders));
        this.list.add(context.getResources().getString(R.string.past_orders));
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
          return   new CurrentOrders( customer,  isCheckout, "PENDING,READYTOPICKUP,ONITSWAY,ACCEPTED,AUTOCONFIRMED",  position);

            }else if (position == 1){
          return   new CurrentOrders( customer,  isCheckout, "REJECTED,COMPLETED,AUTOCONFIRMED,ACCEPTED", position);

   }
        // Any position other than 0 or 1 falls back to the same filter as the first page.
        return new CurrentOrders( customer,  isCheckout, "PENDING,READYTOPICKUP,ONITSWAY,ACCEPTED,AUTOCONFIRMED", position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getItemPosition(Object object){
        // `POSITION_NONE` makes `notifyDataSetChanged` drop and recreate every page fragment
        // instead of keeping the existing ones.
        return POSITION_NONE;
    }
}
