/*
 * Shows a five-page onboarding pager. onCreate binds a ViewPager to an inner FragmentPagerAdapter,
 * which builds one landing fragment per position and passes each one this activity. The public
 * nextViewPager method moves the pager forward one page.
 */
package evnelia.com.evnelia.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ordertiger.R;

import evnelia.com.evnelia.fragment.FragmentLandingPage1;
import evnelia.com.evnelia.fragment.FragmentLandingPage2;
import evnelia.com.evnelia.fragment.FragmentLandingPage3;
import evnelia.com.evnelia.fragment.FragmentLandingPage4;
import evnelia.com.evnelia.fragment.FragmentLandingPage5;

public class LandingPageActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewPager viewPage;
    private LandingPageAdapter registerAdapter;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);
        viewPage = (ViewPager) findViewById(R.id.view_pager);

        // The support fragment manager is what the adapter uses to add and keep the page
        // fragments.
        registerAdapter = new LandingPageAdapter(getSupportFragmentManager());
        viewPage.setAdapter(registerAdapter);
        viewPage.setCurrentItem(0);

    }
    private class LandingPageAdapter extends FragmentPagerAdapter {
        public LandingPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new FragmentLandingPage1(LandingPageActivity.this);
                case 1:
                    return new FragmentLandingPage2(LandingPageActivity.this);
                case 2:
                    return new FragmentLandingPage3(LandingPageActivity.this);
                case 3:
                    return new FragmentLandingPage4(LandingPageActivity.this);
                case 4:
                    return  new FragmentLandingPage5(LandingPageActivity.this);


            }
            return  null;
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    @Override
    public void onClick(View v) {

    }
        public void nextViewPager(){
        int position = viewPage.getCurrentItem();
        // On the last page, position 4 becomes 5; ViewPager clamps this to its last index, so the
        // pager stays on page 5.
        viewPage.setCurrentItem(position + 1);

    }


}
