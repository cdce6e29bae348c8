/*
 * Callback contract through which GetOrdersTask delivers its raw response string.
 */
package com.caldeno.user.tasks;

public interface GetOrdersInterface {
    void GetOrdersResponseFinish(String response);
}
