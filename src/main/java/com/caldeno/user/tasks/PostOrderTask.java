/*
 * Adds a menu item with a count to the current order by sending JSON to the order-items endpoint
 * in the background, then hands the server's reply to postOrderInterface on the UI thread.
 * doInBackground reads the Authorization value, item id and count from params. It writes {"item":
 * {"count": ..., "menu_item_id": ...}} and collects either the 2xx body or the error body into one
 * string. A null result means the URL could not be built or an I/O or JSON exception was caught.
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

public class PostOrderTask extends AsyncTask<String, Integer, String>
{
    /**
     * onPostExecute calls this without a null check, so it must be set before the task completes.
     */
    public PostOrderInterface postOrderInterface = null;

    @Override
    protected String doInBackground(String... params) {
        String responseString = null;

        String authTokenCred = null;
        String menuItemID = null;
        String count = null;

        // Order is fixed: params[0] Authorization, params[1] menu item id, params[2] count; if
        // params[0] is null all three stay null.
        if (params != null && params[0] != null) {
            authTokenCred = params[0];
            menuItemID = params[1];
            count = params[2];
        }

        URL url = null;
        try {
            url = new URL("https://api.tabservice.example/users/v1/orders/items");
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

                // No request method is set; with setDoOutput(true) and a body written,
                // HttpURLConnection sends the request as POST rather than GET.
                urlConnection.connect();

                JSONObject rootObject = new JSONObject();
                JSONObject itemObject = new JSONObject();

                // count goes out as a JSON string, so a param of "2" yields "count":"2", not a
                // number.
                itemObject.put("count", count);
                itemObject.put("menu_item_id", menuItemID);

                rootObject.put("item", itemObject);

                DataOutputStream printout = new DataOutputStream(
                        urlConnection.getOutputStream());
                printout.write(rootObject.toString().getBytes("UTF-8"));
                printout.flush();
                printout.close();

                // The status is read only after the body stream is closed; 2xx codes read the
                // input stream, while others read the error stream, which may be null and then
                // gives an empty string.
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
                    // Lines are appended without separators, so the result is the body with its
                    // line breaks removed.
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
        postOrderInterface.PostOrderResponseFinish(result);
    }

}
