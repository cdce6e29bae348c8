package com.caldeno.user.tasks;

/**
 * Callback that receives the raw response string from GetMenuTask.
 */
public interface GetMenuInterface {
    void GetMenuResponseFinish(String response);
}
