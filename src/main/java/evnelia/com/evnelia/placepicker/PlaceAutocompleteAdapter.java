/*
 * Supplies an AutoCompleteTextView with place suggestions. Its Filter calls getAutocomplete on the
 * filter's worker thread, which waits for the GeoDataClient's predictions and wraps each one as a
 * PlaceAutocomplete holding an id and the full text. publishResults then swaps in the whole new
 * list on the UI thread. getCount and getItem read that list rather than ArrayAdapter's own
 * storage. The country filter and bounds given at construction apply to every query.
 */
package evnelia.com.evnelia.placepicker;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Places;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Place suggestions for the text typed in an AutoCompleteTextView, from the Places autocomplete API
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> {

    private final GeoDataClient geoDataClient;
    private final LatLngBounds bounds;
    private final AutocompleteFilter placeFilter;
    /**
     * Replaced wholesale by publishResults; it stays empty until a query returns something.
     */
    private List<PlaceAutocomplete> resultList = new ArrayList<>();

    // googleApiClient: the caller's client for the Places API; the suggestions come through the GeoDataClient
    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        this.geoDataClient = Places.getGeoDataClient(context);
        this.bounds = bounds;
        this.placeFilter = filter;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves count at its default of 0, as does an empty or failed
                // query, so publishResults takes the invalidate branch.
                if (constraint != null) {
                    List<PlaceAutocomplete> places = getAutocomplete(constraint);
                    results.values = places;
                    results.count = places.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.count > 0) {
                    // When count > 0, values always holds the list built in performFiltering.
                    resultList = (List<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    // resultList keeps its previous entries here; the view is only told that the
                    // data is no longer valid.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    // Runs on the filter's worker thread, so it may wait for the answer
    private List<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        List<PlaceAutocomplete> places = new ArrayList<>();
        try {
            // This call only starts the request. The next line blocks for at most 60 seconds, and
            // a timeout lands in the catch.
            Task<AutocompletePredictionBufferResponse> task =
                    geoDataClient.getAutocompletePredictions(constraint.toString(), bounds, placeFilter);
            // an answer already there is taken at once (Tasks.await refuses the main thread, where some hosts filter)
            AutocompletePredictionBufferResponse predictions = task.isComplete() ? task.getResult() : Tasks.await(task, 60, TimeUnit.SECONDS);
            for (AutocompletePrediction prediction : predictions) {
                // getFullText(null) passes no highlight style, so the suggestion text is unstyled.
                places.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
            }
            // Frees the prediction buffer after every entry has been copied out.
            predictions.release();
        } catch (Exception e) {
            // Any failure, including a timeout, is only logged; the caller gets whatever was
            // collected, usually an empty list.
            e.printStackTrace();
        }
        return places;
    }

    /**
     * One suggestion. SearchPlaceOnMapActivity later resolves placeId to coordinates; description
     * is the full place text.
     */
    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        // The text shown in the suggestion row and put into the text view when picked
        @Override
        public String toString() {
            return description.toString();
        }
    }
}
