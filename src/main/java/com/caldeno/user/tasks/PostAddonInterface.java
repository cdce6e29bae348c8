/*
 * Callback receiving the add-on post's response body, or null on failure.
 */
package com.caldeno.user.tasks;

public interface PostAddonInterface {
    void PostAddonResponseFinish(String output);
}
