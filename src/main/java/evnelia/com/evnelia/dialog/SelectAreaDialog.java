/*
 * Shows a full-screen dialog that lists the areas held by MainActivity, narrows them as the user
 * types and hands the tapped area onward before closing. The adapter displays `areas`, while
 * `filteredData` keeps the full list that each search runs against. Filter results replace `areas`
 * only, so a later, shorter query can still match any area. `cityId` and `isNewAddress` are
 * written to the saved state and read back when the fragment is recreated.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Area;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class SelectAreaDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private TextView tvTitle;
    private ImageView imgBack;
    private FrameLayout frTitle;
    private SelectAreaAdapter adapter;
    private CheckConnectInternet checkConnectInternet;
    private ListView listView;
    /**
     * Collection the adapter displays; the filter replaces it with each search result.
     */
    private Collection<Area> areas = new LinkedList<Area>();
    /**
     * Full collection the filter searches; publishing results leaves it unchanged.
     */
    private Collection<Area> filteredData = new LinkedList<>();
    private EditText edtSearch;
    private RelativeLayout layoutLoading;
    private int positionSelect;
    private int cityId;

    private boolean isNewAddress;

    public SelectAreaDialog() {
    }

    /**
     * Recreation goes through the no-argument constructor, so these two values are restored in
     * onCreate rather than kept from this call.
     */
    @SuppressLint("ValidFragment")
    public SelectAreaDialog(Integer cityId, boolean isNewAddress) {
        this.cityId = cityId;
        this.isNewAddress = isNewAddress;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null only on recreation; without this branch a recreated dialog would have cityId 0
        // and isNewAddress false.
        if (savedInstanceState != null) {
            cityId = savedInstanceState.getInt("cityId");
            isNewAddress = savedInstanceState.getBoolean("isNewAddress");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cityId", cityId);
        outState.putBoolean("isNewAddress", isNewAddress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window setup runs before inflation because a window feature such as FEATURE_NO_TITLE
        // must be requested before content is added.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        activity = (MainActivity) getActivity();
        // Shares the activity's collection reference. When it is null, filteredData keeps its
        // empty list and getCount returns 0.
        areas = activity.areas;
        if (areas != null)
            filteredData = areas;
        View rootView = inflater.inflate(R.layout.dialog_select_city_area, container, false);
        frTitle = (FrameLayout) rootView.findViewById(com.hbb20.R.id.title);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvTitle.setText(activity.getResources().getString(R.string.select_area));
        imgBack = (ImageView) rootView.findViewById(R.id.img_back);
        layoutLoading = (RelativeLayout) rootView.findViewById(R.id.layout_loading);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new SelectAreaAdapter();
        listView.setAdapter(adapter);
        edtSearch = (EditText) rootView.findViewById(R.id.edt_search);
        checkConnectInternet = new CheckConnectInternet(activity);
        // With no mobile connection, a toast is shown and the loading overlay is hidden.
        if (!checkConnectInternet.checkMobileInternetConnect()) {
            Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            layoutLoading.setVisibility(View.GONE);
        }
        evenSearch();
        imgBack.setOnClickListener(this);
        return rootView;
    }

    private void evenSearch(){
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change runs the filter; its results arrive later through
                // publishResults.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack)
            SelectAreaDialog.this.dismiss();
    }

    /**
     * Points the displayed list, the search source and the activity's field at the same
     * collection, then redraws.
     */
    private void setListArea(Collection<Area> areas){
        filteredData = areas;
        this.areas = areas;
        activity.areas = areas;
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);;
    }

    private class SelectAreaAdapter extends BaseAdapter implements Filterable {

        /**
         * -1 means no row has been tapped yet.
         */
        private int mSelectedPosition = -1;

        private RadioButton mSelectedRB;


        public SelectAreaAdapter() {
        }

        @Override
        public int getCount() {
            // Counts the currently displayed (filtered) areas, so the list shrinks and grows with
            // the search.
            return areas == null ? 0 : areas.size();
        }

        @Override
        public Area getItem(int position) {
            // Copies the collection into an array to index it, because a Collection has no
            // positional access; position must be below getCount().
            return areas.toArray(new Area[0])[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row view and its ViewHolder when the ListView recycles one.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_city_area, parent, false);
                viewHolder.lnContainer = (LinearLayout) convertView.findViewById(R.id.ln_container);
                viewHolder.tvAreaName = (TextView) convertView.findViewById(R.id.tv_city_area_name);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            if (areas.size() > 0) {
                final Area area = getItem(position);
                // Language 2 shows name2, 3 shows name3 and any other value shows name1; the
                // filter applies the same choice.
                if (activity.intLanguage == 2) {
                    viewHolder.tvAreaName.setText(area.getName2());
                } else if (activity.intLanguage == 3) {
                    viewHolder.tvAreaName.setText(area.getName3());
                } else {
                    viewHolder.tvAreaName.setText(area.getName1());
                }

            }

            // The listener is re-attached on every bind, so the captured position always matches
            // the row now shown.
            viewHolder.lnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vi) {
                    if (position != mSelectedPosition && mSelectedRB != null) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;
                    // Indexes the displayed list, so position 0 after a search is the first match,
                    // not the first area overall.
                    final Area area = areas.toArray(new Area[0])[position];
                    // New-address flows go to the ChooseCityAreaListener instance; otherwise the
                    // area is set directly on the activity.
                    if(isNewAddress)
                        ChooseCityAreaListener.getIntance().chooseAddress(area);
                    else
                        activity.setArea(area);
                    SelectAreaDialog.this.dismiss();
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call, so it holds no state between searches.
            return new Filter() {
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces only the displayed list. For example, after "ab" narrows the list,
                    // typing back to "a" still searches all areas in filteredData.
                    areas = (Collection<Area>) results.values;
                    notifyDataSetChanged();
                }

                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    Collection<Area> subAreas = new LinkedList<Area>();
                    // Lowercases the query and strips all whitespace. For example, "New Y" becomes
                    // "newy", which matches "New York" once that name is stripped to "newyork".
                    constraint = constraint.toString().toLowerCase().replaceAll("\\s+","");
                    for (int i = 0; i < filteredData.size(); i++) {
                        Area area = filteredData.toArray(new Area[0])[i];
                        area.getArea();
                        String name;
                        if (activity.intLanguage == 2) {
                            name = area.getName2();
                        } else if (activity.intLanguage == 3) {
                            name = area.getName3();
                        } else {
                            name = area.getName1();
                        }
                        name = name.replaceAll("\\s+","");
                        // An empty query is contained in every name, so clearing the search box
                        // restores the full list.
                        if (name.toLowerCase().contains(constraint.toString())) {
                            subAreas.add(area);
                        }
                    }
                    // Count and values describe the same match list, which publishResults installs
                    // as `areas`.
                    results.count = subAreas.size();
                    results.values = subAreas;
                    return results;
                }
            };
        }

        class ViewHolder {

            LinearLayout lnContainer;
            TextView tvAreaName;
        }
    }
}
