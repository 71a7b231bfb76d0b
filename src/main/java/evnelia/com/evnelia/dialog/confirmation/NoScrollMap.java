/*
 * Lays a transparent, full-size FrameLayout over the map view. The layer reports each touch-down
 * to a listener and then passes the event on, so the map still handles the gesture.
 */
package evnelia.com.evnelia.dialog.confirmation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

// A map that tells its host when it is touched, so that a scrolling parent can leave the gesture to the map
public class NoScrollMap extends SupportMapFragment {
    /**
     * Must be set through setListener before the first touch, because dispatchTouchEvent calls it
     * without a null check.
     */
    private OnTouchListener listener;

    public interface OnTouchListener {
        void onTouch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout touchOverlay = new FrameLayout(requireContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Only ACTION_DOWN is reported, so there is one call per gesture; moves and lifts
                // are not reported.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    listener.onTouch();
                }
                // The overlay has no children and is not clickable, so this returns false and the
                // parent passes the event to the map view beneath it.
                return super.dispatchTouchEvent(event);
            }
        };
        ((ViewGroup) layout).addView(touchOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }
}
