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
 * Removes the promotion code from the order and passes the response text to
 * deletePromoCodeInterfaceInterface.
 */
public class DeletePromoCodeTask extends AsyncTask<String, Integer, String>
{
    /**
     * Must be set before execute(); onPostExecute dereferences it directly.
     */
    public DeletePromoCodeInterface deletePromoCodeInterfaceInterface = null;

    @Override
    protected String doInBackground(String... params) {
        String responseString = null;

        String authTokenCred = null;

        // Expected params: authorization header value only.
        if (params != null && params[0] != null) {
            authTokenCred = params[0];
        }

        URL connection = null;
        try {
            connection = new URL("https://api.tabservice.example/users/v1/orders/promotion_code");
        }
        catch (MalformedURLException e1)
        {
            e1.printStackTrace();
        }

        if (connection != null)
        {
            HttpsURLConnection urlConnection = null;

            try
            {

                urlConnection = (HttpsURLConnection) connection.openConnection();
                urlConnection.setDoInput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Authorization", authTokenCred);

                String languageString = Locale.getDefault().getLanguage();

                urlConnection.setRequestProperty("Accept-Language", languageString);
                urlConnection.setRequestProperty("CaldeNo-Package-Name", "com.caldeno.sampleshop-gcm");

                // Must come before connect(). No body is sent.
                urlConnection.setRequestMethod("DELETE");

                urlConnection.connect();

                // Codes 200 through 299 read the input stream; other codes read the error stream,
                // so that body is still returned. An empty 2xx body gives "".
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

                    // getErrorStream is null when the error reply has no body; the result is
                    // then "".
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
            finally
            {
                urlConnection.disconnect();
            }
        }

        // Null when the request failed.
        return responseString;
    }

    @Override
    protected void onPostExecute(String result)
    {
        deletePromoCodeInterfaceInterface.DeletePromoCodeResponseFinish(result);
    }

}
