/*
 * Exercises the open order's status screen and its detail screen under Robolectric against the
 * backend. Orders are placed and moved with OrderHistoryTest's helpers, and pushes are simulated
 * by sending order_status_event through LocalBroadcastManager. Screens are checked by which step
 * row is drawn in black, by their texts and by visibilities. Every screen is started through
 * open(), which records its controller so closeScreensAndEmptyCart destroys it after each test.
 * That teardown also empties the static cart, so receivers and cart lines don't carry into the
 * next test.
 */
package com.caldeno.user.accountSettings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.adapters.OrderStatusAdapter;
import com.caldeno.user.TestSupport;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.model.VenueResponse;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.orders.CartItemsContent;
import com.caldeno.user.orders.CartSummary;
import com.caldeno.user.tasks.GetOrderItemsTask;
import com.caldeno.user.tasks.PostOrderTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.caldeno.user.orders.OrderHistoryTest.moveOrder;
import static com.caldeno.user.orders.OrderHistoryTest.placeOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The open order's status screen and its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest extends TestSupport {

    /**
     * Controllers of every screen started through open in the current test, in start order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen; @After closes it, so its order_status_event receiver leaves the shared broadcast manager. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreensAndEmptyCart() {
        for (ActivityController<?> controller : opened) {
            // Each screen goes through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
        // The cart content is held statically, so lines added in one test would otherwise raise
        // the badge in the next.
        CartItemsContent.clearOrdersMenu();
    }

    /** Venue 1 as the venue screens pass it: fetched with the app's client, wrapped under "venue". */
    static Intent statusIntent() throws Exception {
        // The venue is fetched with enqueue, and waitUntil polls until the callback has set it;
        // onFailure stores nothing, so a failed fetch never satisfies the wait.
        AtomicReference<Venue> venue = new AtomicReference<>();
        CaldenoClient.getCaldenoService(RuntimeEnvironment.getApplication()).getVenue("1")
                .enqueue(new Callback<VenueResponse>() {
                    @Override
                    public void onResponse(Call<VenueResponse> call, Response<VenueResponse> response) {
                        venue.set(response.body().getVenue());
                    }

                    @Override
                    public void onFailure(Call<VenueResponse> call, Throwable t) {
                    }
                });
        waitUntil(() -> venue.get() != null);
        // The venue's currency is written to preferences under "currency" before the screen is
        // opened.
        new PreferenceUtilities().writeKeyValue(RuntimeEnvironment.getApplication(), venue.get().getCurrency(), "currency");
        Bundle bundle = new Bundle();
        bundle.putParcelable("venue", Parcels.wrap(venue.get()));
        return new Intent(RuntimeEnvironment.getApplication(), OrderStatus.class).putExtras(bundle);
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The status step drawn as reached last (black), or "" when none is. */
    static String step(View screen) {
        // Rows are checked from the last step back, so the first black row found is the furthest
        // step reached.
        for (int id : new int[] {R.id.textViewOrderStatus3, R.id.textViewOrderStatus2, R.id.textViewOrderStatus}) {
            TextView row = screen.findViewById(id);
            if (row.getCurrentTextColor() == Color.BLACK) {
                return row.getText().toString();
            }
        }
        return "";
    }

    /** The venue moves the order and the push (order_status_event) reaches the screen. */
    static void push(String id, String state, String reason) throws Exception {
        // The server state is changed first, then the broadcast carries only the order id for the
        // screen to act on.
        moveOrder(id, state, reason);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("order_status_event").putExtra("order_status", id));
    }

    @Test
    public void orderStatusFollowsTheOrderThroughItsStates() throws Exception {
        String token = signInAda();
        String id = placeOrder(token, null).getString("id");
        // One line in the cart again, loaded the way the cart screen loads it.
        run(done -> {
            PostOrderTask task = new PostOrderTask();
            // The task's result is handed straight to run's completion, which waits for it.
            task.postOrderInterface = done::accept;
            task.execute(token, "18", "1");
        });
        String cart = run(done -> {
            GetOrderItemsTask task = new GetOrderItemsTask();
            task.getOrderItemsInterface = done::accept;
            task.execute(token);
        });
        // The static cart is cleared before parsing, so only this one line is counted and the
        // badge reads 1.
        CartItemsContent.clearOrdersMenu();
        CartItemsContent.getJsonOrders(RuntimeEnvironment.getApplication(), cart);

        OrderStatus screen = open(OrderStatus.class, statusIntent());
        View s = screen.getWindow().getDecorView();
        waitUntil(() -> step(s).equals("Order submitted"));
        assertEquals("Harbor Coffee House", text(s, R.id.textViewVenueName));
        assertEquals(View.VISIBLE, s.findViewById(R.id.orderView).getVisibility());
        // The pickup code row stays hidden until the order is ready.
        assertEquals(View.GONE, s.findViewById(R.id.linearLayoutCode).getVisibility());
        TextView badge = s.findViewById(R.id.badge_textView);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        s.findViewById(R.id.badge_icon_button).performClick();
        // The badge opens the cart summary.
        assertEquals(CartSummary.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        push(id, "pending_preparation", null);
        waitUntil(() -> step(s).equals("Making your order"));

        push(id, "pending_delivery", null);
        waitUntil(() -> step(s).equals("Ready for pickup"));
        // Once the order is ready, the code row appears, and the status text adds the venue's
        // pickup instructions on a second line.
        assertEquals(View.VISIBLE, s.findViewById(R.id.linearLayoutCode).getVisibility());
        assertEquals("0109", text(s, R.id.textViewCode));
        assertEquals("Ready for pickup\nPick up at the window by the harbor entrance.",
                text(s, R.id.textViewSingleOrderStatus));

        // Only the part of the reason after the colon is shown, with its leading space kept: "R12:
        // Out of milk" gives " Out of milk".
        push(id, "rejected", "R12: Out of milk");
        waitUntil(() -> step(s).equals("Order rejected"));
        assertEquals("Order submitted", text(s, R.id.textViewOrderStatus));
        // A rejection rewrites the first two rows: the first stays "Order submitted" and the
        // second says the card was not charged.
        assertEquals("Your card was not charged", text(s, R.id.textViewOrderStatus2));
        assertEquals(" Out of milk", text(s, R.id.textViewOrderStatusReason));

        // payment_failed keeps "Order rejected" as the step reached and changes only the second
        // row and the reason.
        push(id, "payment_failed", "card_declined: Card declined");
        waitUntil(() -> text(s, R.id.textViewOrderStatus2).equals("Payment failed"));
        assertEquals("Order rejected", step(s));
        assertEquals(" Card declined", text(s, R.id.textViewOrderStatusReason));

        push(id, "closed", null);
        // A closed order hides the order block as INVISIBLE, not GONE, and thanks the user.
        waitUntil(() -> s.findViewById(R.id.orderView).getVisibility() == View.INVISIBLE);
        assertEquals("Thank you for your order!", text(s, R.id.textViewSingleOrderStatus));
    }

    @Test
    public void statusDetailShowsTheOrderAndChecksAgain() throws Exception {
        String id = placeOrder(signInAda(), null).getString("id");
        OrderStatus status = open(OrderStatus.class, statusIntent());
        waitUntil(() -> step(status.getWindow().getDecorView()).equals("Order submitted"));
        // Tapping the last step opens the detail screen with the order id under "orderId".
        status.findViewById(R.id.textViewOrderStatus3).performClick();
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(id, next.getStringExtra("orderId"));

        OrderStatusDetailActivity detail = open(OrderStatusDetailActivity.class, next);
        View s = detail.getWindow().getDecorView();
        waitUntil(() -> text(s, R.id.textViewOrderId).equals("Order #: " + id));
        assertEquals("Harbor Coffee House", text(s, R.id.textViewVenueName));
        assertEquals("$17.77", text(s, R.id.textViewOrderTotal));
        assertEquals("Order submitted", text(s, R.id.textViewSingleOrderStatus));
        // The date is shown as dd/MM/yyyy HH:mm:ss.
        assertTrue(text(s, R.id.textViewOrderDate).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // Moving the order changes nothing on the detail screen until button8 asks the server
        // again.
        moveOrder(id, "pending_delivery", null);
        s.findViewById(R.id.button8).performClick();
        waitUntil(() -> text(s, R.id.textViewSingleOrderStatus).equals("Ready for pickup"));
        assertEquals("0109", text(s, R.id.textViewSingleOrderPickupCode));
    }

    @Test
    public void statusDetailWithAnExpiredSessionEndsTheCheck() throws Exception {
        String id = placeOrder(signInAda(), null).getString("id");
        // The server no longer knows the stored token: the order request gets 401 with no body.
        new PreferenceUtilities().writeToken(RuntimeEnvironment.getApplication(), "expired0token");
        View s = open(OrderStatusDetailActivity.class, new Intent().putExtra("orderId", id)).getWindow().getDecorView();
        // The check ends with no data: the button is enabled again, the progress bar is hidden and
        // the order id stays blank.
        waitUntil(() -> s.findViewById(R.id.button8).isEnabled());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.progressBarOrderStatus).getVisibility());
        assertEquals("", text(s, R.id.textViewOrderId));
    }

    @Test
    public void orderTimesAreShownInTheDeviceZoneWithOrWithoutFractions() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone behind UTC makes a missing conversion visible; the old default is restored in
        // finally so other tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        try {
            JSONObject order = placeOrder(signInAda(), null);
            String id = order.getString("id");
            OrderStatusDetailActivity detail = open(OrderStatusDetailActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), OrderStatusDetailActivity.class).putExtra("orderId", id));
            View s = detail.getWindow().getDecorView();
            waitUntil(() -> text(s, R.id.textViewOrderId).equals("Order #: " + id));
            // The server stamp is parsed as UTC with a pattern that stops at seconds; parse
            // ignores any fraction after it, so the expected text is the device-zone time.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(utc.parse(order.getString("created_at"))),
                    text(s, R.id.textViewOrderDate));

            // The same order stamped without a fraction of a second: 18:30 UTC is 11:30 in Denver.
            order.put("created_at", "2026-12-10T18:30:00Z");
            // parseOrderItem is called directly with the edited JSON, without a request.
            detail.parseOrderItem(order);
            assertEquals("10/12/2026 11:30:00", text(s, R.id.textViewOrderDate));
            OrderStatus status = open(OrderStatus.class, statusIntent());
            // The status screen's parser must also accept the stamp without a fraction and still
            // record the order id.
            status.parseOrderItem(order);
            assertEquals(id, status.orderId);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void menuButtonWithoutAVenueOrAMenuShowsAnError() throws Exception {
        String token = signInAda();
        // No open order, so a screen opened without a venue never gets one.
        OrderStatus bare = open(OrderStatus.class, new Intent(RuntimeEnvironment.getApplication(), OrderStatus.class));
        // Waiting for the open-orders task to finish means the screen has finished looking for an
        // order, and so for a venue, before the button is pressed.
        waitUntil(() -> bare.getOpenOrdersTask.getStatus() == AsyncTask.Status.FINISHED);
        bare.findViewById(R.id.button8).performClick();
        // Without a venue, the menu button shows the generic error.
        assertEquals(bare.getString(R.string.generic_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        placeOrder(token, null);
        Intent intent = statusIntent();
        Venue venue = Parcels.unwrap(intent.getParcelableExtra("venue"));
        // Only the menu URL is redirected, so the status still loads from venue 1.
        venue.getUrls().setMenu(venue.getUrls().getMenu().replace("/venues/1/", "/venues/99/")); // a menu gone from the server
        intent.putExtra("venue", Parcels.wrap(venue));
        OrderStatus screen = open(OrderStatus.class, intent);
        View s = screen.getWindow().getDecorView();
        waitUntil(() -> step(s).equals("Order submitted"));
        // Clears the first error dialog, so the next wait needs a new one.
        ShadowAlertDialog.reset();
        s.findViewById(R.id.button8).performClick();
        // The failed menu fetch answers asynchronously.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.generic_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the failure the order view is still shown and the menu button is enabled again.
        assertEquals(View.VISIBLE, s.findViewById(R.id.orderView).getVisibility());
        assertTrue(s.findViewById(R.id.button8).isEnabled());
    }

    /** A header row the list recycles goes to another header, never to an order line (its price stays shown). */
    @Test
    public void orderLinesGetNoRecycledHeaderRow() {
        // Rows are maps with id, name and price; the header row repeats its name as its id and has
        // an empty price.
        List<Map<String, String>> rows = new ArrayList<>();
        String header = "Drinks";
        for (String[] row : new String[][] {{header, header, ""}, {"7", "Latte", "450"}}) {
            Map<String, String> line = new HashMap<>();
            line.put("id", row[0]);
            line.put("name", row[1]);
            line.put("price", row[2]);
            rows.add(line);
        }
        // Each row's name and price go to the two text views of the addon row layout.
        OrderStatusAdapter adapter = new OrderStatusAdapter(RuntimeEnvironment.getApplication(), rows,
                R.layout.addon_item_list, new String[] {"name", "price"}, new int[] {R.id.textViewAddonName, R.id.textViewAddonPrice});
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        // The first pass lays out header then line; the second swaps them, so the line's row at
        // position 0 may be built from the header's recycled view.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) { // the line now stands where the header stood
                Collections.swap(rows, 0, 1);
                adapter.notifyDataSetChanged();
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        // Position 0 must show the line's name with its price view visible.
        assertEquals("Latte", text(list.getChildAt(0), R.id.textViewAddonName));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.textViewAddonPrice).getVisibility());
    }

    @Test
    public void aRejectedOrderShowsOnlyAfterAPush() throws Exception {
        String id = placeOrder(signInAda(), null).getString("id");
        moveOrder(id, "rejected", "Closed early");
        OrderStatus screen = open(OrderStatus.class, statusIntent());
        View s = screen.getWindow().getDecorView();
        // The open order is parsed (its id is known) but a rejected one stays hidden without a push.
        waitUntil(() -> !screen.orderId.equals(""));
        assertEquals(View.INVISIBLE, s.findViewById(R.id.orderView).getVisibility());
        assertEquals("", step(s));

        // The broadcast is what makes the rejected order show.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("order_status_event").putExtra("order_status", id));
        waitUntil(() -> step(s).equals("Order rejected"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.orderView).getVisibility());
        // The reason "Closed early" has no colon, so it is shown whole.
        assertEquals("Closed early", text(s, R.id.textViewOrderStatusReason));
        // Showing the rejection starts no other screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
