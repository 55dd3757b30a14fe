// Part of the stand-in backend (see StubServer): inbox, conversations, messages, archive, block/unblock, the offer
// actions as the chat shows them, and the activity feed.
//
// A stored conversation (Store.conversations) is {id, item_id, buyer_id, seller_id, archived_by[], bid_id?}; its
// messages (Store.messages) are {id, type, from_id, payload, date, receiver_read}. What the app gets is built for the
// user asking (conversationJson): role, the other user, the item, the current bid, the next actions and the messages.
// A bid (Store.bids) is read as {id, status (PENDING, ACCEPTED, REJECTED, CANCELLED, AWAITING_*...), price or
// price_local{amount,pretty}, item_id, buyer_id or user_id, conversation_id?}. Other areas may call the public static
// helpers (findOrCreateConversation, conversationJson, addMessage, addActivity).
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChatRoutes {

    private static long lastDate;

    public static void register(final StubServer s) {
        final Store db = s.store;

        // The inbox: one side (seller or buyer), archived or not, newest first, 30 a page after last-result-id.
        s.route("GET", "/user/me/conversations", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            boolean archived = "true".equals(c.query.get("archived"));
            boolean seller = "true".equals(c.query.get("seller"));
            boolean includeEmpty = !"false".equals(c.query.get("include_empty"));
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject conv : db.conversations.values()) {
                int side = seller ? conv.optInt("seller_id") : conv.optInt("buyer_id");
                if (side != user || isArchived(conv, user) != archived) continue;
                if (!includeEmpty && db.listOf(db.messages, conv.getInt("id")).isEmpty()) continue;
                mine.add(conv);
            }
            mine.sort((a, b) -> Long.compare(lastActivity(db, b), lastActivity(db, a)));
            return new StubServer.Reply(200, page(db, mine, user, c, false));
        });
        // The conversations about one of the seller's items.
        s.route("GET", "/item/(\\d+)/conversations", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            int itemId = Integer.parseInt(c.param(1));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject conv : db.conversations.values()) {
                if (conv.getInt("item_id") == itemId && conv.getInt("seller_id") == user) found.add(conv);
            }
            found.sort((a, b) -> Long.compare(lastActivity(db, b), lastActivity(db, a)));
            return new StubServer.Reply(200, page(db, found, user, c, false));
        });
        // Find or create the signed-in buyer's conversation about an item.
        s.route("POST", "/conversation/?", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            JSONObject item = db.items.get(body.optInt("item_id", -1));
            if (item == null) return new StubServer.Reply(404, "{\"error\":\"item_not_found\"}");
            if (item.optInt("user_id") == user) return new StubServer.Reply(400, "{\"error\":\"own_item\"}");
            JSONObject conv = findOrCreateConversation(db, item.getInt("id"), user);
            if (body.has("source")) conv.put("source", body.getString("source"));
            return new StubServer.Reply(201, conversationJson(db, conv.getInt("id"), user, false, -1));
        });
        // One conversation with a page of 20 messages (older than firstMessageId); markAsRead marks the other's read.
        s.route("GET", "/conversation/(\\d+)", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject conv = db.conversations.get(Integer.parseInt(c.param(1)));
            if (conv == null || !isParty(conv, user)) return new StubServer.Reply(404, "{\"error\":\"not_found\"}");
            if ("true".equals(c.query.get("markAsRead"))) {
                for (JSONObject m : db.listOf(db.messages, conv.getInt("id"))) {
                    if (m.getInt("from_id") != user) m.put("receiver_read", true);
                }
                refreshStatistics(db, user);
            }
            int before = c.query.containsKey("firstMessageId") ? Integer.parseInt(c.query.get("firstMessageId")) : -1;
            return new StubServer.Reply(200, conversationJson(db, conv.getInt("id"), user, true, before));
        });
        // A text, a photo (its address in the image store) or a location.
        s.route("POST", "/conversation/(\\d+)/message", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject conv = db.conversations.get(Integer.parseInt(c.param(1)));
            if (conv == null || !isParty(conv, user)) return new StubServer.Reply(404, "{\"error\":\"not_found\"}");
            int other = otherOf(conv, user);
            if (db.setOf(db.blocked, other).contains(user) || db.setOf(db.blocked, user).contains(other)) {
                return new StubServer.Reply(403, "{\"error\":\"blocked\"}");
            }
            JSONObject body = new JSONObject(c.text());
            JSONObject message;
            if (body.has("message")) {
                if (body.getString("message").trim().isEmpty()) return new StubServer.Reply(400, "{\"error\":\"empty\"}");
                message = addMessage(db, conv.getInt("id"), user, "MESSAGE", body.getString("message"));
            } else if (body.has("url")) {
                message = addMessage(db, conv.getInt("id"), user, "PHOTO", body.getString("url"));
            } else if (body.has("coordinates")) {
                JSONObject at = body.getJSONObject("coordinates");
                message = addMessage(db, conv.getInt("id"), user, "LOCATION", new JSONObject()
                        .put("lat", Double.parseDouble(at.getString("lat")))
                        .put("lon", Double.parseDouble(at.getString("lon"))).toString());
            } else {
                return new StubServer.Reply(400, "{\"error\":\"empty\"}");
            }
            return new StubServer.Reply(201, new JSONObject().put("id", conv.getInt("id"))
                    .put("messages", new JSONArray().put(message)));
        });
        // Archive for the signed-in user: one conversation, or several by id in the body.
        s.route("POST", "/conversation/archive", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONArray ids = new JSONObject(c.text()).getJSONArray("id");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject conv = db.conversations.get(ids.getInt(i));
                if (conv == null || !isParty(conv, user)) return new StubServer.Reply(404, "{\"error\":\"not_found\"}");
            }
            for (int i = 0; i < ids.length(); i++) archive(db.conversations.get(ids.getInt(i)), user);
            return new StubServer.Reply(200, "{}");
        });
        s.route("POST", "/conversation/(\\d+)/archive", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject conv = db.conversations.get(Integer.parseInt(c.param(1)));
            if (conv == null || !isParty(conv, user)) return new StubServer.Reply(404, "{\"error\":\"not_found\"}");
            archive(conv, user);
            return new StubServer.Reply(200, "{}");
        });
        // Block and unblock (POST /user/{id}/block|unblock) are ProfileRoutes'; a blocked pair can't message (above).
        // The offer actions themselves (POST /bid/{id}/accept|reject|cancel) are ItemRoutes'; the chat shows their
        // next steps from the same rules (nextActions).
        // The activity feed, newest first, 30 a page after last-result-id; markAsRead clears the unread count.
        s.route("GET", "/user/me/activity", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            List<JSONObject> feed = db.listOf(db.activity, user);
            int count = c.query.containsKey("count") ? Integer.parseInt(c.query.get("count")) : 30;
            int after = c.query.containsKey("last-result-id") ? Integer.parseInt(c.query.get("last-result-id")) : 0;
            JSONArray out = new JSONArray();
            for (int i = feed.size() - 1, rank = 1; i >= 0 && out.length() < count; i--, rank++) {
                if (rank <= after) continue;
                out.put(new JSONObject(feed.get(i).toString()).put("result_id", rank));
            }
            if ("true".equals(c.query.get("markAsRead"))) {
                for (JSONObject a : feed) a.put("unread", false);
                JSONObject stats = db.statistics.get(user);
                if (stats != null) stats.put("unread_activity", 0);
            }
            return new StubServer.Reply(200, out);
        });
    }

    // ---- helpers other areas may call ----

    /** The buyer's conversation about the item, made on first use (the seller is the item's "user_id"). */
    public static synchronized JSONObject findOrCreateConversation(Store db, int itemId, int buyerId) throws JSONException {
        for (JSONObject conv : db.conversations.values()) {
            if (conv.getInt("item_id") == itemId && conv.getInt("buyer_id") == buyerId) return conv;
        }
        int id = db.newId();
        JSONObject conv = new JSONObject().put("id", id).put("item_id", itemId).put("buyer_id", buyerId)
                .put("seller_id", db.items.get(itemId).optInt("user_id")).put("archived_by", new JSONArray());
        db.conversations.put(id, conv);
        db.listOf(db.messages, id);
        return conv;
    }

    /** Adds a message from a user (-1 for the marketplace itself) and returns it as the app reads it. */
    public static synchronized JSONObject addMessage(Store db, int conversationId, int fromId, String type, Object payload)
            throws JSONException {
        JSONObject m = new JSONObject().put("id", db.newId()).put("type", type).put("from_id", fromId)
                .put("payload", payload).put("date", date()).put("receiver_read", false);
        db.listOf(db.messages, conversationId).add(m);
        JSONObject conv = db.conversations.get(conversationId);
        if (conv != null) {
            refreshStatistics(db, conv.getInt("buyer_id"));
            refreshStatistics(db, conv.getInt("seller_id"));
        }
        return m;
    }

    /** Adds an entry to a user's activity feed (type as the feed shows it, e.g. NEW_FOLLOWER, with "user"...). */
    public static synchronized JSONObject addActivity(Store db, int userId, String type, JSONObject fields) throws JSONException {
        JSONObject a = fields == null ? new JSONObject() : new JSONObject(fields.toString());
        a.put("id", db.newId()).put("type", type).put("date", date()).put("unread", true);
        db.listOf(db.activity, userId).add(a);
        JSONObject stats = db.statistics.get(userId);
        if (stats != null) stats.put("unread_activity", stats.optInt("unread_activity") + 1);
        return a;
    }

    /**
     * A conversation as the user sees it: role, the other user, the item, the bid, next_actions, unread_messages,
     * last_message, and (withMessages) the newest 20 messages older than beforeId (all when beforeId <= 0).
     */
    public static JSONObject conversationJson(Store db, int conversationId, int viewer, boolean withMessages, int beforeId)
            throws JSONException {
        JSONObject conv = db.conversations.get(conversationId);
        boolean seller = conv.getInt("seller_id") == viewer;
        JSONObject out = new JSONObject().put("id", conversationId).put("role", seller ? "SELLER" : "BUYER")
                .put("user", userJson(db, otherOf(conv, viewer)))
                .put("item", itemJson(db, conv.getInt("item_id")))
                .put("unread_messages", unread(db, conv, viewer))
                .put("next_actions", nextActions(db, conv, viewer));
        JSONObject bid = bidOf(db, conv);
        if (bid != null) {
            JSONObject price = bid.optJSONObject("price_local");
            if (price == null) {
                double amount = bid.optDouble("price", 0);
                price = new JSONObject().put("amount", amount).put("pretty", Store.pretty(amount));
            }
            out.put("bid", new JSONObject().put("id", bid.getInt("id")).put("price_local", price)
                    .put("status", bid.optString("status", "PENDING"))
                    .put("ongoing_negotiation", "PENDING".equals(bid.optString("status", "PENDING"))));
        }
        List<JSONObject> all = db.listOf(db.messages, conversationId);
        if (!all.isEmpty()) out.put("last_message", all.get(all.size() - 1));
        if (withMessages) {
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject m : all) if (beforeId <= 0 || m.getInt("id") < beforeId) older.add(m);
            out.put("messages", new JSONArray(older.subList(Math.max(0, older.size() - 20), older.size())));
        }
        return out;
    }

    // ---- the rest ----

    private static JSONArray page(Store db, List<JSONObject> sorted, int viewer, StubServer.Call c, boolean withMessages)
            throws JSONException {
        int count = c.query.containsKey("count") ? Integer.parseInt(c.query.get("count")) : 30;
        int after = c.query.containsKey("last-result-id") ? Integer.parseInt(c.query.get("last-result-id")) : 0;
        JSONArray out = new JSONArray();
        for (int i = after; i < sorted.size() && out.length() < count; i++) {
            out.put(conversationJson(db, sorted.get(i).getInt("id"), viewer, withMessages, -1).put("result_id", i + 1));
        }
        return out;
    }

    /** The next actions the chat shows the user: the offer's (ItemRoutes.actionsFor), or, with no open offer, the
     * buyer's way to buy an item on sale (an offer when it takes offers, else buy now). */
    static JSONArray nextActions(Store db, JSONObject conv, int viewer) throws JSONException {
        JSONObject bid = bidOf(db, conv);
        if (bid != null && !java.util.Arrays.asList("REJECTED", "CANCELLED", "EXPIRED").contains(bid.optString("status"))) {
            return new JSONArray(ItemRoutes.actionsFor(db, bid, viewer));
        }
        JSONArray actions = new JSONArray();
        JSONObject item = db.items.get(conv.getInt("item_id"));
        if (conv.getInt("buyer_id") == viewer && item != null && "ACTIVE".equals(item.optString("status", "ACTIVE"))) {
            actions.put(ItemRoutes.isBargain(item) ? "OFFER" : "BUY_NOW");
        }
        return actions;
    }

    static JSONObject bidOf(Store db, JSONObject conv) throws JSONException {
        if (conv.has("bid_id") && db.bids.containsKey(conv.getInt("bid_id"))) return db.bids.get(conv.getInt("bid_id"));
        JSONObject found = null;
        for (JSONObject bid : db.bids.values()) {
            int buyer = bid.optInt("buyer_id", bid.optInt("user_id", -1));
            if (bid.optInt("conversation_id", -1) == conv.getInt("id")
                    || (bid.optInt("item_id", -1) == conv.getInt("item_id") && buyer == conv.getInt("buyer_id"))) {
                found = bid;
            }
        }
        return found;
    }

    private static JSONObject conversationOfBid(Store db, JSONObject bid) throws JSONException {
        for (JSONObject conv : db.conversations.values()) {
            JSONObject b = bidOf(db, conv);
            if (b != null && b.getInt("id") == bid.getInt("id")) return conv;
        }
        int buyer = bid.optInt("buyer_id", bid.optInt("user_id", -1));
        if (bid.has("item_id") && db.items.containsKey(bid.getInt("item_id")) && buyer > 0) {
            return findOrCreateConversation(db, bid.getInt("item_id"), buyer);
        }
        return null;
    }

    private static JSONObject userJson(Store db, int userId) throws JSONException {
        JSONObject u = db.users.get(userId);
        if (u == null) return new JSONObject().put("id", userId).put("username", "").put("photo", "");
        return new JSONObject().put("id", userId).put("username", u.optString("username"))
                .put("photo", u.optString("photo"));
    }

    /** The item fields the chat and the inbox read; "image" is the base address of its first photo. */
    private static JSONObject itemJson(Store db, int itemId) throws JSONException {
        JSONObject item = db.items.get(itemId);
        JSONObject out = new JSONObject().put("id", itemId);
        if (item == null) return out.put("title", "").put("status", "DELETED").put("image", "https://img.acme.example/image/none");
        for (String key : new String[]{"title", "image", "price_local", "original_price", "discount", "status",
                "secure_payment", "category"}) {
            if (item.has(key)) out.put(key, item.get(key));
        }
        if (!out.has("price_local") && item.has("original_price")) out.put("price_local", item.get("original_price"));
        if (!out.has("image")) {
            JSONArray images = item.optJSONArray("images");
            Object first = images == null || images.length() == 0 ? null : images.get(0);
            String url = first instanceof JSONObject ? ((JSONObject) first).optString("url") : first == null ? null : first.toString();
            out.put("image", url == null || url.isEmpty() ? "https://img.acme.example/image/none" : url);
        }
        return out;
    }

    private static boolean isParty(JSONObject conv, int user) throws JSONException {
        return conv.getInt("buyer_id") == user || conv.getInt("seller_id") == user;
    }

    private static int otherOf(JSONObject conv, int user) throws JSONException {
        return conv.getInt("buyer_id") == user ? conv.getInt("seller_id") : conv.getInt("buyer_id");
    }

    private static boolean isArchived(JSONObject conv, int user) {
        JSONArray by = conv.optJSONArray("archived_by");
        for (int i = 0; by != null && i < by.length(); i++) if (by.optInt(i) == user) return true;
        return false;
    }

    private static void archive(JSONObject conv, int user) throws JSONException {
        if (!isArchived(conv, user)) conv.getJSONArray("archived_by").put(user);
    }

    private static int unread(Store db, JSONObject conv, int viewer) throws JSONException {
        int n = 0;
        for (JSONObject m : db.listOf(db.messages, conv.getInt("id"))) {
            if (m.getInt("from_id") != viewer && !m.optBoolean("receiver_read")) n++;
        }
        return n;
    }

    private static long lastActivity(Store db, JSONObject conv) {
        List<JSONObject> all = db.listOf(db.messages, conv.optInt("id"));
        // Ids come from one counter, so the newest message (or the conversation itself) has the highest.
        return all.isEmpty() ? conv.optLong("id") : all.get(all.size() - 1).optLong("id");
    }

    /** The user's unread conversation counts, per side, as /user/me/statistics answers them. */
    private static void refreshStatistics(Store db, int userId) throws JSONException {
        JSONObject stats = db.statistics.get(userId);
        if (stats == null) return;
        int asSeller = 0, asBuyer = 0;
        for (JSONObject conv : db.conversations.values()) {
            if (unread(db, conv, userId) == 0) continue;
            if (conv.getInt("seller_id") == userId) asSeller++;
            else if (conv.getInt("buyer_id") == userId) asBuyer++;
        }
        stats.put("unread_conversations_seller", asSeller).put("unread_conversations_buyer", asBuyer);
    }

    /** Now, in the format the app parses; strictly increasing, so messages keep their order when sorted by date. */
    private static synchronized String date() {
        long now = Math.max(System.currentTimeMillis(), lastDate + 1);
        lastDate = now;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(now));
    }
}
