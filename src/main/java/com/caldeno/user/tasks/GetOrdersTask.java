/*
 * Requests order data for the user token passed as the first parameter, on a background thread,
 * and delivers the raw response to getOrdersInterface on the main thread. The request is a GET
 * with JSON headers to /v1/orders/items under the shared base URL. A 2xx status returns the
 * response body. Any other status returns the error body, or an empty string if there is none. An
 * I/O failure returns null.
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

public class GetOrdersTask extends AsyncTask<String, Integer, String> {

    private static final String apiBaseUrl = "https://api.orders.example/users";
    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * Must be assigned before execute; onPostExecute dereferences it directly.
     */
    public GetOrdersInterface getOrdersInterface = null;

    @Override
    protected String doInBackground (String... params) {

        // Remains null unless a non-null first parameter is supplied.
        String userToken = null;

        if (params != null && params[0] != null) {
            userToken = params[0];
        }

        URL getOrdersUrl = null;
        try {
            // Built from constants only; if construction failed, the method would skip the request
            // and return null.
            getOrdersUrl = new URL(apiBaseUrl + "/v1/orders/items");
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection urlConnection = null;
        if (getOrdersUrl != null) {
            try {
                urlConnection = (HttpsURLConnection) getOrdersUrl.openConnection();
                // Without setDoOutput, the method stays at the default GET.
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", userToken);
                // Only the language part of the default locale is sent, such as "de" for German
                // (Austria).
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                urlConnection.connect();
                // The status range 200–299 selects the normal input stream; everything else is
                // read from the error stream.
                if ((urlConnection.getResponseCode() > 199) && (urlConnection.getResponseCode() < 300)) {
                    InputStream ordersInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    StringBuilder orderStringBuilder = new StringBuilder();
                    // Lines are appended without separators, so line breaks in the body are
                    // removed.
                    BufferedReader ordersReader = new BufferedReader(new InputStreamReader(ordersInputStream));
                    String line;
                    while ((line = ordersReader.readLine()) != null) {
                        orderStringBuilder.append(line);
                    }
                    ordersInputStream.close();
                    return orderStringBuilder.toString();
                } else {
                    // This may be null for responses with no body, which yields an empty string
                    // here.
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
                // The exception is logged and the method returns null below.
                exception.printStackTrace();
            } finally {
                // Runs after either return or after an exception.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Delivers the body, the error body, an empty string, or null to the listener on the main
        // thread.
        getOrdersInterface.GetOrdersResponseFinish(result);
    }
}
