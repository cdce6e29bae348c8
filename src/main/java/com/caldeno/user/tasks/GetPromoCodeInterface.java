/*
 * Callback GetPromoCodeTask invokes on the main thread with the raw response.
 */
package com.caldeno.user.tasks;

public interface GetPromoCodeInterface {
    void GetPromoCodeResponseFinish(String response);
}
