package com.caldeno.user;

/**
 * Holds the location permission request code and the callback MainActivity implements.
 */
public class MainActivityFragment {

    static final int PERMISSIONS_REQUEST_LOCATION = 1;

    /**
     * Implemented by the host activity.
     */
    public interface Callbacks {
        void onVenueLogin();
    }
}
