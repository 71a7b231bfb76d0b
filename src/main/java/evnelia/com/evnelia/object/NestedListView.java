package evnelia.com.evnelia.object;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// A ListView placed inside a scroll view: it takes the height of all its rows instead of scrolling itself
public class NestedListView extends ListView {

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height this large lets the list measure every row. The shift keeps it within
        // the 30 bits a MeasureSpec holds for a size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
