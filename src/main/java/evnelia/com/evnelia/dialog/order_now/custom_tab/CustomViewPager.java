/*
 * A ViewPager subclass that adds only the constructor used for inflation from XML.
 */
package evnelia.com.evnelia.dialog.order_now.custom_tab;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
