package com.caldeno.user;

import android.support.v4.app.Fragment;

/**
 * Holds the location permission request code and the callback MainActivity implements.
 */
public class MainActivityFragment extends Fragment {

    static final int PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Implemented by the host activity.
     */
    public interface Callbacks {
        void onVenueLogin();
    }
}
