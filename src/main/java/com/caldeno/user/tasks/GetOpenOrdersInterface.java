package com.caldeno.user.tasks;

/**
 * Callback that receives the raw response string from GetOpenOrdersTask.
 */
public interface GetOpenOrdersInterface {
    void GetOpenOrdersResponseFinish(String response);
}
