/*
 * Callback that receives the raw response string from UpdateUserTask.
 */
package com.caldeno.user.tasks;

public interface UpdateUserInterface {
    public void UpdateUserResponseFinish(String output);

}
