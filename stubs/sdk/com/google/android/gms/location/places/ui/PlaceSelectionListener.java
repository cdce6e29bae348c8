// Stand-in for the legacy Google Places API's ui.PlaceSelectionListener.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

/**
 * Told when the autocomplete field has a place, or could not find one.
 */
public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
