package com.caldeno.user.tasks;

/**
 * Callback for DeleteCheckinTask. output is the raw response body, "" for an empty one, or null.
 */
public interface DeleteCheckinInterface {
    void DeleteCheckinResponseFinish(String output);
}
