// Stand-in for the app's own API servers (identity, venues, menus, cart, orders, addresses).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Halt;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;
import stubserver.StubServer.Route;
import stubserver.Store.Line;
import stubserver.Store.Order;
import stubserver.Store.User;

import static stubserver.Store.s;
import static stubserver.StubServer.GSON;
import static stubserver.StubServer.obj;

/**
 * The app's own API: identity (sign-up, tokens, profile, configuration), push devices, venues and menus,
 * check-in, cart lines and add-ons, promotion codes, the membership discount, orders (and the venue-side state
 * control), addresses, the images named in the seed, and the place directory the device's geocoder asks
 * (places.example).
 */
final class Api {

    /**
     * The only states orderState accepts; any other value is answered with a field error that
     * lists them.
     */
    private static final List<String> STATES = Arrays.asList("pending_approval", "pending_payment",
            "pending_authorization", "pending_preparation", "pending_delivery", "closed", "rejected", "payment_failed");

    /**
     * Shared Store that every handler reads and changes in place, so users, carts, tokens and
     * orders persist between requests until a reset.
     */
    private final Store st;

    Api(Store st) {
        this.st = st;
    }

    /**
     * One Api instance serves every route, and each handler reaches the store through it; the ids
     * a pattern captures arrive in r.groups in order, so for ".../venues/v1/categories/c2/items"
     * groups[0] is "v1" and groups[1] is "c2".
     */
    static List<Route> routes(Store st) {
        Api a = new Api(st);
        // Begins with a space so that "GET" + v + "/venues" reads "GET /users/v1/venues", the same
        // method-then-path form as the other patterns.
        String v = " /users/v1";
        return new ArrayList<>(Arrays.asList(
                new Route("POST /identity/user.json", a::signUp),
                new Route("GET /identity/user.json", r -> Res.json(200, st.userJson(a.user(r)))),
                new Route("PUT /identity/user.json", a::updateUser),
                new Route("POST /identity/tokens.json", a::token),
                new Route("GET /identity/configuration.json", r -> Res.json(200, obj("configuration", obj(
                        "stripe_publishable_key", s(st.seed, "stripe_publishable_key"),
                        "password_reset_host", s(st.seed, "password_reset_host"))))),
                new Route("GET /avatars/(\\d+)/original.jpg", a::avatar),
                new Route("GET /images/.*\\.png", r -> new Res(200, "image/png", StubServer.placeholder())),
                new Route("POST" + v + "/gcm-devices", a::gcmDevice),
                new Route("GET" + v + "/venues", a::venues),
                new Route("GET" + v + "/venues/(\\w+)", r -> Res.json(200, obj("venue", st.venueJson(a.venue(r.groups[0]), null, null)))),
                new Route("GET" + v + "/venues/(\\w+)/menu", a::menu),
                new Route("GET" + v + "/venues/(\\w+)/categories/(\\w+)/items", a::items),
                new Route("GET" + v + "/venues/(\\w+)/addon_groups/(\\w+)/addons", a::addons),
                new Route("POST" + v + "/venues/(\\w+)/check-ins", a::checkIn),
                new Route("DELETE" + v + "/check-ins", r -> {
                    // Only the check-in is dropped; the cart and its discounts stay, and checkIn
                    // later decides whether to clear them.
                    a.user(r).checkin = null;
                    return Res.ok();
                }),
                new Route("GET" + v + "/orders/items", r -> Res.json(200, st.cartJson(a.user(r)))),
                new Route("POST" + v + "/orders/items", a::addLine),
                new Route("POST" + v + "/orders/items/(\\d+)/addons", a::addAddon),
                new Route("DELETE" + v + "/orders/items/(\\d+)", r -> {
                    User u = a.user(r);
                    // line() halts with 404 for an id that is not in this user's cart, so remove
                    // never runs for a foreign or unknown line.
                    u.cart.remove(a.line(u, r.groups[0]));
                    return Res.ok();
                }),
                new Route("GET" + v + "/orders/promotion_code", r -> a.promo(a.user(r), 200)),
                new Route("POST" + v + "/orders/promotion_code", a::postPromo),
                new Route("DELETE" + v + "/orders/promotion_code", r -> {
                    // Removes only the promotion code; the membership discount and any reward stay
                    // applied.
                    a.user(r).promo = null;
                    return Res.ok();
                }),
                new Route("POST" + v + "/orders/discount", a::discount),
                new Route("POST" + v + "/orders", a::placeOrder),
                new Route("GET" + v + "/orders", r -> a.orders(r, false)),
                new Route("GET" + v + "/orders/open", r -> a.orders(r, true)),
                new Route("GET" + v + "/orders/(\\d+)", r -> Res.json(200, obj("order", a.order(r, a.user(r))))),
                new Route("POST /stub/orders/(\\d+)/state", a::orderState),
                new Route("POST /stub/venues/(\\w+)/state", r -> { // venue side: {"is_open":false} closes it
                    // The venue object is the live one in the store, so the change is seen at once
                    // by checkIn and placeOrder, which both refuse a closed venue.
                    a.venue(r.groups[0]).addProperty("is_open", r.json().get("is_open").getAsBoolean());
                    return Res.ok();
                }),
                new Route("POST /stub/fault", r -> { // a failing or incomplete server: {"path":...,"status":503} answers that status with {}
                    // put replaces any earlier status stored for the same path, so the last fault
                    // posted for a path wins.
                    st.faults.put(s(r.json(), "path"), r.json().get("status").getAsInt());
                    return Res.ok();
                }),
                new Route("POST /stub/reset", r -> {
                    st.reset();
                    return Res.ok();
                }),
                new Route("POST" + v + "/addresses", a::newAddress),
                new Route("GET" + v + "/addresses", a::addresses),
                new Route("DELETE" + v + "/addresses/(\\d+)", r -> {
                    User u = a.user(r);
                    // address() gives null for an unknown id, the removal then finds nothing, and
                    // the answer is 404 rather than ok.
                    if (!u.addresses.remove(a.address(u, r.groups[0]))) throw new Halt(404, "Not found");
                    return Res.ok();
                }),
                new Route("GET /places", a::places)));
    }

