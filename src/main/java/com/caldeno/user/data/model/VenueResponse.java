/*
 * Returned by CaldenoService.getVenue. getVenue returns null when the answer has no venue key.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the form {"venue": {...}}.
 */
public class VenueResponse {

    @SerializedName("venue")
    @Expose
    private Venue venue;

    public Venue getVenue() {
        return venue;
    }
}
