// Stand-in for the card and money servers: Stripe's token endpoint, the payment service, the card vault, membership and rewards.
package stubserver;

import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.Halt;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;
import stubserver.StubServer.Route;
import stubserver.Store.Card;
import stubserver.Store.User;

import static stubserver.Api.blank;
import static stubserver.Api.number;
import static stubserver.Store.s;
import static stubserver.StubServer.obj;

/**
 * Cards and money: Stripe's token endpoint, the app's Stripe-token card, the payment
 * service (cards, CVV per venue tree), the card vault, the membership check and rewards.
 */
final class Payments {

    private static final List<String> CODES = Arrays.asList("visa", "amex", "mastercard", "discover", "jcb", "diners", "unknown");
    private static final List<String> STRIPE_NAMES = Arrays.asList("Visa", "American Express", "MasterCard", "Discover",
            "JCB", "Diners Club", "Unknown");

    private final Store st;
    private final Api api;

    private Payments(Store st) {
        this.st = st;
        this.api = new Api(st);
    }

    static List<Route> routes(Store st) {
        Payments p = new Payments(st);
        return new ArrayList<>(Arrays.asList(
                new Route("POST /v1/tokens", p::stripeToken),
                new Route("PUT /users/v1/credit-card", p::putCard),
                new Route("GET /users/v1/credit-card", r -> {
                    JsonObject card = p.api.user(r).creditCard;
                    if (card == null) return Res.error(404, "No credit card");
                    return Res.json(200, obj("credit_card", card, "credit_card_tokens", Collections.singletonList(card)));
                }),
                new Route("DELETE /users/v1/credit-card", r -> {
                    p.api.user(r).creditCard = null;
                    return Res.ok();
                }),
                new Route("GET /v1/config", r -> ok(200, obj("spreedly_environment_key", s(st.seed, "spreedly_environment_key")))),
                new Route("GET /v1/cards", r -> ok(200, p.cards(p.api.user(r)))),
                new Route("POST /v1/cards", p::addCard),
                new Route("DELETE /v1/cards/([\\w-]+)", r -> {
                    User u = p.api.user(r);
                    u.cards.remove(p.card(u, r));
                    return ok(200, p.cards(u));
                }),
                new Route("GET /v1/cards/([\\w-]+)/cvv", r -> {
                    Card c = p.card(p.api.user(r), r);
                    return c.trees.contains(String.valueOf(r.query.get("tree"))) ? ok(200, p.cards(c)) : fail(404, "CVV required");
                }),
                new Route("PUT /v1/cards/([\\w-]+)/cvv", p::updateCvv),
                new Route("POST /v1/payment_methods.json", p::vault),
                new Route("GET /v1/members", p::member),
                new Route("GET /users/v1/rewards", r -> Res.json(200, st.rewardsJson(p.program(r)))),
                new Route("POST /users/v1/rewards/enrollment", r -> {
                    User u = p.program(r);
                    String merchant = s(st.seed.getAsJsonObject("reward_program"), "merchant_id");
                    if (!u.rewardPoints.containsKey(merchant)) u.rewardPoints.put(merchant, new int[2]);
                    return Res.json(200, st.rewardsJson(u));
                }),
                new Route("POST /users/v1/rewards/redemption", p::redeem),
                new Route("DELETE /users/v1/rewards/redemption", r -> {
                    p.api.user(r).reward = null;
                    return Res.json(200, obj("reward", null));
                })));
    }

    /** Payment-service envelope: {"status":"success","code":...,"data":...}. */
    private static Res ok(int code, JsonObject data) {
        return Res.json(code, obj("status", "success", "code", code, "data", data));
    }

    private static Res fail(int code, String message) {
        return Res.json(code, obj("status", "error", "code", code, "message", message));
    }

