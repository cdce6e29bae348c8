/*
 * Callback that receives the raw response string from PostOrderTask.
 */
package com.caldeno.user.tasks;

public interface PostOrderInterface {
    public void PostOrderResponseFinish(String output);
}
