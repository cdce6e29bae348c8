package com.caldeno.user.tasks;

/**
 * Callback for GetConfigTask. output is the raw response body or null.
 */
public interface GetConfigInterface {
    void GetConfigResponseFinish(String output);
}
