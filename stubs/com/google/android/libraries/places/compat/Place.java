// Stand-in for the Google Places SDK compat library (places-compat), written from its callers; not the real SDK.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
