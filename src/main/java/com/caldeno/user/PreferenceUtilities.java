/*
 * Reads and writes string and boolean values in one app-private SharedPreferences file named by
 * preference_key; an instance holds no other state, so callers create one when needed. Each write
 * stores one key and calls commit, which saves before returning. Every string read returns an
 * empty string for a missing key unless a default is passed, and MainActivity treats an empty
 * token as not signed in.
 */
package com.caldeno.user;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtilities {

    /**
     * These names select the stored values; renaming any of them leaves values saved under the old
     * name unreachable.
     */
    private String preference_key = "com.caldeno.FILE_KEY_private";
    private String token_key = "token";
    private String email_key = "email";
    private String venue_key = "venue";
    private String category_key = "category";
    private String stripe_pub_key = "stripe_pub_key";
    private String stripe_id = "stripe_id";

    /**
     * commit writes to storage on the calling thread before returning, and MainActivity calls this
     * from its response callbacks.
     */
    public void writeToken(Context context, String myToken){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putString(token_key, myToken);
        editor.commit();
    }

    /**
     * Returns an empty string rather than null when no token has been saved.
     */
    public String readToken(Context context){
        SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
        return prefs.getString(token_key, "");
    }

    public void writeEmail(Context context, String email){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putString(email_key, email);
        editor.commit();
    }

    public String readEmail(Context context){
        SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
        return prefs.getString(email_key, "");
    }

    public void writeVenues(Context context, String ven){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putString(venue_key, ven);
        editor.commit();
    }

    public String readVenues(Context context){
        SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
        return prefs.getString(venue_key, "");
    }

    public void writeCategories(Context context, String categories){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putString(category_key, categories);
        editor.commit();
    }

    public String readCategories(Context context){
        SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
        return prefs.getString(category_key, "");
    }

    public void writeStripeKey(Context context, String stripeKey){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putString(stripe_pub_key, stripeKey);
        editor.commit();
    }

    public String readStripeKey(Context context){
        SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
        return prefs.getString(stripe_pub_key, "");
    }

    public void writeStripeId(Context context, String stripeId){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putString(stripe_id, stripeId);
        editor.commit();
    }

    public String readStripeId(Context context){
        SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
        return prefs.getString(stripe_id, "");
    }


    /**
     * Takes the value before the key, the reverse of the usual order, so callers must pass
     * arguments carefully.
     */
    public void writeKeyValue(Context context, String value, String key){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void writeBooleanKeyValue(Context context, boolean value, String key){
        SharedPreferences.Editor editor = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Any exception while reading is swallowed and the method returns an empty string.
     */
    public String readKeyValue(Context context, String key){
        String value = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
            value = prefs.getString(key, "");
        } catch (Exception ex) {}

        return value;
    }

    /**
     * A missing key reads as false.
     */
    public boolean readBooleanKeyValue(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * def is returned only for a missing key; if reading throws, the result is an empty string
     * rather than def.
     */
    public String readKeyValue(Context context, String key, String def){
        String value = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(preference_key, Context.MODE_PRIVATE);
            value = prefs.getString(key, def);
        } catch (Exception ex) {}

        return value;
    }
}
