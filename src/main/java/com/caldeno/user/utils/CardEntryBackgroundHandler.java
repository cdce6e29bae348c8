package com.caldeno.user.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.tasks.PostCreditCardInterface;
import com.caldeno.user.tasks.PostCreditCardTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

import sqip.CardDetails;
import sqip.CardEntryActivityCommand;
import sqip.CardNonceBackgroundHandler;

/**
 * Runs in the card entry background step: posts the nonce with the saved token, waits for the
 * answer, then closes the entry screen or has it show the error.
 */
public class CardEntryBackgroundHandler implements CardNonceBackgroundHandler, PostCreditCardInterface {
    private static final String TAG = "CardEntryBa";
    private final ChargeCall.Factory chargeCallFactory;
    private final Resources resources;
    private final Context mContext;
    // Set by PostCreditCardResponseFinish: the error to show, or null when the card was saved.
    private volatile String errorMessage;
    private volatile CountDownLatch posted;

    public CardEntryBackgroundHandler(ChargeCall.Factory chargeCallFactory, Resources resources, Context context) {
        this.chargeCallFactory = chargeCallFactory;
        this.resources = resources;
        this.mContext = context;
    }

    @Override
    public void PostCreditCardResponseFinish(String result) {
        // A null result (the request failed) keeps the generic error. As in CreditCardActivity, a
        // "message" or an "errors" -> "token" entry is an error, and anything else is success.

        if(result!= null){


            Log.d(TAG, result);
            try{
                JSONObject jsonObj = new JSONObject(result);
                errorMessage = jsonObj.getString("message");

            }
            catch(JSONException e)  {
                try{
                    JSONObject jsonObj = new JSONObject(result);
                    JSONObject errors = jsonObj.getJSONObject("errors");
                    JSONArray token = errors.getJSONArray("token");
                    errorMessage = token.getString(0);
                }
                catch(JSONException ee) {
                    Bundle bundle = new Bundle();
                    errorMessage = null;
                }

            }

        }
        posted.countDown();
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
        errorMessage = resources.getString(R.string.generic_error);
        posted = new CountDownLatch(1);
        postCredit.execute(cardDetails.getNonce(),preferenceUtilities.readToken(mContext),null);
        try {
            // execute returns at once, so this background step waits until the post's answer
            // has been read, then finishes on success or shows the error.
            posted.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (errorMessage != null) {
            return new CardEntryActivityCommand.ShowError(errorMessage);
        }
        return new CardEntryActivityCommand.Finish();
    }
}
