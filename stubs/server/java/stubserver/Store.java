// Stand-in for the servers' databases: the state behind Api and Payments, in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static stubserver.StubServer.GSON;
import static stubserver.StubServer.obj;

/**
 * The stub back end's state, in memory: venues and menus, users with their check-in, cart, cards, addresses and
 * reward points, orders, and the tokens the stub's Stripe and vault issued. Loaded from seed.json and reloaded by
 * {@link #reset()}; prices, taxes, discounts and order totals are computed here. Field names map to JSON keys in
 * snake case.
 */
final class Store {

    /** One cart line. */
    static final class Line {
        int id, count;
        JsonObject item;
        final List<JsonObject> addons = new ArrayList<>(); // {"id", "menu_addon":{id,name,price}}
    }

    /** A card stored by the payment service; its CVV is the one the vault holds for its token. */
    static final class Card {
        String uuid, token, displayName, lastFour, cardType;
        transient Set<String> trees = new HashSet<>(); // venue trees the CVV was confirmed for
    }

    static final class User {
        int id;
        String email, password, firstName, lastName, phone, bnMemberNumber;
        Map<String, int[]> rewardPoints = new HashMap<>(); // enrolled merchant -> {current, lifetime}
        JsonObject creditCard; // the Stripe-token card
        List<Card> cards = new ArrayList<>();
        List<JsonObject> addresses = new ArrayList<>();
        transient String fbImage, checkin, promo;
        transient byte[] avatar;
        transient long memberDiscount;
        transient JsonObject reward;
        transient List<Line> cart = new ArrayList<>();
        transient List<String> devices = new ArrayList<>(); // registered push device tokens
    }

    static final class Order {
        int id, subtotal, discountAmount, tax, tip, deliveryFee, total;
        String state = "pending_approval", createdAt, pickupCode, rejectionReason, promotionCode, fulfillmentMode,
                deliveryAddressId, curbsideInstructions;
        JsonObject venue;
        JsonArray items = new JsonArray();
        transient User user;
    }

    /** Subtotals and taxes per line, and promo + membership + reward discounts spread over the lines. */
    static final class Totals {
        int[] sub, tax, disc;
        int subtotal, taxTotal, discount, promo, member, reward;
    }

    final Path seedFile;
    JsonObject seed;
    final List<JsonObject> venues = new ArrayList<>();
    final Map<String, JsonObject> venueById = new HashMap<>(), categories = new HashMap<>(), items = new HashMap<>(),
            groups = new HashMap<>(), addons = new HashMap<>(), stripeTokens = new HashMap<>(), vault = new HashMap<>();
    final Map<String, String> owner = new HashMap<>(); // "item:11", "category:4", "group:1" -> venue id; "addon:101" -> group id
    final Set<String> used = new HashSet<>(); // single-use card tokens and nonces already taken
    final List<User> users = new ArrayList<>();
    final Map<String, User> tokens = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, Integer> faults = new java.util.concurrent.ConcurrentHashMap<>(); // path -> status answered with {} (POST /stub/fault)
    int serial;

    Store(Path seedFile) throws IOException {
        this.seedFile = seedFile;
        reset();
    }

    int next() {
        return ++serial;
    }

