/*
 * Adds dp spacing around RecyclerView items laid out in pairs, treating even positions as the
 * first of a pair and odd positions as the second. Each loop compares the view's layout position
 * with the even or odd indices below the item count.
 */
package evnelia.com.evnelia.dialog;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import evnelia.com.evnelia.activity.MainActivity;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private MainActivity activity = new MainActivity();
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Position 0 gets the configured space on top and later even positions get 16 dp; every
        // even position gets 16 dp on the left and right.
        for (int i = 0; i < parent.getLayoutManager().getItemCount(); i = i + 2) {
            if (parent.getChildLayoutPosition(view) == i) {
                if (i == 0) {
                    outRect.top = activity.dpToPx(space);
                } else {
                    outRect.top = activity.dpToPx(16);
                }
                outRect.left = activity.dpToPx(16);
                outRect.right = activity.dpToPx(16);
            }
        }
        // Odd positions get 16 dp on the right and bottom; from position 3 on, a negative top
        // offset of 25 dp pulls the item upward.
        for (int i = 1; i < parent.getLayoutManager().getItemCount(); i = i + 2) {
            if (parent.getChildLayoutPosition(view) == i) {
                outRect.right = activity.dpToPx(16);
                outRect.bottom = activity.dpToPx(16);
                if (i != 1)
                    outRect.top = activity.dpToPx(-25);
            }
        }
    }
}
