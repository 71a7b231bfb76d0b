/*
 * Lets the user pick a city from a list fetched in a background task once the view is built, with
 * a search box that filters the list by the name in the current language. Tapping a row starts a
 * second background task that loads that city's areas, stores them on the activity, hands the city
 * on and closes the dialog. The adapter always reads the cities field, which holds whatever the
 * search currently shows. filteredData keeps the full list the search starts from. Both tasks
 * check isAdded before touching views, so a reply that arrives after the dialog is closed is
 * dropped.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.service.api.v1.GeoDatabaseService;
import com.ordertiger.R;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseCityAreaListener;
import evnelia.com.evnelia.util.CheckConnectInternet;

// Lists the company's cities; the chosen one goes to the address dialogs (isNewAddress) or to MainActivity,
// and its areas are left in activity.areas for SelectAreaDialog
public class SelectCityDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateView; getName, the adapter and both tasks depend on it, so none of them may
     * run before the view is created.
     */
    private MainActivity activity;
    private ImageView imgBack;
    private ListView listView;
    private View layoutLoading;
    private SelectCityAdapter adapter;
    /**
     * The rows currently shown. Each search keystroke replaces this with a new list built from
     * filteredData.
     */
    private Collection<City> cities = new LinkedList<>();
    /**
     * Despite its name, this holds the full, unfiltered list from the server and is never
     * narrowed. It is empty until the city load succeeds, so a search typed before then finds
     * nothing.
     */
    private Collection<City> filteredData = new LinkedList<>();
    /**
     * Kept in the saved state because recreation goes through the no-argument constructor, which
     * would otherwise reset it to false.
     */
    private boolean isNewAddress;

    public SelectCityDialog() {
    }

    @SuppressLint("ValidFragment")
    public SelectCityDialog(boolean isNewAddress) {
        this.isNewAddress = isNewAddress;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            isNewAddress = savedInstanceState.getBoolean("isNewAddress");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isNewAddress", isNewAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With adjustResize the window shrinks above the soft keyboard, so the list stays visible
        // while typing in the search box. The window is also made title-less, transparent and full
        // screen before the view is inflated.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.dialog_select_city_area, container, false);
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(activity.getResources().getString(R.string.select_city));
        imgBack = (ImageView) rootView.findViewById(R.id.img_back);
        layoutLoading = rootView.findViewById(R.id.layout_loading);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new SelectCityAdapter();
        listView.setAdapter(adapter);
        ((EditText) rootView.findViewById(R.id.edt_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter ignores whitespace and case on both sides. For example, typing "new
                // y" becomes "newy", which is found in "New York" reduced to "newyork". An empty
                // search matches every city.
                cities = new LinkedList<>();
                String search = s.toString().replaceAll("\\s+", "").toLowerCase();
                for (City city : filteredData) {
                    if (getName(city).replaceAll("\\s+", "").toLowerCase().contains(search)) {
                        cities.add(city);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        imgBack.setOnClickListener(this);
        // Without a connection no request is sent. The spinner is hidden and the list stays empty
        // until the dialog is opened again.
        if (new CheckConnectInternet(activity).checkMobileInternetConnect()) {
            findCities();
        } else {
            Toast.makeText(activity, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            layoutLoading.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack)
            dismiss();
    }

    private String getName(City city) {
        // intLanguage 2 picks name2, 3 picks name3, and any other value picks name1. A missing
        // name becomes "" so that both the search and setText always get a string.
        String name = activity.intLanguage == 2 ? city.getName2() : activity.intLanguage == 3 ? city.getName3() : city.getName1();
        return name != null ? name : "";
    }

    private GeoDatabaseService geoDatabaseService() {
        // Each call builds a new service with its own RestTemplate, so the city task and the area
        // task do not share one client.
        GeoDatabaseService geoDatabaseService = new GeoDatabaseService();
        geoDatabaseService.setRestTemplate(new RestTemplate());
        return geoDatabaseService;
    }

    private void findCities() {
        final GeoDatabaseService geoDatabaseService = geoDatabaseService();
        // The request runs off the main thread in doInBackground, and onPostExecute handles the
        // result on the main thread, where views may be changed.
        new AsyncTask<Void, Void, Collection<City>>() {
            @Override
            protected Collection<City> doInBackground(Void... voids) {
                MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
                params.add("companyID", "597");
                try {
                    return geoDatabaseService.findCities(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<City> result) {
                // If the dialog was closed while the request ran, the fragment is no longer added;
                // getResources would then throw, so the result is dropped.
                if (!isAdded())
                    return;
                layoutLoading.setVisibility(View.GONE);
                if (result == null) {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    return;
                }
                // cities and filteredData point to the same collection here. The search never
                // changes cities in place, it assigns a new list, so filteredData keeps the full
                // set.
                cities = result;
                filteredData = result;
                // The full list is also left on the activity for other screens.
                activity.cities = result;
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    // loads the city's areas into activity.areas, then hands the city over
    private void chooseCity(final City city) {
        // The spinner covers the wait for the areas and is hidden again by onPostExecute, whether
        // the load succeeds or fails.
        layoutLoading.setVisibility(View.VISIBLE);
        final GeoDatabaseService geoDatabaseService = geoDatabaseService();
        new AsyncTask<Void, Void, Collection<Area>>() {
            @Override
            protected Collection<Area> doInBackground(Void... voids) {
                MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
                params.add("cityID", String.valueOf(city.getId()));
                try {
                    return geoDatabaseService.findAreas(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Area> areas) {
                if (!isAdded())
                    return;
                layoutLoading.setVisibility(View.GONE);
                // On failure the city is not handed on and the dialog stays open, so the user can
                // tap a city again.
                if (areas == null) {
                    Toast.makeText(activity, getResources().getString(R.string.response_error), Toast.LENGTH_LONG).show();
                    return;
                }
                // Areas are stored before the city is handed on, so whichever receiver gets the
                // city can already read them.
                activity.areas = areas;
                if (isNewAddress)
                    ChooseCityAreaListener.getIntance().chooseAddress(city);
                else
                    activity.setCity(city);
                dismiss();
            }
        }.execute();
    }

    private class SelectCityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count comes from the filtered collection, so notifyDataSetChanged after a search
            // resizes the list.
            return cities.size();
        }

        @Override
        public City getItem(int position) {
            // Collection has no index access, so every call copies the whole collection into an
            // array. This costs O(n) per row.
            return cities.toArray(new City[0])[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled and inflated only when none is passed in. The text and the
                // click listener are set on every call, so a reused row shows and picks its new
                // city.
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_city_area, parent, false);
            }
            final City city = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_city_area_name)).setText(getName(city));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseCity(city);
                }
            });
            return convertView;
        }
    }
}
