// Stand-in for the Google Places SDK compat library (places-compat), written from its callers; not the real SDK.
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    // matchStyle would highlight the matched part; the stand-in returns plain text
    CharSequence getFullText(CharacterStyle matchStyle);
}
