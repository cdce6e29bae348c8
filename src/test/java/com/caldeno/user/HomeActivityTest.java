/*
 * Runs HomeActivity under Robolectric against the API that the TestSupport helpers reach, and
 * polls with waitUntil because the activity loads its data in the background. The first test signs
 * in with stored credentials, waits for the header name, and checks the profile fields the
 * activity saved to preferences. It then selects each drawer item in turn and checks that back
 * closes an open drawer instead of leaving. The second test signs in through GetTokenTask with a
 * linked-profile token and follows the avatar from the header image to the preference and then to
 * the server's user record.
 */
package com.caldeno.user;

import android.graphics.drawable.TransitionDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.caldeno.user.accountSettings.AccountSettingsFragment;
import com.caldeno.user.accountSettings.CreditCardInfoActivityFragment;
import com.caldeno.user.orders.OrderHistoryFragment;
import com.caldeno.user.rewards.RewardsFragment;
import com.caldeno.user.tasks.GetTokenTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.caldeno.user.VenueListFragmentTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home: the profile header, the stored profile, the avatar taken from a linked profile, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends TestSupport {

    /**
     * Reads through the same PreferenceUtilities the app writes with, so assertions see exactly
     * what the activity stored.
     */
    private static String pref(String key) {
        return new PreferenceUtilities().readKeyValue(RuntimeEnvironment.getApplication(), key);
    }

    private static String avatarUrl() {
        try {
            // Walks user.avatar.original_url in the server's current user JSON. Any failed request
            // or missing key becomes an AssertionError, so callers, including polling lambdas,
            // need not handle checked exceptions.
            return api("GET", "/identity/user.json", null).getJSONObject("user").getJSONObject("avatar").getString("original_url");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void profileHeaderAndDrawerItems() throws Exception {
        signInAda();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView name = home.findViewById(R.id.textViewuser);
        // The header fills only after the profile load finishes, so this wait comes before the
        // preference checks that follow.
        waitUntil(() -> "Ada Lovelace".equals(name.getText().toString()));
        assertEquals("ada@example.com", pref(Constants.PREFERENCE_USER_EMAIL));
        assertEquals("4155550100", pref(Constants.PREFERENCE_USER_PHONE));
        // The UID is server-assigned, so only its presence is checked.
        assertFalse(pref(Constants.PREFERENCE_USER_UID).isEmpty());
        // Ada has no uploaded avatar and no linked profile: the missing-avatar path is kept.
        assertEquals("/avatars/original/missing.png", pref(Constants.PREFERENCE_USER_IMAGE));
        // The venue list is the starting content of flContent.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof VenueListFragment);

        NavigationView nav = home.findViewById(R.id.nav_view);
        // The rewards item is hidden for this user, but calling onNavigationItemSelected directly
        // still reaches its screen.
        assertFalse(nav.getMenu().findItem(R.id.nav_rewards).isVisible());
        // ids and screens are parallel arrays: selecting ids[i] must put an instance of screens[i]
        // into flContent. Venues comes last, so the loop ends back on the starting screen.
        int[] ids = {R.id.nav_history, R.id.nav_payment, R.id.nav_settings, R.id.nav_rewards, R.id.nav_venues};
        Class<?>[] screens = {OrderHistoryFragment.class, CreditCardInfoActivityFragment.class,
                AccountSettingsFragment.class, RewardsFragment.class, VenueListFragment.class};
        for (int i = 0; i < ids.length; i++) {
            home.onNavigationItemSelected(nav.getMenu().findItem(ids[i]));
            // Copied into a fresh local each pass so the lambda captures an effectively final
            // value.
            Class<?> screen = screens[i];
            waitUntil(() -> screen.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.flContent)));
        }

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opening without animation makes isDrawerOpen true at once, with no frames to run.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back must close it rather than finish the activity; the assertion
        // below confirms this.
        home.onBackPressed();
        // The drawer slides shut in computeScroll, which a drawn frame calls.
        waitUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(home.isFinishing());
    }

    @Test
    public void facebookUserGetsTheLinkedProfileImageAsAvatar() throws Exception {
        // run turns the task's callback into the returned response body.
        String body = run(done -> {
            GetTokenTask task = new GetTokenTask();
            task.getTokenInterface = done::accept;
            task.execute("", "", "EAAstubGraceHopper");
        });
        String token = new JSONObject(body).getJSONObject("token").getString("key");
        // Storing the token makes the HomeActivity built next start as this user.
        new PreferenceUtilities().writeToken(RuntimeEnvironment.getApplication(), token);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView avatar = home.findViewById(R.id.imageViewUser);
        // Glide cross-fades from the placeholder: the loaded bitmap is the transition's second layer.
        waitUntil(() -> avatar.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) avatar.getDrawable()).getDrawable(1) instanceof GlideDrawable);
        // The stored image comes from the API's images path, not the missing-avatar path seen in
        // the first test.
        assertTrue(pref(Constants.PREFERENCE_USER_IMAGE).startsWith("https://api.tabservice.example/images/"));
        // That image is uploaded as Grace's avatar.
        waitUntil(() -> avatarUrl().endsWith("/avatars/" + pref(Constants.PREFERENCE_USER_UID) + "/original.jpg"));
    }
}
