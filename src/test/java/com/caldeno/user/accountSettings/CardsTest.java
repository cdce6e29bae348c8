/*
 * Drives the card screens under Robolectric against the backend that CaldenoClient and
 * PaymentClient reach. The cart's payment row opens the card list for a result. The home drawer's
 * Payment entry lists payment-service cards or Stripe tokens depending on the network country. The
 * add-card form saves either through the payment service or through Stripe. Each test signs in
 * first, builds activities, polls with waitUntil for asynchronous loads, and checks the outcome
 * both on screen (rows, dialogs, preferences) and by asking the server directly. Private helpers
 * lay out list rows, read dialog messages and type into the card widget.
 */
package com.caldeno.user.accountSettings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldeno.user.HomeActivity;
import com.caldeno.user.MainActivity;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.TestSupport;
import com.caldeno.user.adapters.MyCardAdapter;
import com.caldeno.user.data.model.Card;
import com.caldeno.user.data.model.CreditCardToken;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.data.remote.PaymentClient;
import com.caldeno.user.orders.CartSummary;
import com.caldeno.user.tasks.PostCreditCardTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card list on both payment paths, adding a card through the payment service and through Stripe. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends TestSupport {

    /**
     * Id of the single payment-service card the signed-in user starts with; clicking that card's
     * row in the picker must store exactly this value under card_uuid.
     */
    private static final String SEED_UUID = "5b8e2c1a-7f3d-4e6b-9a0c-1d2e3f4a5b6c";
    /**
     * Robolectric's application, used as the context for the clients, intents and preferences in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cartPaymentRowPicksAServiceCard() throws Exception {
        signInAda();
        // The cart screen needs a parcelled venue under "venue", so venue 3 is fetched
        // synchronously with execute() and wrapped with Parceler before the cart is built.
        Venue venue = CaldenoClient.getCaldenoService(app).getVenue("3").execute().body().getVenue();
        Bundle bundle = new Bundle();
        bundle.putParcelable("venue", Parcels.wrap(venue));
        CartSummary cart = Robolectric.buildActivity(CartSummary.class,
                new Intent(app, CartSummary.class).putExtras(bundle)).setup().get();
        // The payment row is the parent of the last-four text, so clicking the parent starts the
        // card list for a result; that intent is kept as pick so it can start the list and later
        // be matched in receiveResult.
        TextView lastFour = cart.findViewById(R.id.textViewCCLastFour);
        ((View) lastFour.getParent()).performClick();
        Intent pick = shadowOf(cart).getNextStartedActivityForResult().intent;

        CreditCardInfoActivity list = Robolectric.buildActivity(CreditCardInfoActivity.class, pick).setup().get();
        RecyclerView rows = list.findViewById(R.id.my_recycler_view);
        // The list fills asynchronously, so rows are read only after an adapter with exactly one
        // item is attached.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        View row = row(rows, 0);
        // Card numbers are masked as "XXXX." followed by the last four digits.
        assertEquals("XXXX.1881", text(row, R.id.textViewCardNumber));
        assertEquals("Ada Lovelace", text(row, R.id.textViewCardHoldersName));
        row.performClick();

        // When opened for a result, picking a row stores the card's uuid, sets RESULT_OK and
        // finishes the list.
        assertTrue(list.isFinishing());
        assertEquals(SEED_UUID, new PreferenceUtilities().readKeyValue(app, "card_uuid"));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The two activities are built separately, so the list's result intent is handed to the
        // cart by hand; the cart then shows the last four as "...1881".
        shadowOf(cart).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        waitUntil(() -> lastFour.getText().toString().equals("...1881"));
    }

    @Test
    public void drawerPaymentListFollowsTheNetworkCountryAndReloadsAfterDelete() throws Exception {
        // The same drawer entry changes its source with the network country: under "mx" it lists
        // payment-service cards, under "us" it lists Stripe tokens, and both lists empty after a
        // delete.
        signInAda();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TelephonyManager phone = (TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE);

        // The country is set before each openPayment call, so the fragment built by that call sees
        // it.
        shadowOf(phone).setNetworkCountryIso("mx");
        RecyclerView rows = openPayment(home);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        assertEquals("XXXX.1881", text(row(rows, 0), R.id.textViewCardNumber));
        row(rows, 0).findViewById(R.id.imageViewDeleteCard).performClick();
        // The delete result is reported in an alert dialog, read through message().
        waitUntil(() -> "The card was deleted.".equals(message()));
        waitUntil(() -> rows.getAdapter().getItemCount() == 0);
        // The delete is confirmed on the server, not only in the adapter.
        assertTrue(PaymentClient.getPaymentService(app).getCards().execute().body().getData().getCards().isEmpty());

        shadowOf(phone).setNetworkCountryIso("us");
        // openPayment waits for a new fragment instance, so picking Payment again builds a fresh
        // list under the "us" country.
        RecyclerView stripeRows = openPayment(home);
        waitUntil(() -> stripeRows.getAdapter() != null && stripeRows.getAdapter().getItemCount() == 1);
        View row = row(stripeRows, 0);
        assertEquals("XXXX.4242", text(row, R.id.textViewCardNumber));
        row.performClick();
        // In the drawer a row click stores the token id as card_uuid but, unlike the picker,
        // leaves the host activity running.
        assertEquals("cc_1", new PreferenceUtilities().readKeyValue(app, "card_uuid"));
        assertFalse(home.isFinishing());
        // Clears the first delete dialog; otherwise the next wait would match its stale "The card
        // was deleted." message at once.
        ShadowAlertDialog.reset();
        row.findViewById(R.id.imageViewDeleteCard).performClick();
        waitUntil(() -> "The card was deleted.".equals(message()));
        waitUntil(() -> stripeRows.getAdapter().getItemCount() == 0);
        // With its only token deleted, the tokens endpoint answers 404.
        assertEquals(404, CaldenoClient.getCaldenoService(app).getStripeTokens(null).execute().code());
    }

    @Test
    public void addCardThroughThePaymentService() throws Exception {
        signInAda();
        ActivityController<CreditCardInfoActivity> list = Robolectric.buildActivity(CreditCardInfoActivity.class,
                new Intent(app, CreditCardInfoActivity.class).putExtra("use_payment_service", true)).setup();
        // The add button forwards both the payment-service flag and HAS_PARENT to the form it
        // starts.
        list.get().findViewById(R.id.buttonCCAdd).performClick();
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("use_payment_service", false) && add.getBooleanExtra("HAS_PARENT", false));
        // The list is paused while the form is in front; resuming it later must reload the cards.
        list.pause();

        CreditCardActivity form = Robolectric.buildActivity(CreditCardActivity.class, add).setup().get();
        // The form fetches its environment key asynchronously, so the test waits until the private
        // field holds it before typing.
        waitUntil(() -> "env_stub_caldeno".equals(environmentKey(form)));
        // An empty zip is refused on this route with the general error message, and nothing is
        // saved.
        fill(form, "Ada King", "5555555555554444", "11", "2031", "321", "");
        form.findViewById(R.id.button9).performClick();
        assertEquals(app.getString(R.string.credit_card_error_general), message());

        fill(form, "Ada King", "5555555555554444", "11", "2031", "321", "10001");
        form.findViewById(R.id.button9).performClick();
        waitUntil(form::isFinishing);
        // The card the user already had stays first, and the new card is appended second.
        List<Card> cards = PaymentClient.getPaymentService(app).getCards().execute().body().getData().getCards();
        assertEquals(2, cards.size());
        assertEquals("4444", cards.get(1).getLastFour());
        assertEquals("Ada King", cards.get(1).getDisplayName());

        // Resuming the list reloads it, so the adapter reaches two items.
        list.resume();
        RecyclerView rows = list.get().findViewById(R.id.my_recycler_view);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void addCardThroughStripe() throws Exception {
        signInAda();
        // Location permission is granted before MainActivity is built; its start-up stores the
        // Stripe publishable key and starts the next screen, which is built here as the home.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> "pk_test_stub".equals(new PreferenceUtilities().readStripeKey(app)));
        Intent next = shadowOf(main).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView rows = openPayment(home);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // The add button is pressed on the home screen, and the form it starts is built from that
        // intent.
        home.findViewById(R.id.buttonCCAdd).performClick();

        CreditCardActivity form = Robolectric.buildActivity(CreditCardActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        fill(form, "Ada Lovelace", "5555555555554444", "10", "2032", "987", "94107");
        form.findViewById(R.id.button9).performClick();
        waitUntil(form::isFinishing);
        // The tokens endpoint now returns the 4444 card, and its token equals the Stripe id saved
        // in preferences.
        CreditCardToken card = CaldenoClient.getCaldenoService(app).getStripeTokens(null).execute().body().getStripeCreditCard();
        assertEquals("4444", card.getLast4());
        assertEquals("mastercard", card.getType());
        assertEquals(new PreferenceUtilities().readStripeId(app), card.getToken());
    }

    @Test
    public void stripeCardChecksAndRefusalsShowTheirMessages() throws Exception {
        signInAda();
        // MainActivity is built only so that the Stripe key is stored before the form exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> "pk_test_stub".equals(new PreferenceUtilities().readStripeKey(app)));
        CreditCardActivity form = Robolectric.buildActivity(CreditCardActivity.class,
                new Intent(app, CreditCardActivity.class).putExtra("HAS_PARENT", false)).setup().get();
        View save = form.findViewById(R.id.button9);

        // A 12-digit number is refused on the form with the number message.
        fill(form, "Ada Lovelace", "411111111117", "10", "2032", "987", "94107");
        save.performClick();
        assertEquals(app.getString(R.string.credit_card_error_number), message());

        // A four-digit CVC is refused for this card with the CVC message.
        fill(form, "Ada Lovelace", "4242424242424242", "10", "2032", "9876", "94107");
        save.performClick();
        assertEquals(app.getString(R.string.credit_card_error_cvc), message());

        // The upload the screen makes after Stripe's answer, with a token the server did not issue.
        run(done -> {
            // The upload task runs directly with a token the server rejects. Its result goes to
            // the screen's handler, so the server's error text reaches the dialog as it would
            // after a real Stripe answer.
            PostCreditCardTask task = new PostCreditCardTask();
            task.postCreditCardInterface = result -> {
                form.PostCreditCardResponseFinish(result);
                done.accept(result);
            };
            task.execute("tok_not_issued", new PreferenceUtilities().readToken(app));
        });
        // The dialog shows the server's message, the form stays open, and the stored token is
        // still the seeded one.
        assertEquals("is invalid", message());
        assertFalse(form.isFinishing());
        assertEquals("tok_seed_ada_visa",
                CaldenoClient.getCaldenoService(app).getStripeTokens(null).execute().body().getStripeCreditCard().getToken());

        // A refusal or a failed upload that comes back after the user left opens no dialog on the closed screen.
        ShadowAlertDialog.reset();
        // After finish() the form is finishing, so the handler must open no dialog for either an
        // error body or a null result.
        form.finish();
        form.PostCreditCardResponseFinish("{\"errors\":{\"token\":[\"is invalid\"]}}");
        form.PostCreditCardResponseFinish(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingTheCardListBeforeADeleteAnswersIsNoCrash() throws Exception {
        signInAda();
        ActivityController<CreditCardInfoActivity> list = Robolectric.buildActivity(CreditCardInfoActivity.class,
                new Intent(app, CreditCardInfoActivity.class).putExtra("use_payment_service", true)).setup();
        RecyclerView rows = list.get().findViewById(R.id.my_recycler_view);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // Starts the delete; its response is delivered only when the main looper is run.
        row(rows, 0).findViewById(R.id.imageViewDeleteCard).performClick();
        // The server has deleted the card when the user leaves; its answer reaches the main thread after.
        while (!PaymentClient.getPaymentService(app).getCards().execute().body().getData().getCards().isEmpty()) {
            // Polls the server directly until the delete has taken effect there.
            Thread.sleep(10);
        }
        // The list is torn down before the delete response has been handled on the main thread.
        list.pause().stop().destroy();
        // Fifty rounds of 20 ms, about one second, let the late response reach the destroyed
        // screen; the test passes if nothing throws.
        for (int frame = 0; frame < 50; frame++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void aRecycledRowShowsTheHolderName() {
        // Two cards that differ only in holder name: the first has none, the second "Ada King".
        List<CreditCardToken> cards = new ArrayList<>();
        for (String name : new String[] {null, "Ada King"}) {
            CreditCardToken card = new CreditCardToken();
            card.setName(name);
            card.setLast4("4444");
            card.setType("mc");
            cards.add(card);
        }
        // The click and delete listeners do nothing; only binding is checked.
        MyCardAdapter adapter = new MyCardAdapter(cards, card -> { }, card -> { });
        // The FrameLayout serves only as the parent for inflating the row.
        MyCardAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.textViewCardHoldersName.getVisibility());
        // The same holder is bound again with a named card, so visibility set for the nameless
        // card must be undone.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.textViewCardHoldersName.getVisibility());
        assertEquals("Ada King", row.textViewCardHoldersName.getText().toString());
    }

    /** Picks Payment in the drawer and returns the list of the fragment it shows. */
    private static RecyclerView openPayment(HomeActivity home) throws InterruptedException {
        // The current fragment is remembered so the wait ends only when the drawer action has
        // replaced it, also when Payment is picked a second time.
        Object before = home.getSupportFragmentManager().findFragmentById(R.id.flContent);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_payment, 0);
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) != before);
        return home.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.my_recycler_view);
    }

    private static View row(RecyclerView rows, int position) {
        // RecyclerView makes no holders until it is measured and laid out. An exact 480 by 800
        // frame creates the first rows, so findViewHolderForAdapterPosition can find them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String message() {
        // Null when no dialog has been shown since the last reset; String.valueOf turns the
        // CharSequence message into a String.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String environmentKey(CreditCardActivity form) {
        // The key field is private, so it is read by reflection; a missing field fails the test as
        // an assertion.
        try {
            java.lang.reflect.Field key = CreditCardActivity.class.getDeclaredField("environment_key");
            key.setAccessible(true);
            return (String) key.get(form);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the Paymentez widget's fields, found by their content descriptions. */
    private static void fill(Activity form, String... values) {
        // Values are matched to these descriptions by position, so callers pass name, number,
        // month, year, CVC and zip; each description must match exactly one view.
        String[] fields = {"Name on card", "Card number", "MM", "YYYY", "CVC", "Zip"};
        View widget = form.findViewById(R.id.card_multiline_widget);
        for (int i = 0; i < fields.length; i++) {
            ArrayList<View> found = new ArrayList<>();
            widget.findViewsWithText(found, fields[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(fields[i], 1, found.size());
            ((EditText) found.get(0)).setText(values[i]);
        }
    }
}
