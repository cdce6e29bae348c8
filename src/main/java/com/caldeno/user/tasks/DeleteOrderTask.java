package com.caldeno.user.tasks;

/**
 * Deletes one item line from the current order. Params are token and item line id. An empty
 * 2xx body gives "", so success is never null.
 */
public class DeleteOrderTask extends BodyRequestTask {

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unguarded.
     */
    public DeleteOrderInterface deleteOrderInterface = null;

    @Override
    protected String doInBackground(String... params) {
        // With no params, the URL stays the bare items path and no Authorization value is set.
        String url = "https://api.tabservice.example/users/v1/orders/items/";
        if (params != null && params[0] != null) {
            return request("DELETE", "com.example.tabapp-gcm", params[0], url + params[1]);
        }
        return request("DELETE", "com.example.tabapp-gcm", null, url);
    }

    @Override
    protected void onPostExecute(String result) {
        deleteOrderInterface.DeleteOrderResponseFinish(result);
    }
}
