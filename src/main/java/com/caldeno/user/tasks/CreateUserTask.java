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

/**
 * Creates a new account off the main thread and passes the raw response body, or null on failure,
 * to createUserInterface. No Authorization header is sent.
 */
public class CreateUserTask extends AsyncTask<String, Integer, String> {

    public CreateUserInterface createUserInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;
        String email = null;
        String password = null;
        String firstName = null;
        String lastName = null;

        // Params are email, password, first name and last name, in that order. All four are read
        // once the first is non-null.
        if (params != null && params[0] != null) {
            email = params[0];
            password = params[1];
            firstName = params[2];
            lastName = params[3];
        }

        URL url = null;
        try {
            url = new URL("https://api.tabservice.example/identity/user.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                client = (HttpsURLConnection) url.openConnection();
                client.setDoInput(true);
                // Enabling output makes this a POST.
                client.setDoOutput(true);
                client.setRequestProperty("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");

                client.connect();

                JSONObject jsonParam = new JSONObject();
                JSONObject jUser = new JSONObject();

                // A null value drops its key, because JSONObject.put with a null value removes
                // the mapping.
                jUser.put("email", email);
                jUser.put("password", password);
                jUser.put("first_name", firstName);
                jUser.put("last_name", lastName);
                // Body shape: {"user": {"email": ..., "password": ..., "first_name": ...,
                // "last_name": ...}}.
                jsonParam.put("user", jUser);
                DataOutputStream os = new DataOutputStream(client.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                // Both 2xx and error replies end up in result as the raw body text.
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

        } catch (IOException | JSONException e) {
            // The exception is only printed, and result keeps whatever it held, usually null.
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
        // Runs on the main thread. createUserInterface must be set before execute().
        createUserInterface.CreateUserResponseFinish(result);
    }

}
