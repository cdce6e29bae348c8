/*
 * Drives the app's account screens under Robolectric and checks each outcome twice: on screen, and
 * in the server's records read back through CaldenoClient's service or a direct HTTPS GET. Each
 * test signs a user in, then builds each next activity from the intent the previous screen
 * started, as the system would. Time on the main looper moves in 20 ms frames, so posted clicks,
 * loads and dialogs happen in step with the test. Setup done on other screens, such as checking in
 * and ordering, runs through the task classes with each callback set to run's done. State passes
 * between steps only through stored preferences and the server, so steps within a test must run in
 * their written order.
 */
package com.caldeno.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldeno.user.accountSettings.AccountSettingsEditActivity;
import com.caldeno.user.accountSettings.AccountSettingsTest;
import com.caldeno.user.data.model.CreditCardToken;
import com.caldeno.user.data.model.UserAddress;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.orders.CartSummary;
import com.caldeno.user.tasks.CreateUserTask;
import com.caldeno.user.tasks.PostCheckinTask;
import com.caldeno.user.tasks.PostOrderTask;
import com.caldeno.user.tasks.UpdateUserTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import sqip.CardDetails;
import sqip.CardEntry;
import sqip.CardEntryActivityCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account extras against the stub server: saved addresses and adding one, membership, vehicle description,
 * rewards and redeeming one at checkout, and the Square card-entry handler.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountExtrasTest extends TestSupport {

    /**
     * The city, zip and coordinates asserted in addAddressFromTheCartsPicker come from the place
     * lookup of this text, not from typing.
     */
    static final String FERRY = "1 Ferry Building, San Francisco";
    /**
     * Resolves to a place, but the server refuses it as out of range for the cart's venue, as
     * addAddressOutOfRangeOrUnknownPlace expects.
     */
    static final String SAN_JOSE = "1 Washington Sq, San Jose";

    /**
     * The signed-in user starts with one saved address. When the list is opened from the account
     * screen, it only shows and deletes addresses.
     */
    @Test
    public void savedAddressesListPickAndDelete() throws Exception {
        signInAda();
        // From the account screen: the list, a tap that picks nothing, the delete button.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        selectDrawerItem(home, R.id.nav_settings);
        tap(home.findViewById(R.id.buttonMyAddresses));
        Intent fromAccount = shadowOf(home).getNextStartedActivity();
        assertEquals(AddressesActivity.class.getName(), fromAccount.getComponent().getClassName());
        AddressesActivity list = Robolectric.buildActivity(AddressesActivity.class, fromAccount).setup().get();
        assertEquals(list.getString(R.string.address_details), title(list));
        RecyclerView rows = list.findViewById(R.id.recyclerViewAddresses);
        // Rows arrive from a network load, so the test waits for the adapter to bind them rather
        // than checking right after setup.
        waitUntil(() -> rows.getChildCount() == 1);
        View row = rows.getChildAt(0);
        assertEquals("500 Howard St", text(row, R.id.textViewLine1));
        assertEquals("San Francisco, CA 94105", text(row, R.id.textViewLine2));
        assertEquals("Apt 4", text(row, R.id.textViewLine3));
        tap(row);
        assertFalse(list.isFinishing());
        tap(row.findViewById(R.id.imageViewDeleteCard));
        waitUntil(() -> rows.getChildCount() == 0);
        // Reading the list back from the server shows the delete reached it, not just the adapter.
        assertTrue(CaldenoClient.getCaldenoService(app()).getAddresses(null).execute().body().isEmpty());
    }

    @Test
    public void addAddressFromTheCartsPicker() throws Exception {
        AddAddressActivity add = openAddAddress();
        assertEquals(add.getString(R.string.address_details), title(add));
        locate(add, FERRY);
        // Save stays disabled until the place lookup has filled the address, so this wait also
        // waits for the lookup.
        waitUntil(() -> add.findViewById(R.id.buttonSave).isEnabled());
        ((EditText) add.findViewById(R.id.editTextOp1)).setText("Suite 200");
        ((EditText) add.findViewById(R.id.editTextOp2)).setText("Caldeno Labs");
        ((EditText) add.findViewById(R.id.editTextNote)).setText("Front desk");
        tap(add.findViewById(R.id.buttonSave));
        // Saving is asynchronous, and the screen finishes only after the server has accepted the
        // address.
        waitUntil(add::isFinishing);

        List<UserAddress> saved = CaldenoClient.getCaldenoService(app()).getAddresses("1").execute().body();
        // Two entries: the seeded address at index 0 and the new one appended at index 1.
        assertEquals(2, saved.size());
        UserAddress a = saved.get(1);
        assertEquals(FERRY, a.getAddressLine1());
        assertEquals("Suite 200", a.getAddressLine2());
        assertEquals("Caldeno Labs", a.getBusinessName());
        assertEquals("San Francisco", a.getAddressCity());
        assertEquals("94111", a.getAddressZip());
        // Latitude and longitude are read by their serialized names from Gson's JSON tree of the
        // model; a delta of 0 demands an exact match.
        JsonObject at = new Gson().toJsonTree(a).getAsJsonObject();
        assertEquals(37.7955, at.get("latitude").getAsDouble(), 0);
        assertEquals(-122.3937, at.get("longitude").getAsDouble(), 0);
        // The fee is held as a string, so this comparison is textual.
        assertEquals("299", a.getDeliveryFee());
    }

    /**
     * Takes the membership from unset, to saved, to removed, to saved again through the second
     * lookup, checking the preference, the server and the cart at each step.
     */
    @Test
    public void membershipAddedRemovedAndAddedBySecondIdentifier() throws Exception {
        String token = signInAda();
        // With a photo, Edit profile reads the server's bn_member_number (JSON null) and stores it as "null".
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        AccountSettingsTest.writePicture(photo);
        run(done -> {
            UpdateUserTask task = new UpdateUserTask();
            task.updateUserInterface = done::accept;
            // The photo is the sixth param, Base64 with DEFAULT flags, after four empty strings.
            task.execute(token, "", "", "", "", Base64.encodeToString(photo.toByteArray(), Base64.DEFAULT));
        });
        ActivityController<AccountSettingsEditActivity> edit =
                Robolectric.buildActivity(AccountSettingsEditActivity.class).setup();
        // The preference is written after the screen's setup, so the test waits for it.
        waitUntil(() -> "null".equals(membershipPref()));
        assertEquals("", text(edit.get(), R.id.textViewMembership));
        // Pause then resume runs the screen's resume path again, showing that a reload also
        // renders the stored "null" as empty.
        edit.pause().resume();
        assertEquals("", text(edit.get(), R.id.textViewMembership));

        AddMembershipActivity add = openMembership(edit.get());
        assertEquals(add.getString(R.string.membership), title(add));
        assertEquals("", text(add, R.id.editTextMembership));
        // With no membership stored, the save button must not carry the Remove label.
        assertFalse(add.getString(R.string.remove).equals(text(add, R.id.buttonSave)));
        ((EditText) add.findViewById(R.id.editTextMembership)).setText("27100001");
        tap(add.findViewById(R.id.buttonSave));
        waitUntil(add::isFinishing);
        // Once the screen finishes, the preference and the server's bn_member_number both hold the
        // typed number.
        assertEquals("27100001", membershipPref());
        assertEquals("27100001", serverUser().getString("bn_member_number"));
        edit.pause().resume();
        assertEquals("27100001", text(edit.get(), R.id.textViewMembership));
        // The cart shows the membership and its discount (10% of 3.00), applied once.
        ActivityController<CartSummary> cart = openCart();
        // The wait covers the cart's asynchronous load; a deduction is shown in parentheses.
        waitUntil(() -> text(cart.get(), R.id.textViewDiscount).equals("($0.30)"));
        assertEquals(View.VISIBLE, cart.get().findViewById(R.id.linearLayoutMembership).getVisibility());

        AddMembershipActivity remove = openMembership(edit.get());
        assertEquals("27100001", text(remove, R.id.editTextMembership));
        // A stored number fills in the field and turns the button into Remove, so this tap clears
        // the membership without any edit.
        assertEquals(remove.getString(R.string.remove), text(remove, R.id.buttonSave));
        tap(remove.findViewById(R.id.buttonSave));
        waitUntil(remove::isFinishing);
        assertEquals("", membershipPref());
        // isNull is true for a JSON null or a missing key, so the server no longer holds a number.
        assertTrue(serverUser().isNull("bn_member_number"));
        cart.pause().resume(); // the cart reloads without the discount
        waitUntil(() -> text(cart.get(), R.id.textViewDiscount).equals("($0.00)"));

        // 4155550199 is no member number; only the second lookup (other_id) knows it.
        AddMembershipActivity second = openMembership(edit.get());
        ((EditText) second.findViewById(R.id.editTextMembership)).setText("4155550199");
        tap(second.findViewById(R.id.buttonSave));
        waitUntil(second::isFinishing);
        // The value stored is the typed identifier itself, in both the preference and the server.
        assertEquals("4155550199", membershipPref());
        assertEquals("4155550199", serverUser().getString("bn_member_number"));
    }

    /**
     * Each pass opens the vehicle screen from the cart's Curbside choice and checks that the cart
     * sends back the previous answer as the prefill.
     */
    @Test
    public void vehicleDescriptionPrefilledSavedAndReturned() throws Exception {
        signInAda();
        ActivityController<CartSummary> cart = openCart();
        String note = "";
        // The first pass expects an empty prefill. The second expects the first pass's text, which
        // the cart kept from the result it received.
        for (String typed : new String[] {"Blue Civic", "Blue Civic, plate 7ABC123"}) {
            chooseFulfilment(cart.get(), "Curbside");
            // Curbside starts the vehicle screen for a result, and the test builds that screen
            // from the same intent.
            ShadowActivity.IntentForResult started = shadowOf(cart.get()).getNextStartedActivityForResult();
            assertEquals(note, started.intent.getStringExtra("curbside_instructions"));
            VehicleDescriptionActivity vehicle =
                    Robolectric.buildActivity(VehicleDescriptionActivity.class, started.intent).setup().get();
            assertEquals(vehicle.getString(R.string.vehicle_description), title(vehicle));
            assertEquals(note, text(vehicle, R.id.editTextDescription));
            ((EditText) vehicle.findViewById(R.id.editTextDescription)).setText(typed);
            tap(vehicle.findViewById(R.id.buttonSave));
            assertTrue(vehicle.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(vehicle).getResultCode());
            Intent result = shadowOf(vehicle).getResultIntent();
            assertEquals(typed, result.getStringExtra("curbside_instructions"));
            // Hands the result to the cart as if the vehicle screen had returned, and the next
            // pass's intent must reflect it.
            shadowOf(cart.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
            note = typed;
        }
    }

    /**
     * An enrolled user sees their progress. A new account sees the join panel, and Join enrols it
     * both on screen and on the server.
     */
    @Test
    public void rewardsShownForAnEnrolledUserAndJoinEnrolsANewOne() throws Exception {
        signInAda();
        ActivityController<HomeActivity> adaHome = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity ada = adaHome.get();
        selectDrawerItem(ada, R.id.nav_rewards);
        waitUntil(() -> ada.findViewById(R.id.enrolledUser).getVisibility() == View.VISIBLE);
        // The figures fit 50 stars per reward: 60 stars give one reward plus 10 toward the next,
        // so 40 remain.
        assertEquals("60", text(ada, R.id.textViewCurrentReward));
        assertEquals("40 stars until your next reward!", text(ada, R.id.textViewNextReward));
        assertEquals("1 Reward Available", text(ada, R.id.textViewNextRewardLine1));
        assertEquals("Up to $5.00 off per order for each reward", text(ada, R.id.textViewNextRewardLine2));
        assertEquals("Earn 50 stars for a Reward!", text(ada, R.id.textViewEarnRewards));
        View fill = ada.findViewById(R.id.background_bottle); // the bottle filled to the progress
        // A size of zero means the fill has not been laid out yet; the wait lets layout run.
        waitUntil(() -> fill.getWidth() > 0 && fill.getHeight() > 0);
        adaHome.pause().stop().destroy();

        run(done -> {
            CreateUserTask task = new CreateUserTask();
            task.createUserInterface = done::accept;
            task.execute("grace@example.com", "password123", "Grace", "Hopper");
        });
        // The new account signs in with the same credentials it was created with.
        signIn("grace@example.com", "password123");
        HomeActivity grace = Robolectric.buildActivity(HomeActivity.class).setup().get();
        selectDrawerItem(grace, R.id.nav_rewards);
        // This text appears for enrolled and unenrolled users alike, so the visibility checks
        // below decide which panel is showing.
        waitUntil(() -> text(grace, R.id.textViewEarnRewards).equals("Earn 50 stars for a Reward!"));
        assertEquals(View.VISIBLE, grace.findViewById(R.id.unenrolledUser).getVisibility());
        assertEquals(View.GONE, grace.findViewById(R.id.enrolledUser).getVisibility());

        tap(grace.findViewById(R.id.buttonJoin));
        waitUntil(() -> grace.findViewById(R.id.enrolledUser).getVisibility() == View.VISIBLE);
        // A fresh enrolment starts at 0 stars, so all 50 are still needed and no reward is
        // available.
        assertEquals("0", text(grace, R.id.textViewCurrentReward));
        assertEquals("50 stars until your next reward!", text(grace, R.id.textViewNextReward));
        assertEquals("0 Reward Available", text(grace, R.id.textViewNextRewardLine1));
        // Asks the server directly, confirming the enrolment outside the UI.
        assertTrue(CaldenoClient.getCaldenoService(app()).getRewards("-1").execute().body().getRewardProgram().isEnrolled());
    }

    /**
     * rewardsItem is never assigned, so a tap takes the redeem branch, the server applies the reward, and the
     * "reward != null && rewardsItem != null" check fails: no label change, no reload, appliedReward stays false.
     * The next tap therefore redeems again (never the remove branch), which the server refuses.
     */
    @Test
    public void redeemRewardAtCheckoutWithRewardsItemUnset() throws Exception {
        signInAda();
        ActivityController<CartSummary> cart = openCart();
        // The label and button text are captured before any tap, so the later checks can show that
        // nothing on screen changed.
        Button apply = cart.get().findViewById(R.id.buttonApplyReward);
        String label = text(cart.get(), R.id.textViewTextCurrentRewards);
        String buttonText = apply.getText().toString();
        assertEquals("($0.00)", text(cart.get(), R.id.textViewDiscount));

        tap(apply);
        // serverRewardsApplied counts the server's rewards list; a count of 1 means the first tap
        // redeemed one reward.
        waitUntil(() -> serverRewardsApplied() == 1);
        tap(apply);
        // The refusal of the second tap shows as an alert whose message is the generic error
        // string.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.generic_error), message());
        // Still one reward, so the refused call changed nothing on the server.
        assertEquals(1, serverRewardsApplied());
        assertEquals(label, text(cart.get(), R.id.textViewTextCurrentRewards));
        assertEquals(buttonText, apply.getText().toString());
        assertEquals("($0.00)", text(cart.get(), R.id.textViewDiscount));

        // The cart shows the reward (capped at the 3.00 subtotal) only on its next reload, here on resume.
        cart.pause().resume();
        waitUntil(() -> text(cart.get(), R.id.textViewDiscount).equals("($3.00)"));
    }

    /**
     * Calls the card-entry handler the app registered with the Square SDK, as the SDK would, and
     * checks both the command it returns and the card the server stores.
     */
    @Test
    public void squareNonceBecomesTheUsersCard() throws Exception {
        signInAda();
        // The AtomicReference makes the command set on the worker thread visible to the test
        // thread.
        AtomicReference<CardEntryActivityCommand> command = new AtomicReference<>();
        // Square calls the handler on a background thread; it posts the nonce and waits for the answer.
        new Thread(() -> command.set(CardEntry.getCardNonceBackgroundHandler()
                .handleEnteredCardInBackground(new CardDetails("cnon:card-nonce-ok")))).start();
        // The handler runs on the worker thread, and the test waits until that thread publishes
        // its command.
        waitUntil(() -> command.get() != null);
        // Finish is the command that closes card entry after the server accepts the nonce.
        assertTrue(command.get() instanceof CardEntryActivityCommand.Finish);
        CreditCardToken card = CaldenoClient.getCaldenoService(app()).getStripeTokens(null).execute().body()
                .getStripeCreditCard();
        assertEquals("1111", card.getLast4());
        assertEquals("visa", card.getType());

        // A nonce the server refuses keeps card entry open with the server's message, and the saved card stays.
        command.set(null);
        // command was cleared just before this, so the wait below sees only this second result.
        new Thread(() -> command.set(CardEntry.getCardNonceBackgroundHandler()
                .handleEnteredCardInBackground(new CardDetails("cnon:card-nonce-declined")))).start();
        waitUntil(() -> command.get() != null);
        // The cast fails if the handler returned anything but ShowError; the message checked is
        // the server's text.
        assertEquals("is invalid", ((CardEntryActivityCommand.ShowError) command.get()).getMessage());
        // The last four digits are unchanged, so the refused nonce did not replace the saved card.
        assertEquals("1111", CaldenoClient.getCaldenoService(app()).getStripeTokens(null).execute().body()
                .getStripeCreditCard().getLast4());
    }

    // ---- error paths

    @Test
    public void addAddressOutOfRangeOrUnknownPlace() throws Exception {
        // Opens the add screen through the cart's picker, so the range check runs against venue 1.
        AddAddressActivity add = openAddAddress();
        locate(add, "Nowhere, Atlantis");
        waitUntil(() -> !ShadowLog.getLogsForTag("AddAddressActivity").isEmpty()); // the field's onError
        // With no place resolved, Save stays disabled.
        assertFalse(add.findViewById(R.id.buttonSave).isEnabled());

        locate(add, SAN_JOSE);
        waitUntil(() -> add.findViewById(R.id.buttonSave).isEnabled());
        tap(add.findViewById(R.id.buttonSave));
        // While the save runs, the progress dialog is the latest alert; the wait ends once another
        // alert replaces it.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(add.getString(R.string.address_out_of_range), message());
        assertFalse(add.isFinishing());
        // Still only the seeded address, so nothing was saved.
        assertEquals(1, CaldenoClient.getCaldenoService(app()).getAddresses(null).execute().body().size());
    }

    @Test
    public void membershipUnknownNumberOrTooShortIsNotSaved() throws Exception {
        // A one-character entry never reaches the server, and an unknown eight-digit number gets
        // an error alert; neither value is stored anywhere.
        signInAda();
        AccountSettingsEditActivity edit = Robolectric.buildActivity(AccountSettingsEditActivity.class).setup().get();
        AddMembershipActivity add = openMembership(edit);
        EditText field = add.findViewById(R.id.editTextMembership);

        // One character: no lookup, the progress dialog just closes.
        field.setText("7");
        tap(add.findViewById(R.id.buttonSave));
        // Checked right after the tap with no wait: the progress dialog is still the latest alert
        // but is already closed.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        field.setText("99999999");
        tap(add.findViewById(R.id.buttonSave));
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Whoops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Could not validate your Barnes & Noble membership with the number provided", message());
        assertFalse(add.isFinishing());
        // isEmpty covers both a null and an empty preference.
        assertTrue(TextUtils.isEmpty(membershipPref()));
        assertTrue(serverUser().isNull("bn_member_number"));
    }

    // ---- helpers

    static android.app.Application app() {
        // The Robolectric application, used here as the context for services and preferences.
        return RuntimeEnvironment.getApplication();
    }

    static void frame() {
        // Moves the main looper's clock on by 20 ms and runs everything posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * A tap, then a frame. Butterknife's @OnClick ignores every click (static flag) until the re-enable it posts
     * has run, so each tap must let it run.
     */
    static void tap(View view) {
        // performClick returns true only when a click listener handled the click, so a view
        // without one fails here.
        assertTrue(view.performClick());
        frame();
    }


    /** Selects a drawer item (also a hidden one) through Home's own listener. */
    static void selectDrawerItem(HomeActivity home, int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(id));
        // The frame runs whatever the selection posted to the main looper.
        frame();
    }

    /**
     * The signed-in user checked in at venue 1 with one Drip Coffee (3.00) in the cart, on the cart screen opened as
     * Order status' cart button opens it (the venue as a Parcels extra); waits until the cart has loaded.
     */
    static ActivityController<CartSummary> openCart() throws Exception {
        // Uses the stored token, so a user must already be signed in.
        String token = new PreferenceUtilities().readToken(app());
        run(done -> {
            PostCheckinTask task = new PostCheckinTask();
            task.postCheckinInterface = done::accept;
            task.execute(token, "1");
        });
        run(done -> {
            PostOrderTask task = new PostOrderTask();
            task.postOrderInterface = done::accept;
            task.execute(token, "12", "1");
        });
        // Fetches venue 1 from the server so the cart receives the same Parcels-wrapped venue
        // Order status would pass.
        Venue venue = CaldenoClient.getCaldenoService(app()).getVenue("1").execute().body().getVenue();
        Bundle bundle = new Bundle();
        bundle.putParcelable("venue", Parcels.wrap(venue));
        Intent intent = new Intent(app(), CartSummary.class).putExtras(bundle);
        ActivityController<CartSummary> cart = Robolectric.buildActivity(CartSummary.class, intent).setup();
        // A $3.00 subtotal shows the cart has loaded the order just posted.
        waitUntil(() -> text(cart.get(), R.id.textViewSubtotal).equals("$3.00"));
        return cart;
    }

    /** Opens the cart's fulfilment chooser and taps the mode with this title. */
    static void chooseFulfilment(CartSummary cart, String title) throws InterruptedException {
        tap(cart.findViewById(R.id.linearLayoutButtonFulFillment));
        // The tap opened the chooser as the latest dialog; if it is not a MaterialDialog, the cast
        // fails.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // indexOf gives -1 for a title that is not listed, and no holder matches -1, so the wait
        // below cannot succeed.
        int position = dialog.getItems().indexOf(title);
        RecyclerView items = dialog.getRecyclerView();
        // Rows bind only after layout, so the holder stays null until a frame has run.
        waitUntil(() -> items.findViewHolderForAdapterPosition(position) != null);
        tap(items.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Ada's add-address screen as the cart's address picker (venue 1) starts it. */
    static AddAddressActivity openAddAddress() throws Exception {
        // Signs in here so callers need no setup of their own.
        signInAda();
        ActivityController<CartSummary> cart = openCart();
        chooseFulfilment(cart.get(), "Delivery");
        // Delivery starts the address picker for a result, and its intent carries the venue on to
        // the add screen.
        Intent pick = shadowOf(cart.get()).getNextStartedActivityForResult().intent;
        AddressesActivity list = Robolectric.buildActivity(AddressesActivity.class, pick).setup().get();
        tap(list.findViewById(R.id.buttonAddAddress));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The venue id must survive two hops: from cart to list, then from list to the add screen.
        assertEquals("1", intent.getStringExtra("venue_id"));
        return Robolectric.buildActivity(AddAddressActivity.class, intent).setup().get();
    }

    /** Types into the Places field and presses done, as a person picks a place. */
    static void locate(AddAddressActivity add, String typed) {
        // The cast requires the fragment's root view to be the text field itself.
        EditText field = (EditText) add.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        field.setText(typed);
        // Sends the done action a keyboard would send; the frame then runs what it posted.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        frame();
    }

    /** Taps Edit profile's membership row, shown for this merchant's build. */
    static AddMembershipActivity openMembership(AccountSettingsEditActivity edit) {
        // isShown is false if the row or any ancestor is hidden.
        assertTrue(edit.findViewById(R.id.buttonMembership).isShown());
        tap(edit.findViewById(R.id.buttonMembership));
        // Edit profile starts the membership screen with a plain intent, and the test builds the
        // screen from it.
        Intent intent = shadowOf(edit).getNextStartedActivity();
        return Robolectric.buildActivity(AddMembershipActivity.class, intent).setup().get();
    }

    static String membershipPref() {
        // Depending on the last step, the value read may be "null", "", or a number.
        return new PreferenceUtilities().readKeyValue(app(), Constants.PREFERENCE_USER_MEMBERSHIP);
    }

    /** The profile as the server holds it (GET /identity/user.json). */
    static JSONObject serverUser() throws Exception {
        // A plain HTTPS GET that sends the raw stored token as Authorization, the same header the
        // tasks send.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.tabservice.example/identity/user.json").openConnection();
        c.setRequestProperty("Authorization", new PreferenceUtilities().readToken(app()));
        // getInputStream throws on an error status, which fails the test; with \A as the
        // delimiter, next() returns the whole body.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The profile sits under the reply's user key.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("user");
        }
    }

    static int serverRewardsApplied() {
        try {
            // Counts the rewards list returned by the same getRewards("-1") call the rewards test
            // uses.
            return CaldenoClient.getCaldenoService(app()).getRewards("-1").execute().body().getRewardProgram()
                    .getRewards().size();
        } catch (IOException e) {
            // Wrapping the IOException means callers need no throws clause, including the lambdas
            // given to waitUntil.
            throw new AssertionError(e);
        }
    }

    static String text(View root, int id) {
        // The cast accepts any TextView subclass, such as the EditText and Button read above.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches the whole window by starting from the decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String message() {
        // Reads the newest alert, so it fails if no alert has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
