/*
 * Exercises the account screen inside HomeActivity and AccountSettingsEditActivity against the
 * stub server. Results are checked on screen and by reading the user back through the app's own
 * GetUserTask. Helpers chain together: openAccount picks Settings in the drawer and waits for the
 * profile, and openEdit taps Profile there and builds the edit activity from the started intent.
 * Photo tests go through choosePhotoEntry, a simulated picker or camera result, then crop. Outside
 * activities are never launched: their results come back through receiveResult, and a camera or
 * browser is registered with the package manager only when a test needs one to resolve.
 * Screen-opening helpers expect a prior signInAda.
 */
package com.caldeno.user.accountSettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.caldeno.user.HomeActivity;
import com.caldeno.user.MainActivity;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.TestSupport;
import com.caldeno.user.tasks.GetUserTask;
import com.facebook.AccessToken;

import host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen, profile editing and photo, logout and the legal links. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends TestSupport {

    /**
     * This throws if no view with id exists under screen, which is why openAccount checks for the
     * view before reading its text.
     */
    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** HomeActivity with Settings picked in the drawer, once the profile has loaded. */
    static HomeActivity openAccount() throws Exception {
        // setup takes the activity through create, start and resume, so its drawer and fragment
        // container exist.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer's item handling as a tap on Settings would.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The wait covers three stages: the fragment is committed, its layout is attached, and the
        // name field has been filled by the profile load.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof AccountSettingsFragment
                && home.findViewById(R.id.textViewAccountName) != null
                && !text(home.getWindow().getDecorView(), R.id.textViewAccountName).isEmpty());
        return home;
    }

    /** Taps Profile on the account screen and starts the edit screen it asks for, once the profile has loaded. */
    static ActivityController<AccountSettingsEditActivity> openEdit() throws Exception {
        HomeActivity home = openAccount();
        // The Profile button starts the edit screen for a result. Robolectric records the request
        // without launching it.
        home.findViewById(R.id.buttonProfile).performClick();
        ActivityController<AccountSettingsEditActivity> edit =
                Robolectric.buildActivity(AccountSettingsEditActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup();
        // A non-empty first name means the edit screen's own profile load has answered.
        waitUntil(() -> text(edit.get().getWindow().getDecorView(), R.id.editTextFirstNameEdit).length() > 0);
        return edit;
    }

    /**
     * Reads the user as the server now holds it: GetUserTask is run to its callback, and the
     * "user" object of the reply is returned.
     */
    static JSONObject serverUser(String token) throws Exception {
        return new JSONObject(run(done -> {
            GetUserTask task = new GetUserTask();
            task.getUserInterface = done::accept;
            task.execute(token);
        })).getJSONObject("user");
    }

    /** Picks an entry of the photo dialog that selectImage shows. */
    static void choosePhotoEntry(Activity edit, int entry) {
        edit.findViewById(R.id.imageViewAccountSettingsEdit).performClick();
        // Tapping the avatar shows the photo dialog; it is the latest dialog shown.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // entry is used as position and id alike. The tests use 0 for the camera and 1 for the
        // gallery.
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
    }

    /** Runs the crop screen the edit screen started on the picture and hands its result back. */
    static void crop(Activity edit) {
        // The edit screen asked for a crop after receiving the picture. The request is consumed
        // here and must target CropImage.
        ShadowActivity.IntentForResult cropRequest = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), cropRequest.intent.getComponent().getClassName());
        // The crop activity runs through setup with the request intent. Whatever result it has set
        // by then is delivered as if it had finished.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, cropRequest.intent).setup().get();
        shadowOf(edit).receiveResult(cropRequest.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    public static void writePicture(OutputStream out) throws Exception {
        // The stream is closed even when writing fails, so callers hand it over and never close it
        // themselves.
        try (OutputStream o = out) {
            // A blank 640×480 bitmap, written as PNG at full quality.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * Whether the avatar shows a loaded picture rather than its placeholder resource. It first lets a frame pass,
     * so the view is laid out and Glide can size its target.
     */
    static boolean showsPicture(Activity edit) {
        // One 20 ms frame of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Drawable shown = ((ImageView) edit.findViewById(R.id.imageViewAccountSettingsEdit)).getDrawable();
        // A placeholder inflated from a resource records its resource id on the shadow, while a
        // bitmap decoded from a file records -1.
        return shown instanceof BitmapDrawable && shadowOf(shown).getCreatedFromResId() == -1;
    }

    @Test
    public void accountScreenShowsTheProfile() throws Exception {
        signInAda();
        View screen = openAccount().getWindow().getDecorView();
        assertEquals("Ada Lovelace", text(screen, R.id.textViewAccountName));
        assertEquals("ada@example.com", text(screen, R.id.textViewAccountEmail));
        // The seeded user's image path as the profile load stored it in preferences.
        assertEquals("/avatars/original/missing.png",
                new PreferenceUtilities().readKeyValue(RuntimeEnvironment.getApplication(), "user_image"));
        assertEquals("Version 1.0", text(screen, R.id.textViewVersion));
    }

    @Test
    public void editProfileSavesNamesAndPhone() throws Exception {
        String token = signInAda();
        // The membership number as AddMembershipActivity stores it after adding one.
        new PreferenceUtilities().writeKeyValue(RuntimeEnvironment.getApplication(), "27100001", "user_membership");
        AccountSettingsEditActivity edit = openEdit().get();
        View screen = edit.getWindow().getDecorView();
        assertEquals("Ada", text(screen, R.id.editTextFirstNameEdit));
        assertEquals("Lovelace", text(screen, R.id.editTextLastNameEdit));
        assertEquals("4155550100", text(screen, R.id.editTextPhoneEdit));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonMembership).getVisibility()); // merchant 271
        assertEquals("27100001", text(screen, R.id.textViewMembership));

        ((TextView) screen.findViewById(R.id.editTextFirstNameEdit)).setText("Augusta");
        ((TextView) screen.findViewById(R.id.editTextPhoneEdit)).setText("4155550111");
        // clickMenuItem answers true when the save item was handled. The edit screen finishes only
        // after the update answers.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
        waitUntil(edit::isFinishing);
        JSONObject user = serverUser(token);
        assertEquals("Augusta", user.getString("first_name"));
        assertEquals("Lovelace", user.getString("last_name"));
        assertEquals("4155550111", user.getString("phone"));
        // The stored display name is rebuilt from the new first name and the unchanged last name.
        assertEquals("Augusta Lovelace", new PreferenceUtilities().readKeyValue(edit, "user_name"));
    }

    @Test
    public void editProfileRefusesBadNamesAndAnEmptyPhone() throws Exception {
        String token = signInAda();
        AccountSettingsEditActivity edit = openEdit().get();
        View screen = edit.getWindow().getDecorView();
        ((TextView) screen.findViewById(R.id.editTextFirstNameEdit)).setText("  ");
        ((TextView) screen.findViewById(R.id.editTextLastNameEdit)).setText("Shithead");
        ((TextView) screen.findViewById(R.id.editTextPhoneEdit)).setText("");
        // Blank first name, rejected last name, empty phone: all three checks fail on one tap.
        screen.findViewById(R.id.buttonEditAccountDone).performClick();

        // Only framework AlertDialogs are collected, in the order they were shown. The expected
        // list has one message per field, in field order.
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog) {
                messages.add(shadowOf((android.app.AlertDialog) d).getMessage().toString());
            }
        }
        assertEquals("[Enter an acceptable first name, Enter an acceptable last name, Enter your phone number]",
                messages.toString());
        assertFalse(edit.isFinishing());
        // Nothing was sent: the server still has the old first name.
        assertEquals("Ada", serverUser(token).getString("first_name"));
    }

    @Test
    public void aGalleryPhotoIsCroppedShownAndUploaded() throws Exception {
        String token = signInAda();
        AccountSettingsEditActivity edit = openEdit().get();
        // Before any pick, the avatar shows its placeholder.
        assertFalse(showsPicture(edit));
        choosePhotoEntry(edit, 1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The pick request is wrapped in a chooser; the gallery intent is its EXTRA_INTENT.
        Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        File picture = new File(edit.getCacheDir(), "picked.png");
        writePicture(new FileOutputStream(picture));
        // The picked picture comes back as a file URI in the result's data.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop(edit);
        waitUntil(() -> showsPicture(edit));

        edit.findViewById(R.id.buttonEditAccountDone).performClick();
        waitUntil(edit::isFinishing);
        String url = serverUser(token).getJSONObject("avatar").getString("original_url");
        // The stub server serves the upload under the user's avatar path.
        assertEquals("https://api.tabservice.example/avatars/1/original.jpg", url);
        try (InputStream in = new URL(url).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            // The served image is 420 square though the picked one was 640×480, so the upload is
            // the crop's output, not the original.
            assertEquals(420, served.getWidth());
            assertEquals(420, served.getHeight());
        }
    }

    @Test
    public void aCancelledCropUploadsNoEarlierCrop() throws Exception {
        String token = signInAda();
        AccountSettingsEditActivity edit = openEdit().get();
        // The crop of an earlier visit is still on file.
        writePicture(new FileOutputStream(new File(edit.getFilesDir(), "test.jpg")));
        choosePhotoEntry(edit, 1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File picture = new File(edit.getCacheDir(), "picked.png");
        writePicture(new FileOutputStream(picture));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop started after the pick is cancelled without data.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The avatar stays on its placeholder after the cancel.
        assertFalse(showsPicture(edit));

        edit.findViewById(R.id.buttonEditAccountDone).performClick();
        waitUntil(edit::isFinishing);
        // Saving leaves the server avatar at its missing default, so the leftover file was not
        // uploaded.
        assertEquals("/avatars/original/missing.png", serverUser(token).getJSONObject("avatar").getString("original_url"));
    }

    /** The user leaves the account screen or the edit screen before the profile loads or a save answers: no answer reaches them. */
    @Test
    public void leavingBeforeTheProfileOrASaveAnswersIsNoCrash() throws Exception {
        signInAda();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        // The drawer's replace is committed now, so the fragment can be looked up.
        home.getSupportFragmentManager().executePendingTransactions();
        AccountSettingsFragment account = (AccountSettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContent);
        // get() blocks until the background work is done. onPostExecute is still queued on the
        // main looper.
        account.getUserTask.get(); // the answer is in, not yet handed to the screen
        // Switching to Payment replaces the account fragment before its answer is delivered.
        drawer.performIdentifierAction(R.id.nav_payment, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        // Idling until FINISHED runs the pending onPostExecute. The test's only check there is
        // that it does not throw.
        waitUntil(() -> account.getUserTask.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(account.isAdded());

        // Only create runs, yet getUserTask is already set, so the profile load starts in
        // onCreate.
        ActivityController<AccountSettingsEditActivity> edit = Robolectric.buildActivity(AccountSettingsEditActivity.class).create();
        edit.get().getUserTask.get();
        // The screen is destroyed with the profile answer still undelivered.
        edit.pause().stop().destroy();
        waitUntil(() -> edit.get().getUserTask.getStatus() == AsyncTask.Status.FINISHED);

        // openEdit returns the controller, so this screen can be taken through destroy too.
        ActivityController<AccountSettingsEditActivity> saving = openEdit();
        saving.get().findViewById(R.id.buttonEditAccountDone).performClick();
        // This waits for the update's background work while its answer is still queued.
        saving.get().updateUserTask.get();
        saving.pause().stop().destroy();
        waitUntil(() -> saving.get().updateUserTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void aCameraPhotoComesBackThroughTheFileProvider() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, which under Robolectric outlives the earlier
        // test whose temporary directories it names: empty it and install the providers again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it first.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Providers are installed again after the cache is cleared, so the app's FileProvider
        // authority resolves to this test's directories.
        Device.installProviders();
        signInAda();
        AccountSettingsEditActivity edit = openEdit().get();
        // No camera app: the entry does nothing.
        choosePhotoEntry(edit, 0);
        // Nothing resolves ACTION_IMAGE_CAPTURE yet, so the entry starts no activity.
        assertNull(shadowOf(edit).getNextStartedActivityForResult());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(edit.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter needs the default category as well as the action to match an implicit capture
        // intent.
        shadowOf(edit.getPackageManager()).addIntentFilterForActivity(camera, capture);
        choosePhotoEntry(edit, 0);
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        // The camera is told where to write through EXTRA_OUTPUT.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.caldeno.user.android.fileprovider", output.getAuthority());
        // The camera writes the photo to the URI it was given and returns no data.
        writePicture(edit.getContentResolver().openOutputStream(output));
        // A null result intent, as a camera gives when it wrote to EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop(edit);
        waitUntil(() -> showsPicture(edit));
    }

    @Test
    public void logoutForgetsTheUserAndShowsTheStartScreen() throws Exception {
        signInAda();
        // A Facebook access token built from stub values, so logout has one to clear.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAstubAdaLovelace", "stub-app", "ada", null, null, null,
                null, null, null));
        HomeActivity home = openAccount();
        home.findViewById(R.id.buttonLogout).performClick();

        // After logout the stored token reads back as an empty string.
        assertEquals("", new PreferenceUtilities().readToken(home));
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The start screen is built from the intent logout started.
        MainActivity start = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.INVISIBLE, start.findViewById(R.id.textViewTitle).getVisibility());
        // Signed out, the start screen does not move on to another screen by itself.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        signInAda();
        HomeActivity home = openAccount();
        // Nothing can show a web page yet: the tap does nothing.
        home.findViewById(R.id.buttonTerms).performClick();
        // No activity handles an https view yet, so the tap starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter needs the https scheme to match the link's data URI.
        view.addDataScheme("https");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, view);
        home.findViewById(R.id.buttonTerms).performClick();
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.caldeno.example/terms", terms.getDataString());
        home.findViewById(R.id.buttonPrivacyPolicy).performClick();
        // Privacy opens its own page through the same browser.
        assertEquals("https://www.caldeno.example/privacy", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
