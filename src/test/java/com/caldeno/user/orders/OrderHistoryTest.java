/*
 * Drives the order-history drawer screen and the single-order screen it opens, under Robolectric
 * against the stub backend. placeOrder and moveOrder set up server state: a cart posted through
 * the app's own tasks and then submitted, and a venue-side state change. openHistory, tap and text
 * then read what the screens render. The last test feeds JSON straight into OrderHistoryContent
 * and SingleOrderContent, whose static fields hold the parsed result until the next call, so each
 * assertion reads the outcome of the call just before it.
 */
package com.caldeno.user.orders;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldeno.user.HomeActivity;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.TestSupport;
import com.caldeno.user.data.model.NewOrderRequest;
import com.caldeno.user.data.model.OrderRequest;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.tasks.PostAddonTask;
import com.caldeno.user.tasks.PostCheckinTask;
import com.caldeno.user.tasks.PostOrderTask;
import com.caldeno.user.tasks.PostPromoCodeTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order history in HomeActivity's drawer and the single-order screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest extends TestSupport {

    /**
     * Places an order at venue 1 through the app's tasks and its Retrofit client: 2 Lattes with Medium and Extra
     * Shot, 1 Drip Coffee, tip 200, Ada's card, and the promo code when given. Returns the order JSON.
     */
    public static JSONObject placeOrder(String token, String promo) throws Exception {
        // Check-in comes first so the item posts that follow are made at venue 1.
        run(done -> {
            PostCheckinTask task = new PostCheckinTask();
            task.postCheckinInterface = done::accept;
            task.execute(token, "1");
        });
        // The line id from this post is what the add-on posts below attach to; item 11 with count
        // 2 is the Latte pair that the detail screen later shows as x2 at $5.75 each.
        String line = new JSONObject(run(done -> {
            PostOrderTask task = new PostOrderTask();
            task.postOrderInterface = done::accept;
            task.execute(token, "11", "2");
        })).getJSONObject("item").getString("id");
        // Add-ons 102 and 104 go onto that same line one after the other; the detail screen lists
        // them as Medium, Extra Shot.
        for (String addon : new String[] {"102", "104"}) {
            run(done -> {
                PostAddonTask task = new PostAddonTask();
                task.postAddonInterface = done::accept;
                task.execute(token, line, addon);
            });
        }
        run(done -> {
            PostOrderTask task = new PostOrderTask();
            task.postOrderInterface = done::accept;
            task.execute(token, "12", "1");
        });
        // Without a promo no promo post is made, and the order below carries an empty promo code
        // rather than null.
        if (promo != null) {
            run(done -> {
                PostPromoCodeTask task = new PostPromoCodeTask();
                task.postPromoInterface = done::accept;
                task.execute(token, promo);
            });
        }
        OrderRequest order = new OrderRequest();
        // The tip is in cents: 200 shows as $2.00 on the detail screen.
        order.setTip(200);
        order.setPromoCode(promo == null ? "" : promo);
        order.setStripeToken("tok_seed_ada_visa");
        order.setFulFillmentMode("to_go");
        NewOrderRequest request = new NewOrderRequest();
        request.setOrder(order);
        AtomicReference<String> body = new AtomicReference<>();
        // The call is enqueued, not executed, and the callback stores either the body or a text
        // describing the failure; waitUntil then blocks until one is set. A failure text is not
        // JSON, so the parse on return throws and the calling test fails there.
        CaldenoClient.getCaldenoService(RuntimeEnvironment.getApplication()).newOrder(request)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            body.set(response.isSuccessful() ? response.body().string() : "failed " + response.code());
                        } catch (Exception e) {
                            body.set(e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        body.set(t.toString());
                    }
                });
        waitUntil(() -> body.get() != null);
        return new JSONObject(body.get()).getJSONObject("order");
    }

    /** The venue side moves an order (POST /stub/orders/{id}/state). */
    public static void moveOrder(String id, String state, String reason) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.tabservice.example/stub/orders/" + id + "/state")
                .openConnection();
        // With doOutput set, HttpURLConnection sends a POST once the body stream is opened.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // JSONObject.put with a null value removes the key, so a null reason leaves only state
            // in the body.
            out.write(new JSONObject().put("state", state).put("rejection_reason", reason).toString().getBytes("UTF-8"));
        }
        // Any reply but 200 fails the calling test.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Opens HomeActivity, picks Order history in the drawer and waits for the list. */
    static ListView openHistory(HomeActivity home, int rows) throws Exception {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_history, 0);
        // The menu action runs the Order history item without opening the drawer; the test then
        // waits for the fragment in flContent and, separately, for the adapter, which can be set
        // later than the fragment appears.
        waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof OrderHistoryFragment);
        ListView list = home.findViewById(android.R.id.list);
        // Waiting for exactly rows entries keeps a partly filled list from being read.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row and returns the intent of the screen it starts. */
    static Intent tap(HomeActivity home, ListView list, int position) throws Exception {
        // A fresh row view is built from the adapter for the click; getNextStartedActivity
        // consumes the intent, so a second tap waits for a new start.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void historyListsTheOrdersAndATapOpensOne() throws Exception {
        // The seeded account has one past order, so the list holds one row before any order is
        // placed here.
        signInAda();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = openHistory(home, 1);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(0, null, list);
        assertEquals("Harbor Coffee House", text(row, R.id.textViewOrderHistoryName));
        assertEquals("1", text(row, R.id.textViewOrderHistoryId));
        // The date shows day first, then month, then year.
        assertEquals("10/12/2026 18:30:00", text(row, R.id.textViewOrderHistoryDate));
        assertEquals("$18.09", text(row, R.id.textViewOrderHistoryPrice));
        assertEquals("Closed", text(row, R.id.textViewOrderHistoryState));

        Intent next = tap(home, list, 0);
        assertEquals(SingleOrderListActivity.class.getName(), next.getComponent().getClassName());
        // The tap stores the chosen order's JSON under single_order in the app's private
        // preferences; the last test reads that key through SingleOrderContent.
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.caldeno.FILE_KEY_private", Context.MODE_PRIVATE).getString("single_order", "");
        assertEquals("1", new JSONObject(stored).getJSONObject("order").getString("id"));
    }

    @Test
    public void onePastOrderShowsItsLinesAndTotals() throws Exception {
        String token = signInAda();
        JSONObject placed = placeOrder(token, "SAVE10");
        // Moving the order to pending_preparation makes both screens label it Making your order.
        moveOrder(placed.getString("id"), "pending_preparation", null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Two rows now: the seeded order and the new one, with the new one at position 0.
        ListView list = openHistory(home, 2);
        assertEquals("Making your order", text(list.getAdapter().getView(0, null, list), R.id.textViewOrderHistoryState));

        SingleOrderListActivity detail = Robolectric.buildActivity(SingleOrderListActivity.class, tap(home, list, 0))
                .setup().get();
        assertEquals("Harbor Coffee House", text(detail.getWindow().getDecorView(), R.id.textViewVenue));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.textViewDate)
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        View screen = detail.getWindow().getDecorView();
        assertEquals(detail.getString(R.string.order_details), title(detail));
        assertEquals("Order #2", text(screen, R.id.textViewOrder));
        assertEquals("Making your order", text(screen, R.id.textViewStats));
        assertTrue(text(screen, R.id.textViewPromoCode).matches("Promo code: +SAVE10"));
        assertEquals("$14.50", text(screen, R.id.textViewSubtotal));
        assertEquals("$1.45", text(screen, R.id.textViewDiscount));
        assertEquals("$1.27", text(screen, R.id.textViewTaxAmount));
        assertEquals("$2.00", text(screen, R.id.textViewTipAmount));
        assertEquals("$16.32", text(screen, R.id.textViewSummaryTotal));

        ListView lines = screen.findViewById(android.R.id.list);
        assertEquals(2, lines.getAdapter().getCount());
        View latte = lines.getAdapter().getView(0, null, lines);
        assertEquals("Latte", text(latte, R.id.textViewSingleOrderHistoryItemName));
        assertEquals("x2", text(latte, R.id.textViewSingleOrderHistoryCount));
        assertEquals("Medium, Extra Shot", text(latte, R.id.textViewSingleOrderHistoryAddonName));
        // $5.75 is the Latte's unit price with both add-ons; the x2 count is shown apart from it.
        assertEquals("$5.75", text(latte, R.id.textViewSingleOrderHistoryItemPrice));
        View drip = lines.getAdapter().getView(1, null, lines);
        assertEquals("Drip Coffee", text(drip, R.id.textViewSingleOrderHistoryItemName));
        assertEquals("x1", text(drip, R.id.textViewSingleOrderHistoryCount));
        // A line with no add-ons shows an empty add-on text, not a placeholder.
        assertEquals("", text(drip, R.id.textViewSingleOrderHistoryAddonName));
    }

    @Test
    public void orderTimesShowTheAfternoonAndAnOddOrderShowsNoEarlierOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String order = "{\"id\":\"7\",\"state\":\"closed\",\"total\":450,\"created_at\":\"2026-12-10T15:15:00.000Z\","
                + "\"venue\":{\"name\":\"Harbor Coffee House\",\"merchant_id\":\"271\"},\"promotion_code\":null,"
                + "\"subtotal\":450,\"discount_amount\":0,\"tip\":0,\"tax\":0,\"items\":[]}";
        // Swaps the ISO timestamp for a form the date parser does not take; such a date is shown
        // exactly as received.
        String odd = order.replace("T15:15:00.000Z", " 15:15");
        OrderHistoryContent.getJsonOrders(app, "{\"orders\":[" + order + "," + odd + "]}");
        assertEquals("10/12/2026 15:15:00", OrderHistoryContent.ITEMS.get(0).get("date")); // UTC, as the device
        assertEquals("2026-12-10 15:15", OrderHistoryContent.ITEMS.get(1).get("date"));

        PreferenceUtilities pf = new PreferenceUtilities();
        // SingleOrderContent reads the order from the single_order preference, so each write here
        // sets what the next getJsonOrders call parses.
        pf.writeKeyValue(app, "{\"order\":" + order + "}", "single_order");
        SingleOrderContent.getJsonOrders(app);
        assertEquals("10/12/2026 15:15:00", SingleOrderContent.created_at);
        pf.writeKeyValue(app, "{\"order\":" + odd + "}", "single_order");
        SingleOrderContent.getJsonOrders(app);
        assertEquals("2026-12-10 15:15", SingleOrderContent.created_at);
        // Dropping promotion_code, and turning every 7 into 8 so no value can match the previous
        // read, makes the parse leave venue, id and status empty and the total at zero: nothing
        // from the earlier read is kept.
        pf.writeKeyValue(app, "{\"order\":" + order.replace("\"promotion_code\":null,", "").replace("7", "8") + "}", "single_order");
        SingleOrderContent.getJsonOrders(app);
        assertEquals("", SingleOrderContent.venue + SingleOrderContent.id + SingleOrderContent.status);
        assertEquals(0, SingleOrderContent.total, 0);
    }
}
