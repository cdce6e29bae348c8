/*
 * Fetches a single venue by id on a background thread and passes the raw response to
 * getSingleVenueInterface on the main thread. The parameters are the user token first and the
 * venue id second. The id is appended directly to /v1/venues/ under the shared base URL. The GET
 * request carries JSON, language and package-name headers. The 2xx body, the error body or "", or
 * null after a failure is what the listener receives.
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

public class GetSingleVenueTask extends AsyncTask<String, Integer, String> {

    private static final String apiBaseUrl = "https://api.orders.example/users";
    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * onPostExecute calls this unconditionally, so set it before execute.
     */
    public GetSingleVenueInterface getSingleVenueInterface = null;

    @Override
    protected String doInBackground (String... params) {

        String userToken = null;
        String venueId = null;
        // This is used unchanged, ending in a slash, when the parameters are null or the first one
        // is null.
        String venueUrl = apiBaseUrl + "/v1/venues/";

        // The guard tests only the first parameter, yet the second is read as the venue id.
        if (params != null && params[0] != null) {
            venueId = params[1];
            userToken = params[0];
            // Appended without encoding: ("tok", "7") requests /v1/venues/7, so the id must
            // already be path-safe.
            venueUrl = venueUrl + venueId;
        }

        URL getSingleVenueUrl = null;
        try {
            // If the resulting string is not a valid URL, this throws, the URL stays null, and the
            // method returns null.
            getSingleVenueUrl = new URL(venueUrl);
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection urlConnection = null;
        if (getSingleVenueUrl != null) {
            try {
                urlConnection = (HttpsURLConnection) getSingleVenueUrl.openConnection();
                // Without output enabled, the method remains GET.
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", userToken);
                // Only the language code is sent, for example "it" for Italian (Switzerland).
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                urlConnection.connect();
                // Any 2xx status is treated as success.
                if ((urlConnection.getResponseCode() > 199) && (urlConnection.getResponseCode() < 300)) {
                    InputStream singleVenueInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    StringBuilder singleVenueStringBuilder = new StringBuilder();
                    // readLine removes line terminators, so the body becomes one line.
                    BufferedReader venueReader = new BufferedReader(new InputStreamReader(singleVenueInputStream));
                    String line;
                    while ((line = venueReader.readLine()) != null) {
                        singleVenueStringBuilder.append(line);
                    }
                    singleVenueInputStream.close();
                    return singleVenueStringBuilder.toString();
                } else {
                    // This can be null; in that case the returned error text is "".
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
                // The exception is printed and null is returned.
                exception.printStackTrace();
            } finally {
                // Always disconnects once the try block is left.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Hands the venue body, the error body, "" or null to the listener.
        getSingleVenueInterface.GetSingleVenueResponseFinish(result);
    }
}
