/*
 * Drives MainActivity under Robolectric through each way off the entry screen and checks that the
 * stored API token and the started activity match. The sign-in paths are email, Facebook and
 * sign-up. Each ends in the fine-location permission prompt, and whatever the answer, Home starts
 * and MainActivity finishes. The validation tests enter bad input field by field and check that
 * each error blocks the request: no dialog appears, the button stays enabled and the token stays
 * empty. storedUser asks the server who the stored token belongs to, so sign-ins are checked end
 * to end rather than through local state.
 */
package com.caldeno.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.caldeno.user.tasks.GetUserTask;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry screen: launch routing, email and Facebook sign-in, sign-up, forgot password, skip, push device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * The application object; preferences and started-activity checks all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsStartOrGoesThroughLocationPromptToHome() throws Exception {
        // Without a token, launch shows the start layout, and view throws unless all three labels
        // are on screen. The Stripe key wait shows that the launch-time fetch ran.
        MainActivity start = launch();
        view(start, "Sign up");
        view(start, "Sign in");
        view(start, "Skip");
        waitUntil(() -> "pk_test_stub".equals(new PreferenceUtilities().readStripeKey(app)));

        // Clearing the key lets the second launch's fetch be seen afresh.
        new PreferenceUtilities().writeStripeKey(app, "");
        signInAda();
        MainActivity loading = launch();
        // A signed-in launch shows a loading layout without the title, then goes straight to the
        // location prompt.
        assertNull(loading.findViewById(R.id.textViewTitle));
        // A denied permission still leads to Home.
        answerLocationPrompt(loading, PackageManager.PERMISSION_DENIED);
        waitUntil(() -> "pk_test_stub".equals(new PreferenceUtilities().readStripeKey(app)));
    }

    @Test
    public void emailSignInStoresTokenThenGoesHome() throws Exception {
        MainActivity a = signInForm();
        fill(a, R.id.editText5, "ada@example.com");
        fill(a, R.id.editText6, "password123");
        view(a, "Sign in").performClick();
        // The location request is the first visible sign that sign-in finished, so the test polls
        // for it.
        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals("ada@example.com", storedUser().getString("email"));
        answerLocationPrompt(a, PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void signInChecksFieldsAndShowsServerMessage() throws Exception {
        MainActivity a = signInForm();
        // "ada@example" has no dot after the @ and must be rejected before any request.
        EditText email = fill(a, R.id.editText5, "ada@example");
        EditText password = fill(a, R.id.editText6, "password123");
        view(a, "Sign in").performClick();
        assertEquals(app.getString(R.string.email_error), email.getError().toString());

        fill(a, R.id.editText5, "ada@example.com");
        fill(a, R.id.editText6, "passwor");
        // The keyboard's done action triggers the same check as the button; "passwor" has 7
        // characters and fails.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.password_error), password.getError().toString());
        // The test waits 300 ms so that any request sent in error would show up, then confirms
        // none did: the button is enabled and there is no dialog.
        idle();
        assertTrue(a.findViewById(R.id.button2).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This input passes the local checks but is wrong for the server, so the server's message
        // appears in a dialog.
        fill(a, R.id.editText6, "password124");
        view(a, "Sign in").performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Could not sign in", shadowOf(dialog).getTitle().toString());
        assertEquals("Invalid email or password", shadowOf(dialog).getMessage().toString());
        assertTrue(a.findViewById(R.id.button2).isEnabled());
        // A failed sign-in leaves the token empty.
        assertEquals("", new PreferenceUtilities().readToken(app));
    }

    @Test
    public void facebookSignInExchangesTheToken() throws Exception {
        MainActivity a = signInForm();
        a.findViewById(R.id.login_button).performClick();
        // The login button starts the SDK's login activity for a result under the SDK's login
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), started.requestCode);
        // The original request is needed to build a result the SDK will accept.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")
                .getParcelable("request");
        // The access token carries user id 10001 and the email permission.
        AccessToken token = new AccessToken("EAAstubAdaLovelace", FacebookSdk.getApplicationId(), "10001",
                Collections.singleton("email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // LoginClient (package-private) builds the login activity's answer with Result.createTokenResult.
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        // The result factory is package-private, so reflection must lift the access check.
        create.setAccessible(true);
        Bundle extras = new Bundle();
        extras.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
        // This replays the login activity returning OK; the SDK callback then trades the token
        // with the server.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(extras));

        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals("ada@example.com", storedUser().getString("email"));
        answerLocationPrompt(a, PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void signUpCreatesTheAccountThenSignsIn() throws Exception {
        MainActivity a = launch();
        // Sign-up has two steps: names, then Next, then email and password.
        view(a, "Sign up").performClick();
        fill(a, R.id.editTextCreateAccountFirstName, "Grace");
        fill(a, R.id.editTextCreateAccountLastName, "Hopper");
        view(a, "Next").performClick();
        fill(a, R.id.editTextCreateAccountEmail, "grace@example.com");
        fill(a, R.id.editTextCreateAccountPassword, "password123");
        a.findViewById(R.id.createAccountButton).performClick();
        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals("grace@example.com", storedUser().getString("email"));
        answerLocationPrompt(a, PackageManager.PERMISSION_DENIED);
    }

    @Test
    public void signUpChecksNamesEmailPasswordAndShowsFieldErrors() throws Exception {
        MainActivity a = launch();
        view(a, "Sign up").performClick();
        // A blank first name gets the same error as a rejected one.
        EditText first = fill(a, R.id.editTextCreateAccountFirstName, " ");
        EditText last = fill(a, R.id.editTextCreateAccountLastName, "Hopper");
        view(a, "Next").performClick();
        assertEquals(app.getString(R.string.offensive_first_name_error), first.getError().toString());
        fill(a, R.id.editTextCreateAccountFirstName, "Grace");
        // This last name trips the name filter, reported through the done action.
        fill(a, R.id.editTextCreateAccountLastName, "Bastardson");
        last.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.offensive_last_name_error), last.getError().toString());

        fill(a, R.id.editTextCreateAccountLastName, "Hopper");
        view(a, "Next").performClick();
        // "grace" has no @ and fails the email check.
        EditText email = fill(a, R.id.editTextCreateAccountEmail, "grace");
        EditText password = fill(a, R.id.editTextCreateAccountPassword, "password123");
        a.findViewById(R.id.createAccountButton).performClick();
        assertEquals(app.getString(R.string.email_error), email.getError().toString());
        // This address is a valid email that already belongs to an existing account, so only the
        // server rejects it.
        fill(a, R.id.editTextCreateAccountEmail, "ada@example.com");
        fill(a, R.id.editTextCreateAccountPassword, "short");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.password_error), password.getError().toString());
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        fill(a, R.id.editTextCreateAccountPassword, "password123");
        a.findViewById(R.id.createAccountButton).performClick();
        // The server's field error appears verbatim, trailing newline included; the button is
        // re-enabled and no token is stored.
        assertEquals("email has already been taken\n", shadowOf(latestDialog()).getMessage().toString());
        assertTrue(a.findViewById(R.id.createAccountButton).isEnabled());
        assertEquals("", new PreferenceUtilities().readToken(app));
    }

    @Test
    public void forgotPasswordOpensTheConfiguredLink() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);

        MainActivity a = signInForm();
        // The test waits for the launch-time fetch before tapping, so the configured link is in
        // place.
        waitUntil(() -> "pk_test_stub".equals(new PreferenceUtilities().readStripeKey(app)));
        view(a, "Forgot password?").performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://api.tabservice.example/identity/password/new", opened.getDataString());
    }

    @Test
    public void skipOpensHomeWithoutToken() throws Exception {
        MainActivity a = launch();
        view(a, "Skip").performClick();
        // Skip goes to Home without ever storing a token.
        assertHomeStarted(a);
        assertEquals("", new PreferenceUtilities().readToken(app));
    }

    @Test
    public void pushDeviceReachesServerAfterSignIn() throws Exception {
        MainActivity a = signInForm();
        fill(a, R.id.editText5, "ada@example.com");
        EditText password = fill(a, R.id.editText6, "password123");
        // The done action on the password field submits the form.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        // An earlier test's registration may still answer; tasks run in order, so it has answered by now.
        ShadowLog.clear();
        answerLocationPrompt(a, PackageManager.PERMISSION_GRANTED);

        // Registration should send this Firebase token as the device.
        String device = FirebaseInstanceId.getInstance().getToken();
        // The server's answer is read from the log, so the test polls until it appears.
        waitUntil(() -> registeredDevice() != null);
        assertEquals(device, new JSONObject(registeredDevice()).getJSONObject("gcm_device").getString("device_token"));
        assertEquals(device, storedUser().getJSONArray("gcm_devices").getString(0)); // kept on the user
    }

    @Test
    public void cancelShowsStartLayoutAndBackThenLeaves() throws Exception {
        MainActivity a = signInForm();
        // Cancel returns to the start layout, where Skip is shown again; a second back then
        // finishes the activity.
        view(a, "Cancel").performClick();
        view(a, "Skip");
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // ---- helpers

    private MainActivity launch() {
        // setup runs create, start and resume, so the layout is showing on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity signInForm() {
        MainActivity a = launch();
        view(a, "Sign in").performClick();
        return a;
    }

    /** The shown view whose text is exactly s. */
    private static View view(Activity a, String s) {
        // findViewsWithText matches case-insensitive substrings, so matches are filtered to views
        // that are shown and whose text matches exactly. The cast assumes that every match is a
        // TextView.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && ((TextView) v).getText().toString().equals(s)) {
                return v;
            }
        }
        throw new AssertionError("nothing shows \"" + s + "\"");
    }

    private static EditText fill(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.setText(text);
        return field;
    }

    private static void idle() throws InterruptedException {
        // This waits 300 ms of wall time, giving background tasks a chance to act.
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static AlertDialog latestDialog() throws InterruptedException {
        // Dialogs come after a server round trip, so the test polls for one.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The server's answer to the device registration, as GetPushNotificationResponseFinish logs it. */
    private static String registeredDevice() {
        // Scans the "MIO" tag for the first message mentioning gcm_device; it returns null until
        // one is logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MIO")) {
            if (item.msg != null && item.msg.contains("gcm_device")) {
                return item.msg;
            }
        }
        return null;
    }

    /** Answers the location prompt the activity raised and checks that Home starts. */
    private void answerLocationPrompt(MainActivity a, int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Exactly one permission, fine location, must have been requested, and the activity is
        // still open while it waits.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertFalse(a.isFinishing());
        // The answer is fed back with the request code the activity used.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answer});
        assertHomeStarted(a);
    }

    private void assertHomeStarted(MainActivity a) {
        // getNextStartedActivity takes the next started intent off the queue, so each call checks
        // a new start.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** The user the stored API token belongs to, as the server knows it. */
    private JSONObject storedUser() throws Exception {
        // An empty token is sent as is; the server's answer must still hold a "user" object, or
        // the test fails.
        String token = new PreferenceUtilities().readToken(app);
        String body = run(done -> {
            GetUserTask task = new GetUserTask();
            task.getUserInterface = done::accept;
            task.execute(token);
        });
        return new JSONObject(body).getJSONObject("user");
    }
}
