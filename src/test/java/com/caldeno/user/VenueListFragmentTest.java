/*
 * Drives Home's venue list against the stub server: paging, search, closing search, location-based
 * ordering and re-ordering the previous order. The package-visible helpers api, home, idleAWhile
 * and row are shared with VenueDetailActivityTest. Tests change server state through api, either
 * faults or venue state, before the screen acts, and waitUntil polls row() until the
 * asynchronously loaded rows are laid out. idleAWhile follows waits where an unwanted extra answer
 * could still arrive, so that the count or started-activity assertions after it would see that
 * answer.
 */
package com.caldeno.user;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.caldeno.user.data.model.Venue;
import com.caldeno.user.orders.CartSummary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The venue list on Home: first page, search, closing the search, the next page, and re-ordering
 * the previous order. Without location permission the list loads with empty latitude and longitude, so no distance
 * is shown; with it, the device's last known location is sent and the nearest venue comes first.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueListFragmentTest extends TestSupport {

    /** Calls the stub server as the signed-in user; answers its JSON body (an error body too). */
    static JSONObject api(String method, String path, String body) throws Exception {
        // The host matches resetStubServer's, and path is appended as given, so callers pass it
        // with a leading slash.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.tabservice.example" + path).openConnection();
        c.setRequestMethod(method);
        // The token signIn stored goes in unchanged as the Authorization header, so calls on user
        // routes act as the last signed-in user.
        c.setRequestProperty("Authorization", new PreferenceUtilities().readToken(RuntimeEnvironment.getApplication()));
        c.setRequestProperty("Content-Type", "application/json");
        // A null body sends nothing. An empty string still opens the output and writes zero bytes,
        // which is how the check-in calls post an empty body.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 300 and above are read from the error stream, because getInputStream throws
        // on them. This lets tests parse error bodies too.
        InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The body is copied one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        // Every reply must be a JSON object: an array or an empty body makes this constructor
        // throw.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Ada's Home screen, as it opens after sign-in. */
    static HomeActivity home() throws Exception {
        // The token is in preferences before the activity is built, so Home's first loads run as
        // the signed-in user.
        signInAda();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Lets half a second or more of main-looper time pass, for answers that should not come. */
    static void idleAWhile() throws InterruptedException {
        // The condition counts its own checks and first holds on check 25, after 24 idle rounds.
        // That is 480 ms on the looper clock at 20 ms a frame, plus at least 240 ms of real sleep.
        int[] rounds = {0};
        waitUntil(() -> ++rounds[0] == 25);
    }

    /** A text of the venue row at position, scrolled into view; null until it is laid out. */
    static String row(RecyclerView list, int position, int id) {
        // Scrolling asks the RecyclerView to lay the row out. The holder only appears after a
        // later looper pass, so the first calls answer null and waitUntil retries.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A missing holder or view yields null. The callers' "expected".equals(...) checks then
        // stay false rather than throwing.
        TextView text = holder == null ? null : (TextView) holder.itemView.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void firstPageSearchCloseAndNextPage() throws Exception {
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recycler);
        waitUntil(() -> "Harbor Coffee House".equals(row(list, 0, R.id.textViewName)));
        // The seed has 12 venues and a page holds 10.
        assertEquals(10, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("100 Market St ", row(list, 0, R.id.textViewAddress));
        // Without location permission the distance view is removed from layout, not just hidden.
        assertEquals(View.GONE, first.findViewById(R.id.textViewDistance).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.textViewVenueHappyHour).getVisibility());
        waitUntil(() -> "Dockside Taproom".equals(row(list, 1, R.id.textViewName)));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.textViewVenueHappyHour).getVisibility());

        // Near the end of the first page the next one is asked for: 12 venues, 10 a page.
        waitUntil(() -> "Sausalito Fish House".equals(row(list, 9, R.id.textViewName)));
        // Reaching row 11 shows the second page was appended. idleAWhile then checks that no
        // further page request adds rows.
        waitUntil(() -> "Brooklyn Roasters".equals(row(list, 11, R.id.textViewName)));
        idleAWhile();
        assertEquals(12, list.getAdapter().getItemCount());

        SearchView search = home.findViewById(R.id.searchView);
        // Passing false sets the text without submitting, so only the text-change path runs. After
        // idling the list still holds all 12, so this two-letter query did not replace it.
        search.setQuery("Ha", false);
        idleAWhile();
        assertEquals(12, list.getAdapter().getItemCount());
        search.setQuery("harbor", false);
        // Row 1's name is checked as well as the count, so the two rows are known to be the search
        // answer and not a truncated page.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && "Marin Harbor Cafe".equals(row(list, 1, R.id.textViewName)));
        waitUntil(() -> "Harbor Coffee House".equals(row(list, 0, R.id.textViewName)));

        // The close button clears the query and reloads from the first page: 10 rows, not the 12
        // paged in before.
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals("", search.getQuery().toString());
        waitUntil(() -> list.getAdapter().getItemCount() == 10 && "Harbor Coffee House".equals(row(list, 0, R.id.textViewName)));
        idleAWhile();
        assertEquals(10, list.getAdapter().getItemCount());
        // The row that showed Marin Harbor Cafe shows Dockside Taproom again, with its happy hour.
        waitUntil(() -> "Dockside Taproom".equals(row(list, 1, R.id.textViewName)));
        // The recycled holder is rebound, including the happy-hour view the search result had left
        // hidden.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.textViewVenueHappyHour).getVisibility());
    }

    @Test
    public void onlyTheNewestRequestFillsTheListAndAFailedSearchLetsTheNextOneRun() throws Exception {
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recycler);
        SearchView search = home.findViewById(R.id.searchView);
        // Searched, then the search closed, before an answer came: only the first page of all venues shows.
        search.setQuery("harbor", false);
        // Closing in the same main-thread turn as the query means both requests are in flight at
        // once. A count of 10 after idling shows the search answer was dropped.
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> "Harbor Coffee House".equals(row(list, 0, R.id.textViewName)));
        idleAWhile();
        assertEquals(10, list.getAdapter().getItemCount());

        // The server fails a search: its error shows, the loading row goes, and the next query is sent.
        api("POST", "/stub/fault", "{\"path\":\"/users/v1/venues\",\"status\":503}");
        search.setQuery("taproom", false);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The failed search leaves no rows, not even the loading row.
        assertEquals(0, list.getAdapter().getItemCount());
        resetStubServer();
        // The trailing space makes the text differ from the failed query, so the search listener
        // fires again.
        search.setQuery("taproom ", false);
        waitUntil(() -> "Dockside Taproom".equals(row(list, 0, R.id.textViewName)));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void withLocationAllowedTheNearestVenueComesFirst() throws Exception {
        // Only the fine-location permission is granted; no location exists yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No location known yet: the list still loads, without distances.
        RecyclerView unknown = home().findViewById(R.id.recycler);
        waitUntil(() -> "Harbor Coffee House".equals(row(unknown, 0, R.id.textViewName)));
        assertEquals(View.GONE, unknown.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.textViewDistance).getVisibility());

        // The phone's GPS puts the user in Berkeley, some 400 m from Berkeley Bagels and 4.5 miles from Oakland.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.8690);
        here.setLongitude(-122.2700);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        // simulateLocation on the shadow LocationManager makes this fix the provider's last known
        // location.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        // A second Home is built because the location is read when the list loads; the first Home
        // keeps its unsorted list.
        RecyclerView list = home().findViewById(R.id.recycler);
        waitUntil(() -> "Berkeley Bagels".equals(row(list, 0, R.id.textViewName)));
        // The assertion fixes the text exactly as the app formats it: a number followed by
        // "miles", with no space between.
        assertEquals("1miles", row(list, 0, R.id.textViewDistance));
        waitUntil(() -> "Oakland Noodle Bar".equals(row(list, 1, R.id.textViewName)));
        assertEquals("5miles", row(list, 1, R.id.textViewDistance));
        // Neither load showed any dialog, no permission prompt and no error.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** On Home, taps the previous-order panel and accepts its dialog; answers the Home screen. */
    private static HomeActivity reorder() throws Exception {
        // No sign-in happens here; every caller signs in first.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View panel = home.findViewById(R.id.linearLayoutPreviousOrder);
        // The panel appears only once the previous-order answer has loaded.
        waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Harbor Coffee House", ((TextView) home.findViewById(R.id.textViewVenueName)).getText().toString());
        // The summary names the first line and counts the remaining ones.
        assertEquals("Latte & 1 more items", ((TextView) home.findViewById(R.id.textViewVenueOrder)).getText().toString());
        panel.performClick();
        // The panel tap shows a support AlertDialog; its positive button confirms the reorder.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return home;
    }

    @Test
    public void reorderThePreviousOrder() throws Exception {
        signInAda();
        // Setup: checked in at venue 1, with menu item 12 in the cart. The comment further down
        // calls that line Drip Coffee.
        api("POST", "/users/v1/venues/1/check-ins", "");
        api("POST", "/users/v1/orders/items", "{\"item\":{\"count\":\"1\",\"menu_item_id\":\"12\"}}");

        HomeActivity home = reorder();
        Intent[] started = new Intent[1];
        // The same one-element-array capture as in VenueDetailActivityTest, because
        // getNextStartedActivity consumes the intent it returns.
        waitUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(CartSummary.class.getName(), started[0].getComponent().getClassName());
        Venue venue = Parcels.unwrap(started[0].getParcelableExtra("venue"));
        assertEquals("Harbor Coffee House", venue.getName());
        // The venue handed to the cart carries its joined tree as the server returned it.
        assertEquals("caldeno,bay-area,harbor-coffee", venue.getJoinedTree());

        // The old Drip Coffee line is gone; the order's lines are back with their add-ons.
        JSONArray lines = api("GET", "/users/v1/orders/items", null).getJSONArray("items");
        // The cart now holds exactly the previous order's two lines, with Latte first.
        assertEquals(2, lines.length());
        assertEquals("Latte", lines.getJSONObject(0).getJSONObject("menu_item").getString("name"));
        assertEquals(2, lines.getJSONObject(0).getInt("count"));
        JSONArray addons = lines.getJSONObject(0).getJSONArray("addons");
        assertEquals("Medium", addons.getJSONObject(0).getJSONObject("menu_addon").getString("name"));
        assertEquals("Extra Shot", addons.getJSONObject(1).getJSONObject("menu_addon").getString("name"));
        assertEquals("Croissant", lines.getJSONObject(1).getJSONObject("menu_item").getString("name"));
        assertEquals(0, lines.getJSONObject(1).getJSONArray("addons").length());
    }

    @Test
    public void reorderAtAVenueClosedSinceStopsBeforeTheCart() throws Exception {
        signInAda();
        api("POST", "/users/v1/venues/1/check-ins", "");
        api("POST", "/users/v1/orders/items", "{\"item\":{\"count\":\"1\",\"menu_item_id\":\"12\"}}");
        // Venue 1 is closed after the check-in and cart setup, so only the reorder's own venue
        // check sees it closed.
        api("POST", "/stub/venues/1/state", "{\"is_open\":false}");

        HomeActivity home = reorder();
        String closed = home.getString(R.string.venue_closed);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && closed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        idleAWhile();
        assertNull(shadowOf(home).getNextStartedActivity());
        // The cart still holds the line added in setup, so the reorder stopped before replacing
        // it.
        assertEquals("Drip Coffee", api("GET", "/users/v1/orders/items", null).getJSONArray("items")
                .getJSONObject(0).getJSONObject("menu_item").getString("name"));
    }

    @Test
    public void reorderWhenTheVenueReplyLacksTheVenueEndsWithAnError() throws Exception {
        signInAda();
        // The fault answers status 200 on the venue path, a successful reply that the test name
        // says lacks the venue.
        api("POST", "/stub/fault", "{\"path\":\"/users/v1/venues/1\",\"status\":200}");
        HomeActivity home = reorder();
        String error = home.getString(R.string.generic_error_title);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Every dialog ever shown is checked, so a progress dialog left open after the error fails
        // the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }
}
