/*
 * Single-method callback that receives a response string, like the other task callbacks.
 */
package com.caldeno.user.tasks;

public interface GetTokenInterface {
    void GetTokenResponseFinish(String response);
}
