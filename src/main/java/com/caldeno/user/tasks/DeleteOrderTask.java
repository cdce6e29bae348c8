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
 * Deletes one item line from the current order. Params are token and item line id.
 */
public class DeleteOrderTask extends AsyncTask<String, Integer, String> {

    public DeleteOrderInterface deleteOrderInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;
        String token = null;
        String item_line_id = "";

        String urlitem = "https://api.tabservice.example/users/v1/orders/items/";
        // With no params, the URL stays the bare items path and no Authorization value is set.
        if (params != null && params[0] != null) {
            token = params[0];
            item_line_id = params[1];
            urlitem = "https://api.tabservice.example/users/v1/orders/items/"+item_line_id;
        }

        URL url = null;
        try {
            url = new URL(urlitem);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                client = (HttpsURLConnection) url.openConnection();
                client.setDoInput(true);
                client.setRequestProperty ("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Authorization", token);
                client.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");
                // Must come before connect(). No body is sent.
                client.setRequestMethod("DELETE");

                client.connect();

                // Both 2xx and error replies end up in result as the raw body text. An empty 2xx
                // body gives "", so success is never null.
                int statusCode = client.getResponseCode();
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
        } finally{
            if(client!=null) {
                client.disconnect();
            }
        }

        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread. deleteOrderInterface must be set before execute().
        deleteOrderInterface.DeleteOrderResponseFinish(result);
    }

}
