/*
 * Callback receiving the credit card post's response output as a string.
 */
package com.caldeno.user.tasks;

public interface PostCreditCardInterface {
    void PostCreditCardResponseFinish(String output);
}
