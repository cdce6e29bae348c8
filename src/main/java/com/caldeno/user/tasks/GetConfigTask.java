package com.caldeno.user.tasks;

/**
 * Fetches the app configuration with a GET request. It takes no params and sends no user token,
 * because it runs before sign-in.
 */
public class GetConfigTask extends BodyRequestTask {

    public GetConfigInterface getConfigInterface = null;

    @Override
    protected String doInBackground(String... params) {
        return request("GET", "com.example.tabapp-gcm", null, "https://api.tabservice.example/identity/configuration.json");
    }


    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread. getConfigInterface must be set before execute().
        getConfigInterface.GetConfigResponseFinish(result);
    }

}
