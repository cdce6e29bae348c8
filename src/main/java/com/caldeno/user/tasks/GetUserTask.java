/*
 * Fetches the signed-in user's record with a GET request to the identity user endpoint, sending
 * the given token as the Authorization header, and passes the response text to a GetUserInterface
 * on the main thread. doInBackground returns the body of a 2xx or error response, or null when the
 * request throws. onPostExecute forwards it to getUserInterface, which must be set before execute.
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

public class GetUserTask extends AsyncTask<String, Integer, String> {

    public GetUserInterface getUserInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;
        String token = null;

        // Only the first param is used, as the raw Authorization header value.
        if (params != null && params[0] != null)
            token = params[0];

        URL url = null;
        try {
            url = new URL("https://api.tabservice.example/identity/user.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                client = (HttpsURLConnection) url.openConnection();
                // No output is enabled and nothing is written, so the connection keeps its default
                // GET method.
                client.setDoInput(true);
                client.setRequestProperty("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Authorization", token);
                // Sends the device language code as the standard Accept-Language header, for
                // example "es" under a Spanish locale.
                client.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");

                client.connect();

                int statusCode = client.getResponseCode();
                // A 2xx code reads the normal stream. Other codes read the error stream, which
                // yields an empty string when the server sent no error body.
                if(statusCode > 199 && statusCode < 300){
                    InputStream in = new BufferedInputStream(client.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null) {
                        sb.append(inputStr);
                    }
                    in.close();
                    result = sb.toString();
                }else{
                    InputStream in = client.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    if (in != null) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null) {
                            sb.append(inputStr);
                        }
                        in.close();
                    }
                    result = sb.toString();

                }
            }

        } catch (IOException e) {
            // On an I/O failure result stays null, and that null is what the listener then
            // receives.
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }

        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        getUserInterface.GetUserResponseFinish(result);
    }

}
