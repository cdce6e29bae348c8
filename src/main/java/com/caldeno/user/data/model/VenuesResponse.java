/*
 * Returned by CaldenoService.getVenues for one page. venues stays null, not empty, when the key is
 * missing, and pagination tells whether to ask for another page.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of venues with its pagination block.
 */
public class VenuesResponse {

    @SerializedName("venues")
    @Expose
    private List<Venue> venues = null;
    @SerializedName("pagination")
    @Expose
    private Pagination pagination;

    public List<Venue> getVenues() {
        return venues;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
