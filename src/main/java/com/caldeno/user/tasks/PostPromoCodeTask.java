/*
 * Submits a promotion code for the current order to the promotion_code endpoint in the background
 * and passes the server's reply to postPromoInterface on the UI thread. doInBackground takes the
 * Authorization value and the code and sends {"promotion_code": {"code": ...}}. It then joins the
 * lines of the 2xx body or the error body into one string. When the URL cannot be built or an I/O
 * or JSON exception is caught, the listener gets null.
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

public class PostPromoCodeTask extends AsyncTask<String, Integer, String>
{
    /**
     * onPostExecute calls this without a null check, so it must be set before the task completes.
     */
    public PostPromoCodeInterface postPromoInterface = null;

    @Override
    protected String doInBackground(String... params) {
        String responseString = null;

        String authTokenCred = null;
        String promoCode = null;

        // params[0] is the Authorization value and params[1] the code; a null params[0] leaves
        // both null.
        if (params != null && params[0] != null) {
            authTokenCred = params[0];
            promoCode = params[1];
        }

        URL url = null;
        try {
            url = new URL("https://api.tabservice.example/users/v1/orders/promotion_code");
        }
        catch (MalformedURLException e1)
        {
            e1.printStackTrace();
        }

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

                String languageString = Locale.getDefault().getLanguage();

                urlConnection.setRequestProperty("Accept-Language", languageString);
                urlConnection.setRequestProperty("CaldeNo-Package-Name", "com.caldeno.sampleshop-gcm");

                // As in the order task, no method is set, so writing the body makes
                // HttpURLConnection send POST.
                urlConnection.connect();

                JSONObject rootObject = new JSONObject();
                JSONObject promotionCodeObject = new JSONObject();

                // A null or empty code is left out, and the body is then {"promotion_code":{}}.
                if ((promoCode != null) && (0 < promoCode.length()))
                    promotionCodeObject.put("code", promoCode);

                rootObject.put("promotion_code", promotionCodeObject);

                DataOutputStream printout = new DataOutputStream(
                        urlConnection.getOutputStream());
                printout.write(rootObject.toString().getBytes("UTF-8"));
                printout.flush();
                printout.close();

                // 2xx codes read the input stream; any other code reads the error stream, and a
                // null error stream yields an empty string instead of null.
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
                    // Lines are joined without separators, so line breaks in the body are lost.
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
                // Disconnects whether the exchange finished or an exception was caught.
                urlConnection.disconnect();
            }
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread and forwards the result unchanged, null included.
        postPromoInterface.PostPromoCodeResponseFinish(result);
    }

}
