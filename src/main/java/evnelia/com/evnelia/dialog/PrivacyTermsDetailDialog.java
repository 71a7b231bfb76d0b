/*
 * Shows one legal text full screen, picked by a 1-based type that selects the title and body
 * string resources from two parallel arrays. The type is set through the constructor, and after
 * recreation it is read back from the saved state. The back icon closes the dialog.
 */
package evnelia.com.evnelia.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ordertiger.R;

// One legal text: type 1 terms & conditions, 2 privacy policy, 3 cookies policy, 4 EULA
public class PrivacyTermsDetailDialog extends DialogFragment {
    /**
     * TITLES and TEXTS must stay the same length and order, because index type - 1 picks the
     * matching pair from both; a type outside 1..4 throws ArrayIndexOutOfBoundsException in
     * onCreateView.
     */
    private static final int[] TITLES = {R.string.terms_conditions, R.string.privacy_policy, R.string.cookies_policy, R.string.eula};
    private static final int[] TEXTS = {R.string.terms_conditions_text, R.string.privacy_policy_text, R.string.cookies_policy_text, R.string.eula_text};
    private int type;

    /**
     * When the framework recreates the fragment it uses this constructor, which leaves type at 0
     * until onCreate restores it from the saved state.
     */
    public PrivacyTermsDetailDialog() {
    }

    public PrivacyTermsDetailDialog(int type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onCreateView; otherwise type stays 0 and the array lookup at index
        // -1 fails.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Base);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the animation is set
        // only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_privacy_terms_detail, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(TITLES[type - 1]);
        ((TextView) view.findViewById(R.id.tv_content)).setText(TEXTS[type - 1]);
        view.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
