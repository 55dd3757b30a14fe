// Part of the stand-in backend (see StubServer): item detail, offers, buy now, favorites, deals.
// An item is kept in Store.items as the item JSON with the seller's id in "user_id" (see itemJson). An offer or a deal
// is kept in Store.bids as {id, item_id, buyer_id, seller_id, variant, price_local and price {amount,pretty}, status, date,
// conversation_id, offer_accepted_date?}; the conversation between the buyer and the seller of an item in
// Store.conversations (ChatRoutes.findOrCreateConversation, with bid_id), its messages in Store.messages (ChatRoutes.addMessage).
// Offer statuses: PENDING -> ACCEPTED (a buy now starts here), REJECTED, CANCELLED; ACCEPTED -> AWAITING_BOTH_FEEDBACK
// (complete: the buyer pays the seller directly) or CANCELLED. A payment through the payments area moves an ACCEPTED
// deal on (AWAITING_PAYMENT while a bank slip is open, AWAITING_BOTH_FEEDBACKS once paid); ratings end it (COMPLETED).
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.branobex.yop.stub.Store.pretty;

public class ItemRoutes {

    static final List<String> DEAL_STATUSES = Arrays.asList("ACCEPTED", "AWAITING_PAYMENT", "PROCESSING_PAYMENT",
            "AWAITING_YOUR_FEEDBACK", "AWAITING_BOTH_FEEDBACKS", "AWAITING_SELLER_FEEDBACK", "AWAITING_BUYER_FEEDBACK",
            "DISPUTED", "COMPLETED", "CANCELLED");
    static final List<String> CLOSED_STATUSES = Arrays.asList("COMPLETED", "CANCELLED", "EXPIRED", "REJECTED");

