/*
 * Callback GetSingleVenueTask calls with one venue's raw response body or null.
 */
package com.caldeno.user.tasks;

public interface GetSingleVenueInterface {
    void GetSingleVenueResponseFinish(String response);
}
