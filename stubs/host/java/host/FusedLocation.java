// Stand-in for the device's Google Play services location service: FusedLocationProviderClient.getLastLocation().
package host;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A shadow (named in src/test/resources/robolectric.properties): answers the newest location the platform's enabled
 * providers know (a run sets it through ShadowLocationManager, as a phone's GPS would), or null when they know none.
 */
@Implements(FusedLocationProviderClient.class)
public class FusedLocation {

    @RealObject
    private FusedLocationProviderClient client;

    @Implementation
    protected Task<Location> getLastLocation() {
        Context context = client.getApplicationContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        return Tasks.forResult(last);
    }
}
