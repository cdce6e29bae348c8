package com.caldeno.user.tasks;

/**
 * Callback that receives the raw response string from DeletePromoCodeTask.
 */
public interface DeletePromoCodeInterface {
    void DeletePromoCodeResponseFinish(String response);
}