    /** Drops all state and loads the seed again. */
    void reset() throws IOException {
        seed = new JsonParser().parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map<?, ?> m : new Map<?, ?>[] {venueById, categories, items, groups, addons, stripeTokens, vault, owner, tokens}) m.clear();
        venues.clear(); used.clear(); users.clear(); orders.clear(); faults.clear();
        serial = 1000;
        for (JsonElement e : seed.getAsJsonArray("venues")) {
            JsonObject v = e.getAsJsonObject(), menu = v.getAsJsonObject("menu");
            venues.add(v);
            venueById.put(s(v, "id"), v);
            index(menu.getAsJsonArray("categories"), s(v, "id"));
            for (JsonElement i : menu.getAsJsonArray("items")) put(items, "item", i.getAsJsonObject(), s(v, "id"));
            for (JsonElement g : menu.getAsJsonArray("addon_groups")) {
                put(groups, "group", g.getAsJsonObject(), s(v, "id"));
                for (JsonElement a : g.getAsJsonObject().getAsJsonArray("addons")) put(addons, "addon", a.getAsJsonObject(), s(g.getAsJsonObject(), "id"));
            }
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("vault").entrySet()) vault.put(e.getKey(), e.getValue().getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = GSON.fromJson(e, User.class);
            for (JsonObject a : u.addresses) a.addProperty("id", next());
            for (Card c : u.cards) used.add(c.token);
            users.add(u);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject j = e.getAsJsonObject();
            User shadow = new User(); // prices the seeded lines like a cart
            shadow.checkin = s(j, "venue_id");
            for (JsonElement li : j.getAsJsonArray("items")) {
                Line line = new Line();
                line.id = next();
                line.count = li.getAsJsonObject().get("count").getAsInt();
                line.item = items.get(s(li.getAsJsonObject(), "menu_item_id"));
                for (JsonElement a : li.getAsJsonObject().getAsJsonArray("addon_ids")) line.addons.add(addonLine(addons.get(a.getAsString())));
                shadow.cart.add(line);
            }
            Order o = order(shadow, j.get("tip").getAsInt(), 0, s(j, "fulfillment_mode"));
            o.user = userByEmail(s(j, "user"));
            o.state = s(j, "state");
            o.createdAt = s(j, "created_at");
        }
    }

    private void index(JsonArray cats, String vid) {
        for (JsonElement c : cats) {
            put(categories, "category", c.getAsJsonObject(), vid);
            if (c.getAsJsonObject().has("subcategories")) index(c.getAsJsonObject().getAsJsonArray("subcategories"), vid);
        }
    }

    private void put(Map<String, JsonObject> map, String kind, JsonObject o, String parent) {
        map.put(s(o, "id"), o);
        owner.put(kind + ":" + s(o, "id"), parent);
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    User userByEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** The item's price now: its happy-hour price while its venue has happy hour. */
    int price(JsonObject item) {
        JsonObject venue = venueById.get(owner.get("item:" + s(item, "id")));
        return item.get(venue.get("happy_hour").getAsBoolean() ? "happy_hour_price" : "price").getAsInt();
    }

    JsonObject addonLine(JsonObject addon) {
        return obj("id", next(), "menu_addon", obj("id", s(addon, "id"), "name", s(addon, "name"), "price", addon.get("price").getAsInt()));
    }

    int unit(Line l) {
        int unit = price(l.item);
        for (JsonObject a : l.addons) unit += a.getAsJsonObject("menu_addon").get("price").getAsInt();
        return unit;
    }

    JsonObject promoCode(String code) {
        for (JsonElement e : seed.getAsJsonArray("promotion_codes")) {
            if (code != null && s(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    Totals totals(User u) {
        Totals t = new Totals();
        int n = u.cart.size();
        t.sub = new int[n]; t.tax = new int[n]; t.disc = new int[n];
        double rate = Double.parseDouble(s(venueById.get(u.checkin), "tax_rate"));
        for (int i = 0; i < n; i++) {
            t.sub[i] = unit(u.cart.get(i)) * u.cart.get(i).count;
            t.tax[i] = (int) Math.round(t.sub[i] * rate);
            t.subtotal += t.sub[i];
            t.taxTotal += t.tax[i];
        }
        JsonObject code = promoCode(u.promo); // a percentage or a fixed amount
        t.promo = code == null ? 0 : (int) Math.min(t.subtotal, code.has("percent")
                ? Math.round(t.subtotal * code.get("percent").getAsDouble() / 100) : code.get("amount").getAsInt());
        t.member = u.bnMemberNumber == null ? 0 : (int) Math.min(u.memberDiscount, t.subtotal - t.promo);
        t.reward = u.reward == null ? 0 : Math.min(u.reward.get("amount").getAsInt(), t.subtotal - t.promo - t.member);
        t.discount = t.promo + t.member + t.reward;
        int left = t.discount;
        for (int i = 0; i < n; i++) left -= t.disc[i] = t.subtotal == 0 ? 0 : (int) ((long) t.discount * t.sub[i] / t.subtotal);
        for (int i = 0; left > 0; i = (i + 1) % n) {
            if (t.disc[i] < t.sub[i]) { t.disc[i]++; left--; }
        }
        return t;
    }

    JsonObject cartJson(User u) {
        Totals t = u.cart.isEmpty() ? null : totals(u);
        List<JsonObject> lines = new ArrayList<>();
        for (int i = 0; i < u.cart.size(); i++) {
            Line l = u.cart.get(i);
            lines.add(obj("id", l.id, "count", l.count, "unit_price", unit(l), "subtotal_amount", t.sub[i],
                    "tax_amount", t.tax[i], "discount_amount", t.disc[i], "menu_item", obj("id", s(l.item, "id"),
                            "name", s(l.item, "name"), "description", s(l.item, "description")), "addons", l.addons));
        }
        JsonObject out = obj("items", lines), code = promoCode(u.promo);
        if (code != null) {
            out.add("promotion_code", obj("code", s(code, "code"), "description", s(code, "description"),
                    "current_discount_amount", t == null ? 0 : t.promo));
        }
        return out;
    }

    /** Turns the user's cart at the checked-in venue into a new order; the caller empties the cart. */
    Order order(User u, int tip, int fee, String mode) {
        Totals t = totals(u);
        JsonObject v = venueById.get(u.checkin);
        Order o = new Order();
        o.id = orders.size() + 1;
        o.user = u; o.tip = tip; o.deliveryFee = fee; o.fulfillmentMode = mode;
        o.subtotal = t.subtotal; o.discountAmount = t.discount; o.tax = t.taxTotal;
        o.total = t.subtotal - t.discount + t.taxTotal + tip + fee;
        o.promotionCode = s(promoCode(u.promo), "code");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.createdAt = f.format(new Date());
        o.pickupCode = String.format("%04d", (o.id * 7919 + 4271) % 10000);
        o.venue = obj("id", s(v, "id"), "name", s(v, "name"), "merchant_id", s(v, "merchant_id"),
                "pickup_directions", s(v, "pickup_directions"), "cover_photo", v.get("cover_photo"));
        for (Line l : u.cart) {
            List<JsonObject> addonList = new ArrayList<>();
            for (JsonObject a : l.addons) addonList.add(obj("menu_addon", a.get("menu_addon")));
            o.items.add(obj("id", l.id, "count", l.count, "unit_price", unit(l),
                    "menu_item", obj("id", s(l.item, "id"), "name", s(l.item, "name")), "addons", addonList));
        }
        orders.add(o);
        return o;
    }

    /** A venue as the app reads it (without its menu), with distances (miles, km) from a given position. */
    JsonObject venueJson(JsonObject v, Double lat, Double lon) {
        JsonObject out = v.deepCopy();
        out.remove("menu");
        Double miles = lat == null ? null : Math.round(100 * miles(lat, lon, v)) / 100.0;
        out.add("distance", GSON.toJsonTree(miles));
        out.add("distance_km", GSON.toJsonTree(miles == null ? null : Math.round(160.9344 * miles) / 100.0));
        return out;
    }

    static double miles(double lat, double lon, JsonObject v) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(v.get("latitude").getAsDouble());
        double dLo = Math.toRadians(v.get("longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Whether a place is inside the venue's delivery radius (delivery_radius_unit "mi" or "km"). */
    static boolean delivers(JsonObject v, JsonObject at) {
        double d = miles(at.get("latitude").getAsDouble(), at.get("longitude").getAsDouble(), v);
        return d * ("km".equals(s(v, "delivery_radius_unit")) ? 1.609344 : 1) <= Double.parseDouble(s(v, "delivery_radius"));
    }

    private static String venueUrl(String vid) {
        return "https://api.orders.example/users/v1/venues/" + vid;
    }

    JsonObject categoryJson(JsonObject c) {
        String vid = owner.get("category:" + s(c, "id")), self = venueUrl(vid) + "/categories/" + s(c, "id");
        List<JsonObject> subs = new ArrayList<>();
        if (c.has("subcategories")) for (JsonElement e : c.getAsJsonArray("subcategories")) subs.add(categoryJson(e.getAsJsonObject()));
        return obj("id", s(c, "id"), "name", s(c, "name"), "urls", obj("self", self, "menu", venueUrl(vid) + "/menu", "items", self + "/items"),
                "list_view_photo", obj("original_url", s(c, "photo"), "large_url", s(c, "photo")), "subcategories", subs);
    }

    JsonObject itemJson(JsonObject i) {
        List<JsonObject> groupList = new ArrayList<>();
        for (JsonElement id : i.getAsJsonArray("addon_groups")) {
            JsonObject g = groups.get(id.getAsString());
            groupList.add(obj("id", s(g, "id"), "display_name", s(g, "display_name"), "min_selections", s(g, "min_selections"),
                    "max_selections", s(g, "max_selections"), "exclusivity", s(g, "exclusivity"), "urls", obj("addons",
                            venueUrl(owner.get("group:" + s(g, "id"))) + "/addon_groups/" + s(g, "id") + "/addons")));
        }
        return obj("id", s(i, "id"), "name", s(i, "name"), "description", s(i, "description"), "price", String.valueOf(price(i)),
                "standard_price", s(i, "price"), "happy_hour_price", s(i, "happy_hour_price"), "out_of_stock", s(i, "out_of_stock"),
                "images", i.has("cover") ? obj("cover", s(i, "cover")) : obj(), "addon_groups", groupList);
    }

    JsonObject addonJson(JsonObject a, String vid, String gid) {
        return obj("id", s(a, "id"), "name", s(a, "name"), "price", s(a, "price"), "out_of_stock", s(a, "out_of_stock"),
                "urls", obj("self", venueUrl(vid) + "/addon_groups/" + gid + "/addons/" + s(a, "id")));
    }

    JsonObject userJson(User u) {
        List<JsonObject> profiles = new ArrayList<>();
        if (u.fbImage != null) profiles.add(obj("provider", "facebook", "profile_image_url", u.fbImage));
        return obj("user", obj("id", u.id, "email", u.email, "first_name", u.firstName, "last_name", u.lastName,
                "phone", u.phone, "bn_member_number", u.bnMemberNumber, "avatar", obj("original_url", u.avatar == null
                        ? "/avatars/original/missing.png" : "https://api.tabservice.example/avatars/" + u.id + "/original.jpg"),
                "authentication_profiles", profiles, "gcm_devices", u.devices));
    }

    /** The membership number a number or a second identifier stands for, or null when the service knows neither. */
    String membership(String number, String other) {
        JsonObject m = seed.getAsJsonObject("memberships");
        if (number != null && !number.isEmpty()) return m.getAsJsonArray("member_numbers").toString().contains("\"" + number + "\"") ? number : null;
        return other == null ? null : s(m.getAsJsonObject("other_ids"), other);
    }

    /** The reward program, as one user sees it. */
    JsonObject rewardsJson(User u) {
        JsonObject p = seed.getAsJsonObject("reward_program");
        int[] pts = u.rewardPoints.get(s(p, "merchant_id"));
        int current = pts == null ? 0 : pts[0], required = 0;
        List<JsonObject> rewards = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("rewards")) {
            rewards.add(rewardJson(e.getAsJsonObject(), current));
            required = e.getAsJsonObject().get("points_required").getAsInt();
        }
        return obj("reward_program", obj("total_points", pts == null ? 0 : pts[1],
                "progress_percentage", required == 0 ? 0 : 100 * (current % required) / required, "current_points", current,
                "enrolled", pts != null, "rewards", u.reward == null ? new JsonArray() : GSON.toJsonTree(new JsonObject[] {u.reward}),
                "merchant_reward_program", obj("merchant_id", p.get("merchant_id").getAsInt(), "merchant_name", s(p, "merchant_name"),
                        "enabled", true, "point_name_singular", s(p, "point_name_singular"), "point_name_plural", s(p, "point_name_plural"),
                        "point_name_none", s(p, "point_name_none"), "rewards", rewards)));
    }

    static JsonObject rewardJson(JsonObject r, int current) {
        JsonObject out = r.deepCopy();
        out.addProperty("redeemable", current >= r.get("points_required").getAsInt());
        return out;
    }
}
