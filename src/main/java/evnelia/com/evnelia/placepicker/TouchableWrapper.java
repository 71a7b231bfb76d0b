/*
 * Wraps child views in a frame that watches each touch without taking it over: it times the gap
 * between finger down and finger up. When the gap exceeds 200 ms, it calls
 * onUpdateMapAfterUserInterection on the context it was built with. It then passes every event on
 * to the normal dispatch.
 */
package evnelia.com.evnelia.placepicker;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {
    private long lastTouched = 0;
    private static final long SCROLL_TIME = 200L;
    private UpdateMapAfterUserInterection updateMapAfterUserInterection;

    public interface UpdateMapAfterUserInterection {
        void onUpdateMapAfterUserInterection();
    }

    public TouchableWrapper(Context context) {
        super(context);
        try {
            // The context is cast to SearchPlaceOnMapActivity; a failed cast is rethrown with the
            // context's string in the message.
            updateMapAfterUserInterection = (SearchPlaceOnMapActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement UpdateMapAfterUserInterection");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                final long now = SystemClock.uptimeMillis();
                // For example, down at 1000 and up at 1150 give 150, so no call; up at 1300 gives
                // 300, so the callback runs.
                if (now - lastTouched > SCROLL_TIME) {
                    updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                }
                break;
            default:
                break;
        }
        // Events always continue to the children, so the wrapped views still receive them.
        return super.dispatchTouchEvent(ev);
    }
}
