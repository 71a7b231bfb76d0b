/*
 * Fifth landing page: FragmentLandingPage1 with the fifth title and text. Its btn_next is
 * relabelled once the view exists, and its next() opens SplashActivity instead.
 */
package evnelia.com.evnelia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.LandingPageActivity;
import evnelia.com.evnelia.activity.SplashActivity;

// Last page: its button leaves the onboarding for the app
public class FragmentLandingPage5 extends FragmentLandingPage1 {

    public FragmentLandingPage5() {
        this(null);
    }

    public FragmentLandingPage5(LandingPageActivity activity) {
        super(activity, R.string.landing_title_5, R.string.landing_text_5);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first, so the relabel below comes after anything the parent does to the view.
        super.onViewCreated(view, savedInstanceState);
        ((Button) view.findViewById(R.id.btn_next)).setText(R.string.get_started);
    }

    @Override
    void next() {
        startActivity(new Intent(getActivity(), SplashActivity.class));
        // Finishing the host activity takes the onboarding off the back stack.
        getActivity().finish();
    }
}
