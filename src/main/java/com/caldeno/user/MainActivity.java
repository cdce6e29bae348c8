/*
 * Runs the app's entry screens: a landing view, email sign-in, a two-step account creation and
 * Facebook login, all by swapping content layouts inside this one activity. Each server call goes
 * through a task object whose completion calls back into one of the ResponseFinish methods here. A
 * successful login or sign-up ends in GetTokenResponseFinish, which stores the auth token and
 * moves on through the location-permission request to onVenueLogin. onVenueLogin then starts push
 * registration and opens HomeActivity. A token already stored at launch skips the forms and takes
 * the same permission path, while is_home, the name fields and mPassword carry state across layout
 * switches.
 */
package com.caldeno.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.paymentez.android.Paymentez;
import com.caldeno.user.tasks.CreateUserInterface;
import com.caldeno.user.tasks.CreateUserTask;
import com.caldeno.user.tasks.GetConfigInterface;
import com.caldeno.user.tasks.GetConfigTask;
import com.caldeno.user.tasks.GetPushNotificationInterface;
import com.caldeno.user.tasks.GetPushNotificationTask;
import com.caldeno.user.tasks.GetTokenInterface;
import com.caldeno.user.tasks.GetTokenTask;
import com.caldeno.user.tasks.UpdateUserInterface;
import com.caldeno.user.tasks.UpdateUserTask;

