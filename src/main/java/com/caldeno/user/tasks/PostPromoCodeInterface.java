/*
 * Callback that receives the raw response string from PostPromoCodeTask.
 */
package com.caldeno.user.tasks;

public interface PostPromoCodeInterface {
    public void PostPromoCodeResponseFinish(String output);
}
