package com.caldeno.user.tasks;

/**
 * Callback that receives the raw response string from GetAddonTask.
 */
public interface GetAddonInterface {
    void GetAddonResponseFinish(String response);
}
