/*
 * Third landing page: FragmentLandingPage1 given the landing_title_3 and landing_text_3 strings;
 * the no-argument constructor passes a null activity.
 */
package evnelia.com.evnelia.fragment;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

public class FragmentLandingPage3 extends FragmentLandingPage1 {

    public FragmentLandingPage3() {
        this(null);
    }

    public FragmentLandingPage3(LandingPageActivity activity) {
        super(activity, R.string.landing_title_3, R.string.landing_text_3);
    }
}
