package com.caldeno.user.tasks;

/**
 * Removes the promotion code from the order and passes the response text to
 * deletePromoCodeInterface.
 */
public class DeletePromoCodeTask extends BodyRequestTask {

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unguarded.
     */
    public DeletePromoCodeInterface deletePromoCodeInterface = null;

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is used, and it is sent unchanged as the Authorization header.
        String userToken = (params != null && params.length > 0) ? params[0] : null;
        return request("DELETE", "com.caldeno.sampleshop-gcm", userToken, "https://api.tabservice.example/users/v1/orders/promotion_code");
    }

    @Override
    protected void onPostExecute(String result) {
        deletePromoCodeInterface.DeletePromoCodeResponseFinish(result);
    }
}
