/*
 * Shows a full-screen dialog with a branch's store info and, when the branch has reviews and a
 * non-zero review count, a second reviews page reached through tabs over a ViewPager. The branch,
 * count and star value arrive through the constructor, are written to the saved-state bundle (the
 * branch as Gson JSON) and are read back in onCreate. onCreateView binds the views through init,
 * and onViewCreated fills the basket summary from the hosting MainActivity's shopping cart. Live
 * dialogs are kept in a static list and the progress indicator is static, so other code can reach
 * them through getInstances and changeProgress without holding a reference.
 */
package evnelia.com.evnelia.dialog.reviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.BasketDialog;
import evnelia.com.evnelia.fragment.FragmentInfoStore;
import evnelia.com.evnelia.fragment.FragmentReviewStore;
import evnelia.com.evnelia.util.Util;

public class InfoDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Each dialog is added in onCreate and removed in both onDetach and onDestroy. Removing an
     * element that is already gone does nothing, so the second removal is harmless.
     */
    private static final List<InfoDialog> instances = new ArrayList<>();
    /**
     * Static and overwritten by every init call, so changeProgress acts on the indicator of the
     * dialog whose view was created most recently.
     */
    private static LinearProgressIndicator progressIndicator;
    private Branch branch;
    /**
     * Together with branch.getHasReviews(), this decides whether the reviews page exists. It may
     * be null.
     */
    private Integer count;
    private Double numberStar;
    private TextView tv_title;
    private TabLayout mTabHost;
    private ViewPager viewPage;
    private MainActivity activity;
    private ImageView imgBack;
    private TextView tvBasket;
    private RelativeLayout lnBasket;
    private TextView tvAmountBasket;

    /**
     * The framework uses this constructor when it recreates the fragment, so the fields are then
     * filled only from saved state in onCreate.
     */
    public InfoDialog() {
    }

    /**
     * The values are held only in fields, not in fragment arguments, so they survive recreation
     * solely through onSaveInstanceState.
     */
    public InfoDialog(Branch branch, Integer count, Double numberStar) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The branch is parsed back from its JSON string. count and numberStar are cast back
            // from Serializable and come back null if they were saved as null.
            branch = new Gson().fromJson(savedInstanceState.getString("branch"), Branch.class);
            count = (Integer) savedInstanceState.getSerializable("count");
            numberStar = (Double) savedInstanceState.getSerializable("numberStar");
        }
        // setStyle has to run before the Dialog is built, which is why it is called here in
        // onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        instances.add(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("branch", new Gson().toJson(branch));
        outState.putSerializable("count", count);
        outState.putSerializable("numberStar", numberStar);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is hosted as a plain fragment rather than shown as
        // a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host to be a MainActivity, because setBasket and the adapter read
        // its shoppingCart and company.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_info, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after init has bound tvAmountBasket and tvBasket, which setBasket writes to.
        setBasket();
    }

    /**
     * Public so the basket summary can be refreshed later. It sums item quantities rather than
     * counting lines: items with quantities 2 and 3 show "5". The cart value is formatted as
     * currency for activity.company.
     */
    public void setBasket() {
        int count = 0;
        for (OrderItem orderItem : activity.shoppingCart.getItems())
            count += orderItem.getQuantity();
        tvAmountBasket.setText(String.valueOf(count));
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * Static and dereferences the shared indicator, so it needs at least one dialog view to have
     * been created. It toggles visibility as well as show/hide.
     */
    public static void changeProgress(boolean isProgress) {
        if (isProgress) {
            progressIndicator.setVisibility(View.VISIBLE);
            progressIndicator.show();
        } else {
            progressIndicator.hide();
            progressIndicator.setVisibility(View.GONE);
        }
    }

    private void init(View view) {
        tv_title = view.findViewById(R.id.tv_title);
        progressIndicator = view.findViewById(R.id.aod_linear_progress);
        imgBack = view.findViewById(R.id.img_back);
        tvBasket = view.findViewById(R.id.tv_basket);
        lnBasket = view.findViewById(R.id.ln_basket);
        tvAmountBasket = view.findViewById(R.id.tv_amount_basket);

        // With this behavior only the visible page's fragment reaches RESUMED, and the others stay
        // STARTED.
        final InfoAdapter adapter = new InfoAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTabHost = view.findViewById(R.id.tabs);
        mTabHost.setupWithViewPager(viewPage);
        viewPage = view.findViewById(R.id.pager);
        viewPage.setAdapter(adapter);
        // Swiping the pager moves the tab selection, and the listener in initTabLayout moves the
        // pager when a tab is tapped, so the two stay in step.
        viewPage.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabHost));
        viewPage.setCurrentItem(0);
        // Tabs are only shown when the branch has at least one review
        if (branch.getHasReviews() && count != null && count != 0) {
            // Tab order matches the adapter positions: tab 0 is the info page and tab 1 is the
            // reviews page.
            mTabHost.addTab(mTabHost.newTab().setText(getContext().getResources().getString(R.string.store_info).toUpperCase()));
            mTabHost.addTab(mTabHost.newTab().setText(getContext().getResources().getString(R.string.store_reviews).toUpperCase()));
            mTabHost.setSelectedTabIndicatorColor(getContext().getResources().getColor(R.color.black));
        } else {
            // In this case getCount also returns 1, so only the info page is paged.
            mTabHost.setVisibility(View.GONE);
        }
        initTabLayout();
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    /**
     * On selection it moves the pager to the tab's position and sets the title: position 0 gives
     * the store info title, and any other position gives the reviews title.
     */
    private void initTabLayout() {
        mTabHost.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPage.setCurrentItem(tab.getPosition());

                if (tab.getPosition() == 0) {
                    tv_title.setText(getContext().getResources().getString(R.string.store_info).toUpperCase());
                } else {
                    tv_title.setText(getContext().getResources().getString(R.string.store_reviews).toUpperCase());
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

    @Override
    public void onClick(View v) {
        // Compares view identity, since this dialog is the click listener for both views.
        if (v == imgBack) {
            dismiss();
        } else if (v == lnBasket) {
            // Shown through the child fragment manager with an empty tag, so the basket dialog is
            // nested under, and destroyed with, this dialog.
            BasketDialog center = new BasketDialog(activity.shoppingCart);
            center.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<InfoDialog> getInstances() {
        return instances;
    }

    private class InfoAdapter extends FragmentStatePagerAdapter {
        public InfoAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    if (count != null && numberStar != null) {
                        return new FragmentInfoStore(branch, activity.company, count, numberStar);
                    } else {
                        return new FragmentInfoStore(branch, activity.company);
                    }
                case 1:
                    return new FragmentReviewStore(branch, activity.company, count, numberStar);
                default:
                    return new FragmentInfoStore(branch, activity.company, count, numberStar);
            }
        }

        @Override
        public int getCount() {
            if (branch != null && count != null && branch.getHasReviews() && count != 0)
                return 2;
            else
                return 1;
        }
    }
}
