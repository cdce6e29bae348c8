/*
 * Sends a card token to the credit-card endpoint as an HTTP PUT on a background thread and hands
 * the server's reply to a listener on the UI thread. doInBackground takes the token, the
 * Authorization value and an optional merchant id, and builds a JSON body. It writes that body,
 * then reads either the success body or the error body into one string. onPostExecute passes that
 * string to postCreditCardInterface, or null when the URL could not be built or an exception was
 * caught.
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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCreditCardTask extends AsyncTask<String, Integer, String>
{
    /**
     * onPostExecute calls this without a null check, so it must be assigned before the task
     * completes.
     */
    public PostCreditCardInterface postCreditCardInterface = null;

    @Override
    protected String doInBackground(String... params)
    {
        // Stays null unless a response body, possibly empty, is fully read; the caught exceptions
        // below leave it null.
        String responseString = null;

        String cardToken = null;
        String authTokenCred = null;
        String merchantID = null;

        // params[0] is the card token and params[1] the Authorization value; when the token is
        // null both stay null and the request is still sent.
        if (params != null && params[0] != null)
        {
            cardToken     = params[0];
            authTokenCred = params[1];
        }

        try
        {
            // A third entry is optional: with only two params this index fails inside the try, the
            // exception is swallowed and merchantID stays null, so no merchant_id key is written.
            if (params != null && params[2] != null)
                merchantID = params[2];
        }
        catch (Exception e)
        {
            // the merchant id is optional
        }

        URL url = null;
        try
        {
            url = new URL("https://api.tabservice.example/users/v1/credit-card");
        }
        catch (MalformedURLException e1)
        {
            e1.printStackTrace();
        }

        // With no URL nothing is sent and the task reports null.
        if (url != null)
        {
            HttpsURLConnection urlConnection = null;

            try
            {

                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", authTokenCred);

                // Only the language code is sent, for example "en" for an English default locale.
                String languageString = Locale.getDefault().getLanguage();

                urlConnection.setRequestProperty("Accept-Language", languageString);
                urlConnection.setRequestProperty("CaldeNo-Package-Name", "com.caldeno.sampleshop-gcm");

                String sRequestURL = "https://api.tabservice.example/users/v1/credit-card";
                // The method has to be set before connect(), since a connected HttpURLConnection
                // no longer accepts a method change.
                urlConnection.setRequestMethod("PUT");

                urlConnection.connect();

                // Body shape: {"merchant_id": ..., "credit_card_form": {"token": ...}}, where
                // merchant_id appears only when a third param was given.
                JSONObject rootObject = new JSONObject();
                JSONObject creditCardFormObject = new JSONObject();

                creditCardFormObject.put("token", cardToken);

                if (merchantID != null)
                {
                    rootObject.put("merchant_id", merchantID);
                }
                rootObject.put("credit_card_form", creditCardFormObject);

                // sRequestURL only feeds this debug log; the connection itself uses url.
                Log.d("PostCreditCardTask", sRequestURL);

                DataOutputStream printout = new DataOutputStream(
                        urlConnection.getOutputStream());
                // The body must be written and its stream closed before getResponseCode(), which
                // completes the request and waits for the status.
                printout.write(rootObject.toString().getBytes("UTF-8"));
                printout.flush();
                printout.close();

                // Any status from 200 to 299 reads the normal body; other statuses read
                // getErrorStream(), which can be null, and then the result is an empty string
                // rather than null.
                int responseCode = urlConnection.getResponseCode();

                // get the response.
                if (199 < responseCode && responseCode < 300)
                {

                    InputStream in = new BufferedInputStream(
                            urlConnection.getInputStream());

                    String line;
                    StringBuilder builder = new StringBuilder();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in));
                    // readLine drops line breaks, so a body sent as "{" and "}" on two lines comes
                    // back as "{}".
                    while ((line = reader.readLine()) != null)
                    {
                        builder.append(line);
                    }
                    in.close();
                    responseString = builder.toString();
                }
                else
                {
                    InputStream errorstream = urlConnection.getErrorStream();

                    String line;
                    StringBuilder builder = new StringBuilder();

                    if (errorstream != null)
                    {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(errorstream));
                        while ((line = reader.readLine()) != null)
                        {
                            builder.append(line);
                        }
                        errorstream.close();
                    }

                    responseString = builder.toString();
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Releases the connection after the exchange finishes or an exception is caught.
                urlConnection.disconnect();
            }
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread with whatever doInBackground returned, null included.
        postCreditCardInterface.PostCreditCardResponseFinish(result);
    }
}
