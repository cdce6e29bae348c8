package com.caldeno.user.tasks;

/**
 * GETs an add-on group's add-ons from the absolute URL in params[1] in the background and
 * hands the raw body to getAddonInterface on the main thread.
 */
public class GetAddonTask extends BodyRequestTask {

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unguarded.
     */
    public GetAddonInterface getAddonInterface = null;

    @Override
    protected String doInBackground(String... params) {
        // Callers pass the user token in params[0] and the absolute URL in params[1]. When
        // params[0] is non-null, both are read.
        if (params != null && params[0] != null) {
            return request("GET", "com.example.storeapp-gcm", params[0], params[1]);
        }
        return request("GET", "com.example.storeapp-gcm", null, null);
    }

    @Override
    protected void onPostExecute(String result) {
        getAddonInterface.GetAddonResponseFinish(result);
    }
}
