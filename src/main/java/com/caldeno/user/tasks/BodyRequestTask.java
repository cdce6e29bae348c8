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
 * The request the body-less tasks share: one GET or DELETE with the usual headers, returning the
 * raw body for any status.
 */
abstract class BodyRequestTask extends AsyncTask<String, Integer, String> {

    /**
     * Sends the request with userToken as Authorization (none when it is null). A 2xx body comes
     * from the input stream, any other from the error stream ("" when it has none); a malformed
     * URL or an IOException gives null.
     */
    protected String request(String method, String packageName, String userToken, String address) {
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        }
        if (url == null) {
            return null;
        }
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (userToken != null) {
                connection.setRequestProperty("Authorization", userToken);
            }
            connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            connection.setRequestProperty("CaldeNo-Package-Name", packageName);
            // Must come before connect(). No body is sent.
            connection.setRequestMethod(method);
            connection.connect();
            int statusCode = connection.getResponseCode();
            InputStream in = (statusCode > 199 && statusCode < 300)
                    ? new BufferedInputStream(connection.getInputStream())
                    : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            // getErrorStream is null when the error reply has no body.
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                // The joined lines carry no newline characters.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                in.close();
            }
            return body.toString();
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
