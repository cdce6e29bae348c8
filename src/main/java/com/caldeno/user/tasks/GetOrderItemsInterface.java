package com.caldeno.user.tasks;

/**
 * Callback that receives the raw response string from GetOrderItemsTask.
 */
public interface GetOrderItemsInterface {
    void GetOrderItemsResponseFinish(String response);
}
