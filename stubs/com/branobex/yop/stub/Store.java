// Part of the stand-in backend (see StubServer): the in-memory data every route reads and writes.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Store {

    public final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    public final Map<Integer, String> passwords = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new LinkedHashMap<>();
    public final List<JSONObject> categories = new ArrayList<>();
    public final List<JSONObject> installations = new ArrayList<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    /** Per user: unread_activity, unread_conversations_seller, unread_conversations_buyer. */
    public final Map<Integer, JSONObject> statistics = new LinkedHashMap<>();
    /** Per user: notification settings, {key: {email, push}}. */
    public final Map<Integer, JSONObject> settings = new LinkedHashMap<>();
    /** Listings by id, as the item API returns them (with "user" the seller's id in "user_id"). */
    public final Map<Integer, JSONObject> items = new LinkedHashMap<>();
    /** Offers and deals by id. */
    public final Map<Integer, JSONObject> bids = new LinkedHashMap<>();
    /** Conversations by id, and their messages in order. */
    public final Map<Integer, JSONObject> conversations = new LinkedHashMap<>();
    public final Map<Integer, List<JSONObject>> messages = new LinkedHashMap<>();
    /** Per user: liked items, followed users, blocked users. */
    public final Map<Integer, java.util.Set<Integer>> favorites = new LinkedHashMap<>();
    public final Map<Integer, java.util.Set<Integer>> follows = new LinkedHashMap<>();
    public final Map<Integer, java.util.Set<Integer>> blocked = new LinkedHashMap<>();
    /** Ratings given after deals: {rating_id, bid_id, user_id (the giver), rated_id, role (the rated user's: SELLER or BUYER), rating (1/0/-1), comment, date, resolution} (see ProfileRoutes). */
    public final List<JSONObject> ratings = new ArrayList<>();
    /** Per seller: the leads buyers sent on classified listings ({item_id, buyer_id, price, date}). */
    public final Map<Integer, List<JSONObject>> leads = new LinkedHashMap<>();
    /** Per user: the phone contacts uploaded for find-friends; reports sent on users. */
    public final Map<Integer, List<JSONObject>> contacts = new LinkedHashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    /** Per user: the activity feed, newest last. */
    public final Map<Integer, List<JSONObject>> activity = new LinkedHashMap<>();
    /** Per user: saved cards (wallet), shipping addresses, bank accounts, coupons. */
    public final Map<Integer, List<JSONObject>> wallets = new LinkedHashMap<>();
    public final Map<Integer, List<JSONObject>> addresses = new LinkedHashMap<>();
    public final Map<Integer, List<JSONObject>> banks = new LinkedHashMap<>();
    public final Map<Integer, List<JSONObject>> coupons = new LinkedHashMap<>();
    /** Payments by id; a payment is declined unless a test's own call has set paymentsApproved. */
    public final Map<Integer, JSONObject> payments = new LinkedHashMap<>();
    public boolean paymentsApproved = false;
    /** Payments area: per user money {withdrawable, escrow, disputed} and withdrawals; card tokens issued by the
     * tokenizer; promo codes {code: {amount, title, used_by[]}}; shipping budgets by id. */
    public final Map<Integer, JSONObject> money = new LinkedHashMap<>();
    public final List<JSONObject> withdrawals = new ArrayList<>();
    public final Map<String, JSONObject> cardTokens = new LinkedHashMap<>();
    public final Map<String, JSONObject> promoCodes = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> shippingBudgets = new LinkedHashMap<>();
    /** Known postal codes (CEP, 8 digits): {cep, city, state, street_name, neighbourhood, lat, lon}. */
    public final Map<String, JSONObject> zipCodes = new LinkedHashMap<>();
    /** Browse: the home carousel's promotions ({id, name, description, image, link, type, require_authentication,
     * item_ids[]}), and the collections' item ids by collection key. */
    public final List<JSONObject> promotions = new ArrayList<>();
    public final Map<String, List<Integer>> collections = new LinkedHashMap<>();
    /** Places (states, cities, districts): {id, name, parent_id, lat, lon}; parent 1 is the country. */
    public final List<JSONObject> places = new ArrayList<>();
    /** Account area: what Facebook/Google answer for an access token ({provider, id, email, name, photo}); the
     * interests posted (by user id, or "inst:<instance id>" before sign-in); password reset requests ({email});
     * phone codes sent by SMS, by auth_code ({user, phone, code}). */
    public final Map<String, JSONObject> socialIdentities = new LinkedHashMap<>();
    public final Map<String, JSONArray> interests = new LinkedHashMap<>();
    public final List<JSONObject> passwordResets = new ArrayList<>();
    public final Map<String, JSONObject> phoneCodes = new LinkedHashMap<>();
    public final JSONObject config = new JSONObject();
    public final JSONArray currentLocation = new JSONArray();
    public final JSONObject versions = new JSONObject();
    private int nextId = 1000;

    public Store() {
        try {
            config.put("default_currency", "BRL").put("has_secure_payment", true)
                    .put("secure_payment_minimum_amount", 10.0).put("default_currency_symbol", "R$")
                    .put("default_locale", "pt-BR");
            currentLocation.put(new JSONObject().put("id", 1).put("name", "brasil"));
            versions.put("android-recommended-version", 590).put("android-last-supported-version", 100);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int newId() {
        return ++nextId;
    }

    /** Creates an account and returns its id. */
    public synchronized int addUser(String username, String email, String password) throws JSONException {
        int id = newId();
        users.put(id, new JSONObject().put("id", id).put("username", username).put("email", email)
                .put("name", username).put("photo", "").put("location", "").put("followers", 0)
                .put("following", 0).put("phone_verified", false).put("created", ProfileRoutes.now()).put("referral_code", "YOP" + id)
                .put("yop_cash_balance", new JSONObject().put("amount", 0).put("pretty", "R$ 0,00")));
        passwords.put(id, password);
        statistics.put(id, new JSONObject().put("unread_activity", 0)
                .put("unread_conversations_seller", 0).put("unread_conversations_buyer", 0));
        return id;
    }

    /** Issues a new session token for the user. */
    public synchronized String issueToken(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    public synchronized JSONObject addCategory(String name) throws JSONException {
        JSONObject c = new JSONObject().put("id", newId()).put("name", name)
                .put("image", "https://img.market.example/category/" + name.toLowerCase() + ".png");
        categories.add(c);
        return c;
    }

    /** The list kept per user in one of the per-user maps, made on first use. */
    public synchronized <T> java.util.Set<T> setOf(Map<Integer, java.util.Set<T>> perUser, int userId) {
        return perUser.computeIfAbsent(userId, k -> new java.util.LinkedHashSet<>());
    }

    public synchronized List<JSONObject> listOf(Map<Integer, List<JSONObject>> perUser, int userId) {
        return perUser.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    /** A user's notification settings; a new account has every notice on, by e-mail and push. */
    public synchronized JSONObject settingsOf(int userId) throws JSONException {
        JSONObject stored = settings.get(userId);
        if (stored == null) {
            stored = new JSONObject();
            for (String key : new String[]{"new_offer", "new_comment", "new_comment_subscribed", "new_chat", "new_follower", "item_listed", "offer_status_changed", "new_feedback"}) {
                stored.put(key, new JSONObject().put("email", true).put("push", true));
            }
            settings.put(userId, stored);
        }
        return stored;
    }

    /** A sum of money as the app shows it, in the pt-BR form (R$ 1.500,00): the one money formatter of the stand-in. */
    public static String pretty(double amount) {
        return String.format(Locale.forLanguageTag("pt-BR"), "R$ %,.2f", amount);
    }

    /** The signed-in user of a call, or null. */
    public Integer userOf(StubServer.Call call) {
        String auth = call.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return tokens.get(auth.substring(7));
    }
}
