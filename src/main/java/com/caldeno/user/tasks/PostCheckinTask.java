/*
 * Checks the user in at a venue by posting an empty request to that venue's check-ins endpoint,
 * with the token as Authorization, on a background thread. It then hands the response text to a
 * PostCheckinInterface on the main thread. doInBackground returns the 2xx or error body, or null
 * when the request throws. onPostExecute forwards it to postCheckinInterface, which must be set
 * before execute.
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

public class PostCheckinTask extends AsyncTask<String, Integer, String> {

    public PostCheckinInterface postCheckinInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;
        String token = null;
        String venue_id = "";
        // Used as the URL only when params is null or its first entry is null.
        String urlcheckin = "https://api.tabservice.example/users/v1/venues/";

        // Params are token then venue id. A venue id of "12" gives .../venues/12/check-ins.
        if (params != null && params[0] != null) {
            token = params[0];
            venue_id = params[1];
            urlcheckin = "https://api.tabservice.example/users/v1/venues/"+venue_id+"/check-ins";
        }

        URL url = null;
        try {
            url = new URL(urlcheckin);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                client = (HttpsURLConnection) url.openConnection();
                client.setDoInput(true);
                // Output is enabled so that opening the output stream below turns the request into
                // a POST, even though no bytes are written.
                client.setDoOutput (true);
                client.setRequestProperty ("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Authorization", token);
                client.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");

                client.connect();

                // The check-in is posted with an empty body
                DataOutputStream os = new DataOutputStream(client.getOutputStream());

                os.flush();
                os.close();

                int statusCode = client.getResponseCode();
                // A 2xx code reads the normal stream. Other codes read the error stream, giving an
                // empty string when the server sent none.
                if(statusCode > 199 && statusCode < 300){
                    InputStream in = new BufferedInputStream(client.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                    String inputStr;
                    // Lines are appended without separators, since readLine drops them.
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
            // Any I/O failure leaves result null for the listener, and finally still disconnects.
            e.printStackTrace();
        } finally{
            if(client!=null) {
                client.disconnect();
            }
        }

        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        postCheckinInterface.PostCheckinResponseFinish(result);
    }

}
