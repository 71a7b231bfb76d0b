/*
 * Supplies a spinner with one black TextView per string in a fixed array, building a new view on
 * every request without reusing convertView. The collapsed view shows centered 16sp text beside a
 * right-hand anchor drawable, while each popup row shows 18sp text aligned to the vertical center.
 */
package evnelia.com.evnelia.object;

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

    private final Context activity;
    /**
     * Replaced by the constructor's argument, which is stored as the same array reference; it must
     * be non-null, since getCount and both view builders index it directly.
     */
    private String[] items = new String[]{};

    public CustomSpinnerAdapter(Context activity, String[] items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids run from 0 to getCount() - 1.
        return position;
    }

    // Builds a row of the drop down popup
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView txt = new TextView(activity);
        // Padding and sizes here are passed as plain numbers with no dp conversion.
        txt.setPadding(16, 16, 16, 16);
        txt.setTextSize(18);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setText(items[position]);

        txt.setTextColor(Color.parseColor("#000000"));
        return txt;
    }

    // Builds the view for the selected item, with the anchor drawable on the right
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView txt = new TextView(activity);
        txt.setGravity(Gravity.CENTER);
        txt.setPadding(16, 16, 16, 16);
        txt.setTextSize(16);
        txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_spinner_anchor, 0);
        txt.setText(items[position]);
        txt.setTextColor(Color.parseColor("#000000"));

        return txt;

    }

}
