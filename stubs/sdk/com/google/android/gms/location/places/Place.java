// Stand-in for the legacy Google Places API's com.google.android.gms.location.places.Place (play-services-places is not served).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place: its id, its name and where it is.
 */
public interface Place {
    String getId();

    CharSequence getName();

    LatLng getLatLng();
}
