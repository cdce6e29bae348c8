package com.caldeno.user.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.tasks.PostCreditCardInterface;
import com.caldeno.user.tasks.PostCreditCardTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sqip.CardDetails;
import sqip.CardEntryActivityCommand;
import sqip.CardNonceBackgroundHandler;

/**
 * Runs in the card entry background step: posts the nonce with the saved token, then closes the
 * entry screen.
 */
public class CardEntryBackgroundHandler implements CardNonceBackgroundHandler, PostCreditCardInterface {
    private static final String TAG = "CardEntryBa";
    private final ChargeCall.Factory chargeCallFactory;
    private final Resources resources;
    private final Context mContext;

    public CardEntryBackgroundHandler(ChargeCall.Factory chargeCallFactory, Resources resources, Context context) {
        this.chargeCallFactory = chargeCallFactory;
        this.resources = resources;
        this.mContext = context;
    }

    @Override
    public void PostCreditCardResponseFinish(String result) {

        if(result!= null){


            Log.d(TAG, result);
            try{
                JSONObject jsonObj = new JSONObject(result);
                String message = jsonObj.getString("message");

            }
            catch(JSONException e)  {
                try{
                    JSONObject jsonObj = new JSONObject(result);
                    JSONObject errors = jsonObj.getJSONObject("errors");
                    JSONArray token = errors.getJSONArray("token");
                    String message = token.getString(0);
                }
                catch(JSONException ee) {
                    Bundle bundle = new Bundle();
                }

            }

        }
    }
    @Override
    public CardEntryActivityCommand handleEnteredCardInBackground(CardDetails cardDetails) {

        Log.d("SQUARE", "mio");
        Log.d("SQUARE", cardDetails.toString());

        PostCreditCardTask postCreditCardTask = new PostCreditCardTask();
        PreferenceUtilities preferenceUtilities = new PreferenceUtilities();
        postCreditCardTask.cancel(true);
        PostCreditCardTask postCredit = new PostCreditCardTask();
        postCredit.postCreditCardInterface = this;
        postCredit.execute(cardDetails.getNonce(),preferenceUtilities.readToken(mContext),null);
        try {
            // execute returns at once, so the screen waits a fixed five seconds and always gets
            // Finish, whatever the post's outcome.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new CardEntryActivityCommand.Finish();
    }
}
