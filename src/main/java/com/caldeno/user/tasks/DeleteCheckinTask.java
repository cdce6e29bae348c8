package com.caldeno.user.tasks;

/**
 * Deletes the user's current check-in. The only param is the token. An empty 2xx body gives "",
 * so success is never null.
 */
public class DeleteCheckinTask extends BodyRequestTask {

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unguarded.
     */
    public DeleteCheckinInterface deleteCheckinInterface = null;

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is used, and it is sent unchanged as the Authorization header.
        String userToken = (params != null && params.length > 0) ? params[0] : null;
        return request("DELETE", "com.example.tabapp-gcm", userToken, "https://api.tabservice.example/users/v1/check-ins");
    }

    @Override
    protected void onPostExecute(String result) {
        deleteCheckinInterface.DeleteCheckinResponseFinish(result);
    }
}
