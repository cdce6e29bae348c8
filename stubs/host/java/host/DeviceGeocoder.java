// Stand-in for the device's geocoder service behind android.location.Geocoder: asks the stub server's place directory.
package host;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Robolectric's Geocoder has no backend; this one looks places up in the directory the stub server (stubs/server)
 * serves at https://places.example/places, seeded from seed.json's "places". Installed for the tests and stubs/start
 * by src/test/resources/robolectric.properties.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /** The places at (or within 0.1 mi of) these coordinates, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return places("latlng=" + latitude + "," + longitude, maxResults);
    }

    /** The places whose address holds every word of the name; answered from a thread of its own, as Android does. */
    @Implementation
    protected void getFromLocationName(final String name, final int maxResults, final Geocoder.GeocodeListener listener) {
        new Thread(() -> {
            try {
                listener.onGeocode(places("address=" + URLEncoder.encode(name, "UTF-8"), maxResults));
            } catch (IOException e) {
                listener.onError(e.toString());
            }
        }).start();
    }

    private static List<Address> places(String query, int max) throws IOException {
        try (Scanner in = new Scanner(new URL("https://places.example/places?" + query).openStream(), "UTF-8")) {
            JSONArray found = new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("places");
            List<Address> out = new ArrayList<>();
            for (int i = 0; i < Math.min(max, found.length()); i++) {
                JSONObject p = found.getJSONObject(i);
                Address a = new Address(Locale.getDefault());
                a.setSubThoroughfare(p.getString("address_line1").split(" ")[0]);
                a.setLocality(p.getString("address_city"));
                a.setAdminArea(p.getString("address_state"));
                a.setPostalCode(p.getString("address_zip"));
                a.setCountryCode(p.getString("address_country"));
                a.setCountryName(new Locale("", a.getCountryCode()).getDisplayCountry(Locale.US));
                a.setLatitude(p.getDouble("latitude"));
                a.setLongitude(p.getDouble("longitude"));
                out.add(a);
            }
            return out;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
