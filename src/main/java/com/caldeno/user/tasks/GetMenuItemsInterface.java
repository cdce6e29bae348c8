package com.caldeno.user.tasks;

/**
 * Callback that receives the raw response string from GetMenuItemsTask.
 */
public interface GetMenuItemsInterface {
    void GetMenuItemsResponseFinish(String response);
}
