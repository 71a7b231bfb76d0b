/*
 * Fourth landing page: FragmentLandingPage1 given the landing_title_4 and landing_text_4 strings;
 * the no-argument constructor passes a null activity.
 */
package evnelia.com.evnelia.fragment;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

public class FragmentLandingPage4 extends FragmentLandingPage1 {

    public FragmentLandingPage4() {
        this(null);
    }

    public FragmentLandingPage4(LandingPageActivity activity) {
        super(activity, R.string.landing_title_4, R.string.landing_text_4);
    }
}
