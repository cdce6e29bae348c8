package com.caldeno.user.tasks;

/**
 * Callback that receives the raw response string from GetOrderHistoryTask.
 */
public interface GetOrderHistoryInterface {
    void GetOrderHistoryResponseFinish(String response);
}
