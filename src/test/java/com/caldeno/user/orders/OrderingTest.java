/*
 * Walks the ordering flow screen by screen under Robolectric against the stub backend: menu
 * categories, item lists, add-on choices, the cart with its totals, tips, fulfilment and card,
 * promotion codes and order placement. Each test reads the intents a screen started through
 * starts() and started(), then builds the next activity from that intent with open(). Server state
 * is set up with the app's task classes and Retrofit clients, and read back the same way. The
 * Requests proxy selector, installed before each test and removed after, records request paths and
 * can make one matching request fail.
 */
package com.caldeno.user.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldeno.user.AddressesActivity;
import com.caldeno.user.Constants;
import com.caldeno.user.PreferenceUtilities;
import com.caldeno.user.R;
import com.caldeno.user.TestSupport;
import com.caldeno.user.VehicleDescriptionActivity;
import com.caldeno.user.accountSettings.CreditCardInfoActivity;
import com.caldeno.user.accountSettings.OrderStatus;
import com.caldeno.user.addonItems.AddonContent;
import com.caldeno.user.addonItems.AddonListActivity;
import com.caldeno.user.data.model.AddCardRequest;
import com.caldeno.user.data.model.Card;
import com.caldeno.user.data.model.SpreedlyRequestAddCard;
import com.caldeno.user.data.model.Venue;
import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.data.remote.PaymentClient;
import com.caldeno.user.menuCategories.MenuContent;
import com.caldeno.user.menuCategories.MenuListActivity;
import com.caldeno.user.menuItems.MenuItemListActivity;
import com.caldeno.user.tasks.GetOpenOrdersTask;
import com.caldeno.user.tasks.GetOrderItemsTask;
import com.caldeno.user.tasks.GetPromoCodeTask;
import com.caldeno.user.tasks.PostAddonTask;
import com.caldeno.user.tasks.PostCheckinTask;
import com.caldeno.user.tasks.PostOrderTask;
import com.caldeno.user.tasks.UpdateUserTask;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ordering as Ada does it: the menu (categories, items, add-ons), the cart (totals, tip, removal, fulfilment,
 * card, membership discount), the promotion code, and placing the order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest extends TestSupport {

    /**
     * Id of a card the payment-service stub already holds, handed back as if the card picker had
     * returned it.
     */
    private static final String SEED_CARD_UUID = "5b8e2c1a-7f3d-4e6b-9a0c-1d2e3f4a5b6c";
    /**
     * Regex for the add-on post of any cart line, matched against the whole path in
     * Requests.select.
     */
    private static final String LINE_ADDONS = "/users/v1/orders/items/\\d+/addons";
    /**
     * Exact path of the cart fetch; count compares by equality, so add-on paths under it are not
     * counted.
     */
    private static final String CART = "/users/v1/orders/items";

    /** Screens started and not yet taken, oldest first (Robolectric hands them out newest first). */
    private static final List<Intent> starts = new ArrayList<>();
    /**
     * Captured when the test instance is built, so restoreProxies can put it back after each test
     * swaps in requests.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private final Requests requests = new Requests();
    /**
     * Token from signing in, renewed before each test and passed to every task call.
     */
    private String token;

    /**
     * Sees the path of every request the app's HttpsURLConnection tasks make; it can refuse one matching request
     * (after letting the first few through), as a dropped connection would.
     */
    private static final class Requests extends ProxySelector {
        /**
         * Copy-on-write list, since select runs on the tasks' background threads while the test
         * thread reads and clears it.
         */
        final List<String> paths = new CopyOnWriteArrayList<>();
        volatile String refuse;
        /**
         * How many matching requests still go through before one is refused; it is counted down
         * only while refuse is set. Example: pass 1 lets the first match through (1 to 0) and
         * refuses the second (0 matches, then -1), after which refuse is cleared so later requests
         * pass.
         */
        volatile int pass;

        @Override
        public List<Proxy> select(URI uri) {
            paths.add(uri.getPath());
            if (refuse != null && uri.getPath().matches(refuse) && pass-- == 0) {
                refuse = null;
                // Port 1 on the loopback address normally has no listener, so a connection through
                // this proxy is refused and the app sees a network failure.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        /**
         * Counts recorded requests whose path equals path exactly.
         */
        long count(String path) {
            return paths.stream().filter(path::equals).count();
        }
    }

    @Before
    public void signInAsAda() throws Exception {
        token = signInAda();
        // starts is static and outlives each test, so intents left from the previous test are
        // dropped here.
        starts.clear();
        // Installed after sign-in, so the sign-in request is neither recorded nor refusable.
        ProxySelector.setDefault(requests);
    }

    @After
    public void restoreProxies() {
        ProxySelector.setDefault(systemProxies);
    }

    // ---- menu categories

    @Test
    public void menuCategoriesOpenFromOrderStatusAndFromTheCart() throws Exception {
        Venue venue = checkIn("1");
        MenuListActivity menu = menu(venue);
        assertEquals(Arrays.asList("Coffee & Tea", "Sandwiches", "Pastries"), texts(list(menu), R.id.textViewCategoryName));

        touch(list(menu), 0); // the "Menu" header row takes no tap
        assertTrue(starts().isEmpty());
        touch(list(menu), 1);
        MenuListActivity drinks = open(MenuListActivity.class);
        assertEquals(Arrays.asList("Hot Drinks", "Cold Drinks"), texts(list(drinks), R.id.textViewCategoryName));
        tap(list(drinks), "Hot Drinks");
        MenuItemListActivity items = open(MenuItemListActivity.class);
        assertEquals("Hot Drinks", ((TextView) items.findViewById(R.id.textViewMenuItemHeader)).getText().toString());
        assertEquals(Arrays.asList("Latte", "Drip Coffee", "Chai Latte"), texts(list(items), R.id.textViewItemName));

        // the cart's "add item" menu entry and its "add another" button (which used to start the list without its
        // extras and crash) open the same categories
        CartSummary cart = cart(venue).get();
        waitUntil(() -> cart.findViewById(R.id.buttonPlaceOrder).isEnabled());
        shadowOf(cart).clickMenuItem(R.id.action_add_cart);
        assertEquals(3, texts(list(open(MenuListActivity.class)), R.id.textViewCategoryName).size());
        viewWithText(cart.getWindow().getDecorView(), "Add another item").performClick();
        assertEquals(Arrays.asList("Coffee & Tea", "Sandwiches", "Pastries"),
                texts(list(open(MenuListActivity.class)), R.id.textViewCategoryName));
        MenuContent.getMenu(cart); // from the categories the cart stored: read twice, listed once
        int subcategories = MenuContent.SUBCATEGORIES.size();
        MenuContent.getMenu(cart);
        assertEquals(subcategories, MenuContent.SUBCATEGORIES.size());
    }

    // ---- items of a category

    @Test
    public void itemsOfACategoryWithOutOfStockAndNoAddonItems() throws Exception {
        MenuListActivity drinks = menu(checkIn("1"), "Coffee & Tea");
        tap(list(drinks), "Hot Drinks");
        ListView hot = list(open(MenuItemListActivity.class));
        assertEquals(Arrays.asList("Latte", "Drip Coffee", "Chai Latte"), texts(hot, R.id.textViewItemName));
        assertEquals(Arrays.asList("$4.50", "$3.00", "$4.75"), texts(hot, R.id.textViewItemPrice));
        assertEquals("Espresso with steamed milk.", texts(hot, R.id.textViewItemDescription).get(0));

        // an item without add-ons opens the add-on screen at once, with nothing to fetch
        tap(hot, "Drip Coffee");
        // remove(0) takes the oldest pending start, which must be the add-on screen.
        Intent next = starts().remove(0);
        assertEquals(AddonListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12", next.getStringExtra("item_id"));
        AddonListActivity drip = Robolectric.buildActivity(AddonListActivity.class, next).setup().get();
        // AddonContent.ITEMS is static and reflects the screen just built: an item without add-ons
        // leaves it empty.
        assertEquals(0, AddonContent.ITEMS.size());
        // The add-on screen's title carries the running price, here the base price alone.
        assertEquals("$3.00", drip.getTitle().toString());

        tap(list(drinks), "Cold Drinks");
        // Cold Brew raises an error dialog instead of a new screen, which the empty start list
        // below confirms.
        tap(list(open(MenuItemListActivity.class)), "Cold Brew");
        AlertDialog dialog = alert(R.string.menu_generic_error);
        assertEquals(drip.getString(R.string.menu_generic_error_body), shadowOf(dialog).getMessage().toString());
        assertTrue(starts().isEmpty());
    }

    // ---- add-ons and quantity

    @Test
    public void addonsAndQuantitySetTheTotalAndTheItemGoesToTheCart() throws Exception {
        AddonListActivity latte = latte(checkIn("1"));
        ListView rows = list(latte);
        assertEquals(Arrays.asList("Size", "Small", "Medium", "Large", "Extras", "Extra Shot", "Oat Milk",
                "Vanilla Syrup", "Caramel Syrup"), texts(rows, R.id.textViewAddonName));
        assertEquals("$4.50", latte.getTitle().toString());
        tap(rows, "Small");
        tap(rows, "Medium"); // one size only: Medium replaces Small
        assertEquals("$5.00", latte.getTitle().toString());
        tap(rows, "Extra Shot");
        // Prices add up per add-on: base 4.50, Medium raises it to 5.00, Extra Shot to 5.75.
        assertEquals("$5.75", latte.getTitle().toString());

        latte.findViewById(R.id.imageButtonAdd).performClick();
        // Add doubles the count and the title: 2 x 5.75 = 11.50.
        assertEquals("$11.50", latte.getTitle().toString());
        latte.findViewById(R.id.imageButtonRemove).performClick();
        // Two removals from a count of 2 stop at 1; the count does not go below one.
        latte.findViewById(R.id.imageButtonRemove).performClick();
        assertEquals("1", ((TextView) latte.findViewById(R.id.textViewTotalCount)).getText().toString());
        assertEquals("$5.75", latte.getTitle().toString());

        latte.findViewById(R.id.buttonMenuListNext).performClick();
        // Next starts both Order status and the cart; each is taken from the pending list by
        // class, so their order does not matter here.
        started(OrderStatus.class);
        CartSummary cart = open(CartSummary.class);
        // The cart fills after an asynchronous load; a subtotal equal to the one line's price
        // marks it as done.
        waitUntil(() -> text(cart, R.id.textViewSubtotal).equals("$5.75"));
        ListView lines = list(cart);
        assertEquals(Collections.singletonList("Latte"), texts(lines, R.id.textViewSummaryItemName));
        assertEquals(Collections.singletonList("Medium, Extra Shot"), texts(lines, R.id.textViewSummaryAddonName));
        assertEquals(Collections.singletonList("1"), texts(lines, R.id.textViewSummaryCount));
    }

    @Test
    public void addonRulesStopTheAdd() throws Exception {
        AddonListActivity latte = latte(checkIn("1"));
        ListView rows = list(latte);
        View next = latte.findViewById(R.id.buttonMenuListNext);
        next.performClick();
        // With no size picked, Next is stopped by the size minimum of one.
        assertEquals("Select at least 1 Size option(s).", shadowOf(alert(R.string.whoops)).getMessage().toString());

        tap(rows, "Caramel Syrup");
        // Caramel Syrup cannot be selected: the tap raises the generic menu error and the price
        // stays at 4.50.
        alert(R.string.menu_generic_error);
        assertEquals("$4.50", latte.getTitle().toString());

        tap(rows, "Large");
        tap(rows, "Extra Shot");
        tap(rows, "Oat Milk");
        tap(rows, "Vanilla Syrup");
        next.performClick();
        // Three extras exceed the limit of two, so Next is stopped again and nothing reaches the
        // server's cart.
        assertEquals("Select at most 2 Extras option(s).", shadowOf(alert(R.string.whoops)).getMessage().toString());
        assertEquals(0, cartLines().length());
    }

    @Test
    public void aSecondTryAfterAFailedAddonPostPostsEveryAddonAgain() throws Exception {
        AddonListActivity latte = latte(checkIn("1"));
        tap(list(latte), "Medium");
        tap(list(latte), "Extra Shot");
        requests.pass = 1; // Medium goes through, Extra Shot's post is dropped
        // pass is set before refuse, so select never sees the rule armed with a stale count.
        requests.refuse = LINE_ADDONS;
        latte.findViewById(R.id.buttonMenuListNext).performClick();
        alert(R.string.generic_error_title);

        // The retry posts a new line and every add-on again, while the first line keeps the one
        // add-on that got through: the server ends with two lines, holding one and two add-ons.
        latte.findViewById(R.id.buttonMenuListNext).performClick();
        started(CartSummary.class);
        JSONArray lines = cartLines();
        assertEquals(2, lines.length());
        assertEquals(1, lines.getJSONObject(0).getJSONArray("addons").length());
        assertEquals(2, lines.getJSONObject(1).getJSONArray("addons").length());
    }

    @Test
    public void anItemTheServerRefusesShowsTheErrorAndPostsNoAddon() throws Exception {
        AddonListActivity latte = latte(checkIn("1"));
        tap(list(latte), "Medium");
        checkIn("2"); // now at another venue: the Latte is refused, with an error body
        // Cleared after the check-in so only requests caused by Next are inspected.
        requests.paths.clear();
        latte.findViewById(R.id.buttonMenuListNext).performClick();
        alert(R.string.generic_error_title);
        // Next is enabled again after the error, so another attempt can be made.
        assertTrue(latte.findViewById(R.id.buttonMenuListNext).isEnabled());
        assertFalse(requests.paths.stream().anyMatch(p -> p.endsWith("/addons")));
    }

    // ---- the cart

    @Test
    public void cartShowsLinesTotalsTipRemovalFulfilmentAndCard() throws Exception {
        Venue venue = checkIn("1");
        addLine("11", 2, "102"); // 1000, tax 88
        addLine("12", 1);        // 300, tax 26
        // Subtotal 1000 + 300 = 1300 shows as $13.00; tax 88 + 26 = 114 shows as $1.14.
        CartSummary cart = loadedCart(cart(venue).get(), "$13.00", "...4242");
        ListView lines = list(cart);
        assertEquals(Arrays.asList("Latte", "Drip Coffee"), texts(lines, R.id.textViewSummaryItemName));
        assertEquals(Arrays.asList("Medium", ""), texts(lines, R.id.textViewSummaryAddonName));
        assertEquals(Arrays.asList("2", "1"), texts(lines, R.id.textViewSummaryCount));
        assertEquals(Arrays.asList("$10.00", "$3.00"), texts(lines, R.id.textViewSummaryItemPrice));
        assertEquals("$1.14", text(cart, R.id.textViewTaxAmount));
        assertEquals("$1.95", text(cart, R.id.textViewTipAmount)); // 15% until one is chosen
        assertEquals("($0.00)", text(cart, R.id.textViewDiscount));
        // Total with the default tip: 1300 + 114 + 195 = 1609.
        assertEquals("$16.09", text(cart, R.id.textViewSummaryTotal));
        assertEquals("...4242", text(cart, R.id.textViewCCLastFour));
        assertEquals(R.drawable.ic_visa,
                shadowOf(((ImageView) cart.findViewById(R.id.imageViewCCImage)).getDrawable()).getCreatedFromResId());

        int[] buttons = {R.id.buttonTip20, R.id.buttonTipNone, R.id.buttonTip10};
        // Each row holds tip, total and stored tip_percent: 20% is 260 for a total of 1674; none
        // gives 1414; 10% is 130 for 1544.
        String[][] shown = {{"$2.60", "$16.74", "20"}, {"$0.00", "$14.14", "0"}, {"$1.30", "$15.44", "10"}};
        for (int i = 0; i < buttons.length; i++) {
            cart.findViewById(buttons[i]).performClick();
            assertEquals(shown[i][0], text(cart, R.id.textViewTipAmount));
            assertEquals(shown[i][1], text(cart, R.id.textViewSummaryTotal));
            // The chosen percentage is kept in preferences; the reloaded cart below comes up with
            // 10% checked.
            assertEquals(shown[i][2], new PreferenceUtilities().readKeyValue(cart, "tip_percent"));
        }

        tap(lines, "Drip Coffee");
        // Confirming removal starts the cart again, and the test builds the new one from that
        // intent.
        alert(R.string.cart_summary_remove_item).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ActivityController<CartSummary> reloaded = Robolectric.buildActivity(CartSummary.class, started(CartSummary.class)).setup();
        CartSummary after = loadedCart(reloaded.get(), "$10.00", "...4242");
        assertEquals(Collections.singletonList("Latte"), texts(list(after), R.id.textViewSummaryItemName));
        assertTrue(((RadioButton) after.findViewById(R.id.buttonTip10)).isChecked());
        // The Latte line alone: 1000 + 88 tax + 100 tip at 10% = 1188.
        assertEquals("$11.88", text(after, R.id.textViewSummaryTotal));

        // Choosing delivery starts the address picker, whose result is delivered to the paused
        // cart.
        chooseMode(after, venue, "delivery");
        pickAddress(reloaded, started(AddressesActivity.class));
        waitUntil(() -> text(after, R.id.textViewDeliveryAmount).equals("$2.99"));
        // The delivery fee of 299 goes on top: 1188 + 299 = 1487.
        assertEquals("$14.87", text(after, R.id.textViewSummaryTotal));
        assertEquals("500 Howard St, San Francisco", text(after, R.id.textViewFulFillment2));

        chooseMode(after, venue, "curbside"); // drops the delivery row and its fee
        assertEquals("Curbside", text(after, R.id.textViewFulFillment));
        assertEquals(View.GONE, after.findViewById(R.id.linearLayoutDelivery).getVisibility());
        assertEquals("$11.88", text(after, R.id.textViewSummaryTotal));
        // Curbside starts the vehicle-description screen with empty instructions.
        assertEquals("", started(VehicleDescriptionActivity.class).getStringExtra("curbside_instructions"));
        after.GetOrderItemsResponseFinish("<html>Bad Gateway</html>"); // a reply that is no JSON: no crash
    }

    @Test
    public void membershipDiscountIsAppliedOncePerLoad() throws Exception {
        Venue venue = checkIn("1");
        addLine("12", 1); // 300, tax 26, tip 45
        run(done -> {
            UpdateUserTask task = new UpdateUserTask();
            task.updateUserInterface = done::accept;
            // The last argument sets the membership number on the server; the same number is then
            // written to the local membership preference.
            task.execute(token, "", "", "", "", null, "", "27100001");
        });
        new PreferenceUtilities().writeKeyValue(RuntimeEnvironment.getApplication(), "27100001",
                Constants.PREFERENCE_USER_MEMBERSHIP);

        // Cleared so count(CART) covers only the cart's own loading.
        requests.paths.clear();
        CartSummary cart = cart(venue).get();
        waitUntil(() -> text(cart, R.id.textViewDiscount).equals("($0.30)"));
        for (int i = 0; i < 50; i++) { // give a loop the time to show itself
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly two cart fetches over the whole wait; a repeating reload would show as a higher
        // count.
        assertEquals(2, requests.count(CART));
        assertEquals("Membership #: 27100001    10% Savings Applied", text(cart, R.id.textViewTextMembership));
        // 300 - 30 discount + 26 tax + 45 tip = 341.
        assertEquals("$3.41", text(cart, R.id.textViewSummaryTotal));
    }

    // ---- promotion code

    @Test
    public void promoCodeIsAppliedShownAndRemoved() throws Exception {
        Venue venue = checkIn("1");
        addLine("12", 1);
        ActivityController<CartSummary> controller = cart(venue);
        CartSummary cart = loadedCart(controller.get(), "$3.00", "...4242");
        ((View) cart.findViewById(R.id.textViewTextPromoCode).getParent()).performClick();
        // The cart is paused while the promo screen is in front and resumed after it finishes; the
        // resumed cart then shows the new discount.
        controller.pause();
        OrderPromoActivity promo = open(OrderPromoActivity.class);
        waitUntil(() -> promo.findViewById(R.id.buttonApplyPromo).isEnabled());
        // The active-code row stays hidden while no code is applied.
        assertEquals(View.GONE, promo.findViewById(R.id.linearLayoutButtonPromo).getVisibility());
        EditText code = promo.findViewById(R.id.editTextOrderPromo);
        code.setText("save10");
        // The field uppercases what is typed.
        assertEquals("SAVE10", code.getText().toString());
        promo.findViewById(R.id.buttonApplyPromo).performClick();
        waitUntil(promo::isFinishing);

        controller.resume();
        // 10% of the 300 subtotal is 30, shown in parentheses.
        waitUntil(() -> text(cart, R.id.textViewDiscount).equals("($0.30)"));
        assertEquals("Promo code: SAVE10\n10% off your order", text(cart, R.id.textViewTextPromoCode));

        ((View) cart.findViewById(R.id.textViewTextPromoCode).getParent()).performClick();
        OrderPromoActivity shown = open(OrderPromoActivity.class);
        View row = shown.findViewById(R.id.linearLayoutButtonPromo);
        waitUntil(() -> row.getVisibility() == View.VISIBLE);
        assertEquals("Active: SAVE10\n10% off your order", text(shown, R.id.textViewTextPromoCode));
        row.performClick();
        // Removal needs confirming in a dialog; afterwards the row hides and Apply is enabled
        // again.
        alert(R.string.order_promo_are_you_sure).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> row.getVisibility() == View.GONE && shown.findViewById(R.id.buttonApplyPromo).isEnabled());
        // Read back from the server to show the code was removed there, not only on screen.
        String current = run(done -> {
            GetPromoCodeTask task = new GetPromoCodeTask();
            task.getPromoCodeInterface = done::accept;
            task.execute(token);
        });
        assertTrue(current.contains("No promotion code applied"));
    }

    @Test
    public void promoCodeErrorsShowAndOverlongCodesAreNotSent() throws Exception {
        OrderPromoActivity promo = Robolectric.buildActivity(OrderPromoActivity.class).setup().get();
        View apply = promo.findViewById(R.id.buttonApplyPromo);
        waitUntil(apply::isEnabled);
        ((EditText) promo.findViewById(R.id.editTextOrderPromo)).setText("nope");
        apply.performClick();
        TextView error = promo.findViewById(R.id.textViewErrorMessage);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Promotion code is invalid", error.getText().toString().trim());

        ((EditText) promo.findViewById(R.id.editTextOrderPromo)).setText("ABCDEFGHIJABCDEFGHIJABCDEFGHIJABC"); // 33
        apply.performClick();
        // A 33-character code is stopped before sending: Apply stays enabled and the screen stays
        // open, where an accepted code finishes it.
        assertTrue(apply.isEnabled()); // nothing was sent
        assertFalse(promo.isFinishing());
    }

    @Test
    public void promoRepliesThatAreNoJsonOrNoneShowAnErrorAndTheCodeCanBeSentAgain() throws Exception {
        checkIn("1");
        OrderPromoActivity promo = Robolectric.buildActivity(OrderPromoActivity.class).setup().get();
        View apply = promo.findViewById(R.id.buttonApplyPromo);
        waitUntil(apply::isEnabled);
        promo.GetPromoCodeResponseFinish("<html>Bad Gateway</html>"); // a proxy's page, not JSON
        assertEquals(View.GONE, promo.findViewById(R.id.linearLayoutButtonPromo).getVisibility());

        ((EditText) promo.findViewById(R.id.editTextOrderPromo)).setText("save10");
        requests.refuse = "/users/v1/orders/promotion_code"; // a dropped connection: no reply
        // With pass at 0, this first promo post is the one refused, and the rule then clears
        // itself.
        apply.performClick();
        alert(R.string.generic_error_title).dismiss();
        assertTrue(apply.isEnabled());
        // A non-JSON body handed to the post callback shows the same error alert.
        promo.PostPromoCodeResponseFinish("<html>Bad Gateway</html>");
        alert(R.string.generic_error_title);
        // The refuse rule is spent, so this send reaches the server and the screen finishes.
        apply.performClick();
        waitUntil(promo::isFinishing);
    }

    // ---- placing the order

    @Test
    public void placingTheOrderEmptiesTheCartAndShowsItOnOrderStatus() throws Exception {
        Venue venue = checkIn("1");
        addLine("11", 1, "102"); // 500, tax 44, tip 75
        loadedCart(cart(venue).get(), "$5.00", "...4242"); // the cart seen once: Order status' badge counts its line
        // Order status is kept as a controller so the later CLEAR_TOP intent can be delivered to
        // this same instance.
        ActivityController<OrderStatus> below = Robolectric.buildActivity(OrderStatus.class, withVenue(OrderStatus.class, venue)).setup();
        View screen = below.get().getWindow().getDecorView();
        // The badge view exists only after Order status has loaded.
        waitUntil(() -> screen.findViewById(R.id.badge_textView) != null);
        assertEquals("1", ((TextView) screen.findViewById(R.id.badge_textView)).getText().toString());
        screen.findViewById(R.id.badge_icon_button).performClick();
        // Paused while the cart is in front of it.
        below.pause();
        CartSummary cart = loadedCart(open(CartSummary.class), "$5.00", "...4242");
        cart.findViewById(R.id.buttonPlaceOrder).performClick();
        below.newIntent(started(OrderStatus.class)).resume(); // CLEAR_TOP|SINGLE_TOP: back to the screen below
        OrderStatus status = below.get();
        assertTrue(cart.isFinishing());
        // Placing clears both the local cart content and the server's lines.
        assertEquals(0, CartItemsContent.getOrders().size());
        assertEquals(0, cartLines().length());
        waitUntil(() -> status.findViewById(R.id.orderView).getVisibility() == View.VISIBLE); // hidden until an order shows
        assertEquals(status.getString(R.string.order_submitted), text(status, R.id.textViewOrderStatus));
        View badge = screen.findViewById(R.id.badge_textView);
        // Once the cart is empty the badge is either gone or hidden.
        assertTrue(badge == null || !badge.isShown());
        JSONObject order = new JSONObject(run(done -> {
            GetOpenOrdersTask task = new GetOpenOrdersTask();
            task.getOpenOrdersInterface = done::accept;
            task.execute(token);
        })).getJSONArray("orders").getJSONObject(0);
        // 500 + 44 tax + 75 tip at 15% = 619 in cents; to_go is the mode when none was chosen.
        assertEquals(619, order.getInt("total"));
        assertEquals("to_go", order.getString("fulfillment_mode"));
    }

    @Test
    public void placingTheOrderChecksAddressPhoneAndCardAndShowsTheServersError() throws Exception {
        Venue venue = checkIn("1"); // nothing in the cart
        ActivityController<CartSummary> controller = cart(venue);
        CartSummary cart = loadedCart(controller.get(), "$0.00", "...4242");
        View place = cart.findViewById(R.id.buttonPlaceOrder);
        chooseMode(cart, venue, "delivery");
        started(AddressesActivity.class); // left without a pick
        // With delivery chosen and no address, Place order starts the address picker again instead
        // of posting.
        place.performClick();
        pickAddress(controller, started(AddressesActivity.class));
        loadedCart(cart, "$0.00", "...4242");

        place.performClick();
        // With an address set, the missing phone number is the next check.
        alert(R.string.phone_error_title);
        new PreferenceUtilities().writeKeyValue(cart, "4155550100", Constants.PREFERENCE_USER_PHONE);
        place.performClick();
        // With a phone number the order is posted, and the server's own error text is shown in the
        // alert.
        assertEquals("cart is empty", shadowOf(alert(R.string.cart_summary_error)).getMessage().toString());

        // Deletes the saved card on the server; the pause and resume reload the cart, which then
        // offers Add payment.
        assertTrue(CaldenoClient.getCaldenoService(cart).deleteStripeToken(null).execute().isSuccessful());
        controller.pause().resume();
        waitUntil(() -> place.isEnabled() && text(cart, R.id.textViewCCLastFour).equals(cart.getString(R.string.cart_summary_add_payment)));
        place.performClick();
        // Without a card, Place order asks for one to be linked.
        assertEquals(cart.getString(R.string.cart_summary_link_creditcard),
                shadowOf(alert(R.string.whoops)).getMessage().toString());
    }

    @Test
    public void paymentServiceVenueAsksForTheCvvThenPlacesTheOrder() throws Exception {
        // Venue 3 takes cards through the payment service: the card picker is started with
        // use_payment_service set.
        Venue venue = checkIn("3");
        addLine("31", 1, "114");
        ActivityController<CartSummary> controller = cart(venue);
        CartSummary cart = loadedCart(controller.get(), "$6.50", "Add payment");
        ((View) cart.findViewById(R.id.textViewCCLastFour).getParent()).performClick();
        Intent pick = started(CreditCardInfoActivity.class);
        assertTrue(pick.getBooleanExtra("use_payment_service", false));
        // Returns the seeded card's uuid as the picker's result; the cart then shows its last four
        // digits.
        shadowOf(cart).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("card_uuid", SEED_CARD_UUID));
        waitUntil(() -> text(cart, R.id.textViewCCLastFour).equals("...1881"));

        View place = cart.findViewById(R.id.buttonPlaceOrder);
        place.performClick();
        AlertDialog ask = alert(R.string.card_verification_requiered);
        ((EditText) shadowOf(ask).getView()).setText("12");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cart.getString(R.string.enter_cvv).equals(ShadowToast.getTextOfLatestToast()));

        place.performClick();
        // Waits for a new dialog object, since the first one can still be the latest.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        AlertDialog again = alert(R.string.card_verification_requiered);
        ((EditText) shadowOf(again).getView()).setText("123");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A three-digit CVV places the order and Order status is started.
        started(OrderStatus.class);
        assertEquals(0, cartLines().length());
    }

    @Test
    public void aCvvWithALeadingZeroIsSentAsTyped() throws Exception {
        // Vaults a new card whose CVV starts with 0 through the payment service's token endpoint,
        // then adds it to the account.
        SpreedlyRequestAddCard vault = new Gson().fromJson("{\"payment_method\":{\"credit_card\":{\"first_name\":\"Grace\","
                + "\"last_name\":\"Hopper\",\"number\":\"4111111111111111\",\"month\":\"9\",\"year\":\"2031\","
                + "\"verification_value\":\"012\"}}}", SpreedlyRequestAddCard.class);
        Card card = new Card();
        card.setToken(PaymentClient.getSpreedlyService(RuntimeEnvironment.getApplication())
                .createSpreedlyToken("env_stub_caldeno", vault).execute().body().getTransaction().getPaymentMethod().getToken());
        AddCardRequest add = new AddCardRequest();
        add.setCard(card);
        PaymentClient.getPaymentService(RuntimeEnvironment.getApplication()).addCard(add).execute();
        // The newly added card is taken as the last in the list.
        List<Card> cards = PaymentClient.getPaymentService(RuntimeEnvironment.getApplication()).getCards().execute().body().getData().getCards();

        Venue venue = checkIn("3");
        addLine("31", 1, "114");
        CartSummary cart = loadedCart(cart(venue).get(), "$6.50", "Add payment");
        ((View) cart.findViewById(R.id.textViewCCLastFour).getParent()).performClick();
        shadowOf(cart).receiveResult(started(CreditCardInfoActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("card_uuid", cards.get(cards.size() - 1).getUuid()));
        waitUntil(() -> text(cart, R.id.textViewCCLastFour).equals("...1111"));
        cart.findViewById(R.id.buttonPlaceOrder).performClick();
        AlertDialog ask = alert(R.string.card_verification_requiered);
        ((EditText) shadowOf(ask).getView()).setText("012");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(OrderStatus.class);
        assertEquals(0, cartLines().length());
    }

    // ---- helpers

    /** Checks Ada in through PostCheckinTask and reads the venue as the venue screens have it. */
    private Venue checkIn(String venueId) throws Exception {
        // Check-in runs through the app's task so the server records the venue the same way the
        // app does.
        run(done -> {
            PostCheckinTask task = new PostCheckinTask();
            task.postCheckinInterface = done::accept;
            task.execute(token, venueId);
        });
        // The venue is read back through Retrofit; its fulfilment modes decide the row order
        // chooseMode clicks.
        return CaldenoClient.getCaldenoService(RuntimeEnvironment.getApplication()).getVenue(venueId).execute().body().getVenue();
    }

    /** Adds a cart line and its add-ons the way AddonListActivity posts them. */
    private void addLine(String itemId, int count, String... addonIds) throws Exception {
        String line = run(done -> {
            PostOrderTask task = new PostOrderTask();
            task.postOrderInterface = done::accept;
            // The count goes as text, since the task takes string parameters.
            task.execute(token, itemId, "" + count);
        });
        String lineId = new JSONObject(line).getJSONObject("item").getString("id");
        // Each add-on is posted against the new line's id, one post at a time.
        for (String addonId : addonIds) {
            run(done -> {
                PostAddonTask task = new PostAddonTask();
                task.postAddonInterface = done::accept;
                task.execute(token, lineId, addonId);
            });
        }
    }

    /** The server's cart lines. */
    private JSONArray cartLines() throws Exception {
        return new JSONObject(run(done -> {
            GetOrderItemsTask task = new GetOrderItemsTask();
            task.getOrderItemsInterface = done::accept;
            task.execute(token);
        })).getJSONArray("items");
    }

    private static Intent withVenue(Class<?> screen, Venue venue) {
        Bundle b = new Bundle();
        b.putParcelable("venue", Parcels.wrap(venue));
        // Wraps the venue with Parceler under the venue key, the extra these screens are started
        // with.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(b);
    }

    /** The cart as AddonListActivity and Order status open it. */
    private static ActivityController<CartSummary> cart(Venue venue) {
        return Robolectric.buildActivity(CartSummary.class, withVenue(CartSummary.class, venue)).setup();
    }

    /** The cart once its lines and its card have loaded. */
    private static CartSummary loadedCart(CartSummary cart, String subtotal, String card) throws InterruptedException {
        // Waiting on all three keeps a cart whose lines have loaded but whose card has not, or the
        // reverse, from being read.
        waitUntil(() -> text(cart, R.id.textViewSubtotal).equals(subtotal) && text(cart, R.id.textViewCCLastFour).equals(card)
                && cart.findViewById(R.id.buttonPlaceOrder).isEnabled());
        return cart;
    }

    /** From Order status' Menu button down the named categories. */
    private static MenuListActivity menu(Venue venue, String... path) throws InterruptedException {
        // button8 is Order status' Menu button; each named category is then tapped and the list it
        // starts is opened in turn.
        Robolectric.buildActivity(OrderStatus.class, withVenue(OrderStatus.class, venue)).setup().get()
                .findViewById(R.id.button8).performClick();
        MenuListActivity menu = open(MenuListActivity.class);
        for (String name : path) {
            tap(list(menu), name);
            menu = open(MenuListActivity.class);
        }
        return menu;
    }

    /** The Latte's add-on screen, reached through the menu. */
    private static AddonListActivity latte(Venue venue) throws InterruptedException {
        tap(list(menu(venue, "Coffee & Tea")), "Hot Drinks");
        tap(list(open(MenuItemListActivity.class)), "Latte");
        return open(AddonListActivity.class);
    }

    /** Picks a fulfilment mode in the cart's dialog. */
    private static void chooseMode(CartSummary cart, Venue venue, String mode) {
        cart.findViewById(R.id.linearLayoutButtonFulFillment).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife take clicks again
        // The row index is the mode's position in the venue's fulfilment list; a mode the venue
        // lacks gives -1, getChildAt returns null and the click throws.
        clickRow(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), venue.getFulfillmentModes().indexOf(mode));
    }

    /** Taps the first saved address in AddressesActivity and hands its answer to the paused cart. */
    private static void pickAddress(ActivityController<CartSummary> cart, Intent pick) throws InterruptedException {
        // The cart stays paused while the picker is in front; the picker's result code and intent
        // are delivered to it before it resumes.
        cart.pause();
        AddressesActivity addresses = Robolectric.buildActivity(AddressesActivity.class, pick).setup().get();
        RecyclerView rows = addresses.findViewById(R.id.recyclerViewAddresses);
        waitUntil(() -> rows.getAdapter().getItemCount() > 0);
        clickRow(rows, 0);
        assertTrue(addresses.isFinishing());
        shadowOf(cart.get()).receiveResult(pick, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        cart.resume();
    }

    /** Taps list row i with a finger, down then up at its centre: a row that takes no taps does nothing. */
    private static void touch(ListView list, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        // Child views exist only for visible rows, so the index is shifted by the first visible
        // position.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 200 ms lets the list run the click it posts after the up event, so a row that
        // takes taps has started its screen when touch returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Lays the list out on a phone-sized screen and taps row i. */
    private static void clickRow(RecyclerView rows, int i) {
        // Without a measure and layout pass the RecyclerView has no child views and getChildAt
        // returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(i).performClick();
    }

    /** Waits for the next started screen of that class (passing over others) and returns its intent. */
    private static Intent started(Class<?> screen) throws InterruptedException {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitUntil(() -> {
            // Calling starts() each round pulls in intents started since the last check.
            for (Intent i : starts()) {
                if (i.getComponent().getClassName().equals(screen.getName())) {
                    found.set(i);
                    // Only the matched intent is removed; earlier intents of other classes stay
                    // for later calls.
                    starts.remove(i);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    private static List<Intent> starts() {
        List<Intent> newest = new ArrayList<>();
        // Robolectric hands back the newest start first; inserting each at the front turns the
        // batch oldest-first before it is appended.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            newest.add(0, i);
        }
        starts.addAll(newest);
        return starts;
    }

    private static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** The latest alert, once one with this title shows. */
    private static AlertDialog alert(int title) throws InterruptedException {
        String t = RuntimeEnvironment.getApplication().getString(title);
        // Matching on title keeps an older alert with another title from being taken while it is
        // still showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && t.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen's list; the cart's list fragment tag gives its list the tag's id. */
    private static ListView list(Activity screen) {
        return screen.findViewById(screen instanceof CartSummary ? R.id.fragmentCartSummary : android.R.id.list);
    }

    /** The text in view id of each data row (header views left out). */
    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows backed by a Map are data rows; header rows have other items and are skipped.
            if (a.getItem(i) instanceof Map) {
                out.add(((TextView) a.getView(i, null, list).findViewById(id)).getText().toString());
            }
        }
        return out;
    }

    /** Taps the row whose "name" is name. */
    private static void tap(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Map && name.equals(((Map<?, ?>) a.getItem(i)).get("name"))) {
                // Clicks the first row whose name matches; a name with no row fails the test
                // below.
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View viewWithText(View root, String text) {
        // Depth-first, parent before children: the first TextView whose text equals text is
        // returned, or null when none matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