    /** The user whose token is in Authorization, or a 401 answer: with no body for a token it does not know (expired, or revoked by a reset). */
    User user(Req r) {
        // The header is trimmed before lookup; a missing or blank header gets the 401 with a
        // message, while any other unknown value (say "abc") gets the bodiless 401.
        User u = r.authorization == null ? null : st.tokens.get(r.authorization.trim());
        if (u == null && !blank(r.authorization)) throw new Halt(new Res(401, "application/json; charset=utf-8", new byte[0]));
        if (u == null) throw new Halt(401, "Not authorized");
        return u;
    }

    /**
     * Unknown ids halt with 404; the object returned is the store's own, not a copy.
     */
    JsonObject venue(String id) {
        JsonObject v = st.venueById.get(id);
        if (v == null) throw new Halt(404, "Not found");
        return v;
    }

    static boolean blank(String x) {
        return x == null || x.trim().isEmpty();
    }

    /**
     * Keeps null as null, so callers can still tell an absent key from a blank one.
     */
    private static String trim(JsonObject o, String key) {
        return s(o, key) == null ? null : s(o, key).trim();
    }

    // ---- identity

    /** Field errors of a new or changed profile (only the keys present are checked). */
    private Map<String, List<String>> check(JsonObject j, User self) {
        // LinkedHashMap keeps errors in check order (email, password, first_name, last_name). With
        // self null (sign-up) every field is required; with a user (update) only keys present in j
        // are checked.
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String email = trim(j, "email");
        User other = email == null ? null : st.userByEmail(email);
        String e = blank(email) ? "can't be blank" : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "is invalid"
                : other != null && other != self ? "has already been taken" : null;
        if (e != null && (self == null || j.has("email"))) errors.put("email", Collections.singletonList(e));
        // Length is measured untrimmed: "1234567" (7 characters) fails, "12345678" passes.
        if ((self == null || j.has("password")) && (s(j, "password") == null || s(j, "password").length() < 8)) {
            errors.put("password", Collections.singletonList("is too short (minimum is 8 characters)"));
        }
        for (String name : new String[] {"first_name", "last_name"}) {
            if ((self == null || j.has(name)) && blank(s(j, name))) errors.put(name, Collections.singletonList("can't be blank"));
        }
        return errors;
    }

    /**
     * Validation runs first, so a rejected sign-up stores nothing; no token is issued here, the
     * client must then post to tokens.json.
     */
    private Res signUp(Req r) {
        JsonObject j = r.json("user");
        Map<String, List<String>> errors = check(j, null);
        if (!errors.isEmpty()) return Res.json(422, obj("errors", errors));
        // Gson fills the User straight from the request's user object; the id is assigned
        // afterwards from the store's counter.
        User u = GSON.fromJson(j, User.class);
        u.id = st.next();
        st.users.add(u);
        return Res.json(201, st.userJson(u));
    }

