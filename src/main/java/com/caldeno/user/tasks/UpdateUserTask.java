/*
 * Updates the signed-in user's profile with an HTTP PUT of a JSON user object to the identity
 * endpoint in the background, then passes the reply to updateUserInterface on the UI thread.
 * doInBackground maps positional params onto profile fields and adds to the body only the fields
 * that carry a value. It writes that body and reads the 2xx body or the error body into one
 * string. Unlike the other tasks here, the result starts as an empty string, so a failed request
 * reports "" instead of null.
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

public class UpdateUserTask extends AsyncTask<String, Integer, String>
{
    /**
     * onPostExecute calls this without a null check, so it must be set before the task completes.
     */
    public UpdateUserInterface updateUserInterface = null;

    @Override
    protected String doInBackground(String... params)
    {
        // Starts empty rather than null, so the log call and the listener get "" when nothing is
        // read.
        String responseString = "";

        // Text fields default to "", so a missing param counts as empty and is skipped when the
        // body is built; bnNumber defaults to null, which also means it is skipped.
        String authToken  = "";
        String email      = "";
        String password   = "";
        String firstName  = "";
        String lastName   = "";
        String avatar     = "";
        String phone      = "";
        String bnNumber   = null;

        try
        {
            // Positions: 0 Authorization, 1 email, 2 password, 3 first name, 4 last name, 5
            // avatar, 6 phone, 7 bn number. Fewer than six entries leave every field at its
            // default, the seventh and eighth are optional, and the length checks keep each index
            // in range.
            if (params != null && params.length >= 6)
            {
                authToken = params[0];
                email     = params[1];
                password  = params[2];
                firstName = params[3];
                lastName  = params[4];
                avatar    = params[5];
            }
            if (params != null && params.length >= 7)
            {
                phone = params[6];
            }
            if (params != null && params.length >= 8)
            {
                bnNumber = params[7];
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String sRequestURL = "https://api.tabservice.example/identity/user.json";
        URL url = null;
        try
        {
            url = new URL(sRequestURL);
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
                urlConnection.setRequestProperty("Authorization", authToken);

                String languageString = Locale.getDefault().getLanguage();

                urlConnection.setRequestProperty("Accept-Language", languageString);
                urlConnection.setRequestProperty("CaldeNo-Package-Name", "com.caldeno.sampleshop-gcm");

                // PUT must be set before connect(), after which the method can no longer change.
                urlConnection.setRequestMethod("PUT");

                urlConnection.connect();

                JSONObject rootObject = new JSONObject();
                JSONObject userObject = new JSONObject();

                // Names, password, email and phone are each sent only when non-null and non-empty,
                // so passing "" for one of them omits it from the body.
                if  ((lastName  != null) && (!lastName.isEmpty()))                userObject.put("last_name", lastName);
                if  ((firstName != null) && (!firstName.isEmpty()))               userObject.put("first_name", firstName);
                // The avatar is sent whenever it is non-null, even as "", so with its "" default
                // the avatar object is included unless params[5] is null; its data is labelled as
                // a JPEG named image.jpg.
                if  (avatar     != null)
                {
                    JSONObject avatarObject = new JSONObject();

                    avatarObject.put("file_data",    avatar);
                    avatarObject.put("file_name",    "image.jpg");
                    avatarObject.put("content_type", "image/jpeg");

                    userObject.put("avatar", avatarObject);
                }

                if  ((password != null) && (!password.isEmpty()))                 userObject.put("password", password);
                if  ((email    != null) && (!email.isEmpty()))                    userObject.put("email", email);

                if  ((phone    != null) && (!phone.isEmpty()))                    userObject.put("phone", phone);

                // bn_member_number is sent whenever it is non-null, an empty string included,
                // unlike the text fields above.
                if  (bnNumber != null)                                            userObject.put("bn_member_number", bnNumber);

                // Example: params ("tok", "", "", "Q", "", null) leave only the first name set,
                // giving {"user":{"first_name":"Q"}}.
                rootObject.put("user", userObject);

                DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());

                String writeString = rootObject.toString();

                printout.write(writeString.getBytes("UTF-8"));
                printout.flush();
                printout.close();

                // 2xx codes read the input stream; any other code reads the error stream, and a
                // null error stream leaves the result as an empty string.
                int responseCode = urlConnection.getResponseCode();

                // get the response.
                if (199 < responseCode && responseCode < 300)
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    String line;
                    StringBuilder builder = new StringBuilder();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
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
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorstream));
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

        // responseString is never null here, since it starts as "" and is only replaced by a built
        // string.
        Log.d("vale", responseString);

        return responseString;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread and forwards the result, which is "" rather than null on failure.
        updateUserInterface.UpdateUserResponseFinish(result);
    }


}
