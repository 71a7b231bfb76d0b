/*
 * One onboarding page that shows a title string and a text string and asks the hosting
 * LandingPageActivity to advance its pager when next is pressed. The package-private
 * three-argument constructor lets other pages reuse the screen with their own strings.
 */
package evnelia.com.evnelia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

// First page of the onboarding pager; pages 2 to 5 are the same screen with their own texts
public class FragmentLandingPage1 extends Fragment {
    /**
     * May be null, as with the no-argument constructor; next() gets the host from getActivity()
     * instead of using this field.
     */
    protected final LandingPageActivity activity;
    private final int title, text;

    /**
     * The framework uses this constructor on recreation, which restores page 1's strings for this
     * class.
     */
    public FragmentLandingPage1() {
        this(null, R.string.landing_title_1, R.string.landing_text_1);
    }

    public FragmentLandingPage1(LandingPageActivity activity) {
        this(activity, R.string.landing_title_1, R.string.landing_text_1);
    }

    /**
     * title and text are string resource ids that are passed straight to setText.
     */
    FragmentLandingPage1(LandingPageActivity activity, int title, int text) {
        this.activity = activity;
        this.title = title;
        this.text = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_landing_page, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_text)).setText(text);
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        return view;
    }

    /**
     * The host activity must be a LandingPageActivity, and getActivity() is null once the fragment
     * is detached.
     */
    void next() {
        ((LandingPageActivity) getActivity()).nextViewPager();
    }
}