    /**
     * Two ways in: a Facebook token looked up in the seed's facebook_tokens, or email plus
     * password. A Facebook login whose email is not yet known creates the user, and each Facebook
     * login refreshes fbImage.
     */
    private Res token(Req r) {
        JsonObject j = r.json("token_form");
        String fb = s(j, "facebook_token");
        User u;
        if (!blank(fb)) {
            JsonObject profile = st.seed.getAsJsonObject("facebook_tokens").getAsJsonObject(fb);
            if (profile == null) return Res.error(401, "Invalid Facebook token");
            u = st.userByEmail(s(profile, "email"));
            if (u == null) {
                st.users.add(u = GSON.fromJson(profile, User.class));
                u.id = st.next();
            }
            u.fbImage = s(profile, "profile_image_url");
        } else {
            // A missing email becomes the text "null" through String.valueOf; a user with no
            // password can never pass the password check.
            u = st.userByEmail(String.valueOf(trim(j, "email")));
            if (u == null || u.password == null || !u.password.equals(s(j, "password"))) {
                return Res.error(401, "Invalid email or password");
            }
        }
        // A random UUID without hyphens gives a 32-character key; earlier keys stay in st.tokens,
        // so every past login remains valid alongside the new one.
        String key = UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(key, u);
        return Res.json(201, obj("token", obj("key", key)));
    }

    /**
     * All checks, the avatar included, run before any field is written, so a 422 leaves the
     * profile unchanged; an absent key leaves its field as it was.
     */
    private Res updateUser(Req r) {
        User u = user(r);
        JsonObject j = r.json("user");
        Map<String, List<String>> errors = check(j, u);
        byte[] avatar = null;
        if (j.has("avatar")) {
            try {
                // The MIME decoder accepts line breaks in the data; missing file_data or bad
                // Base64 throws, which becomes an empty array and so the "is invalid" error.
                avatar = Base64.getMimeDecoder().decode(s(j.getAsJsonObject("avatar"), "file_data"));
            } catch (RuntimeException e) {
                avatar = new byte[0];
            }
            if (avatar.length == 0) errors.put("avatar", Collections.singletonList("is invalid"));
        }
        if (!errors.isEmpty()) return Res.json(422, obj("errors", errors));
        if (j.has("email")) u.email = trim(j, "email");
        if (j.has("password")) u.password = s(j, "password");
        if (j.has("first_name")) u.firstName = trim(j, "first_name");
        if (j.has("last_name")) u.lastName = trim(j, "last_name");
        if (j.has("phone")) u.phone = trim(j, "phone");
        // A blank membership number clears it to null rather than storing an empty string.
        if (j.has("bn_member_number")) u.bnMemberNumber = blank(s(j, "bn_member_number")) ? null : trim(j, "bn_member_number");
        if (avatar != null) u.avatar = avatar;
        return Res.json(200, st.userJson(u));
    }

    /**
     * Needs no token; an id with no avatar stored answers the same 404 as an unknown id.
     */
    private Res avatar(Req r) {
        for (User u : st.users) {
            if (String.valueOf(u.id).equals(r.groups[0]) && u.avatar != null) return new Res(200, "image/jpeg", u.avatar);
        }
        return Res.error(404, "Not found");
    }

    private Res gcmDevice(Req r) {
        User u = user(r);
        JsonObject j = r.json("gcm_device");
        if (blank(s(j, "device_token"))) return Res.field("device_token", "can't be blank");
        // Registering the same device token twice keeps a single entry, though each call answers
        // with a fresh id.
        if (!u.devices.contains(s(j, "device_token"))) u.devices.add(s(j, "device_token"));
        return Res.json(201, obj("gcm_device", obj("id", st.next(), "device_token", s(j, "device_token"),
                "client_id", s(j, "client_id"))));
    }

    // ---- venues and menus

