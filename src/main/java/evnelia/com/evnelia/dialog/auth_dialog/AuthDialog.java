/*
 * Shows a full-screen dialog with a tabbed pager that switches between a sign-in page and a
 * sign-up page, titling the toolbar to match. The tab strip is bound to the pager, so a tab click
 * or a swipe changes the page and the title together. isCheckout and pos survive recreation
 * through the saved-state bundle. The pager is kept in a static field so the static
 * changeCurrentViewPager can turn pages without holding a dialog instance.
 */
package evnelia.com.evnelia.dialog.auth_dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.selnenix.core.model.Company;
import com.google.android.material.tabs.TabLayout;
import com.ordertiger.R;

import java.util.ArrayList;

import evnelia.com.evnelia.activity.MainActivity;

public class AuthDialog extends DialogFragment {

    public static final String TAG = "AuthDialog";
    public Company company;

    /**
     * Static so changeCurrentViewPager can reach it; it holds the pager of whichever view
     * onCreateView built last.
     */
    private static ViewPager au_view_pager;
    private TabLayout au_tab_layout;
    private ImageView au_ic_left;
    private TextView au_tv_title;

    private ArrayList<String> list = new ArrayList<>();

    private MainActivity activity;
    private boolean isCheckout;
    private int pos = 0;

    public AuthDialog() {
    }

    /**
     * pos picks the opening page: 0 shows sign-in, and any other value opens that page with the
     * sign-up title.
     */
    public AuthDialog(Company company, boolean isCheckout, int pos) {
        super();
        this.isCheckout = isCheckout;
        this.company = company;
        this.pos = pos;
    }

    public AuthDialog(Boolean isCheckout) {
        super();
        this.isCheckout = isCheckout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only isCheckout and pos are restored here; company is not part of the saved state.
        if (savedInstanceState != null) {
            isCheckout = savedInstanceState.getBoolean("isCheckout");
            pos = savedInstanceState.getInt("pos");
        }
        // requireActivity throws if the fragment is not attached, and that exception is swallowed,
        // so the style may then stay at the default.
        try {
            requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isCheckout", isCheckout);
        outState.putInt("pos", pos);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_login, container, false);
        // The cast requires the host to be MainActivity, which is also handed to the pager
        // adapter.
        activity = (MainActivity)getActivity();
        au_ic_left = view.findViewById(R.id.au_ic_left);
        au_tab_layout = view.findViewById(R.id.au_tab_layout);
        au_view_pager = view.findViewById(R.id.au_view_pager);
        au_tv_title = view.findViewById(R.id.au_tv_title);



        addViewPager(list);

        au_ic_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // Tabs come from the adapter set in addViewPager, so the adapter must be attached before
        // this call.
        au_tab_layout.setupWithViewPager(au_view_pager);
        checkPositionTitleToolbar();

        // For example, pos 1 moves the pager to page 1 and titles it sign_up, while pos 0 leaves
        // the first page with the sign-in title.
        if (pos != 0){
            au_view_pager.setCurrentItem(pos);
            au_tv_title.setText(R.string.sign_up);
        } else {
            au_tv_title.setText(R.string.auth_sign_in);
        }
        return view;
    }

    private void checkPositionTitleToolbar() {
        au_tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                au_view_pager.setCurrentItem(tab.getPosition());
                // Page 0 is sign-in; every other index counts as sign-up, which matches the choice
                // made in onCreateView.
                if (tab.getPosition() == 0) {
                    au_tv_title.setText(R.string.auth_sign_in);
                }else{
                    au_tv_title.setText(R.string.sign_up);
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


    //Public Method
    public static void changeCurrentViewPager(Integer i){
        // A null index is ignored, and any exception from the pager call is swallowed, including
        // when no view has been created yet.
        if (i != null){
            try {
                au_view_pager.setCurrentItem(i);
            }catch (Exception ignored){}
        }
    }

    private void addViewPager(ArrayList<String> list) {
        // Reads isCheckout and activity, so this must run after onCreateView assigns activity.
        au_view_pager.setAdapter(new AuthPagerAdapter(list, getChildFragmentManager(), isCheckout, activity));
    }
}
