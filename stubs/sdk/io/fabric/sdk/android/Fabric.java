// Stand-in for the Fabric SDK's Fabric: keeps the kits it is given; no crash report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Entry point of Fabric. with() records the kits; there is no crash-reporting service behind it.
 */
public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** Starts the given kits. Here it only keeps them; the crash reporter is a no-op. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
            Log.i(TAG, "Initialized " + kits.length + " kit(s); crash reports are not sent");
        }
        return singleton;
    }
}