import io.fabric.sdk.android.Fabric;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements CreateUserInterface,
        GetTokenInterface, GetPushNotificationInterface,
        GetConfigInterface, UpdateUserInterface, MainActivityFragment.Callbacks {

    /**
     * Receives the Facebook access token from the login callback; because the callback calls
     * dispatchMessage rather than sendMessage, handleMessage runs at once on the calling thread
     * instead of being queued.
     */
    Handler mHandler;
    Context mContext;
    /**
     * Each task gets its callback in onCreate; before a re-run the code cancels and replaces the
     * instance, because an AsyncTask instance can be executed only once.
     */
    CreateUserTask createUserTask = new CreateUserTask();
    UpdateUserTask updateUserTask = new UpdateUserTask();
    GetTokenTask getTokenTask = new GetTokenTask();
    GetPushNotificationTask getPushNotificationTask = new GetPushNotificationTask();
    GetConfigTask getConfigTask = new GetConfigTask();
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Lets the anonymous Handler pass this activity as the token callback, since inside the
     * Handler "this" refers to the Handler itself.
     */
    private MainActivity activity;

    /**
     * The name step of account creation fills these two, and the email step sends them, because
     * the name fields no longer exist after the layout switch.
     */
    private String mFirstName = "";
    private String mLastName = "";
    /**
     * Holds the password typed at sign-up so CreateUserResponseFinish can sign in with it right
     * after the account is created.
     */
    private String mPassword = "";
    /**
     * Reset-page address taken from the config response; it stays empty until
     * GetConfigResponseFinish has parsed it.
     */
    private String mForgotPassword = "";

    /**
     * True while the landing layout is shown; onBackPressed finishes the activity only in that
     * state and otherwise returns to the landing layout.
     */
    boolean is_home = true;

    CallbackManager callbackManager;
    LoginButton loginButton;

    private String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "mio111");



        // Crash reporting is set up before the rest of onCreate so that failures later in setup
        // can be reported.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build());



        activity = this;

        mContext = this;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        PreferenceUtilities pf = new PreferenceUtilities();

        Paymentez.setEnvironment(Constants.PAYMENTEZ_IS_TEST_MODE, Constants.PAYMENTEZ_CLIENT_APP_CODE, Constants.PAYMENTEZ_CLIENT_APP_KEY);

        setContentView(R.layout.fragment_main);

        // readToken returns an empty string when nothing is stored, so a non-empty token means an
        // earlier sign-in: show the loading layout and go straight to the permission request,
        // which leads to HomeActivity; otherwise show the landing layout.
        String token = pf.readToken(this);
        if (token != null && (!token.equals(""))) {
            setContentView(R.layout.fragment_main_loading);
            requestLocationPermissions();
        } else {
            setContentView(R.layout.fragment_main);
            findViewById(R.id.textViewTitle).setVisibility(View.INVISIBLE);
        }


        // The tasks report back through these fields, so they must be set before any execute call,
        // including the config request just below.
        createUserTask.createUserInterface = this;
        updateUserTask.updateUserInterface = this;
        getTokenTask.getTokenInterface = this;
        getPushNotificationTask.getPushNotificationInterface = this;
        getConfigTask.getConfigInterface = this;

        // get stripe public key and forgot password link
        getConfigTask.execute();

        getSupportActionBar().hide();

        // An empty or null token is ignored; otherwise a fresh token task runs with empty email
        // and password and the Facebook token as the third argument, the same task the email
        // sign-in uses.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String fbToken = (String) msg.obj;
                Log.i(TAG, "mio2");
                if ((fbToken != null) && (fbToken.length() > 0)) {
                    disableCreateAccountActions();
                    getTokenTask.cancel(true);
                    getTokenTask = null;
                    getTokenTask = new GetTokenTask();
                    getTokenTask.getTokenInterface = activity;
                    getTokenTask.execute("", "", fbToken);
                }
            }
        };

        callbackManager = CallbackManager.Factory.create();
        // Results reach this callback only because onActivityResult forwards every activity result
        // to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(TAG, "mio1");

                        Message msg = new Message();
                        msg.obj = loginResult.getAccessToken().getToken().toString();
                        // The token string is passed as the message object, which handleMessage
                        // casts back to String.
                        mHandler.dispatchMessage(msg);
                    }

                    @Override
                    public void onCancel() {
                    }

                    // The SDK's error text is shown as is; onCancel does nothing and leaves the
                    // current form in place.
                    @Override
                    public void onError(FacebookException exception) {
                        DialogUtilities util = new DialogUtilities();
                        util.showDialog(mContext, R.string.generic_error_title, exception.getMessage());
                    }
                });


        // This check only warns; the config request above has already been started regardless.
        if (!CheckNetwork.isInternetAvailable(this)) {
            DialogUtilities ut = new DialogUtilities();
            ut.showDialog(mContext, getString(R.string.message_network_error));
        }
    }

    /**
     * The window token comes from the focused view, so with no focus there is nothing to hide and
     * the call is skipped.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Without this forwarding the Facebook login callback registered in onCreate would never
        // be called.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }


    /**
     * First step of account creation: shows the name form, and the Done key on the last-name field
     * acts like the Next button.
     */
    public void createAccountClicked(View view) {
        setContentView(R.layout.activity_create_account_name);
        findViewById(R.id.textViewTitle).setVisibility(View.INVISIBLE);

        // The login button is looked up again after every layout change, because the view from the
        // previous layout is no longer attached.
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("email");

        TextView tv = ((TextView) findViewById(R.id.textView2));
        // Lets links inside this text react to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        is_home = false;
        TextInputEditText lastName = (TextInputEditText) findViewById(R.id.editTextCreateAccountLastName);
        lastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other editor actions leaves them to the default handling;
                // Done returns true after running the next step.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    onCreateAccountNextClicked(v);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (is_home) {
            finish();
        } else {
            // Leaving a form restores the landing layout, whose title is hidden just as in
            // onCreate.
            setContentView(R.layout.fragment_main);
            findViewById(R.id.textViewTitle).setVisibility(View.INVISIBLE);
            is_home = true;
        }
    }

    /**
     * Shows the sign-in form; the Done key on the password field submits the same way as the
     * sign-in button.
     */
    public void signInClicked(View view) {
        setContentView(R.layout.fragment_sign_in);
        findViewById(R.id.headerView).setVisibility(View.INVISIBLE);
        is_home = false;
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("email");

        EditText password = (EditText) findViewById(R.id.editText6);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    existingAccountSignInClicked(v);
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Opens the reset page only when some installed app can handle the view intent; otherwise the
     * tap does nothing.
     */
    public void onForgotPasswordClicked(View view) {
        Uri webpage = Uri.parse(mForgotPassword);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void skipClicked(View view) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Checks the network, then the email and then the password, so at most one field error is
     * shown per tap; the fields are read by id from the sign-in layout.
     */
    public void existingAccountSignInClicked(View view) {

        if (!CheckNetwork.isInternetAvailable(this)) {
            DialogUtilities util = new DialogUtilities();
            util.showDialog(mContext, getString(R.string.message_network_error));
        } else {

            EditText email = (EditText) this.findViewById(R.id.editText5);
            EditText password = (EditText) this.findViewById(R.id.editText6);

            String emailUser = email.getText().toString();
            String passwordUser = password.getText().toString();

            if (validateEmail(emailUser)) {
                if (validatePassword(passwordUser)) {
                    // The button stays disabled and the progress bar visible until
                    // GetTokenResponseFinish re-enables them on failure.
                    disableSignInActions();

                    getTokenTask.cancel(true);
                    getTokenTask = null;
                    getTokenTask = new GetTokenTask();
                    getTokenTask.getTokenInterface = this;
                    // Arguments are email, password and Facebook token, with an empty third
                    // argument for email sign-in.
                    getTokenTask.execute(emailUser, passwordUser, "");
                } else {
                    password.setError(getString(R.string.password_error));
                    password.requestFocus();
                }
            } else {
                email.setError(getString(R.string.email_error));
                email.requestFocus();
            }
        }
    }

    /**
     * Only the trimmed length counts: "  abc1234  " trims to 7 characters and is rejected, while
     * an accepted password is still passed on untrimmed.
     */
    public Boolean validatePassword(String password) {
        Boolean willReturn = true;
        if (password.trim().length() < 8)
            willReturn = false;

        return willReturn;
    }

    /**
     * Both checks must pass: "a@b" already fails the trimmed-length rule (3 < 4), and any string
     * must also match the platform email pattern as a whole.
     */
    public Boolean validateEmail(String email) {
        Boolean willReturn = true;
        if (email.trim().length() < 4)
            willReturn = false;

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            willReturn = false;

        return willReturn;
    }

    public String readStoredToken() {
        PreferenceUtilities pf = new PreferenceUtilities();
        return pf.readToken(this);
    }

    /**
     * Expects a body of the form {"user":{"email":...}}; on success it stores the email, signs in
     * with the saved mPassword and logs a sign-up event. A body without a user object falls into
     * the catch block and is read as a list of field errors.
     */
    public void CreateUserResponseFinish(String result) {
        if (result != null) {
            try {
                JSONObject jObject = new JSONObject(result);
                JSONObject userObj = jObject.getJSONObject("user");
                String user_email = userObj.getString("email");

                if (user_email != null) {
                    PreferenceUtilities util = new PreferenceUtilities();
                    util.writeEmail(this, user_email);

                    // Signing in right away turns the new account into a stored token, so the user
                    // moves on without typing the credentials again.
                    getTokenTask.cancel(true);
                    getTokenTask = null;
                    getTokenTask = new GetTokenTask();
                    getTokenTask.getTokenInterface = this;
                    getTokenTask.execute(user_email, mPassword, "");

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "email");

                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                } else {
                    enableCreateAccountActions();
                    DialogUtilities ut = new DialogUtilities();
                    ut.showDialog(this, R.string.generic_error_title, getString(R.string.message_unable_to_create_account));
                }
            } catch (JSONException e) {
                // The create button is re-enabled first, so the user can correct the form after
                // the dialog closes.
                enableCreateAccountActions();
                String msg = getString(R.string.generic_error);
                try {

                    JSONObject jObject = new JSONObject(result);
                    JSONObject errorsObj = jObject.getJSONObject("errors");

                    // The generic message is replaced only once an errors object is found; without
                    // one the dialog keeps the generic text.
                    msg = "";

                    // one line per field: name and its first error message
                    Iterator iter = errorsObj.keys();
                    // For {"errors":{"email":["taken"],"password":["too short"]}} the dialog shows
                    // "email taken" and "password too short", one field per line.
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        // A field whose value is not an array, or is an empty array, is skipped
                        // and leaves no line.
                        try {
                            JSONArray arr = errorsObj.getJSONArray(key);
                            String k = arr.getString(0);
                            msg += key + " " + k + "\n";
                        } catch (JSONException e1) {
                            // Something went wrong!
                        }
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                DialogUtilities ut = new DialogUtilities();
                ut.showDialog(this, msg);

                e.printStackTrace();
            }
        } else {
            // A null result means the request itself failed, so the form is unlocked and a generic
            // error is shown.
            enableCreateAccountActions();
            DialogUtilities util = new DialogUtilities();
            util.showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
        return;
    }

    /**
     * Below Android 6.0 permissions are granted at install, so the flow goes straight to
     * onVenueLogin; from 6.0 on, both rationale branches make the same request and the answer
     * arrives in onRequestPermissionsResult.
     */
    public void requestLocationPermissions() {
        Log.i(TAG, "requestLocationPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MainActivityFragment.PERMISSIONS_REQUEST_LOCATION);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MainActivityFragment.PERMISSIONS_REQUEST_LOCATION);
                }
            } else {
                onVenueLogin();
            }
        } else {
            onVenueLogin();
        }
    }

    /**
     * Expects {"token":{"key":...}} and stores the key, which makes later launches skip the forms.
     * A failure re-enables both the sign-in and create-account controls, since the request may
     * have come from either screen. The message then comes from {"errors":[{"message":...}]},
     * falling back to the generic text.
     */
    public void GetTokenResponseFinish(String result) {
        Log.d(TAG, "token response received");
        if (result != null) {
            try {
                JSONObject jObject = new JSONObject(result);
                JSONObject tokenObj = jObject.getJSONObject("token");
                String retToken = tokenObj.getString("key");

                if (retToken != null) {
                    PreferenceUtilities util = new PreferenceUtilities();
                    util.writeToken(this, retToken);

                    Bundle bundle = new Bundle();
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                    // The next step is the permission request, which leads on to onVenueLogin and
                    // HomeActivity.
                    requestLocationPermissions();
                }
            } catch (JSONException e) {
                enableCreateAccountActions();
                enableSignInActions();
                e.printStackTrace();
                String msg = getString(R.string.generic_error);
                try {
                    JSONObject jObject = new JSONObject(result);
                    JSONArray arr = jObject.getJSONArray("errors");
                    JSONObject errorObj = arr.getJSONObject(0);
                    msg = errorObj.getString("message");

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                DialogUtilities util = new DialogUtilities();
                util.showDialog(this, R.string.deep_link_error_logging, msg);
            }
        } else {
            enableCreateAccountActions();
            enableSignInActions();
            DialogUtilities util = new DialogUtilities();
            util.showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
        return;
    }

    /**
     * Runs on a worker thread; any exception is logged and swallowed, so a failed push
     * registration never stops the move to HomeActivity.
     */
    private void doRegistrationInBackground() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                    String token = instanceID.getToken();
                    msg = token;

                    Log.d("MIO", token);
                    // Sends the push token together with the stored auth token, in that order.
                    getPushNotificationTask.execute(token, readStoredToken());
                } catch (Exception ex) {
                    Log.e("blah", ex.getMessage());
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * The push registration result is only logged; nothing in the UI depends on it.
     */
    public void GetPushNotificationResponseFinish(String result) {
        Log.d("MIO", String.valueOf(result));
    }

    /**
     * Expects {"configuration":{"stripe_publishable_key":...,"password_reset_host":...}}. The
     * Stripe key is read first, so if it is missing getString throws and the reset address stays
     * empty. A parse failure is only logged, while a null result shows the generic error dialog.
     */
    public void GetConfigResponseFinish(String result) {
        if (result != null) {
            try {
                JSONObject jObject = new JSONObject(result);
                JSONObject configObj = jObject.getJSONObject("configuration");
                String stripePubKey = configObj.getString("stripe_publishable_key");
                mForgotPassword = configObj.getString("password_reset_host");

                if (stripePubKey != null) {
                    PreferenceUtilities util = new PreferenceUtilities();
                    util.writeStripeKey(this, stripePubKey);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            DialogUtilities util = new DialogUtilities();
            util.showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
        return;
    }

    /**
     * A parse failure here is only logged; the user sees a dialog only when the result is null.
     */
    public void UpdateUserResponseFinish(String result) {
        if (result != null) {
            try {
                JSONObject jObject = new JSONObject(result);
                JSONObject userObj = jObject.getJSONObject("user");
                String userEmail = userObj.getString("email");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            DialogUtilities util = new DialogUtilities();
            util.showDialog(this, R.string.generic_error_title, R.string.generic_error);
        }
        return;
    }

    /**
     * Push registration is started before HomeActivity opens, and finish removes this activity so
     * Back cannot return to the sign-in screens.
     */
    public void onVenueLogin() {
        Log.i(TAG, "onVenueLogin");

        doRegistrationInBackground();

        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Restores the landing layout and state the same way onBackPressed does.
     */
    public void onCancelClicked(View view) {
        setContentView(R.layout.fragment_main);
        findViewById(R.id.textViewTitle).setVisibility(View.INVISIBLE);
        is_home = true;
    }


    /**
     * Both names are checked with DialogUtilities.validateName, first name first, and the first
     * failing field gets its error. On success the names are saved to fields and the
     * email/password layout is shown, whose Done key submits the account.
     */
    public void onCreateAccountNextClicked(View view) {
        EditText first_name = (EditText) findViewById(R.id.editTextCreateAccountFirstName);
        EditText last_name = (EditText) findViewById(R.id.editTextCreateAccountLastName);
        DialogUtilities util = new DialogUtilities();
        if ((first_name != null) && (last_name != null)) {
            String firstName = first_name.getText().toString();
            String lastName = last_name.getText().toString();

            boolean b = util.validateName(firstName);
            if (b) {
                b = util.validateName(lastName);
                if (b) {
                    mFirstName = firstName;
                    mLastName = lastName;
                    // After this layout switch the name EditTexts are gone, which is why the
                    // values were copied into mFirstName and mLastName first.
                    setContentView(R.layout.activity_create_account_email);
                    findViewById(R.id.textViewTitle).setVisibility(View.INVISIBLE);

                    TextView tv = ((TextView) findViewById(R.id.textView2));
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    TextInputEditText singlePass = (TextInputEditText) findViewById(R.id.editTextCreateAccountPassword);
                    singlePass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard();
                                onCreateAccountClicked(v);
                            } else {
                                return false;
                            }
                            return true;
                        }
                    });


                } else {
                    last_name.setError(getString(R.string.offensive_last_name_error));
                    last_name.requestFocus();
                }
            } else {
                first_name.setError(getString(R.string.offensive_first_name_error));
                first_name.requestFocus();
            }
        } else {
            first_name.setError(getString(R.string.input_error));
            first_name.requestFocus();
        }

    }

    /**
     * Final step of sign-up: it validates email, then password, locks the create button and sends
     * email, password, first name and last name in that order.
     */
    public void onCreateAccountClicked(View view) {

        if (!CheckNetwork.isInternetAvailable(this)) {
            DialogUtilities util = new DialogUtilities();
            util.showDialog(mContext, getString(R.string.message_network_error));
        } else {

            EditText email = (EditText) findViewById(R.id.editTextCreateAccountEmail);
            EditText password = (EditText) findViewById(R.id.editTextCreateAccountPassword);

            DialogUtilities util = new DialogUtilities();
            if ((email != null) && (password != null)) {
                String emailStr = email.getText().toString();
                String passwordStr = password.getText().toString();

                // Saved before validation, so a later valid attempt overwrites it before
                // CreateUserResponseFinish reads it.
                mPassword = passwordStr;

                if (!validateEmail(emailStr)) {
                    email.setError(getString(R.string.email_error));
                    email.requestFocus();
                } else {
                    if (!validatePassword(passwordStr)) {
                        password.setError(getString(R.string.password_error));
                        password.requestFocus();
                    } else {
                        disableCreateAccountActions();

                        // Cancelling and replacing the task lets the user submit again after an
                        // earlier attempt has already run.
                        createUserTask.cancel(true);
                        createUserTask = null;
                        createUserTask = new CreateUserTask();
                        createUserTask.createUserInterface = this;
                        createUserTask.execute(emailStr, passwordStr, mFirstName, mLastName);
                    }
                }
            } else {
                util.showDialog(this, getString(R.string.input_error));
                email.setError(getString(R.string.input_error));
                email.requestFocus();
            }
        }
    }

    /**
     * Each lookup may return null because these views exist only in the sign-in layout; the null
     * checks let any screen call this safely.
     */
    private void enableSignInActions() {
        Button b1 = (Button) this.findViewById(R.id.button2);
        if (b1 != null) {
            b1.setEnabled(true);
        }
        ProgressBar prog = (ProgressBar) findViewById(R.id.progressBarSignIn);
        if (prog != null) {
            prog.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * bringToFront keeps the progress bar drawn above sibling views that would otherwise cover it.
     */
    private void disableSignInActions() {
        Button b1 = (Button) this.findViewById(R.id.button2);
        if (b1 != null) {
            b1.setEnabled(false);
        }
        ProgressBar prog = (ProgressBar) findViewById(R.id.progressBarSignIn);
        if (prog != null) {
            prog.bringToFront();
            prog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same null-tolerant pattern for the create-account layout, so a token failure can call both
     * enable methods whatever screen is showing.
     */
    private void enableCreateAccountActions() {
        Button b1 = (Button) this.findViewById(R.id.createAccountButton);
        if (b1 != null) {
            b1.setEnabled(true);
        }
        ProgressBar prog = (ProgressBar) findViewById(R.id.progressBarCreateAccount);
        if (prog != null) {
            prog.setVisibility(View.INVISIBLE);
        }
    }

    private void disableCreateAccountActions() {
        Button b1 = (Button) this.findViewById(R.id.createAccountButton);
        if (b1 != null) {
            b1.setEnabled(false);
        }
        ProgressBar prog = (ProgressBar) findViewById(R.id.progressBarCreateAccount);
        if (prog != null) {
            prog.bringToFront();
            prog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every branch, whether granted, denied, interrupted with an empty grantResults or another
     * request code, goes on to onVenueLogin, so the location answer never blocks entry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult");
        if (requestCode == MainActivityFragment.PERMISSIONS_REQUEST_LOCATION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                onVenueLogin();
            } else {
                onVenueLogin();
            }
        } else {
            onVenueLogin();
        }
    }

}
