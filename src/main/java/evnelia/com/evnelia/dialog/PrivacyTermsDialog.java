/*
 * Shows a full-screen menu of four policy cards: terms and conditions, privacy policy, cookies
 * policy and EULA. Tapping a card opens a PrivacyTermsDetailDialog as a child dialog, passing the
 * card's number from 1 to 4, and the back arrow closes this menu.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ordertiger.R;

import evnelia.com.evnelia.activity.MainActivity;

public class PrivacyTermsDialog extends DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private MaterialToolbar frTitle;
    private ImageView imgBack;
    private CardView lnTermsConditions, lnPrivacyPolicy, lnCookiesPolicy, lnEULA;
    private FirebaseAnalytics mFirebaseAnalytics;

    public PrivacyTermsDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // Analytics is set up only when the fragment is attached to an activity.
        if (activity != null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        View view = inflater.inflate(R.layout.dialog_privacy_terms, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = view.findViewById(R.id.fr_title);
        imgBack = view.findViewById(R.id.img_back);
        lnTermsConditions = view.findViewById(R.id.ln_terms_conditions);
        lnPrivacyPolicy = view.findViewById(R.id.ln_privacy_policy);
        lnCookiesPolicy = view.findViewById(R.id.ln_cookies_policy);
        lnEULA = view.findViewById(R.id.ln_eula);

        imgBack.setOnClickListener(this);
        lnTermsConditions.setOnClickListener(this);
        lnPrivacyPolicy.setOnClickListener(this);
        lnCookiesPolicy.setOnClickListener(this);
        lnEULA.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == lnTermsConditions) {
            // The child fragment manager ties each detail dialog to this dialog's lifecycle, so
            // the detail closes if this menu is destroyed; the numbers 1 to 4 follow the order in
            // which the cards are wired in init.
            new PrivacyTermsDetailDialog(1).show(getChildFragmentManager(), "");
        } else if (v == lnPrivacyPolicy) {

            new PrivacyTermsDetailDialog(2).show(getChildFragmentManager(), "");
        } else if (v == lnCookiesPolicy) {

            new PrivacyTermsDetailDialog(3).show(getChildFragmentManager(), "");
        } else if (v == lnEULA)
            new PrivacyTermsDetailDialog(4).show(getChildFragmentManager(), "");
    }

}
