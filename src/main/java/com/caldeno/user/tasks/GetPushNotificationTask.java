/*
 * Registers a push-notification device token with the users API. It POSTs a small JSON object on a
 * background thread and reports the raw response to getPushNotificationInterface on the main
 * thread. The parameters are ordered as the push token first and the user token second. The body
 * is built after connect, then written and flushed before the status is read, because reading the
 * status completes the request. Results follow the same rules as the other tasks: body on 2xx,
 * error body or "" otherwise, and null after an I/O or JSON failure.
 */
package com.caldeno.user.tasks;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPushNotificationTask extends AsyncTask<String, Integer, String> {

    private static final String apiBaseUrl = "https://api.orders.example/users";
    private static final String PACKAGE_NAME = "com.example.storeapp-gcm";

    /**
     * onPostExecute calls this without checking for null, so it must be set before execute.
     */
    public GetPushNotificationInterface getPushNotificationInterface = null;

    @Override
    protected String doInBackground (String... params) {

        // Taken from the second parameter, while the guard below checks only the first.
        String userToken = null;
        String pushNotificationToken = null;

        if (params != null && params[0] != null) {
            // Callers pass the push token first and the user token second; swapping them would
            // send the user token as the device token.
            pushNotificationToken = params[0];
            userToken = params[1];
        }

        URL getPushNotificationUrl = null;
        try {
            // Built from constants; if construction failed, the URL would be null and no request
            // would be made.
            getPushNotificationUrl = new URL(apiBaseUrl + "/v1/gcm-devices");
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        HttpsURLConnection urlConnection = null;
        if (getPushNotificationUrl != null) {
            try {
                urlConnection = (HttpsURLConnection) getPushNotificationUrl.openConnection();
                urlConnection.setDoInput(true);
                // Enabling output makes the connection send the request as a POST rather than the
                // default GET.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", userToken);
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                urlConnection.setRequestProperty("CaldeNo-Package-Name", PACKAGE_NAME);
                urlConnection.connect();

                JSONObject gcmDeviceJSON = new JSONObject();
                JSONObject gcmDeviceChildJSON = new JSONObject();
                // org.json's put with a null value removes the key, so a null push token leaves
                // device_token out of the body.
                gcmDeviceChildJSON.put("device_token", pushNotificationToken);
                // PACKAGE_NAME is a non-empty constant, so client_id is always included.
                if (PACKAGE_NAME != null && ! PACKAGE_NAME.equals("")) {
                    gcmDeviceChildJSON.put("client_id", PACKAGE_NAME);
                }
                // The resulting body has the form
                // {"gcm_device":{"device_token":"abc","client_id":"…"}} when the push token is
                // "abc".
                gcmDeviceJSON.put("gcm_device", gcmDeviceChildJSON);

                DataOutputStream pushNotificationOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                String stringData = gcmDeviceJSON.toString();
                // getBytes can throw UnsupportedEncodingException, which is an IOException and is
                // caught below.
                pushNotificationOutputStream.write(stringData.getBytes("UTF-8"));
                pushNotificationOutputStream.flush();
                // The body must be fully written before getResponseCode, because reading the
                // status finishes sending the request.
                pushNotificationOutputStream.close();

                // Any status from 200 through 299 counts as a successful registration.
                if ((urlConnection.getResponseCode() > 199) && (urlConnection.getResponseCode() < 300)) {
                    InputStream pushNotificationSubmitInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    StringBuilder pushNotificationStringBuilder = new StringBuilder();
                    // Line terminators are dropped as the body is joined into one string.
                    BufferedReader pushNotificationReader = new BufferedReader(new InputStreamReader(pushNotificationSubmitInputStream));
                    String line;
                    while ((line = pushNotificationReader.readLine()) != null) {
                        pushNotificationStringBuilder.append(line);
                    }
                    pushNotificationSubmitInputStream.close();
                    return pushNotificationStringBuilder.toString();
                } else {
                    // May be null when the server sends no error body; the result is then "".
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
                exception.printStackTrace();
            } catch (JSONException exception) {
                // A JSON build failure is only logged, and the method returns null.
                exception.printStackTrace();
            } finally {
                // Disconnects whether the code returned, threw an IOException, or threw a
                // JSONException.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener receives the body, the error body, "" or null.
        getPushNotificationInterface.GetPushNotificationResponseFinish(result);
    }
}
