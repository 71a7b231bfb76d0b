/*
 * Second landing page: FragmentLandingPage1 given the landing_title_2 and landing_text_2 strings;
 * the no-argument constructor passes a null activity.
 */
package evnelia.com.evnelia.fragment;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

public class FragmentLandingPage2 extends FragmentLandingPage1 {

    public FragmentLandingPage2() {
        this(null);
    }

    public FragmentLandingPage2(LandingPageActivity activity) {
        super(activity, R.string.landing_title_2, R.string.landing_text_2);
    }
}
