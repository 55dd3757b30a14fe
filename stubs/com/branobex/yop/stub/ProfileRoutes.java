// Part of the stand-in backend (see StubServer): profiles, follows, user lists, reviews, feedback.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ProfileRoutes {

    static final String[] SELLER_RESOLUTIONS = {"SELLER_ITEM_SENT", "SELLER_ITEM_NOT_SENT"};

    public static void register(final StubServer s) {
        final Store db = s.store;

        // Find friends: the users matching the signed-in user's uploaded contacts (by e-mail or phone).
        s.route("GET", "/user/me/recommended", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            List<JSONObject> results = new ArrayList<>();
            // Facebook friends first: the friend list Facebook gives for the token the user connected with.
            JSONObject person = db.socialIdentities.get(db.users.get(me).optString("facebook_token"));
            JSONArray friends = person == null ? new JSONArray() : person.optJSONArray("friends");
            for (Map.Entry<Integer, JSONObject> e : db.users.entrySet()) {
                String fbId = e.getValue().optString("facebook_id");
                boolean friend = !fbId.isEmpty() && friends != null && friends.toString().contains(JSONObject.quote(fbId));
                if (e.getKey().equals(me) || !friend && !inContacts(db.listOf(db.contacts, me), e.getValue())) continue;
                results.add(new JSONObject().put("source_type", friend ? "FACEBOOK" : "ADDRESS_BOOK").put("user", userView(db, e.getKey(), me)));
            }
            return new StubServer.Reply(200, page(results, c));
        });
        // Facebook link: the token is the one Facebook issued (db.socialIdentities); one Yop account per Facebook id.
        s.route("POST", "/social/facebook/connection", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            String token = new JSONObject(c.text()).optString("access_token");
            JSONObject person = db.socialIdentities.get(token);
            if (person == null) return error(401, "INVALID_SOCIAL_TOKEN");
            for (Map.Entry<Integer, JSONObject> e : db.users.entrySet()) {
                if (!e.getKey().equals(me) && person.optString("id").equals(e.getValue().optString("facebook_id"))) return error(409, "ALREADY_ASSOCIATED");
            }
            db.users.get(me).put("facebook_id", person.optString("id")).put("facebook_token", token).put("verified_fb", true);
            return new StubServer.Reply(200, userView(db, me, me));
        });
        s.route("DELETE", "/social/facebook/connection", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject user = db.users.get(me);
            user.remove("facebook_id");
            user.remove("facebook_token");
            user.put("verified_fb", false);
            return new StubServer.Reply(204, "");
        });
        s.route("POST", "/user/me/contacts", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            JSONArray contacts = new JSONObject(c.text()).getJSONArray("contacts");
            List<JSONObject> stored = db.listOf(db.contacts, me);
            stored.clear();
            for (int i = 0; i < contacts.length(); i++) stored.add(contacts.getJSONObject(i));
            return new StubServer.Reply(200, new JSONObject().put("contacts", stored.size()));
        });

        s.route("GET", "/user/(\\d+)/(followers|following)", c -> {
            int id = Integer.parseInt(c.param(1));
            if (!db.users.containsKey(id)) return error(404, "USER_NOT_FOUND");
            Integer viewer = db.userOf(c);
            List<Integer> ids = new ArrayList<>();
            if (c.param(2).equals("following")) {
                ids.addAll(db.setOf(db.follows, id));
            } else {
                for (Map.Entry<Integer, Set<Integer>> e : db.follows.entrySet()) {
                    if (e.getValue().contains(id)) ids.add(e.getKey());
                }
            }
            List<JSONObject> results = new ArrayList<>();
            for (int other : ids) {
                results.add(new JSONObject().put("source_type", JSONObject.NULL).put("user", userView(db, other, viewer)));
            }
            return new StubServer.Reply(200, page(results, c));
        });

        // Reviews received by a user, newest first, filtered by the role the user had in the deal.
        s.route("GET", "/user/(\\d+)/rating", c -> {
            int id = Integer.parseInt(c.param(1));
            if (!db.users.containsKey(id)) return error(404, "USER_NOT_FOUND");
            boolean seller = "true".equals(c.query.get("seller"));
            boolean buyer = "true".equals(c.query.get("buyer"));
            Integer viewer = db.userOf(c);
            List<JSONObject> results = new ArrayList<>();
            for (int i = db.ratings.size() - 1; i >= 0; i--) {
                JSONObject r = db.ratings.get(i);
                boolean asSeller = "SELLER".equals(r.getString("role"));
                if (r.getInt("rated_id") != id || (asSeller ? !seller : !buyer)) continue;
                results.add(new JSONObject().put("rating_id", r.getInt("rating_id")).put("date", r.getString("date"))
                        .put("comment", r.optString("comment")).put("role", r.getString("role"))
                        .put("rating", r.getInt("rating")).put("user", userView(db, r.getInt("user_id"), viewer)));
            }
            return new StubServer.Reply(200, page(results, c));
        });

        s.route("GET", "/user/(\\d+)", c -> {
            int id = Integer.parseInt(c.param(1));
            if (!db.users.containsKey(id)) return error(404, "USER_NOT_FOUND");
            return new StubServer.Reply(200, userView(db, id, db.userOf(c)));
        });

        // User search by username or name.
        s.route("GET", "/user/?", c -> {
            String q = c.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            Integer viewer = db.userOf(c);
            List<JSONObject> results = new ArrayList<>();
            for (Map.Entry<Integer, JSONObject> e : db.users.entrySet()) {
                JSONObject u = e.getValue();
                String names = (u.optString("username") + " " + u.optString("first_name") + " "
                        + u.optString("last_name")).toLowerCase(Locale.ROOT);
                if (q.isEmpty() || !names.contains(q)) continue;
                results.add(new JSONObject().put("source_type", JSONObject.NULL).put("user", userView(db, e.getKey(), viewer)));
            }
            return new StubServer.Reply(200, page(results, c));
        });

        s.route("POST", "/user/(\\d+)/follow", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            int id = Integer.parseInt(c.param(1));
            if (!db.users.containsKey(id)) return error(404, "USER_NOT_FOUND");
            if (id == me) return error(422, "CANNOT_FOLLOW_YOURSELF");
            follow(db, me, id, new JSONObject(c.text()).getBoolean("follow"));
            return new StubServer.Reply(200, new JSONObject().put("followers", userView(db, id, me).getInt("followers")));
        });
        // Follow several users at once: {"follow":[ids]}.
        s.route("POST", "/user/?", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            JSONArray ids = new JSONObject(c.text()).getJSONArray("follow");
            for (int i = 0; i < ids.length(); i++) {
                if (db.users.containsKey(ids.getInt(i)) && ids.getInt(i) != me) follow(db, me, ids.getInt(i), true);
            }
            return new StubServer.Reply(200, userView(db, me, me));
        });

        s.route("POST", "/user/(\\d+)/(block|unblock|report)", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            int id = Integer.parseInt(c.param(1));
            if (!db.users.containsKey(id)) return error(404, "USER_NOT_FOUND");
            if (id == me) return error(422, "CANNOT_" + c.param(2).toUpperCase(Locale.ROOT) + "_YOURSELF");
            switch (c.param(2)) {
                case "block":
                    db.setOf(db.blocked, me).add(id);
                    follow(db, me, id, false);
                    break;
                case "unblock":
                    db.setOf(db.blocked, me).remove(id);
                    break;
                default:
                    db.reports.add(new JSONObject().put("user_id", id).put("reporter_id", me).put("date", now()));
            }
            return new StubServer.Reply(200, "{}");
        });

        // Edit profile. Usernames: 1-20 characters, no "@", unique; e-mails unique.
        s.route("PUT", "/user/(\\d+)", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            if (me != Integer.parseInt(c.param(1))) return error(403, "FORBIDDEN");
            JSONObject body = new JSONObject(c.text());
            String username = body.optString("username", "").trim();
            String email = body.optString("email", "").trim();
            if (username.isEmpty() || username.contains("@") || username.length() > 20) return error(422, "INVALID_USERNAME");
            if (email.isEmpty() || !email.contains("@")) return error(422, "INVALID_EMAIL");
            for (Map.Entry<Integer, JSONObject> e : db.users.entrySet()) {
                if (e.getKey().equals(me)) continue;
                if (username.equalsIgnoreCase(e.getValue().optString("username"))) return error(409, "DUPLICATE_USERNAME");
                if (email.equalsIgnoreCase(e.getValue().optString("email"))) return error(409, "DUPLICATE_EMAIL");
            }
            JSONObject user = db.users.get(me);
            for (String key : new String[]{"username", "email", "first_name", "last_name", "mobile_phone", "coordinates",
                    "gender", "about", "profile_photo", "cover_image", "legal_person_type", "identification_number"}) {
                if (body.has(key)) user.put(key, body.get(key));
            }
            // The location shown is the name of the known place nearest the coordinates (within ~50 km).
            JSONObject at = body.optJSONObject("coordinates"), nearest = null;
            double best = 0.5;
            for (JSONObject p : at == null ? new ArrayList<JSONObject>() : db.places) {
                double d = Math.hypot(p.optDouble("lat") - at.optDouble("lat"), p.optDouble("lon") - at.optDouble("lon"));
                if (d < best) { best = d; nearest = p; }
            }
            if (nearest != null) user.put("location", nearest.optString("name"));
            return new StubServer.Reply(200, userView(db, me, me));
        });

        // The resolutions a party of a deal may give: the seller says whether the item was sent; the buyer
        // completes, or reports a failure once the item was shipped (a tracking number), or aborts before.
        s.route("GET", "/rating/?", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject bid = db.bids.get(Integer.parseInt(c.query.getOrDefault("bid_id", "-1")));
            if (bid == null) return error(404, "BID_NOT_FOUND");
            int[] parties = partiesOf(db, bid);
            if (me != parties[0] && me != parties[1]) return error(403, "FORBIDDEN");
            String tracking = bid.isNull("tracking_number") ? "" : bid.optString("tracking_number", "");
            JSONArray resolution = new JSONArray(me == parties[1] ? java.util.Arrays.asList(SELLER_RESOLUTIONS)
                    : java.util.Arrays.asList("BUYER_TRANSACTION_COMPLETED",
                    tracking.isEmpty() ? "BUYER_TRANSACTION_ABORTED" : "BUYER_TRANSACTION_FAILED"));
            return new StubServer.Reply(200, new JSONObject().put("resolution", resolution)
                    .put("additional_information", new JSONObject().put("trackingNumber",
                            tracking.isEmpty() ? JSONObject.NULL : tracking)));
        });

        // Leave feedback on a deal: stored as a rating of the other party (rated_id) by the caller (user_id); the
        // answer holds the ratings each side gave, under the giver's role.
        s.route("POST", "/rating/?", c -> {
            Integer me = db.userOf(c);
            if (me == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            int bidId = body.optInt("bidId", -1);
            JSONObject bid = db.bids.get(bidId);
            if (bid == null) return error(404, "BID_NOT_FOUND");
            int[] parties = partiesOf(db, bid);
            if (me != parties[0] && me != parties[1]) return error(403, "FORBIDDEN");
            boolean iAmSeller = me == parties[1];
            int rating = body.optInt("rating", 99);
            String resolution = body.optString("resolutionType", "");
            if (rating < -1 || rating > 1) return error(422, "INVALID_RATING");
            if (resolution.startsWith("SELLER_") != iAmSeller || !resolution.matches("(SELLER|BUYER)_[A-Z_]+")) {
                return error(422, "INVALID_RESOLUTION_TYPE");
            }
            if (ratingBy(db, bidId, me) != null) return error(409, "ALREADY_RATED");
            String date = now();
            JSONObject stored = new JSONObject().put("rating_id", db.newId()).put("bid_id", bidId)
                    .put("rated_id", iAmSeller ? parties[0] : parties[1]).put("user_id", me)
                    .put("role", iAmSeller ? "BUYER" : "SELLER").put("rating", rating)
                    .put("comment", body.optString("comment", "")).put("date", date)
                    .put("resolution", resolution)
                    .put("transaction_failure_cause", body.optString("transaction_failure_cause", ""));
            db.ratings.add(stored);
            ChatRoutes.addActivity(db, stored.getInt("rated_id"), "RATING_RECEIVED", new JSONObject()
                    .put("user", userView(db, me, stored.getInt("rated_id"))).put("item", db.items.get(bid.optInt("item_id"))));
            JSONObject answer = new JSONObject();
            for (int i = 0; i < 2; i++) {
                JSONObject r = ratingBy(db, bidId, parties[i]);
                if (r != null) answer.put(i == 0 ? "buyer" : "seller", new JSONObject().put("comment", r.getString("comment"))
                        .put("rating", r.getInt("rating")).put("user_id", parties[i]).put("date", r.getString("date")));
            }
            return new StubServer.Reply(201, answer);
        });
    }

    /**
     * A user as the API returns it to the viewer (null when signed out): the stored fields, the follow counts,
     * whether the viewer follows or has blocked the user, and the ratings received with the reputation (1-5).
     */
    public static JSONObject userView(Store db, int id, Integer viewer) throws JSONException {
        JSONObject stored = db.users.get(id);
        int followers = 0;
        for (Map.Entry<Integer, Set<Integer>> e : db.follows.entrySet()) {
            if (e.getValue().contains(id)) followers++;
        }
        stored.put("followers", followers).put("following", db.setOf(db.follows, id).size());
        int[] counts = new int[3];
        for (JSONObject r : db.ratings) {
            if (r.getInt("rated_id") == id) counts[1 - r.getInt("rating")]++;
        }
        int total = counts[0] + counts[1] + counts[2];
        stored.put("positive", counts[0]).put("neutral", counts[1]).put("negative", counts[2])
                .put("reputation", total == 0 ? 0 : Math.round(1 + 4f * (counts[0] + counts[1] / 2f) / total));
        JSONObject view = new JSONObject(stored.toString());
        view.put("is_following", viewer != null && db.setOf(db.follows, viewer).contains(id));
        view.put("blocked", viewer != null && db.setOf(db.blocked, viewer).contains(id));
        if (viewer != null && viewer == id) view.put("has_credit_cards", !db.listOf(db.wallets, id).isEmpty());
        return view;
    }

    /**
     * The buyer and the seller of a deal: the buyer is "buyer_id" (else "user_id", else "user"{id}); the seller is
     * "seller_id", else the seller ("user_id") of the bid's item ("item_id" or "item"{id}).
     */
    public static int[] partiesOf(Store db, JSONObject bid) {
        JSONObject user = bid.optJSONObject("user");
        int buyer = bid.optInt("buyer_id", bid.optInt("user_id", user == null ? -1 : user.optInt("id", -1)));
        int seller = bid.optInt("seller_id", -1);
        if (seller < 0) {
            JSONObject itemRef = bid.optJSONObject("item");
            JSONObject item = db.items.get(bid.optInt("item_id", itemRef == null ? -1 : itemRef.optInt("id", -1)));
            if (item == null) item = itemRef;
            if (item != null) seller = item.optInt("user_id", -1);
        }
        return new int[]{buyer, seller};
    }

    private static JSONObject ratingBy(Store db, int bidId, int userId) throws JSONException {
        for (JSONObject r : db.ratings) {
            if (r.getInt("bid_id") == bidId && r.getInt("user_id") == userId) return r;
        }
        return null;
    }

    /** Follows or unfollows, and brings both users' stored counts up to date. */
    private static void follow(Store db, int me, int id, boolean follow) throws JSONException {
        boolean changed = follow ? db.setOf(db.follows, me).add(id) : db.setOf(db.follows, me).remove(id);
        userView(db, me, me);
        userView(db, id, me);
        if (follow && changed) ChatRoutes.addActivity(db, id, "NEW_FOLLOWER", new JSONObject().put("user", userView(db, me, id)));
    }

    private static boolean inContacts(List<JSONObject> contacts, JSONObject user) throws JSONException {
        String email = user.optString("email", "").toLowerCase(Locale.ROOT);
        String phone = digits(user.optString("mobile_phone", ""));
        for (JSONObject contact : contacts) {
            JSONArray emails = contact.optJSONArray("emails");
            for (int i = 0; emails != null && i < emails.length(); i++) {
                if (!email.isEmpty() && emails.getString(i).trim().equalsIgnoreCase(email)) return true;
            }
            JSONArray phones = contact.optJSONArray("phones");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                String p = digits(phones.getString(i));
                if (phone.length() >= 8 && p.length() >= 8 && (p.endsWith(phone) || phone.endsWith(p))) return true;
            }
        }
        return false;
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    /** One page of a list: result_id is the 1-based position; count (default 30) after last-result-id. */
    static JSONArray page(List<JSONObject> results, StubServer.Call c) throws JSONException {
        int count = Integer.parseInt(c.query.getOrDefault("count", "30"));
        int after = Integer.parseInt(c.query.getOrDefault("last-result-id", "0"));
        JSONArray out = new JSONArray();
        for (int i = after; i < results.size() && out.length() < count; i++) {
            out.put(results.get(i).put("result_id", i + 1));
        }
        return out;
    }

    static StubServer.Reply error(int status, String code) {
        return new StubServer.Reply(status, "{\"error\":[\"" + code + "\"]}");
    }

    static String now() {
        return PaymentRoutes.daysFromNow(0);
    }
}
