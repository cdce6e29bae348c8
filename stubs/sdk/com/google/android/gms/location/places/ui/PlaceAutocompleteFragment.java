// Stand-in for the legacy Google Places API's ui.PlaceAutocompleteFragment: an address field located with Android's Geocoder.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

/**
 * A one-line address field. When the user presses done or enter, the typed address is located
 * with Geocoder (first match); the place (name = the typed text) goes to the listener and can be
 * fetched again by id through Places.GeoDataApi. No match or no geocoder gives onError.
 */
public class PlaceAutocompleteFragment extends Fragment {
    private EditText field;
    private CharSequence hint;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        field = new EditText(getActivity());
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_DONE && !enter) return false;
                locate(v.getText().toString().trim());
                return true;
            }
        });
        return field;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (field != null) {
            field.setHint(hint);
            field.setContentDescription(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Geocodes the address: from API 33 with the listener form (answers are posted to the main
     * thread), before that with the blocking form on the calling thread, as the app does with its
     * own Geocoder calls.
     */
    private void locate(final String address) {
        if (listener == null || address.isEmpty()) return;
        Geocoder geocoder = new Geocoder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final Handler main = new Handler(Looper.getMainLooper());
            geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(address, addresses);
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, message));
                        }
                    });
                }
            });
            return;
        }
        try {
            deliver(address, geocoder.getFromLocationName(address, 1));
        } catch (IOException e) {
            listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()));
        }
    }

    /** Hands the first match to the listener as a place named after the typed address. */
    private void deliver(String address, List<Address> found) {
        if (found == null || found.isEmpty() || !found.get(0).hasLatitude() || !found.get(0).hasLongitude()) {
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for \"" + address + "\""));
            return;
        }
        Address first = found.get(0);
        Place place = Places.GeoDataApi.addLocatedPlace(address,
                new LatLng(first.getLatitude(), first.getLongitude()));
        listener.onPlaceSelected(place);
    }
}
