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

/**
 * Fetches the user's past orders from apiBaseUrl + "/v1/orders" in the background and hands
 * the raw body to getOrderHistoryInterface on the main thread.
 */
public class GetOrderHistoryTask extends AsyncTask<String, Integer, String> {

    private static final String apiBaseUrl = "https://api.orders.example/users";
    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unguarded.
     */
    public GetOrderHistoryInterface getOrderHistoryInterface = null;

    @Override
    protected String doInBackground (String... params) {

        String userToken = null;

        // Only params[0] is used, and it is sent unchanged as the Authorization header.
        if (params != null && params[0] != null) {
            userToken = params[0];
        }

        URL getOrderHistoryUrl = null;
        try {
            getOrderHistoryUrl = new URL(apiBaseUrl + "/v1/orders");
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection exceptionURLConnection = null;
        if (getOrderHistoryUrl != null) {
            try {
                exceptionURLConnection = (HttpsURLConnection) getOrderHistoryUrl.openConnection();
                exceptionURLConnection.setDoInput(true);
                exceptionURLConnection.setRequestProperty("Content-Type", "application/json");
                exceptionURLConnection.setRequestProperty("Accept", "application/json");
                exceptionURLConnection.setRequestProperty("Authorization", userToken);
                exceptionURLConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                exceptionURLConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                exceptionURLConnection.connect();
                // Any status from 200 to 299 is treated as success.
                if ((exceptionURLConnection.getResponseCode() > 199) && (exceptionURLConnection.getResponseCode() < 300)) {
                    InputStream orderHistoryInputStream = new BufferedInputStream(exceptionURLConnection.getInputStream());
                    StringBuilder orderHistoryStringBuilder = new StringBuilder();
                    BufferedReader ordersReader = new BufferedReader(new InputStreamReader(orderHistoryInputStream));
                    String line;
                    // The joined lines carry no newline characters.
                    while ((line = ordersReader.readLine()) != null) {
                        orderHistoryStringBuilder.append(line);
                    }
                    orderHistoryInputStream.close();
                    return orderHistoryStringBuilder.toString();
                } else {
                    // The error body is returned in the same form as a success body.
                    InputStream errorInputStream = exceptionURLConnection.getErrorStream();
                    // getErrorStream is null when the error reply has no body.
                    if (errorInputStream == null) {
                        return "";
                    }
                    StringBuilder errorStringBuilder = new StringBuilder();
                    BufferedReader errorBuilderReader = new BufferedReader(new InputStreamReader(errorInputStream));
                    String line;
                    while ((line = errorBuilderReader.readLine()) != null) {
                        errorStringBuilder.append(line);
                    }
                    errorInputStream.close();
                    return errorStringBuilder.toString();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            } finally {
                exceptionURLConnection.disconnect();
            }
        }
        // A malformed URL or an IOException leads here, and the callback receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        getOrderHistoryInterface.GetOrderHistoryResponseFinish(result);
    }
}
