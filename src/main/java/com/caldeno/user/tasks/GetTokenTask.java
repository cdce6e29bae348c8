/*
 * Requests an identity token by posting an email, a password and an optional Facebook token as
 * JSON to the identity tokens endpoint on a background thread, then hands the response text to a
 * GetTokenInterface on the main thread. doInBackground builds and sends the request and returns
 * the body text, or null when building or sending throws. onPostExecute delivers that value to
 * getTokenInterface, which must be assigned before the task is executed.
 */
package com.caldeno.user.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTokenTask extends AsyncTask<String, Integer, String> {

    /**
     * Receiver of the result. onPostExecute calls it directly, so it has to be set before execute.
     */
    public GetTokenInterface getTokenInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;
        String username = null;
        String password = null;
        String accesstoken = "";

        // Params are read as username, password, Facebook token. Once the first is non-null, all
        // three indices are read, so callers pass at least three values. With no params the token
        // stays empty and no facebook_token key is added.
        if (params != null && params[0] != null) {
            username = params[0];
            password = params[1];
            accesstoken = params[2];
        }

        URL url = null;
        try {
            url = new URL("https://api.tabservice.example/identity/tokens.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                client = (HttpsURLConnection) url.openConnection();
                client.setDoInput(true);

                // Enabling output and then writing to getOutputStream makes HttpURLConnection send
                // the request as a POST.
                client.setDoOutput(true);
                client.setRequestProperty("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");

                client.connect();

                //Create JSONObject here
                JSONObject jsonParam = new JSONObject();
                JSONObject jTokenForm = new JSONObject();

                // Si tenemos un token de FB se lo pasamos
                if(!"".equals(accesstoken)) {
                    jTokenForm.put("facebook_token",accesstoken);
                }

                jTokenForm.put("password",password);
                jTokenForm.put("email",username);
                // The body ends up as {"token_form": {"email": ..., "password": ...,
                // "facebook_token": ...}}, with the last key present only when a token was given.
                jsonParam.put("token_form", jTokenForm);
                DataOutputStream os = new DataOutputStream(client.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                int statusCode = client.getResponseCode();
                // Any 2xx code, such as 200 or 201, reads the normal stream. Anything else, such
                // as 401, reads the error stream, which can be null; the result is then an empty
                // string rather than null.
                if(statusCode > 199 && statusCode < 300){
                    InputStream in = new BufferedInputStream(client.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                    String inputStr;
                    // readLine drops line terminators, so a multi-line body comes back joined into
                    // one line.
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
                    Log.i("Mio",result);

                }
            }

        } catch (IOException | JSONException e) {
            // A failed connection or JSON build leaves result null, so the listener receives null
            // rather than a body.
            e.printStackTrace();
        } finally {
            if (client != null) {
                // Runs on both the success and failure paths, so the connection is released either
                // way.
                client.disconnect();
            }
        }

        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        getTokenInterface.GetTokenResponseFinish(result);
    }

}
