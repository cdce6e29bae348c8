package com.caldeno.user.tasks;

/**
 * Callback for CreateUserTask. output is the raw response body or null.
 */
public interface CreateUserInterface {
    void CreateUserResponseFinish(String output);
}
