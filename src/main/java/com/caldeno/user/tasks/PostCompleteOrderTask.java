/*
 * Completes the current order by posting a tip and an optional promo code to the orders endpoint
 * on a background thread, then hands a status-tagged result to a PostCompleteOrderInterface on the
 * main thread. Every non-null result is the status code, then "-@", then text. On 2xx the text is
 * the response body; on other codes it is messages pulled from the JSON errors object.
 * doInBackground returns null when the request, the tip parsing or the error parsing throws.
 * onPostExecute forwards the value to postCompleteOrderInterface, which must be set before
 * execute.
 */
package com.caldeno.user.tasks;

import android.os.AsyncTask;

import com.caldeno.user.PreferenceUtilities;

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

public class PostCompleteOrderTask extends AsyncTask<String, Integer, String> {

    public PostCompleteOrderInterface postCompleteOrderInterface = null;

    @Override
    protected String doInBackground(String... params) {

        String result = null;
        HttpsURLConnection client = null;
        String token = null;
        String tip = null;
        String promo_code = null;
        String urlorder = "https://api.tabservice.example/users/v1/orders";

        // Params are token, tip, promo code, and with a non-null token all three indices are read.
        if (params != null && params[0] != null) {
            token = params[0];
            tip = params[1];
            promo_code = params[2];
        }

        URL url = null;
        try {
            url = new URL(urlorder);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {

            if (url != null) {

                int statusCode;

                client = (HttpsURLConnection) url.openConnection();
                client.setDoInput(true);
                // Enabling output and writing the body makes this a POST to the orders endpoint.
                client.setDoOutput (true);
                client.setRequestProperty ("Content-Type", "application/json");
                client.setRequestProperty("Accept", "application/json");
                client.setRequestProperty("Authorization", token);
                client.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                client.setRequestProperty("CaldeNo-Package-Name", "com.example.tabapp-gcm");

                client.connect();

                //Create JSONObject here
                JSONObject jsonParam = new JSONObject();
                JSONObject jOrder = new JSONObject();

                // tip must parse as an int, so "15" is sent as 15. A null, empty or non-numeric tip
                // throws NumberFormatException, caught below, and result stays null.
                jOrder.put("tip",Integer.valueOf(tip));
                // A null or empty promo code is left out, giving {"order": {"tip": 15}}. A code of
                // "SPRING" would add "promo_code": "SPRING".
                if ( (promo_code != null) && (promo_code.length()>0) ){
                    jOrder.put("promo_code",promo_code);
                }
                jsonParam.put("order", jOrder);

                DataOutputStream os = new DataOutputStream(client.getOutputStream());
                os.write(jsonParam.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                statusCode = client.getResponseCode();
                if(statusCode > 199 && statusCode < 300){
                    InputStream in = new BufferedInputStream(client.getInputStream());
                    StringBuilder sb = new StringBuilder();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null) {
                        sb.append(inputStr);
                    }
                    in.close();
                    // A 201 reply with body {"id":5} becomes 201-@{"id":5}; the "-@" separator
                    // lets the code and the text be split apart again.
                    result = String.valueOf(statusCode)+"-@"+sb.toString();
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
                    String errorstr = sb.toString();

                    JSONObject errors;
                    PreferenceUtilities pref = new PreferenceUtilities();

                    // The error body must be a JSON object holding an "errors" object. An empty or
                    // non-JSON body, or a missing key, throws JSONException, and the whole result
                    // becomes null.
                    errors = new JSONObject(errorstr);
                    errors = errors.getJSONObject("errors");
                    // Starts as a single space, so with no recognised errors a 422 gives "422-@ ".
                    // With only a promotion error the text is a space, a line break, then the
                    // message.
                    String failureMessages = " ";

                    try {
                        // Strip the surrounding [" and "] of the venue error array
                        String venueError = errors.getString("venue");
                        // For a venue value of ["Closed"], getString returns that array text and
                        // the substring keeps Closed.
                        failureMessages = venueError.substring(2,venueError.length()-2);
                    } catch (JSONException e) {
                        // no venue error
                    }

                    try {
                        // Appends only the first promotion_code error's message, on a new line. A
                        // missing key or a malformed entry is skipped by the catch.
                        failureMessages = failureMessages + "\n" + errors.getJSONArray("promotion_code").getJSONObject(0).getString("message");
                    } catch (JSONException e) {
                        // no promotion code error
                    }

                    // A 422 carrying both errors gives 422-@Closed, a line break, then the
                    // promotion message.
                    result = String.valueOf(statusCode)+"-@"+failureMessages;

                }
            }

        } catch (IOException | JSONException | NumberFormatException e) {
            // NumberFormatException from the tip and JSONException from the error body are caught
            // here too, so the listener gets null instead of the task failing.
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
        postCompleteOrderInterface.PostCompleteOrderResponseFinish(result);
    }

}
