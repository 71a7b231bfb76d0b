/*
 * Alpha fades: in starts transparent and ends opaque; out ends transparent and then applies the
 * requested visibility.
 */
package evnelia.com.evnelia.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class Fade {

    public static void in(View view, int duration) {
        // Alpha drops to 0 before the view becomes visible, so it never flashes at full opacity.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // Clearing the listener matters: the animator keeps the one set by out(), which would
        // otherwise hide the view when this fade-in ends.
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    // Fades the view out, then gives it the visibility visibilityAfter (View.GONE or View.INVISIBLE)
    public static void out(final View view, int duration, final int visibilityAfter) {
        view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibilityAfter);
            }
        });
    }
}