    // ---- card numbers

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return number.matches("\\d{12,19}") && sum % 10 == 0;
    }

    /** Brand code from the number's prefix, spelt as the app's icon maps spell them. */
    static String brand(String n) {
        int two = Integer.parseInt(n.substring(0, 2)), four = Integer.parseInt(n.substring(0, 4));
        return n.startsWith("4") ? "visa" : two == 34 || two == 37 ? "amex"
                : two >= 51 && two <= 55 || four >= 2221 && four <= 2720 ? "mastercard"
                : four == 6011 || two == 65 || four >= 6440 && four <= 6499 ? "discover"
                : four >= 3528 && four <= 3589 ? "jcb" : two == 36 || two == 38 || four >= 3000 && four <= 3059 ? "diners" : "unknown";
    }

    /** What is wrong with a card, as a Stripe error code and message; null when nothing is. */
    private static String[] problem(String number, String month, String year, String cvc, boolean cvcRequired) {
        YearMonth now = YearMonth.now();
        int m = number(String.valueOf(month)), y = year(year);
        if (!luhn(number)) return new String[] {"incorrect_number", "Your card number is incorrect."};
        if (m < 1 || m > 12) return new String[] {"invalid_expiry_month", "Your card's expiration month is invalid."};
        if (y < now.getYear()) return new String[] {"invalid_expiry_year", "Your card's expiration year is invalid."};
        if (YearMonth.of(y, m).isBefore(now)) return new String[] {"expired_card", "Your card has expired."};
        if ((cvc != null || cvcRequired) && !String.valueOf(cvc).matches(brand(number).equals("amex") ? "\\d{4}" : "\\d{3}")) {
            return new String[] {"invalid_cvc", "Your card's security code is invalid."};
        }
        return null;
    }

    private static int year(String x) {
        int y = number(String.valueOf(x));
        return y >= 0 && y < 100 ? y + 2000 : y;
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- Stripe

    /** POST /v1/tokens (form-encoded card[...]) with the publishable key: a Stripe token object. */
    private Res stripeToken(Req r) throws Exception {
        // Only a Bearer header is read here, so real Stripe's other way of sending the key, as the
        // username of HTTP Basic auth, gets a 401 from this stub.
        String key = String.valueOf(r.authorization).replaceFirst("^Bearer\\s+", "");
        if (!key.equals(s(st.seed, "stripe_publishable_key"))) {
            return Res.json(401, obj("error", obj("type", "invalid_request_error", "message", "Invalid API Key provided: " + key)));
        }
        Map<String, String> f = Req.form(r.rawBody);
        String number = String.valueOf(f.get("card[number]")).replaceAll("[\\s-]", ""), cvc = f.get("card[cvc]");
        String[] bad = problem(number, f.get("card[exp_month]"), f.get("card[exp_year]"), cvc, false);
        if (bad != null) {
            return Res.json(402, obj("error", obj("type", "card_error", "code", bad[0], "message", bad[1],
                    "param", bad[0].contains("expiry") ? bad[0].substring(8) : bad[0].contains("cvc") ? "cvc" : "number")));
        }
        String id = id().substring(0, 24);
        // Real Stripe fills in country and funding from the card's issuer, but this stub always
        // gives "US" and "credit", whatever the number.
        JsonObject card = obj("id", "card_" + id, "object", "card", "address_zip", f.get("card[address_zip]"),
                "brand", STRIPE_NAMES.get(CODES.indexOf(brand(number))), "country", "US", "cvc_check", cvc == null ? null : "unchecked",
                "exp_month", number(f.get("card[exp_month]")), "exp_year", year(f.get("card[exp_year]")), "funding", "credit",
                "last4", number.substring(number.length() - 4), "name", f.get("card[name]"));
        JsonObject token = obj("id", "tok_" + id, "object", "token", "card", card, "client_ip", "127.0.0.1",
                "created", System.currentTimeMillis() / 1000, "livemode", false, "type", "card", "used", false);
        st.stripeTokens.put("tok_" + id, token);
        return Res.json(200, token);
    }

    /** The user's one Stripe-token card, from an unused token the stub's Stripe issued or a known Square nonce. */
    private Res putCard(Req r) {
        User u = api.user(r);
        String token = String.valueOf(s(r.json("credit_card_form"), "token"));
        JsonObject issued = st.stripeTokens.get(token);
        JsonObject nonce = st.seed.getAsJsonObject("square_nonces").getAsJsonObject(token);
        if (issued == null && nonce == null || !st.used.add(token)) return Res.field("token", "is invalid");
        JsonObject c = issued == null ? null : issued.getAsJsonObject("card");
        String name = s(c, "name") == null ? u.firstName + " " + u.lastName : s(c, "name");
        u.creditCard = obj("id", "cc_" + st.next(), "token", token, "name", name,
                "last4", s(c == null ? nonce : c, "last4"),
                "type", c == null ? s(nonce, "brand") : CODES.get(STRIPE_NAMES.indexOf(s(c, "brand"))));
        return Res.json(200, obj("credit_card", u.creditCard));
    }

    // ---- payment service and vault

    private JsonObject cards(User u) {
        return obj("cards", u.cards);
    }

    private JsonObject cards(Card c) {
        return obj("cards", Collections.singletonList(c));
    }

    private Card card(User u, Req r) {
        for (Card c : u.cards) if (c.uuid.equals(r.groups[0])) return c;
        throw new Halt(fail(404, "Card not found"));
    }

    /** Adds a card from an unused vault token. */
    private Res addCard(Req r) {
        User u = api.user(r);
        JsonObject j = r.json("card");
        JsonObject v = st.vault.get(String.valueOf(s(j, "token")));
        if (v == null || !st.used.add(s(j, "token"))) return fail(422, "Card token is invalid");
        Card c = new Card();
        c.uuid = UUID.randomUUID().toString();
        c.token = s(j, "token");
        c.displayName = blank(s(j, "display_name")) ? s(v, "full_name") : s(j, "display_name");
        c.lastFour = s(v, "last_four_digits");
        c.cardType = s(v, "card_type");
        u.cards.add(c);
        return ok(201, obj("card", c));
    }

    /** Confirms the card for a venue tree when the CVV matches the one given to the vault. */
    private Res updateCvv(Req r) {
        Card c = card(api.user(r), r);
        String tree = r.query.get("tree");
        if (blank(tree)) return fail(422, "tree is required");
        if (!String.valueOf(s(st.vault.get(c.token), "cvv")).equals(s(r.json("card"), "cvv"))) return fail(422, "CVV does not match");
        c.trees.add(tree);
        return ok(200, cards(c));
    }

    /** Card vault: tokenizes a card for the environment key the payment service hands out. */
    private Res vault(Req r) {
        if (!String.valueOf(r.query.get("environment_key")).equals(s(st.seed, "spreedly_environment_key"))) {
            return Res.json(401, obj("errors", Collections.singletonList(obj("key", "errors.environment_key_parameter_invalid",
                    "message", "Unable to authenticate using the given environment_key."))));
        }
        JsonObject c = r.json("payment_method");
        c = c.has("credit_card") ? c.getAsJsonObject("credit_card") : c;
        String number = String.valueOf(s(c, "number")).replaceAll("[\\s-]", "");
        String[] bad = problem(number, s(c, "month"), s(c, "year"), s(c, "verification_value"), true);
        if (bad != null) return Res.json(422, obj("transaction", obj("succeeded", false, "message", bad[1])));
        String name = (String.valueOf(s(c, "first_name")).trim() + " " + String.valueOf(s(c, "last_name")).trim()).trim();
        JsonObject method = obj("token", "vt_" + id(), "storage_state", "cached", "full_name", name,
                "month", number(s(c, "month")), "year", year(s(c, "year")), "card_type", brand(number),
                "last_four_digits", number.substring(number.length() - 4), "email", s(c, "email"));
        JsonObject stored = method.deepCopy();
        stored.addProperty("cvv", s(c, "verification_value"));
        st.vault.put(s(method, "token"), stored);
        return Res.json(201, obj("transaction", obj("succeeded", true, "token", id(), "payment_method", method)));
    }

    // ---- membership and rewards

    private Res member(Req r) {
        String number = r.query.get("member_number"), other = r.query.get("other_id");
        String found = st.membership(number, other);
        return Res.json(200, obj("RESPONSE DATA", obj("appname", "stub",
                "membernumber", found != null ? found : blank(number) ? other : number,
                "member", String.valueOf(found != null), "message", found == null ? "Member not found" : "Member found")));
    }

    /** The signed-in user, when merchant_id names the reward program's merchant (or is "-1" or absent). */
    private User program(Req r) {
        User u = api.user(r);
        String merchant = r.query.get("merchant_id");
        if (!blank(merchant) && !merchant.equals("-1") && !merchant.equals(s(st.seed.getAsJsonObject("reward_program"), "merchant_id"))) {
            throw new Halt(404, "No reward program for this merchant");
        }
        return u;
    }

    /** Applies the program's reward to the cart of an enrolled user with enough points, checked in at its merchant. */
    private Res redeem(Req r) {
        User u = api.user(r);
        JsonObject program = st.seed.getAsJsonObject("reward_program");
        JsonObject venue = st.venueById.get(String.valueOf(u.checkin));
        int[] points = u.rewardPoints.get(s(program, "merchant_id"));
        JsonObject reward = program.getAsJsonArray("rewards").get(0).getAsJsonObject();
        String error = venue == null || !s(program, "merchant_id").equals(s(venue, "merchant_id")) ? "Check in at a venue of this program first"
                : points == null ? "Not enrolled in the reward program" : u.reward != null ? "A reward is already applied"
                : points[0] < reward.get("points_required").getAsInt() ? "Not enough points" : null;
        if (error != null) return Res.error(422, error);
        u.reward = Store.rewardJson(reward, points[0]);
        return Res.json(200, obj("reward", u.reward));
    }
}
