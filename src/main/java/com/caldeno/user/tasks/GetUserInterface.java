/*
 * Callback that receives the user request's response body, or null.
 */
package com.caldeno.user.tasks;

public interface GetUserInterface {
    void GetUserResponseFinish(String output);
}
