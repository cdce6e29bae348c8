package com.caldeno.user.tasks;

/**
 * Callback for DeleteOrderTask. output is the raw response body, "" for an empty one, or null.
 */
public interface DeleteOrderInterface {
    void DeleteOrderResponseFinish(String output);
}