    public static void register(final StubServer s) {
        final Store db = s.store;
        // The detail of one listing, as the viewer sees it.
        s.route("GET", "/item/(\\d+)", c -> {
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            if (item == null) return notFound("no_such_item");
            return new StubServer.Reply(200, itemJson(db, item, db.userOf(c)));
        });
        // Report a listing: {} -> 204.
        s.route("POST", "/item/(\\d+)/report", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            int id = Integer.parseInt(c.param(1));
            if (!db.items.containsKey(id)) return notFound("no_such_item");
            db.reports.add(new JSONObject().put("item_id", id).put("by", user).put("date", now()));
            return new StubServer.Reply(204, "");
        });
        // The owner marks a listing sold, takes it down or publishes it again.
        s.route("POST", "/item/(\\d+)/(sold|activate|unlist)", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            if (item == null) return notFound("no_such_item");
            if (item.optInt("user_id") != user) return forbidden();
            String status = "sold".equals(c.param(2)) ? "SOLD" : "activate".equals(c.param(2)) ? "ACTIVE" : "ENDED";
            item.put("status", status);
            return new StubServer.Reply(200, itemJson(db, item, user));
        });
        // An offer: {price, variant, source?} -> the buyer's conversation with the seller, holding the new bid.
        s.route("POST", "/item/(\\d+)/bid", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            if (item == null) return notFound("no_such_item");
            StubServer.Reply refused = refuseBuyer(item, user);
            if (refused != null) return refused;
            JSONObject body = new JSONObject(c.text());
            double price = body.optDouble("price", 0);
            JSONObject bargain = item.optJSONObject("purchase_modes") == null ? null
                    : item.getJSONObject("purchase_modes").optJSONObject("bargain");
            if (bargain == null) return new StubServer.Reply(422, "{\"error\":\"offers_not_accepted\"}");
            JSONObject min = bargain.optJSONObject("min_value");
            if (price <= 0 || (min != null && price < min.optDouble("amount", 0))) {
                return new StubServer.Reply(422, "{\"error\":\"price_below_minimum\"}");
            }
            JSONObject bid = newBid(db, item, user, body.optString("variant", null), price, "PENDING");
            addMessage(db, bid, user, "BID_OFFER");
            return new StubServer.Reply(201, conversationJson(db, db.conversations.get(bid.getInt("conversation_id")), user));
        });
        // Buy now: {variant, source?} -> the buyer's conversation, holding a bid at the item's price awaiting payment.
        s.route("POST", "/item/(\\d+)/buy", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            if (item == null) return notFound("no_such_item");
            StubServer.Reply refused = refuseBuyer(item, user);
            if (refused != null) return refused;
            JSONObject body = new JSONObject(c.text());
            String variant = body.optString("variant", null);
            JSONObject bid = newBid(db, item, user, variant, priceOf(item, variant), "ACCEPTED");
            bid.put("offer_accepted_date", now());
            addMessage(db, bid, user, "BID_OFFER");
            return new StubServer.Reply(201, conversationJson(db, db.conversations.get(bid.getInt("conversation_id")), user));
        });
        // A lead on a classified listing: {price, source?} -> the seller's contact.
        s.route("POST", "/item/(\\d+)/lead", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            if (item == null) return notFound("no_such_item");
            StubServer.Reply refused = refuseBuyer(item, user);
            if (refused != null) return refused;
            JSONObject lead = new JSONObject().put("item_id", item.getInt("id")).put("buyer_id", user)
                    .put("price", new JSONObject(c.text()).optDouble("price", 0)).put("date", now());
            db.listOf(db.leads, item.getInt("user_id")).add(lead);
            JSONObject seller = new JSONObject(db.users.get(item.getInt("user_id")).toString());
            return new StubServer.Reply(200, seller);
        });
        // The actions on an offer or a deal: the seller accepts or rejects, the buyer cancels or completes.
        s.route("POST", "/bid/(\\d+)/(accept|reject|cancel|complete)", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject bid = db.bids.get(Integer.parseInt(c.param(1)));
            if (bid == null) return notFound("no_such_bid");
            String action = c.param(2), status = bid.getString("status");
            boolean seller = bid.getInt("seller_id") == user, buyer = bid.getInt("buyer_id") == user;
            String next = null;
            if (("accept".equals(action) || "reject".equals(action)) && seller && "PENDING".equals(status)) {
                next = "accept".equals(action) ? "ACCEPTED" : "REJECTED";
            } else if ("cancel".equals(action) && (buyer || seller) && ("PENDING".equals(status) || "ACCEPTED".equals(status))) {
                next = "CANCELLED";
            } else if ("complete".equals(action) && buyer && "ACCEPTED".equals(status)) {
                next = "AWAITING_BOTH_FEEDBACKS";
            }
            if (next == null) {
                return (buyer || seller) ? new StubServer.Reply(409, "{\"error\":\"not_allowed_now\"}") : forbidden();
            }
            bid.put("status", next);
            if ("ACCEPTED".equals(next)) bid.put("offer_accepted_date", now());
            if ("AWAITING_BOTH_FEEDBACKS".equals(next)) {
                bid.put("ready_to_rate_date", now());
                db.items.get(bid.getInt("item_id")).put("status", "SOLD");
            }
            addMessage(db, bid, user, "complete".equals(action) ? "COMPLETED" : "BID_" + action.toUpperCase());
            return new StubServer.Reply(200, conversationJson(db, db.conversations.get(bid.getInt("conversation_id")), user));
        });
        // One offer or deal as its buyer or seller sees it.
        s.route("GET", "/bid/(\\d+)", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject bid = db.bids.get(Integer.parseInt(c.param(1)));
            if (bid == null) return notFound("no_such_bid");
            if (bid.getInt("buyer_id") != user && bid.getInt("seller_id") != user) return forbidden();
            if (c.query.containsKey("use_yopcash")) {
                return new StubServer.Reply(200, PaymentRoutes.alternatives(db, user, bid, c.query.get("shipping_budget_id")));
            }
            return new StubServer.Reply(200, bidJson(db, bid, user));
        });
        // A user's deals in one role: ?as-role=BUYER|SELLER[&open=][&last-result-id=][&count=] -> {bids, total}.
        s.route("GET", "/user/(me|\\d+)/bids", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            int owner = "me".equals(c.param(1)) ? user : Integer.parseInt(c.param(1));
            if (owner != user) return forbidden();
            String role = c.query.getOrDefault("as-role", "BUYER");
            String open = c.query.get("open");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject bid : db.bids.values()) {
                if (bid.getInt("SELLER".equals(role) ? "seller_id" : "buyer_id") != user) continue;
                String status = bid.getString("status");
                if ("true".equals(c.query.get("has-deal")) && !DEAL_STATUSES.contains(status)) continue;
                if (open != null && Boolean.parseBoolean(open) == CLOSED_STATUSES.contains(status)) continue;
                found.add(0, bid);
            }
            int count = Integer.parseInt(c.query.getOrDefault("count", "30"));
            String after = c.query.get("last-result-id");
            int start = 0;
            if (after != null) {
                for (int i = 0; i < found.size(); i++) if (found.get(i).getInt("id") == Integer.parseInt(after)) start = i + 1;
            }
            JSONArray bids = new JSONArray();
            for (int i = start; i < Math.min(found.size(), start + count); i++) {
                bids.put(bidJson(db, found.get(i), user).put("result_id", found.get(i).getInt("id")));
            }
            return new StubServer.Reply(200, new JSONObject().put("bids", bids).put("total", found.size()));
        });
        // The listings a user likes, newest like first: ?count=30[&scroll=offset] -> {items, header{scroll}}.
        s.route("GET", "/user/(me|\\d+)/favorites/?", c -> {
            Integer viewer = db.userOf(c);
            Integer owner = "me".equals(c.param(1)) ? viewer : Integer.valueOf(c.param(1));
            if (owner == null) return CoreRoutes.UNAUTHORIZED;
            List<Integer> liked = new ArrayList<>(db.setOf(db.favorites, owner));
            java.util.Collections.reverse(liked);
            int count = Integer.parseInt(c.query.getOrDefault("count", "30"));
            String scroll = c.query.get("scroll");
            int start = scroll == null || scroll.isEmpty() ? 0 : Integer.parseInt(scroll);
            JSONArray items = new JSONArray();
            int end = Math.min(liked.size(), start + count);
            for (int i = start; i < end; i++) {
                JSONObject item = db.items.get(liked.get(i));
                if (item != null) items.put(BrowseRoutes.itemListJson(db, item, viewer));
            }
            return new StubServer.Reply(200, new JSONObject().put("items", items)
                    .put("header", new JSONObject().put("scroll", end < liked.size() ? String.valueOf(end) : "")
                            .put("total_results", liked.size())));
        });
    }

    /** The full item JSON the detail screen parses (GET /item/{id}), built from a stored item for the viewer (null
     * when signed out): the seller in "user" and the seller's place in "location", likes, the viewer's conversation
     * and open offer with the next actions, at least one variant (its current price in promotional_price, its
     * installments in conditions, as checkout reckons them), the offers received (for the seller). Other areas may reuse it. */
    public static JSONObject itemJson(Store db, JSONObject stored, Integer viewer) throws Exception {
        JSONObject json = BrowseRoutes.itemListJson(db, stored, viewer);
        int id = stored.getInt("id");
        int sellerId = stored.optInt("user_id", -1);
        JSONObject seller = db.users.get(sellerId);
        if (seller != null) {
            JSONObject user = new JSONObject(seller.toString());
            user.remove("email");
            user.put("is_following", viewer != null && db.setOf(db.follows, viewer).contains(sellerId));
            json.put("user", user);
            json.put("location", new JSONArray().put(new JSONObject().put("name", seller.optString("location"))));
        }
        if (!json.has("support_chats")) json.put("support_chats", true);
        if (!json.has("price_local") && json.has("original_price")) json.put("price_local", json.get("original_price"));
        if (json.optJSONArray("variants") == null || json.getJSONArray("variants").length() == 0) {
            JSONObject variant = new JSONObject().put("id", id + "-default").put("price", json.get("price_local"))
                    .put("features", new JSONObject());
            if (json.has("images")) variant.put("images", json.get("images"));
            json.put("variants", new JSONArray().put(variant));
        }
        for (int i = 0; i < json.getJSONArray("variants").length(); i++) {
            JSONObject v = json.getJSONArray("variants").getJSONObject(i);
            v.put("promotional_price", v.get("price"))
                    .put("conditions", PaymentRoutes.installments(v.getJSONObject("price").getDouble("amount"), 0, 0));
        }
        int conversations = 0;
        for (JSONObject conv : db.conversations.values()) {
            if (conv.optInt("item_id") != id) continue;
            conversations++;
            if (viewer != null && conv.optInt("buyer_id") == viewer) json.put("conversation_id", conv.getInt("id"));
        }
        json.put("conversations", conversations);
        JSONObject open = null;
        for (JSONObject bid : db.bids.values()) {
            if (viewer != null && bid.getInt("item_id") == id && bid.getInt("buyer_id") == viewer
                    && !Arrays.asList("REJECTED", "CANCELLED", "EXPIRED").contains(bid.getString("status"))) {
                open = bid;
            }
        }
        JSONArray actions = new JSONArray();
        if (open != null) {
            json.put("bid", new JSONObject().put("id", open.getInt("id")).put("price_local", open.get("price_local"))
                    .put("status", open.getString("status")).put("date", open.getString("date")));
            for (String a : actionsFor(db, open, viewer)) actions.put(a);
        } else if (viewer == null || viewer != sellerId) {
            if ("ACTIVE".equals(json.optString("status"))) {
                actions.put(isBargain(stored) ? "OFFER" : "BUY_NOW");
            }
        }
        json.put("next_actions", actions);
        return json;
    }

    /** The conversation JSON as the app parses it (ConversationParser), for one of its two users. */
    public static JSONObject conversationJson(Store db, JSONObject conv, int viewer) throws JSONException {
        boolean buyer = conv.getInt("buyer_id") == viewer;
        int other = buyer ? conv.getInt("seller_id") : conv.getInt("buyer_id");
        JSONObject json = new JSONObject().put("id", conv.getInt("id")).put("role", buyer ? "BUYER" : "SELLER")
                .put("user", publicUser(db, other, viewer))
                .put("item", BrowseRoutes.itemListJson(db, db.items.get(conv.getInt("item_id")), viewer))
                .put("unread_messages", 0).put("result_id", conv.getInt("id"));
        JSONObject bid = conv.has("bid_id") ? db.bids.get(conv.getInt("bid_id")) : null;
        JSONArray actions = new JSONArray();
        if (bid != null) {
            json.put("bid", new JSONObject().put("id", bid.getInt("id")).put("price_local", bid.get("price_local"))
                    .put("status", bid.getString("status")));
            for (String a : actionsFor(db, bid, viewer)) actions.put(a);
        }
        json.put("next_actions", actions);
        List<JSONObject> messages = db.messages.get(conv.getInt("id"));
        JSONArray list = new JSONArray();
        if (messages != null) for (JSONObject m : messages) list.put(m);
        json.put("messages", list);
        if (list.length() > 0) json.put("last_message", list.get(list.length() - 1));
        return json;
    }

    /** One offer or deal in the bid-view form (GET /bid/{id}), for its buyer or seller. */
    public static JSONObject bidJson(Store db, JSONObject bid, int viewer) throws Exception {
        boolean buyer = bid.getInt("buyer_id") == viewer;
        JSONObject item = itemJson(db, db.items.get(bid.getInt("item_id")), viewer);
        JSONObject variant = null;
        JSONArray variants = item.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            if (variants.getJSONObject(i).optString("id").equals(bid.optString("variant"))) variant = variants.getJSONObject(i);
        }
        if (variant == null) variant = variants.getJSONObject(0);
        JSONObject counterPart = new JSONObject(db.users.get(buyer ? bid.getInt("seller_id") : bid.getInt("buyer_id")).toString());
        JSONObject json = new JSONObject().put("id", bid.getInt("id")).put("role", buyer ? "BUYER" : "SELLER")
                .put("status", bid.getString("status")).put("price_local", bid.get("price_local"))
                .put("item", item).put("variant", variant).put("counter_part", counterPart)
                .put("conversation", new JSONObject().put("id", bid.getInt("conversation_id"))
                        .put("next_actions", new JSONArray(actionsFor(db, bid, viewer))))
                .put("max_days_to_rate", 14);
        // What the payments area adds to a deal (receipt, shipping, deal totals) goes along as stored.
        for (String key : new String[]{"offer_accepted_date", "ready_to_rate_date", "date", "receipt", "shipping", "deal",
                "latest_processing_payment_date", "shipping_enabled_at_date"}) {
            if (bid.has(key)) json.put(key, bid.get(key));
        }
        JSONObject ratings = new JSONObject();
        for (JSONObject r : db.ratings) {
            if (r.optInt("bid_id") != bid.getInt("id")) continue;
            ratings.put(r.optInt("user_id") == bid.getInt("buyer_id") ? "buyer" : "seller", r);
        }
        if (ratings.length() > 0) json.put("ratings", ratings);
        return json;
    }

    /** What the viewer may do next on the offer: an accepted deal's buyer pays through Yop Pay where secure payment applies. */
    static List<String> actionsFor(Store db, JSONObject bid, int viewer) throws JSONException {
        boolean buyer = bid.getInt("buyer_id") == viewer;
        switch (bid.getString("status")) {
            case "PENDING":
                return buyer ? Arrays.asList("CANCEL") : Arrays.asList("ACCEPT", "REJECT");
            case "ACCEPTED":
                boolean secure = db.config.optBoolean("has_secure_payment") && db.items.get(bid.getInt("item_id")).optBoolean("secure_payment");
                return buyer ? Arrays.asList(secure ? "PAY_WITH_YOP_PAY" : "PAY") : new ArrayList<>();
            case "AWAITING_BOTH_FEEDBACKS":
                return Arrays.asList("RATE");
            default:
                return new ArrayList<>();
        }
    }

    static boolean isBargain(JSONObject item) {
        JSONObject modes = item.optJSONObject("purchase_modes");
        return modes != null && modes.optJSONObject("bargain") != null;
    }

    /** The price of the chosen variant, else the item's. */
    static double priceOf(JSONObject item, String variant) {
        JSONArray variants = item.optJSONArray("variants");
        if (variants != null && variant != null) {
            for (int i = 0; i < variants.length(); i++) {
                JSONObject v = variants.optJSONObject(i);
                if (variant.equals(v.optString("id")) && v.optJSONObject("price") != null) {
                    return v.optJSONObject("price").optDouble("amount");
                }
            }
        }
        return BrowseRoutes.priceOf(item);
    }

    private static StubServer.Reply refuseBuyer(JSONObject item, int user) {
        if (item.optInt("user_id") == user) return new StubServer.Reply(422, "{\"error\":\"own_item\"}");
        if (!"ACTIVE".equals(item.optString("status", "ACTIVE"))) return new StubServer.Reply(422, "{\"error\":\"item_not_active\"}");
        return null;
    }

    /** Opens the buyer's conversation about the item (or reuses it) and stores a new bid in it. */
    private static JSONObject newBid(Store db, JSONObject item, int buyer, String variant, double price, String status) throws JSONException {
        int itemId = item.getInt("id");
        JSONObject conv = ChatRoutes.findOrCreateConversation(db, itemId, buyer);
        int bidId = db.newId();
        JSONObject bid = new JSONObject().put("id", bidId).put("item_id", itemId).put("buyer_id", buyer)
                .put("seller_id", item.getInt("user_id")).put("variant", variant == null ? JSONObject.NULL : variant)
                .put("price_local", new JSONObject().put("amount", price).put("pretty", pretty(price)))
                .put("price", new JSONObject().put("amount", price).put("pretty", pretty(price)))
                .put("status", status).put("date", now()).put("conversation_id", conv.getInt("id"));
        db.bids.put(bidId, bid);
        conv.put("bid_id", bidId);
        return bid;
    }

    /** Adds the message an offer's step leaves in its conversation, in the chat's message form
     * ({id, type, from_id, date, receiver_read, payload}). */
    private static void addMessage(Store db, JSONObject bid, int from, String type) throws JSONException {
        Object payload = "BID_OFFER".equals(type)
                ? new JSONObject().put("bid_id", bid.getInt("id")).put("price", bid.getJSONObject("price_local").getDouble("amount"))
                        .put("price_local", bid.get("price_local"))
                : "";
        ChatRoutes.addMessage(db, bid.getInt("conversation_id"), from, type, payload);
    }

    private static JSONObject publicUser(Store db, int id, int viewer) throws JSONException {
        JSONObject user = new JSONObject(db.users.get(id).toString());
        user.put("is_following", db.setOf(db.follows, viewer).contains(id));
        return user;
    }

    static String now() {
        return PaymentRoutes.daysFromNow(0);
    }

    private static StubServer.Reply notFound(String what) {
        return new StubServer.Reply(404, "{\"error\":\"" + what + "\"}");
    }

    private static StubServer.Reply forbidden() {
        return new StubServer.Reply(403, "{\"error\":\"forbidden\"}");
    }
}
