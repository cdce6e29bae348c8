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
 * Fetches the app configuration with a GET request. It takes no params and sends no
 * Authorization header, because it runs before sign-in.
 */
public class GetConfigTask extends AsyncTask<String, Integer, String> {

    public GetConfigInterface getConfigInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;

        URL url = null;
        try {
            url = new URL("https://api.tabservice.example/identity/configuration.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                client = (HttpsURLConnection) url.openConnection();
                client.setDoInput(true);
                client.setRequestProperty("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");

                client.connect();

                int statusCode = client.getResponseCode();
                // Both 2xx and error replies end up in result as the raw body text.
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
                    // getErrorStream is null when the error reply has no body; result is then "".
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
            // The exception is only printed, and result stays null unless a body was already read.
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
        // Runs on the main thread. getConfigInterface must be set before execute().
        getConfigInterface.GetConfigResponseFinish(result);
    }

}
