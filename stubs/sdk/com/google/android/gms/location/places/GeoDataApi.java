// Stand-in for the legacy Google Places API's GeoDataApi: looks up places by id among those the autocomplete field located.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Place details. There is no Places server here: the places known are those that
 * PlaceAutocompleteFragment located with Android's Geocoder and recorded with addLocatedPlace.
 */
public class GeoDataApi {
    private final Map<String, Place> places = new ConcurrentHashMap<>();

    GeoDataApi() {
    }

    /**
     * Looks the ids up through the client, which must have Places.GEO_DATA_API. The result comes
     * on the client's looper once it is connected; its status is an error when an id is unknown.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return client.enqueue(new BaseImplementation.ApiMethodImpl<PlaceBuffer, Places.LocalClient>(Places.GEO_DATA_API, client) {
            @Override
            protected void doExecute(Places.LocalClient localClient) {
                List<Place> found = new ArrayList<>();
                for (String id : placeIds) {
                    Place place = id != null ? places.get(id) : null;
                    if (place != null) found.add(place);
                }
                Status status = found.size() == placeIds.length
                        ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "Unknown place id");
                setResult(new PlaceBuffer(status, found));
            }

            @Override
            protected PlaceBuffer createFailedResult(Status status) {
                return new PlaceBuffer(status, Collections.<Place>emptyList());
            }
        });
    }

    /**
     * Stand-in only: records a place the autocomplete field located under a new id, so that
     * getPlaceById finds it.
     */
    public Place addLocatedPlace(final CharSequence name, final LatLng latLng) {
        final String id = UUID.randomUUID().toString();
        Place place = new Place() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public String toString() {
                return "Place{id=" + id + ", name=" + name + ", " + latLng + "}";
            }
        };
        places.put(id, place);
        return place;
    }
}
