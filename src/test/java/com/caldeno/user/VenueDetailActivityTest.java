/*
 * Drives the venue detail screen the way a user reaches it. Each test signs in, waits for a row of
 * Home's venue list, taps it and builds the detail activity from the intent that tap started. The
 * helpers borrowed from VenueListFragmentTest call the stub server directly, to check in, fill the
 * cart or plant a fault before the tap, and afterwards to read the cart back. Each test then taps
 * "see menu" and waits on the main looper for one outcome: an Order status screen, a closed-venue
 * alert, or an error alert with no screen started.
 */
package com.caldeno.user;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.caldeno.user.accountSettings.OrderStatus;
import com.caldeno.user.data.model.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.caldeno.user.VenueListFragmentTest.api;
import static com.caldeno.user.VenueListFragmentTest.home;
import static com.caldeno.user.VenueListFragmentTest.idleAWhile;
import static com.caldeno.user.VenueListFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Venue detail: opened from a row of the venue list; "see menu" checks in and opens Order status. */
@RunWith(RobolectricTestRunner.class)
public class VenueDetailActivityTest extends TestSupport {

    /** Taps the venue row at position on Home and opens the detail screen from the intent the tap started. */
    private static VenueDetailActivity openFromList(int position, String name) throws Exception {
        // home() already signs in the seeded user, so a test that called signInAda first signs in
        // twice with the same account.
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.recycler);
        // Rows arrive asynchronously from the stub server. Waiting for the expected name at this
        // position makes sure the view holder exists before the click below, and that it is the
        // intended venue.
        waitUntil(() -> name.equals(row(list, position, R.id.textViewName)));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric does not launch the started activity itself. The intent is taken from the
        // shadow, where this call also consumes it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VenueDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands the detail screen the extras the row's click put
        // in it.
        return Robolectric.buildActivity(VenueDetailActivity.class, intent).setup().get();
    }

    private static String text(VenueDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Reads back a value the app wrote to its preferences under key.
     */
    private static String pref(String key) {
        return new PreferenceUtilities().readKeyValue(RuntimeEnvironment.getApplication(), key);
    }

    @Test
    public void seeMenuChecksInEmptiesTheCartAndOpensOrderStatus() throws Exception {
        signInAda();
        // A check-in at venue 1 plus one cart line (menu item 12) gives "see menu" a non-empty
        // cart to empty.
        api("POST", "/users/v1/venues/1/check-ins", "");
        api("POST", "/users/v1/orders/items", "{\"item\":{\"count\":\"1\",\"menu_item_id\":\"12\"}}");

        VenueDetailActivity detail = openFromList(0, "Harbor Coffee House");
        assertEquals("Harbor Coffee House", text(detail, R.id.venue_detail_name));
        // The trailing space is part of the address text as the screen renders it.
        assertEquals("100 Market St ", text(detail, R.id.venue_detail_address));
        assertEquals("4155550101", text(detail, R.id.venue_detail_phone));
        assertEquals("Coffee, sandwiches and pastries by the water.", text(detail, R.id.venue_detail_description));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.venue_detail_happy_hour).getVisibility());
        View seeMenu = detail.findViewById(R.id.venuemenubutton);
        assertEquals(View.VISIBLE, seeMenu.getVisibility());

        seeMenu.performClick();
        // A one-element array lets the lambda keep what it found, since a lambda may only capture
        // effectively final locals. getNextStartedActivity removes the intent it returns, so it
        // must be kept on the first non-null poll.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(OrderStatus.class.getName(), started[0].getComponent().getClassName());
        assertEquals("Harbor Coffee House", ((Venue) Parcels.unwrap(started[0].getParcelableExtra("venue"))).getName());
        // The detail screen finishes itself once Order status starts.
        assertTrue(detail.isFinishing());
        assertEquals("Ada Lovelace", pref(Constants.PREFERENCE_USER_NAME));
        assertEquals("true", pref("allowTip"));

        // The cart was emptied, and Ada is checked in at venue 1: one of its items can be added.
        assertEquals(0, api("GET", "/users/v1/orders/items", null).getJSONArray("items").length());
        // The reply has an "item" key when the add succeeds.
        assertTrue(api("POST", "/users/v1/orders/items", "{\"item\":{\"count\":\"1\",\"menu_item_id\":\"18\"}}").has("item"));
    }

    @Test
    public void seeMenuAtAClosedVenueShowsVenueClosed() throws Exception {
        // There is no signInAda here: openFromList signs in through home().
        VenueDetailActivity detail = openFromList(3, "Sunset Bakery");
        View seeMenu = detail.findViewById(R.id.venuemenubutton);
        seeMenu.performClick();
        String closed = detail.getString(R.string.venue_closed);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && closed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // After the alert the button is enabled again, so the user can retry.
        assertTrue(seeMenu.isEnabled());
        // About half a second of looper time passes, so that a late screen start would be caught
        // by the next assertion.
        idleAWhile();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void seeMenuWhenTheCartCannotBeReadShowsAnError() throws Exception {
        VenueDetailActivity detail = openFromList(0, "Harbor Coffee House");
        // The fault is planted after the list and detail have loaded, so only the cart read made
        // by "see menu" answers 503.
        api("POST", "/stub/fault", "{\"path\":\"/users/v1/orders/items\",\"status\":503}");
        View seeMenu = detail.findViewById(R.id.venuemenubutton);
        seeMenu.performClick();
        String error = detail.getString(R.string.generic_error_title);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(seeMenu.isEnabled());
        idleAWhile();
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
