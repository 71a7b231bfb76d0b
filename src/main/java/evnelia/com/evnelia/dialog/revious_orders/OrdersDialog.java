/*
 * Shows a full-screen dialog that pages a customer's orders through HistoryPagerAdapter, with tabs
 * and a title that reads current orders at position 0 and past orders at any other position.
 * customer, isCheckout and pos come from a constructor, are saved to the bundle and are restored
 * in onCreate. The tab layout, pager, progress bar and progress flag are static, so the static
 * methods changeProgress, isProgress and getPagerPosition work on the views of the dialog created
 * most recently. Live dialogs are listed in a static list, and changeStatus forwards to every
 * tracked CurrentOrders.
 */
package evnelia.com.evnelia.dialog.revious_orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.selnenix.core.model.Customer;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.List;

import evnelia.com.evnelia.dialog.revious_orders.recycler_view.HistoryPagerAdapter;
import evnelia.com.evnelia.dialog.revious_orders.tab_layout.CurrentOrders;

public class OrdersDialog extends DialogFragment {

    /**
     * Holds the last value passed to changeProgress and starts as false.
     */
    private static boolean isProgressCheck;
    private static List<OrdersDialog> instances = new ArrayList<>();
    public Customer customer;
    /**
     * Package-visible and static. It is replaced on every onCreateView.
     */
    static LinearProgressIndicator mProgressBar;
    /**
     * The page to open on. Any non-zero value moves the pager there and shows the past-orders
     * title.
     */
    private int pos = 0;
    private boolean isCheckout;
    private TextView au_tv_title;
    private ImageView au_ic_left;
    private static TabLayout au_tab_layout;
    private static ViewPager au_view_pager;
    private ArrayList<String> list = new ArrayList<>();

    public OrdersDialog() {
    }

    public OrdersDialog(Customer customer, boolean isCheckout, int pos) {
        this.isCheckout = isCheckout;
        this.customer = customer;
        this.pos = pos;
    }

    /**
     * With this constructor customer stays null, and that null is what gets passed to the adapter
     * and saved.
     */
    public OrdersDialog(Boolean isCheckout) {
        this.isCheckout = isCheckout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            customer = new Gson().fromJson(savedInstanceState.getString("customer"), Customer.class);
            isCheckout = savedInstanceState.getBoolean("isCheckout");
            pos = savedInstanceState.getInt("pos");
        }
        instances.add(this);
        // Asks the host activity to use fade animations for its pending transition.
        requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("customer", new Gson().toJson(customer));
        outState.putBoolean("isCheckout", isCheckout);
        outState.putInt("pos", pos);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public void onDestroy() {
        // Unregisters this dialog before the superclass teardown runs.
        instances.remove(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_order_dialog, container, false);
        au_ic_left = view.findViewById(R.id.od_ic_left);
        mProgressBar = view.findViewById(R.id.aod_linear_progress);
        // Starts hidden until changeProgress(true) is called.
        mProgressBar.hide();
        au_tab_layout = view.findViewById(R.id.od_tab_layout);
        au_view_pager = view.findViewById(R.id.od_view_pager);
        au_tv_title = view.findViewById(R.id.od_tv_title);
        addViewPager(list);

        au_ic_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // setupWithViewPager builds the tabs from the adapter's pages, so addViewPager has to run
        // before it.
        au_tab_layout.setupWithViewPager(au_view_pager);
        checkPositionTitleToolbar();

        // For example, pos 1 selects the second page and sets the past-orders title, while pos 0
        // leaves the first page and sets the current-orders title.
        if (pos != 0) {
            au_view_pager.setCurrentItem(pos);
            au_tv_title.setText(getContext().getResources().getString(R.string.past_orders));
        } else {
            au_tv_title.setText(getContext().getResources().getString(R.string.current_orders));
        }

        return view;
    }

    /**
     * Static and needs a created view, because it dereferences mProgressBar. It also records the
     * state for isProgress.
     */
    public static void changeProgress(boolean isProgress) {
        if (isProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.show();
        } else {
            mProgressBar.hide();
            mProgressBar.setVisibility(View.GONE);
        }
        isProgressCheck = isProgress;
    }

    public static Boolean isProgress() {
        return isProgressCheck;
    }

    /**
     * Reads the selected tab of the static tab layout, which belongs to the most recently created
     * dialog.
     */
    public static int getPagerPosition() {
        return au_tab_layout.getSelectedTabPosition();
    }

    private void checkPositionTitleToolbar() {
        au_tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                au_view_pager.setCurrentItem(tab.getPosition());

                // Uses the same rule as onCreateView: position 0 gives current orders, and any
                // other position gives past orders.
                if (tab.getPosition() == 0) {
                    au_tv_title.setText(getContext().getResources().getString(R.string.current_orders));
                } else {
                    au_tv_title.setText(getContext().getResources().getString(R.string.past_orders));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void addViewPager(ArrayList<String> list) {
        // The adapter receives the customer, the isCheckout flag and the given list, and is
        // attached to the static pager.
        HistoryPagerAdapter adapter = new HistoryPagerAdapter(list, getChildFragmentManager(), customer, isCheckout, getContext());
        au_view_pager.setAdapter(adapter);
    }

    public static List<OrdersDialog> getInstances() {
        return instances;
    }

    /**
     * Uses none of this dialog's fields. It calls changeStatus on every instance that
     * CurrentOrders reports.
     */
    public void changeStatus() {
        for (CurrentOrders current : CurrentOrders.getInstances())
            current.changeStatus();
    }
}
