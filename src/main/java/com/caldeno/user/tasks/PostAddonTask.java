/*
 * Attaches a menu add-on to an order item line by posting a JSON body to that line's addons
 * endpoint on a background thread, then hands the response text to a PostAddonInterface on the
 * main thread. The URL is built from the item line id, the body from the add-on id, and the token
 * goes in the Authorization header. doInBackground returns the response body, or null when
 * building or sending fails. onPostExecute forwards that to postAddonInterface, which must be set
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

import org.json.JSONException;
import org.json.JSONObject;

public class PostAddonTask extends AsyncTask<String, Integer, String> {

    public PostAddonInterface postAddonInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;
        String token = null;
        String item_line_id = "";
        String addon_id= null;

        // Used as the URL only when params is null or its first entry is null.
        String urladdon = "https://api.tabservice.example/users/v1/orders/items/";
        // Params are token, item line id, add-on id, and with a non-null token all three are read.
        // An item line id of "42" gives .../orders/items/42/addons.
        if (params != null && params[0] != null) {
            token = params[0];
            item_line_id = params[1];
            addon_id = params[2];
            urladdon = "https://api.tabservice.example/users/v1/orders/items/"+item_line_id+"/addons";
        }

        URL url = null;
        try {
            url = new URL(urladdon);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                client = (HttpsURLConnection) url.openConnection();

                client.setDoInput(true);
                // Writing the body through getOutputStream with output enabled makes this request
                // a POST.
                client.setDoOutput (true);
                client.setRequestProperty ("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Authorization", token);
                client.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");

                client.connect();

                //Create JSONObject here
                JSONObject jsonParam = new JSONObject();

                JSONObject jAddon = new JSONObject();
                // addon_id must parse as an int, so "7" is sent as 7. A null or non-numeric id ends
                // in the catch below, and result stays null.
                jAddon.put("menu_addon_id",Integer.valueOf(addon_id));
                // For an add-on id of "7" the body becomes {"addon": {"menu_addon_id": 7}}.
                jsonParam.put("addon", jAddon);

                DataOutputStream os = new DataOutputStream(client.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                int statusCode = client.getResponseCode();
                // A 2xx code reads the normal stream. Any other code reads the error stream,
                // giving an empty string if the server sent none.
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

        } catch (IOException | JSONException | NumberFormatException e) {
            // Catching NumberFormatException here keeps a bad add-on id from ending the background
            // work with an exception; finally still closes the connection.
            e.printStackTrace();
        } finally{
            if (client != null) {
                client.disconnect();
            }

        }

        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        postAddonInterface.PostAddonResponseFinish(result);
    }

}
