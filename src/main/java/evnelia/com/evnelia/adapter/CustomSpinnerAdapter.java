/*
 * Feeds a spinner from a fixed string array and builds a new black TextView for each row, ignoring
 * convertView. The closed spinner shows the selected string centered, with an anchor drawable on
 * its right. Drop-down rows use larger text, aligned to the start and centered vertically.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ordertiger.R;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private String[]items;

    /**
     * The array is held as given, and getCount, getItem and both view methods index into it
     * directly.
     */
    public  CustomSpinnerAdapter(Context context, String[] items){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position){
        return items[position];
    }

    @Override
    public long getItemId(int position){ return position; }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        TextView tv = new TextView(context);
        tv.setPadding(16,16,16,16);
        tv.setTextSize(18);
        tv.setGravity( Gravity.CENTER_VERTICAL );
        tv.setText(items[position]);
        tv.setTextColor(Color.parseColor("#000000"));
        return tv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(16,16,16,16);
        tv.setTextSize(16);
        // The anchor drawable goes in the end (right) slot; the zeros leave the other three sides
        // without a drawable.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_spinner_anchor, 0);
        tv.setText(items[position]);
        tv.setTextColor(Color.parseColor("#000000"));
        return tv;
    }
}
