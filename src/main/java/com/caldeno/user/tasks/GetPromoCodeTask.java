/*
 * Fetches promotion-code data for a user on a background thread and returns the raw response to
 * getPromoCodeInterface on the main thread. doInBackground sends a GET with JSON headers to
 * /v1/orders/promotion_code and uses the first parameter as the Authorization value. A 2xx status
 * returns the joined body lines. Any other status returns the error body, or an empty string. An
 * exception returns null. onPostExecute forwards whichever of these came back.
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

public class GetPromoCodeTask extends AsyncTask<String, Integer, String> {

    private static final String apiBaseUrl = "https://api.orders.example/users";
    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * Needs to be set before the task runs, since onPostExecute calls it unconditionally.
     */
    public GetPromoCodeInterface getPromoCodeInterface = null;

    @Override
    protected String doInBackground (String... params) {

        // Null when no parameters are given or the first one is null.
        String userToken = null;

        if (params != null && params[0] != null) {
            userToken = params[0];
        }

        URL getPromoCodeUrl = null;
        try {
            // A failure here leaves the URL null, and the method then returns null without any
            // network access.
            getPromoCodeUrl = new URL(apiBaseUrl + "/v1/orders/promotion_code");
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection urlConnection = null;
        if (getPromoCodeUrl != null) {
            try {
                urlConnection = (HttpsURLConnection) getPromoCodeUrl.openConnection();
                // Only input is enabled, so the request is a GET.
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", userToken);
                // The default locale's language code alone, such as "en" for English (United
                // Kingdom).
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                urlConnection.connect();
                // Statuses 200 through 299 are read as success.
                if ((urlConnection.getResponseCode() > 199) && (urlConnection.getResponseCode() < 300)) {
                    InputStream promoCodeInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    StringBuilder promoCodeStringBuilder = new StringBuilder();
                    // Each readLine result loses its line terminator, so the returned text has no
                    // line breaks.
                    BufferedReader promoCodeReader = new BufferedReader(new InputStreamReader(promoCodeInputStream));
                    String line;
                    while ((line = promoCodeReader.readLine()) != null) {
                        promoCodeStringBuilder.append(line);
                    }
                    promoCodeInputStream.close();
                    return promoCodeStringBuilder.toString();
                } else {
                    // Can be null when the error response has no body; the empty builder then
                    // yields "".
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
                // Logged only; execution continues to return null.
                exception.printStackTrace();
            } finally {
                // Disconnects on every path out of the try block.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Passes the result to the listener; a null result means a local or I/O failure.
        getPromoCodeInterface.GetPromoCodeResponseFinish(result);
    }
}
