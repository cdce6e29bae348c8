/*
 * Callback GetSingleOrderTask calls with one order's raw response body or null.
 */
package com.caldeno.user.tasks;

public interface GetSingleOrderInterface {
    void GetSingleOrderResponseFinish(String response);
}
