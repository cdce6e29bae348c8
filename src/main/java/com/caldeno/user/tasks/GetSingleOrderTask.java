/*
 * Fetches one order by id on a background thread and hands the raw response to
 * getSingleOrderInterface on the main thread. The first parameter is the user token and the second
 * is the order id. The id is appended directly to the /v1/orders/ path. The request is a GET with
 * JSON headers. A 2xx status returns the body. Any other status returns the error body, or "". A
 * failure returns null.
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

public class GetSingleOrderTask extends AsyncTask<String, Integer, String> {

    private static final String apiBaseUrl = "https://api.orders.example/users";
    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * Must be assigned before the task finishes, as onPostExecute calls it directly.
     */
    public GetSingleOrderInterface getSingleOrderInterface = null;

    @Override
    protected String doInBackground (String... params) {

        String userToken = null;
        String orderId = null;
        // Without usable parameters, the request goes to this collection path, which ends in a
        // slash and has no id.
        String orderUrl = apiBaseUrl + "/v1/orders/";

        // Only the first parameter is checked, but the second is read as the id.
        if (params != null && params[0] != null) {
            orderId = params[1];
            userToken = params[0];
            // The id is appended as-is, so ("tok", "42") targets /v1/orders/42; it must already be
            // safe to use in a URL path.
            orderUrl = orderUrl + orderId;
        }

        URL getSingleOrderUrl = null;
        try {
            // Constructing the URL with an unusual id can fail here, which leaves the URL null,
            // and the method returns null.
            getSingleOrderUrl = new URL(orderUrl);
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection urlConnection = null;
        if (getSingleOrderUrl != null) {
            try {
                urlConnection = (HttpsURLConnection) getSingleOrderUrl.openConnection();
                // Output stays disabled, so the request is a GET.
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", userToken);
                // Sends the language code only, such as "es" for Spanish (Mexico).
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                urlConnection.connect();
                // Status 200 through 299 reads the normal body; everything else is read from the
                // error stream.
                if ((urlConnection.getResponseCode() > 199) && (urlConnection.getResponseCode() < 300)) {
                    InputStream singleOrderInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    StringBuilder singleOrderStringBuilder = new StringBuilder();
                    // Lines are concatenated without separators.
                    BufferedReader ordersReader = new BufferedReader(new InputStreamReader(singleOrderInputStream));
                    String line;
                    while ((line = ordersReader.readLine()) != null) {
                        singleOrderStringBuilder.append(line);
                    }
                    singleOrderInputStream.close();
                    return singleOrderStringBuilder.toString();
                } else {
                    // A missing error body yields an empty string rather than null.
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
                // Logged only; control reaches return null.
                exception.printStackTrace();
            } finally {
                // Disconnects on all exit paths from the try block.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Forwards the body, the error body, "" or null to the listener.
        getSingleOrderInterface.GetSingleOrderResponseFinish(result);
    }
}
