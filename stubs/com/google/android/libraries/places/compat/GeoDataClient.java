// Stand-in for the Google Places SDK compat library (places-compat), written from its callers; not the real SDK.
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Looks places up in an in-memory registry filled through registerPlace (no Google servers).
// Results come back as already-completed tasks, so they can be awaited on any thread.
public class GeoDataClient {

    private static final Map<String, Entry> PLACES = new ConcurrentHashMap<>();

    GeoDataClient() {
    }

    // description: the full text shown as a suggestion; countryCode may be null (matches any filter)
    public static void registerPlace(String placeId, LatLng latLng, String description, String countryCode) {
        PLACES.put(placeId, new Entry(latLng, description, countryCode));
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            final Entry entry = PLACES.get(placeId);
            if (entry == null) {
                return Tasks.forException(new IllegalArgumentException("Unknown place id: " + placeId));
            }
            places.add(() -> entry.latLng);
        }
        return Tasks.forResult(new PlaceBufferResponse(places));
    }

    // Registered places whose description contains the query (ignoring case), in the filter's country
    // when both are known; bounds only bias real results, so they are not used here.
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds,
                                                                                 AutocompleteFilter filter) {
        String needle = query.toLowerCase(Locale.ROOT);
        String country = filter == null ? null : filter.getCountry();
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Map.Entry<String, Entry> place : PLACES.entrySet()) {
            final String placeId = place.getKey();
            final Entry entry = place.getValue();
            if (!entry.description.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            if (country != null && entry.countryCode != null && !country.equalsIgnoreCase(entry.countryCode)) {
                continue;
            }
            predictions.add(new AutocompletePrediction() {
                @Override
                public String getPlaceId() {
                    return placeId;
                }

                @Override
                public CharSequence getFullText(CharacterStyle matchStyle) {
                    return entry.description;
                }
            });
        }
        return Tasks.forResult(new AutocompletePredictionBufferResponse(predictions));
    }

    private static final class Entry {
        final LatLng latLng;
        final String description;
        final String countryCode;

        Entry(LatLng latLng, String description, String countryCode) {
            this.latLng = latLng;
            this.description = description;
            this.countryCode = countryCode;
        }
    }
}
