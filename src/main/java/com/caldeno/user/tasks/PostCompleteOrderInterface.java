/*
 * Callback receiving the status-prefixed order result, or null on failure.
 */
package com.caldeno.user.tasks;

public interface PostCompleteOrderInterface {
    void PostCompleteOrderResponseFinish(String output);
}