    private Res venues(Req r) {
        // search is a case-insensitive, trimmed substring of the name; merchant_id must match
        // exactly; either may be left out.
        String search = r.query.get("search"), merchant = r.query.get("merchant_id");
        Double lat = blank(r.query.get("latitude")) ? null : Double.valueOf(r.query.get("latitude"));
        Double lon = blank(r.query.get("longitude")) ? null : Double.valueOf(r.query.get("longitude"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : st.venues) {
            if ((blank(search) || s(v, "name").toLowerCase().contains(search.trim().toLowerCase()))
                    && (blank(merchant) || merchant.equals(s(v, "merchant_id")))) found.add(v);
        }
        boolean near = lat != null && lon != null;
        // Venues are ordered by distance only when both latitude and longitude are given;
        // otherwise seed order holds, and lat is passed to venueJson only in that case.
        if (near) found.sort((x, y) -> Double.compare(Store.miles(lat, lon, x), Store.miles(lat, lon, y)));
        // Pages hold ten venues and page numbers below 1 become 1. With 23 matches, pages is (23 +
        // 9) / 10 = 3 and page 3 holds indexes 20 to 22 with next_page null; a page past the end
        // yields an empty list and pages is at least 1 even with no matches.
        int page = blank(r.query.get("page")) ? 1 : Math.max(1, Integer.parseInt(r.query.get("page")));
        int pages = Math.max(1, (found.size() + 9) / 10);
        List<JsonObject> list = new ArrayList<>();
        for (int i = (page - 1) * 10; i < Math.min(found.size(), page * 10); i++) {
            list.add(st.venueJson(found.get(i), near ? lat : null, lon));
        }
        return Res.json(200, obj("venues", list, "pagination", obj("total_pages", pages, "total_count", found.size(),
                "current_page", page, "next_page", page < pages ? page + 1 : null)));
    }

    /**
     * An unknown venue halts with 404 before any category is read; categories keep the seed's
     * order.
     */
    private Res menu(Req r) {
        List<JsonObject> cats = new ArrayList<>();
        for (JsonElement c : venue(r.groups[0]).getAsJsonObject("menu").getAsJsonArray("categories")) {
            cats.add(st.categoryJson(c.getAsJsonObject()));
        }
        return Res.json(200, obj("categories", cats));
    }

    /** A category's items or an add-on group's add-ons, when it belongs to the venue in the path. */
    private JsonObject part(Map<String, JsonObject> map, String kind, Req r) {
        // st.owner maps "category:<id>" or "group:<id>" to its venue id, so a category of venue v2
        // requested under v1's path answers 404 just like an unknown id.
        JsonObject o = map.get(r.groups[1]);
        if (o == null || !r.groups[0].equals(st.owner.get(kind + ":" + r.groups[1]))) throw new Halt(404, "Not found");
        return o;
    }

    private Res items(Req r) {
        List<JsonObject> list = new ArrayList<>();
        // A category lists item ids, which are resolved through st.items.
        for (JsonElement id : part(st.categories, "category", r).getAsJsonArray("items")) {
            list.add(st.itemJson(st.items.get(id.getAsString())));
        }
        return Res.json(200, obj("items", list));
    }

    private Res addons(Req r) {
        List<JsonObject> list = new ArrayList<>();
        // A group holds its add-on objects inline; the venue and group ids from the path are
        // handed to addonJson with each one.
        for (JsonElement a : part(st.groups, "group", r).getAsJsonArray("addons")) {
            list.add(st.addonJson(a.getAsJsonObject(), r.groups[0], r.groups[1]));
        }
        return Res.json(200, obj("addons", list));
    }

    // ---- check-in and cart

    private Res checkIn(Req r) {
        // A closed venue is refused with 422 before anything changes.
        User u = user(r);
        JsonObject v = venue(r.groups[0]);
        if (!v.get("is_open").getAsBoolean()) return Res.error(422, "Venue is closed");
        // The cart's venue is the owner of its first line's item, or the current check-in when the
        // cart is empty; checking in anywhere else (or with no previous check-in) empties the cart
        // and its discounts, while checking in again at the same venue keeps them.
        String cartVenue = u.cart.isEmpty() ? u.checkin : st.owner.get("item:" + s(u.cart.get(0).item, "id"));
        if (!s(v, "id").equals(cartVenue)) clearCart(u); // a cart belongs to one venue
        u.checkin = s(v, "id");
        return Res.json(201, obj("check_in", obj("id", st.next(), "venue_id", u.checkin)));
    }

    /**
     * Discounts are reset together with the lines so a promotion, membership discount or reward
     * cannot carry over to another cart.
     */
    private static void clearCart(User u) {
        u.cart.clear();
        u.promo = null; u.memberDiscount = 0; u.reward = null;
    }

    /**
     * Checks run in order: a check-in is needed, then the item must exist and belong to the
     * checked-in venue (404 otherwise), then be in stock, then have a count of at least 1.
     */
    private Res addLine(Req r) {
        User u = user(r);
        JsonObject j = r.json("item");
        if (u.checkin == null) return Res.error(422, "Check in at a venue first");
        JsonObject item = st.items.get(String.valueOf(s(j, "menu_item_id")));
        if (item == null || !u.checkin.equals(st.owner.get("item:" + s(item, "id")))) return Res.error(404, "Not found");
        if (item.get("out_of_stock").getAsBoolean()) return Res.field("menu_item_id", "is out of stock");
        Line l = new Line();
        // number rounds, so "2.6" gives 3 and "0.4" gives 0, which is refused; a missing count
        // gives -1 and is refused too.
        l.count = number(s(j, "count"));
        if (l.count < 1) return Res.field("count", "must be greater than 0");
        l.id = st.next();
        l.item = item;
        u.cart.add(l);
        // The new line is last in u.cart, so its rendering is read at index size - 1 of cartJson's
        // items.
        return Res.json(201, obj("item", st.cartJson(u).getAsJsonArray("items").get(u.cart.size() - 1)));
    }

    /**
     * Rounds half up with Math.round (" 4.5 " gives 5); null or unparsable text gives -1, which
     * every caller treats as invalid because it refuses negatives.
     */
    static int number(String x) {
        try {
            return (int) Math.round(Double.parseDouble(x.trim()));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Only the caller's own cart is searched, so another user's line id answers 404.
     */
    Line line(User u, String id) {
        for (Line l : u.cart) if (String.valueOf(l.id).equals(id)) return l;
        throw new Halt(404, "Not found");
    }

    /** Adds an add-on the line's item offers, within its group's max_selections. */
    private Res addAddon(Req r) {
        // The add-on must exist and its group's id must appear quoted in the item's addon_groups
        // text; a null add-on is caught first, before group is used.
        Line l = line(user(r), r.groups[0]);
        String id = String.valueOf(s(r.json("addon"), "menu_addon_id"));
        JsonObject addon = st.addons.get(id);
        String group = st.owner.get("addon:" + id);
        if (addon == null || !l.item.getAsJsonArray("addon_groups").toString().contains("\"" + group + "\"")) {
            return Res.error(404, "Not found");
        }
        if (addon.get("out_of_stock").getAsBoolean()) return Res.field("menu_addon_id", "is out of stock");
        JsonObject g = st.groups.get(group);
        int chosen = 0;
        // A repeat of the same add-on is reported even when the group is already full; chosen
        // counts only add-ons from this add-on's group.
        for (JsonObject a : l.addons) {
            String aid = s(a.getAsJsonObject("menu_addon"), "id");
            if (aid.equals(id)) return Res.field("menu_addon_id", "has already been added");
            if (group.equals(st.owner.get("addon:" + aid))) chosen++;
        }
        // A max of 0 or less means no limit; with max 2 and two already chosen from the group, a
        // third is refused.
        int max = Integer.parseInt(s(g, "max_selections"));
        if (max > 0 && chosen >= max) return Res.field("menu_addon_id", "allows at most " + max + " of " + s(g, "display_name"));
        JsonObject entry = st.addonLine(addon);
        l.addons.add(entry);
        return Res.json(201, obj("addon", entry));
    }

    /**
     * 404 when st.promoCode finds nothing for the stored code; the discount shown is 0 for an
     * empty cart, otherwise the promo part of st.totals.
     */
    private Res promo(User u, int status) {
        JsonObject code = st.promoCode(u.promo);
        if (code == null) return Res.error(404, "No promotion code applied");
        return Res.json(status, obj("promotion_code", obj("code", s(code, "code"), "description", s(code, "description"),
                "discount_amount", u.cart.isEmpty() ? 0 : st.totals(u).promo)));
    }

    private Res postPromo(Req r) {
        User u = user(r);
        JsonObject code = st.promoCode(s(r.json("promotion_code"), "code"));
        // An invalid code leaves any previously applied code in place, since u.promo is set only
        // after the lookup succeeds.
        if (code == null) return Res.error(422, "Promotion code is invalid");
        u.promo = s(code, "code");
        return promo(u, 201);
    }

    /** The membership discount (in cents), for a user whose bn_member_number is a valid membership. */
    private Res discount(Req r) {
        User u = user(r);
        // The number is tried as either argument of st.membership; it is refused only when both
        // lookups find nothing or no number is stored.
        if (u.bnMemberNumber == null || st.membership(u.bnMemberNumber, null) == null && st.membership(null, u.bnMemberNumber) == null) {
            return Res.field("discount", "needs a valid membership number");
        }
        // A missing amount becomes "null", which number turns into -1 and so "is invalid".
        int amount = number(String.valueOf(s(r.json("discount"), "amount")));
        if (amount < 0) return Res.field("amount", "is invalid");
        u.memberDiscount = amount;
        // The answer is st.totals' member figure, which need not equal the amount requested.
        return Res.json(200, obj("discount", obj("amount", st.totals(u).member)));
    }

    // ---- orders

    private Res placeOrder(Req r) {
        // Checks run in order: non-empty cart, check-in, open venue, fulfilment mode, delivery
        // address, card, tip; the first failure answers and nothing is changed.
        User u = user(r);
        JsonObject j = r.json("order");
        if (u.cart.isEmpty()) return Res.field("items", "cart is empty");
        if (u.checkin == null) return Res.field("check_in", "is required");
        JsonObject v = venue(u.checkin);
        if (!v.get("is_open").getAsBoolean()) return Res.field("venue", "is closed");
        JsonArray modes = v.getAsJsonArray("fulfillment_modes");
        // With no mode given the venue's first fulfillment_modes entry is used; the mode must
        // appear quoted in that array's text.
        String mode = blank(s(j, "fulfillment_mode")) ? modes.get(0).getAsString() : s(j, "fulfillment_mode");
        if (!modes.toString().contains("\"" + mode + "\"")) return Res.field("fulfillment_mode", "is not available at this venue");
        JsonObject address = null;
        if (mode.equals("delivery")) {
            if (blank(s(j, "delivery_address_id"))) return Res.field("delivery_address_id", "is required");
            address = address(u, s(j, "delivery_address_id"));
            if (address == null) return Res.field("delivery_address_id", "is invalid");
            if (!Store.delivers(v, address)) return Res.field("delivery_address_id", "is out of the delivery range");
        }
        String card = String.valueOf(s(j, "stripe_token"));
        // For a venue without the payment service the token must equal the saved credit card's
        // token; with the service it must equal the uuid of one of u.cards.
        boolean known = !v.get("use_payment_service").getAsBoolean() && u.creditCard != null && card.equals(s(u.creditCard, "token"));
        for (Store.Card c : u.cards) known |= v.get("use_payment_service").getAsBoolean() && c.uuid.equals(card);
        if (!known) return Res.field("stripe_token", "card is invalid");
        // A blank tip is 0; "2.5" rounds to 3, and unparsable text becomes -1 and is refused.
        int tip = blank(s(j, "tip")) ? 0 : number(s(j, "tip"));
        if (tip < 0) return Res.field("tip", "must be greater than or equal to 0");
        if (tip > 0 && !v.get("tipping_enabled").getAsBoolean()) return Res.field("tip", "is not accepted at this venue");
        // A chosen reward's points_required is taken from the first counter of the user's points
        // at this venue's merchant before the order is built.
        if (u.reward != null) u.rewardPoints.get(s(v, "merchant_id"))[0] -= u.reward.get("points_required").getAsInt();
        // The delivery fee is charged only when a delivery address was validated above.
        Order o = st.order(u, tip, address == null ? 0 : v.get("delivery_fee").getAsInt(), mode);
        o.deliveryAddressId = s(address, "id");
        o.curbsideInstructions = mode.equals("curbside") ? s(j, "curbside_instructions") : null;
        // The cart and its discounts are emptied after the order is built, but the check-in stays.
        clearCart(u);
        return Res.json(201, obj("order", o));
    }

    /** The user's orders, newest first; open ones are those not closed. */
    private Res orders(Req r, boolean open) {
        // Walking the list from its end gives newest first; rejected and payment_failed orders
        // still count as open since only closed is left out.
        User u = user(r);
        List<Order> list = new ArrayList<>();
        for (int i = st.orders.size() - 1; i >= 0; i--) {
            Order o = st.orders.get(i);
            if (o.user == u && !(open && o.state.equals("closed"))) list.add(o);
        }
        return Res.json(200, obj("orders", list));
    }

    /**
     * A null user (venue side) matches any user's order; otherwise another user's order answers
     * 404.
     */
    private Order order(Req r, User u) {
        for (Order o : st.orders) if (String.valueOf(o.id).equals(r.groups[0]) && (u == null || o.user == u)) return o;
        throw new Halt(404, "Not found");
    }

    /** Venue side: moves an order to a new state; closing it adds reward points to an enrolled user. */
    private Res orderState(Req r) {
        // Points are added only on a move into closed from another state, so closing twice adds
        // once, while closed, then pending, then closed again adds twice; both counters grow by
        // points_per_order.
        Order o = order(r, null);
        JsonObject j = r.json();
        String state = s(j, "state");
        if (!STATES.contains(state)) return Res.field("state", "is not one of " + STATES);
        int[] points = o.user == null ? null : o.user.rewardPoints.get(s(o.venue, "merchant_id"));
        int earned = st.seed.getAsJsonObject("reward_program").get("points_per_order").getAsInt();
        if (state.equals("closed") && !o.state.equals("closed") && points != null) {
            points[0] += earned;
            points[1] += earned;
        }
        o.state = state;
        // A rejection reason is kept only for rejected or payment_failed and is cleared by any
        // other state.
        o.rejectionReason = state.equals("rejected") || state.equals("payment_failed") ? s(j, "rejection_reason") : null;
        return Res.json(200, obj("order", o));
    }

    // ---- addresses

    JsonObject address(User u, String id) {
        // Ids are compared as text; null when the user has no such address.
        for (JsonObject a : u.addresses) if (s(a, "id").equals(id)) return a;
        return null;
    }

    private Res newAddress(Req r) {
        User u = user(r);
        // The copy keeps the stored address apart from the request object.
        JsonObject a = r.json("user_address").deepCopy();
        if (blank(s(a, "address_line1"))) return Res.field("address_line1", "can't be blank");
        // Only the presence of latitude and longitude is checked, not their values.
        if (s(a, "latitude") == null || s(a, "longitude") == null) return Res.field("address", "has no location");
        String vid = s(a, "check_delivery_for_venue_id");
        // An unknown venue id halts with 404; the check key is then removed so it is not stored
        // with the address.
        if (!blank(vid) && !Store.delivers(venue(vid), a)) return Res.field("address", "is out of the delivery range");
        a.remove("check_delivery_for_venue_id");
        a.addProperty("id", st.next());
        u.addresses.add(a);
        return Res.json(201, obj("user_address", a));
    }

    /** The user's addresses, each with the venue's delivery fee ("0" without venue_id). */
    private Res addresses(Req r) {
        // Each address is copied so the fee is added to the answer but never stored; an unknown
        // venue_id answers 404, and the answer is a bare array.
        User u = user(r);
        String vid = r.query.get("venue_id");
        String fee = blank(vid) ? "0" : s(venue(vid), "delivery_fee");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : u.addresses) {
            JsonObject copy = a.deepCopy();
            copy.addProperty("delivery_fee", fee);
            list.add(copy);
        }
        return Res.json(200, list);
    }

    // ---- the place directory (seed "places")

    /** Places whose street, city, state and zip hold every word of "address", or within 0.1 mi of "latlng", nearest first. */
    private Res places(Req r) {
        // With "address" given, a place matches when every typed word is among its words, in any
        // order and case, and seed order is kept; without it, places within 0.1 mi of "latlng"
        // match, nearest first.
        String typed = r.query.get("address");
        // latlng is parsed even when address is given, so the "0,0" default keeps a missing latlng
        // from failing.
        String[] at = r.query.getOrDefault("latlng", "0,0").split(",");
        double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : st.seed.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            String text = String.join(" ", s(p, "address_line1"), s(p, "address_city"), s(p, "address_state"), s(p, "address_zip"));
            if (typed != null ? words(text).containsAll(words(typed)) : Store.miles(lat, lon, p) < 0.1) found.add(p);
        }
        if (typed == null) found.sort(Comparator.comparingDouble(p -> Store.miles(lat, lon, p)));
        return Res.json(200, obj("places", found));
    }

    private static List<String> words(String text) {
        // Lowercases, turns each run of non-letters and non-digits into one space and splits, so
        // "5th Ave., NY" gives [5th, ave, ny]; empty or punctuation-only text gives the single
        // word "".
        return Arrays.asList(text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{Alnum}]+", " ").trim().split(" "));
    }
}
