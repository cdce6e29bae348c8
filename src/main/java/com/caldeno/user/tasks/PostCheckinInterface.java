/*
 * Callback receiving the check-in post's response body, or null on failure.
 */
package com.caldeno.user.tasks;

public interface PostCheckinInterface {
    void PostCheckinResponseFinish(String output);
}
