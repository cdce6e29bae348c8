package com.caldeno.user.tasks;

/**
 * Fetches the user's past orders in the background and hands the raw body to
 * getOrderHistoryInterface on the main thread.
 */
public class GetOrderHistoryTask extends BodyRequestTask {

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unguarded.
     */
    public GetOrderHistoryInterface getOrderHistoryInterface = null;

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is used, and it is sent unchanged as the Authorization header.
        String userToken = (params != null && params.length > 0) ? params[0] : null;
        return request("GET", "com.example.storeapp-gcm", userToken, "https://api.orders.example/users/v1/orders");
    }

    @Override
    protected void onPostExecute(String result) {
        getOrderHistoryInterface.GetOrderHistoryResponseFinish(result);
    }
}
