/*
 * Takes card details from a multiline card widget and registers the card through one of two
 * routes, chosen per submit by PaymentFactory.isSpreedly. The Spreedly route tokenizes the card
 * with the environment key fetched from the payment service config in onCreate, then sends that
 * token to addCard. The Stripe route creates a Stripe token, stores its id in preferences, and has
 * PostCreditCardTask upload it with the session token. disableActions runs on submit, and each
 * outcome re-enables the actions either directly or through handleError. Success finishes the
 * activity and logs an ADD_PAYMENT_INFO analytics event.
 */
package com.caldeno.user.accountSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.paymentez.android.view.CardMultilineWidget;
import com.caldeno.user.BaseActivity;
import com.caldeno.user.Constants;
import com.caldeno.user.DialogUtilities;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.data.model.AddCardRequest;
import com.caldeno.user.data.model.AddCardResponse;
import com.caldeno.user.data.model.ConfigResponse;
import com.caldeno.user.data.model.SpreedlyRequestAddCard;
import com.caldeno.user.data.model.SpreedlyRequestCreditCard;
import com.caldeno.user.data.model.SpreedlyRequestPaymentMethod;
import com.caldeno.user.data.model.SpreedlyResponseAddCard;
import com.caldeno.user.data.remote.PaymentClient;
import com.caldeno.user.tasks.PostCreditCardInterface;
import com.caldeno.user.tasks.PostCreditCardTask;
import com.caldeno.user.utils.PaymentFactory;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreditCardActivity extends BaseActivity implements PostCreditCardInterface{

    CardMultilineWidget mCardInputWidget;
    /**
     * Replaced with a new instance for each upload in uploadCreditCardToken.
     */
    PostCreditCardTask postCreditCardTask = new PostCreditCardTask();
    Context mContext;
    PreferenceUtilities pf = new PreferenceUtilities();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Filled only when the config call succeeds with status "success". A submit made before that
     * reply arrives uses the initial value.
     */
    private String environment_key = "";
    /**
     * Both flags come from intent extras that default to false, and both are passed to
     * PaymentFactory.isSpreedly to pick the route.
     */
    Boolean use_payment_service = null;
    Boolean HAS_PARENT = false;
    private static final String TAG = "CreditCardActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);
        postCreditCardTask.postCreditCardInterface = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mContext = this;
        mCardInputWidget = (CardMultilineWidget) findViewById(R.id.card_multiline_widget);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        if (getSupportActionBar() != null) {
            setTitle(R.string.title_activity_credit_card);
        }

        Intent intent = getIntent();
        if(intent!=null){
            use_payment_service = intent.getBooleanExtra("use_payment_service", false);
            HAS_PARENT = intent.getBooleanExtra("HAS_PARENT", false);
        }

        // The config request is asynchronous and its failure callback does nothing, so the key
        // keeps whatever value it already had.
        PaymentClient.getPaymentService(mContext).getConfig().enqueue(new Callback<ConfigResponse>() {
            @Override
            public void onResponse(Call<ConfigResponse> call, Response<ConfigResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().getStatus().equals("success")){
                        environment_key = response.body().getData().getSpreedlyEnvironmentKey();
                        Log.d(TAG, response.body().getData().getSpreedlyEnvironmentKey());
                    }
                }
            }

            @Override
            public void onFailure(Call<ConfigResponse> call, Throwable t) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_credit_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // The action view of a menu item may be null; onCardSubmitClicked does not read its
            // argument.
            onCardSubmitClicked(item.getActionView());
            return true;
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    public void onCardSubmitClicked(View v){
        // The actions are disabled first. Every later path turns them back on, either directly or
        // through handleError, which calls enableActions itself.
        disableActions();

        final com.paymentez.android.model.Card card = mCardInputWidget.getCard();

        // A card the widget does not return shows the general error (code 0).
        if (card == null)
            handleError(0, "");
        else{
            Log.d(TAG,"antes");
            Log.d(TAG, use_payment_service + "");

            if (PaymentFactory.isSpreedly(mContext, use_payment_service,HAS_PARENT)){
                Log.d(TAG,"despues");
                final String userName = card.getHolderName();
                // The holder name is split on single spaces: the first piece becomes the first
                // name and the rest is joined back as the last name. For example, "A B C" gives
                // "A" and "B C".
                String [] name = userName.split(" ");
                String userEmail = pf.readKeyValue(this, Constants.PREFERENCE_USER_EMAIL);
                Map<String, String> spreedlyAddCard = new HashMap<>();
                spreedlyAddCard.put("kind","credit_card");

                if (name.length>0)
                    spreedlyAddCard.put("first_name",name[0]);

                if (name.length>1){
                    String lastName = "";
                    for (int i=1; i< name.length;i++){
                        lastName = lastName + name[i] + " ";
                    }
                    spreedlyAddCard.put("last_name",lastName.trim());
                }
                spreedlyAddCard.put("number",card.getNumber());
                spreedlyAddCard.put("verification_value",card.getCVC());
                spreedlyAddCard.put("month", card.getExpiryMonth() + "");
                spreedlyAddCard.put("year", card.getExpiryYear() + "");
                spreedlyAddCard.put("email", userEmail);

                final SpreedlyRequestAddCard spreedlyRequestAddCard = new SpreedlyRequestAddCard();
                SpreedlyRequestPaymentMethod spreedlyRequestPaymentMethod = new SpreedlyRequestPaymentMethod();
                SpreedlyRequestCreditCard spreedlyRequestCreditCard = new SpreedlyRequestCreditCard();

                if (name.length>0)
                    spreedlyRequestCreditCard.setFirstName(name[0]);

                if (name.length>1){
                    String lastName = "";
                    for (int i=1; i< name.length;i++){
                        lastName = lastName + name[i] + " ";
                    }
                    // Unlike the map entry, this last name is not trimmed, so "A B C" stores "B C
                    // " with a trailing space.
                    spreedlyRequestCreditCard.setLastName(lastName);
                }

                spreedlyRequestCreditCard.setNumber(card.getNumber());
                spreedlyRequestCreditCard.setVerificationValue(card.getCVC());
                spreedlyRequestCreditCard.setMonth(card.getExpiryMonth() + "");
                spreedlyRequestCreditCard.setYear(card.getExpiryYear() + "");
                spreedlyRequestCreditCard.setEmail(userEmail);


                spreedlyRequestPaymentMethod.setCreditCard(spreedlyRequestCreditCard);
                spreedlyRequestAddCard.setPaymentMethod(spreedlyRequestPaymentMethod);


                // The card is tokenized under the environment key. Success requires both an HTTP
                // success and a transaction whose succeeded flag is true.
                PaymentClient.getSpreedlyService(mContext).createSpreedlyToken(environment_key,spreedlyRequestAddCard).enqueue(new Callback<SpreedlyResponseAddCard>() {
                    @Override
                    public void onResponse(Call<SpreedlyResponseAddCard> call, Response<SpreedlyResponseAddCard> response) {
                        if (response.isSuccessful() && response.body().getTransaction().getSucceeded()) {


                            AddCardRequest addCardRequest = new AddCardRequest();
                            com.caldeno.user.data.model.Card addCard = new com.caldeno.user.data.model.Card();
                            // The holder name becomes the card's display name on the server.
                            addCard.setDisplayName(userName);
                            addCard.setToken(response.body().getTransaction().getPaymentMethod().getToken());
                            addCardRequest.setCard(addCard);

                            // This second call registers the token. An HTTP success logs the
                            // analytics event and finishes; any other response shows the general
                            // error.
                            PaymentClient.getPaymentService(mContext).addCard(addCardRequest).enqueue(new Callback<AddCardResponse>() {
                                @Override
                                public void onResponse(Call<AddCardResponse> call, Response<AddCardResponse> response) {
                                    if (response.isSuccessful()) {
                                        Log.d(TAG, response.body().getStatus() + "");
                                        Log.d(TAG, response.body().getCode() + "");
                                        Bundle bundle = new Bundle();
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, bundle);

                                        finish();
                                    }else{
                                        handleError(0, "");
                                    }
                                    // Runs after either branch, so the button is re-enabled even
                                    // on success, just before the activity closes.
                                    enableActions();
                                }

                                @Override
                                public void onFailure(Call<AddCardResponse> call, Throwable t) {
                                    enableActions();
                                    handleError(-1, t.getLocalizedMessage());
                                }
                            });


                        }else{
                            enableActions();
                            handleError(0, "");
                        }
                    }

                    @Override
                    public void onFailure(Call<SpreedlyResponseAddCard> call, Throwable t) {
                        enableActions();
                        handleError(-1, t.getLocalizedMessage());
                    }
                });

            }else{

                // The Stripe card carries the number, expiry and CVC from the widget, plus its zip
                // and holder name.
                com.stripe.android.model.Card stripeCard = new com.stripe.android.model.Card(card.getNumber(),card.getExpiryMonth(),card.getExpiryYear(), card.getCVC());
                stripeCard.setAddressZip(card.getAddressZip());
                stripeCard.setName(card.getHolderName());

                buildStripeToken(stripeCard);
            }
        }
    }

    /**
     * Reads the publishable key from preferences. For a card that fails validation, the first
     * failing check picks the message: number gives 1, expiry gives 2, CVC gives 3, and anything
     * else gives 0.
     */
    private void buildStripeToken(com.stripe.android.model.Card card){
        String key = pf.readStripeKey(this);

        final Stripe stripe = new Stripe(this, key);
        if (!card.validateCard()){

            // Do not continue token creation.
            if (!card.validateNumber())
                handleError(1, "");
            else if  (!card.validateExpiryDate())
                handleError(2, "");
            else if (!card.validateCVC())
                handleError(3, "");
            else
                handleError(0, "");
            return;
        }else{

            stripe.createToken(
                    card,
                    new TokenCallback()
                    {
                        public void onSuccess(Token token)
                        {
                            // Send token to your server
                            new PreferenceUtilities().writeStripeId(getApplicationContext(), token.getId());
                            uploadCreditCardToken();
                        }
                        public void onError(Exception error)
                        {
                            // Show localized error message
                            Log.d(TAG, error.getMessage() + "");
                            handleError(-1,error.getLocalizedMessage());
                        }
                    });
        }
    }

    /**
     * Cancels any pending upload, then sends the stored Stripe id followed by the session token.
     */
    private void uploadCreditCardToken() {

        PreferenceUtilities pf = new PreferenceUtilities();

        postCreditCardTask.cancel(true);
        postCreditCardTask = null;
        postCreditCardTask = new PostCreditCardTask();
        postCreditCardTask.postCreditCardInterface = this;

        String customer_id = pf.readStripeId(this);
        String token = pf.readToken(this);
        postCreditCardTask.execute(customer_id, token);
    }

    /**
     * Codes 0 to 3 map to fixed messages: general, number, expiry and CVC. Any other code, such as
     * -1, shows errorMessage as given.
     */
    private void handleError(int errorType, String errorMessage) {

        // A screen the user has left shows no dialog.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.credit_card_error);

        if (errorType ==0)
            builder.setMessage(R.string.credit_card_error_general);
        else if (errorType == 1)
            builder.setMessage(R.string.credit_card_error_number);
        else if (errorType ==2)
            builder.setMessage(R.string.credit_card_error_expiration);
        else if (errorType == 3)
            builder.setMessage(R.string.credit_card_error_cvc);
        else
            builder.setMessage(errorMessage);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        enableActions();
    }

    @Override
    public void PostCreditCardResponseFinish(String result) {
        // A reply with a "message" field, e.g. {"message":"x"}, shows "x". Failing that,
        // {"errors":{"token":["y"]}} shows "y". A reply with neither field, including one that is
        // not valid JSON, is treated as success: the activity finishes and the analytics event is
        // logged.
        enableActions();

        if (result != null) {
            Log.d(TAG, result);
            try{
                //Error with a "message" field
                JSONObject object = new JSONObject(result);
                String errorDescription = object.getString("message");
                handleError(-1, errorDescription);

            }catch (JSONException e){
                try{
                    //Error list under "errors" -> "token"
                    JSONObject object = new JSONObject(result);
                    JSONObject errors = object.getJSONObject("errors");
                    JSONArray tokenErrors = errors.getJSONArray("token");
                    String errorDescription = tokenErrors.getString(0);
                    handleError(-1, errorDescription);
                }catch (JSONException ex){
                    finish();
                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, bundle);


                }
            }
        } else if (!isFinishing()) {
            DialogUtilities dialogUtilities = new DialogUtilities();
            dialogUtilities.showDialog(mContext, R.string.generic_error_title, R.string.generic_error);
        }
    }

    /**
     * Re-enables the save button and hides the spinner; each view is null-checked before use.
     */
    private void enableActions(){
        Button button = (Button) findViewById(R.id.button9);
        if (button != null)
            button.setEnabled(true);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarCreditCard);
        if (pb != null)
            pb.setVisibility(View.INVISIBLE);
    }

    private void disableActions(){
        Button button = (Button) findViewById(R.id.button9);
        if (button != null)
            button.setEnabled(false);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBarCreditCard);
        if (pb != null){
            // The progress bar is brought to the front so the spinner is drawn above the card
            // widget.
            pb.bringToFront();
            pb.setVisibility(View.VISIBLE);
        }
    }
}
