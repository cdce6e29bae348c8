/*
 * Fetches order-item data from the orders API on a background thread and passes the raw response
 * text to a listener on the main thread. doInBackground takes the user token from the first
 * parameter and sends it as the Authorization header. It then reads the whole body into one
 * string. onPostExecute hands that string, or null after a failure, to getOrderItemsInterface.
 * That listener field is the only state the two steps share, so it has to be set before execute is
 * called.
 */
package com.caldeno.user.tasks;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class GetOrderItemsTask extends AsyncTask<String, Integer, String> {

    private static final String apiBaseUrl = "https://api.orders.example/users";
    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * onPostExecute calls this without a null check, so callers must assign it before the task
     * completes.
     */
    public GetOrderItemsInterface getOrderItemsInterface = null;

    @Override
    protected String doInBackground (String... params) {

        // Stays null when params is null or its first element is null; the request still goes out
        // in that case.
        String userToken = null;

        if (params != null && params[0] != null) {
            userToken = params[0];
        }

        URL getOrderItemsUrl = null;
        // The URL comes from constants, so this normally succeeds; if it threw, the URL would stay
        // null and the method would return null without connecting.
        try {
            getOrderItemsUrl = new URL(apiBaseUrl + "/v1/orders/items");
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection urlConnection = null;
        if (getOrderItemsUrl != null) {
            try {
                urlConnection = (HttpsURLConnection) getOrderItemsUrl.openConnection();
                // Output is never enabled, so the connection keeps its default GET method.
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", userToken);
                // getLanguage sends only the language code, without the country; a device set to
                // French (Canada) sends "fr".
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                urlConnection.connect();
                // Any status from 200 through 299 counts as success; every other status takes the
                // error-body branch.
                if ((urlConnection.getResponseCode() > 199) && (urlConnection.getResponseCode() < 300)) {
                    InputStream orderItemsInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    StringBuilder orderItemsStringBuilder = new StringBuilder();
                    // readLine drops line terminators, so a body sent as "{", "\"a\":1", "}" on
                    // three lines is returned as "{\"a\":1}".
                    BufferedReader orderItemsReader = new BufferedReader(new InputStreamReader(orderItemsInputStream));
                    String line;
                    while ((line = orderItemsReader.readLine()) != null) {
                        orderItemsStringBuilder.append(line);
                    }
                    // Closing the buffered wrapper also closes the connection's underlying input
                    // stream.
                    orderItemsInputStream.close();
                    return orderItemsStringBuilder.toString();
                } else {
                    // getErrorStream can return null when the server sent no body; the caller then
                    // gets an empty string, not null, so null only ever means a local or I/O
                    // failure.
                    InputStream errorInputStream = urlConnection.getErrorStream();
                    StringBuilder errorStringBuilder = new StringBuilder();
                    if (errorInputStream != null) {
                        BufferedReader errorBuilderReader = new BufferedReader(new InputStreamReader(errorInputStream));
                        String line;
                        while ((line = errorBuilderReader.readLine()) != null) {
                            errorStringBuilder.append(line);
                        }
                        errorInputStream.close();
                    }
                    return errorStringBuilder.toString();
                }
            } catch (IOException exception) {
                // Failures are only printed; control falls through to the final return null.
                exception.printStackTrace();
            } finally {
                // Runs on every exit from the try block, including both returns above.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with the success body, the error body, an empty string, or null.
        getOrderItemsInterface.GetOrderItemsResponseFinish(result);
    }
}
