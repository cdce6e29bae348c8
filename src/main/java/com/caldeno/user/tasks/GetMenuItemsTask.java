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
 * GETs a menu category's items from the absolute URL in params[1] in the background and
 * hands the raw body to getMenuItemsInterface on the main thread.
 */
public class GetMenuItemsTask extends AsyncTask<String, Integer, String> {

    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * Must be assigned before the task completes, because onPostExecute calls it unguarded.
     */
    public GetMenuItemsInterface getMenuItemsInterface = null;

    @Override
    protected String doInBackground (String... params) {

        String userToken = null;
        String itemsUrl = null;

        // Callers pass the user token in params[0] and the absolute URL in params[1]. When
        // params[0] is non-null, both are read.
        if (params != null && params[0] != null) {
            userToken = params[0];
            itemsUrl = params[1];
        }

        URL getMenuItemsUrl = null;
        try {
            getMenuItemsUrl = new URL(itemsUrl);
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection exceptionURLConnection = null;
        if (getMenuItemsUrl != null) {
            try {
                exceptionURLConnection = (HttpsURLConnection) getMenuItemsUrl.openConnection();
                exceptionURLConnection.setDoInput(true);
                exceptionURLConnection.setRequestProperty("Content-Type", "application/json");
                exceptionURLConnection.setRequestProperty("Accept", "application/json");
                exceptionURLConnection.setRequestProperty("Authorization", userToken);
                exceptionURLConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                exceptionURLConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                exceptionURLConnection.connect();
                // Any status from 200 to 299 is treated as success.
                if ((exceptionURLConnection.getResponseCode() > 199) && (exceptionURLConnection.getResponseCode() < 300)) {
                    InputStream menuItemsInputStream = new BufferedInputStream(exceptionURLConnection.getInputStream());
                    StringBuilder menuItemsStringBuilder = new StringBuilder();
                    BufferedReader menuItemsReader = new BufferedReader(new InputStreamReader(menuItemsInputStream));
                    String line;
                    // The joined lines carry no newline characters.
                    while ((line = menuItemsReader.readLine()) != null) {
                        menuItemsStringBuilder.append(line);
                    }
                    menuItemsInputStream.close();
                    return menuItemsStringBuilder.toString();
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
        getMenuItemsInterface.GetMenuItemsResponseFinish(result);
    }
}
