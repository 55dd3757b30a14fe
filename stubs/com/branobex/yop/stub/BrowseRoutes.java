// Part of the stand-in backend (see StubServer): home feed, search, categories, filters, collections, promotions.
// Every list is built from the listings in Store.items (whoever created them), in the item-list format the app
// parses: {header{scroll, total_results, path[{obj{id,name,key}}]}, items[], facets[{name,id,slices[{obj{id,name},size}]}],
// promotions[]}. A page holds "count" items (30 by default); "scroll" is the offset of the next page, "" at the end.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BrowseRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
        // Feed, search, category and promotion results, a user's listings, similar items (?like=).
        s.route("GET", "/item/?", c -> new StubServer.Reply(200, c.query.containsKey("like")
                ? new JSONObject().put("items", similar(db, c))
                : search(db, c)));
        // A collection (the path has a double slash: appendEncodedPath("/collection")).
        s.route("GET", "/item/+collection", c -> {
            List<Integer> ids = db.collections.get(c.query.get("id"));
            if (ids == null) return new StubServer.Reply(404, "{\"error\":\"no_such_collection\"}");
            List<JSONObject> found = new ArrayList<>();
            for (Integer id : ids) {
                JSONObject item = db.items.get(id);
                if (item != null && "ACTIVE".equals(item.optString("status", "ACTIVE"))) found.add(item);
            }
            return new StubServer.Reply(200, page(db, c, found, new JSONArray(), new JSONArray()));
        });
        // Places: the children of a place (states of the country, cities of a state), and the place nearest to a
        // point with the places it lies in, the country first (the app joins them last to first).
        s.route("GET", "/location", c -> {
            if (c.query.containsKey("zip_code")) {
                // The postal-code lookup shares this path (ZipCodeLookupTask): the code's address and its shipping.
                JSONObject details = db.zipCodes.get(c.query.get("zip_code"));
                if (details == null) return new StubServer.Reply(404, "{\"error\":[\"ZIP_CODE_NOT_FOUND\"]}");
                return new StubServer.Reply(200, new JSONObject().put("details", details)
                        .put("shipping", new JSONArray().put(SellRoutes.shippingTo(details, null))));
            }
            long parent = c.query.containsKey("parent_id") ? Long.parseLong(c.query.get("parent_id")) : 1;
            JSONArray children = new JSONArray();
            for (JSONObject p : db.places) {
                if (p.optLong("parent_id", 1) == parent) children.put(new JSONObject().put("id", p.getLong("id")).put("name", p.getString("name")));
            }
            return new StubServer.Reply(200, children);
        });
        s.route("GET", "/location/find-nearest", c -> {
            double lat = Double.parseDouble(c.query.get("lat")), lon = Double.parseDouble(c.query.get("lon"));
            JSONObject nearest = null;
            for (JSONObject p : db.places) {
                if (p.has("lat") && (nearest == null || metres(lat, lon, p.getDouble("lat"), p.getDouble("lon"))
                        < metres(lat, lon, nearest.getDouble("lat"), nearest.getDouble("lon")))) nearest = p;
            }
            JSONArray path = new JSONArray();
            for (JSONObject p = nearest; p != null && path.length() < 10; ) {
                path.put(new JSONObject().put("id", p.getLong("id")).put("name", p.getString("name")));
                long parent = p.optLong("parent_id", 1);
                p = null;
                for (JSONObject q : db.places) if (q.getLong("id") == parent) p = q;
            }
            JSONArray rootFirst = new JSONArray();
            for (int i = path.length() - 1; i >= 0; i--) rootFirst.put(path.get(i));
            return new StubServer.Reply(200, rootFirst);
        });
        // Like or unlike a listing: {follow, source?} -> {favorited, favorites}.
        s.route("POST", "/item/(\\d+)/favorite", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            int id = Integer.parseInt(c.param(1));
            if (!db.items.containsKey(id)) return new StubServer.Reply(404, "{\"error\":\"no_such_item\"}");
            boolean follow = new JSONObject(c.text()).optBoolean("follow", true);
            if (follow) db.setOf(db.favorites, user).add(id);
            else db.setOf(db.favorites, user).remove(id);
            return new StubServer.Reply(200, new JSONObject().put("favorited", follow).put("favorites", likes(db, id)));
        });
    }

    /** The JSON of one listing as the lists show it: the stored item with its seller in "user" and the likes
     * counted for the viewer (null when signed out). Other areas may reuse it for their own lists. */
    public static JSONObject itemListJson(Store db, JSONObject item, Integer viewer) throws JSONException {
        JSONObject json = new JSONObject(item.toString());
        int id = item.getInt("id");
        JSONObject seller = db.users.get(item.optInt("user_id", -1));
        if (seller != null) json.put("user", seller);
        json.put("favorites", likes(db, id));
        json.put("favorited", viewer != null && db.setOf(db.favorites, viewer).contains(id));
        if (!json.has("status")) json.put("status", "ACTIVE");
        return json;
    }

    /** How many users like the item. */
    public static int likes(Store db, int itemId) {
        int n = 0;
        for (java.util.Set<Integer> liked : db.favorites.values()) if (liked.contains(itemId)) n++;
        return n;
    }

    /** The price a listing is sold at: price_local, else original_price, else a plain "price". */
    public static double priceOf(JSONObject item) {
        JSONObject p = item.optJSONObject("price_local");
        if (p == null) p = item.optJSONObject("original_price");
        return p != null ? p.optDouble("amount", 0) : item.optDouble("price", 0);
    }

    private static long categoryOf(JSONObject item) {
        JSONObject cat = item.optJSONObject("category");
        return cat != null ? cat.optLong("id", -1) : item.optLong("category_id", -1);
    }

    private static JSONObject category(Store db, long id) {
        for (JSONObject c : db.categories) if (c.optLong("id") == id) return c;
        return null;
    }

    /** The category and its ancestors, root first. */
    private static List<JSONObject> pathOf(Store db, long id) {
        List<JSONObject> path = new ArrayList<>();
        for (JSONObject c = category(db, id); c != null && path.size() < 10; c = category(db, c.optLong("parent_id", -1))) {
            path.add(0, c);
        }
        return path;
    }

    /** Whether the item is in the category or one of its subcategories. */
    private static boolean inCategory(Store db, JSONObject item, long id) {
        for (JSONObject c : pathOf(db, categoryOf(item))) if (c.optLong("id") == id) return true;
        return false;
    }

    /** The distance in metres between two points (haversine). */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double distanceOf(JSONObject item, StubServer.Call c) {
        JSONObject at = item.optJSONObject("coordinates");
        if (at == null || !c.query.containsKey("lat") || !c.query.containsKey("lon")) return Double.MAX_VALUE;
        return metres(Double.parseDouble(c.query.get("lat")), Double.parseDouble(c.query.get("lon")),
                at.optDouble("lat"), at.optDouble("lon"));
    }

    private static boolean flag(StubServer.Call c, String name, boolean otherwise) {
        String v = c.query.get(name);
        return v == null ? otherwise : Boolean.parseBoolean(v);
    }

    /** The listings the query asks for, filtered and sorted as the server does. */
    static JSONObject search(Store db, StubServer.Call c) throws JSONException {
        Map<String, String> q = c.query;
        String keyword = q.get("keyword");
        long categoryId = q.containsKey("category_id") ? Long.parseLong(q.get("category_id")) : -1;
        double min = q.containsKey("min_price") ? Double.parseDouble(q.get("min_price")) : -1;
        double max = q.containsKey("max_price") ? Double.parseDouble(q.get("max_price")) : -1;
        int userId = q.containsKey("user_id") ? Integer.parseInt(q.get("user_id")) : -1;
        int distance = q.containsKey("distance") ? Integer.parseInt(q.get("distance")) : -1;
        List<String> features = new ArrayList<>();
        if (q.containsKey("features_keys")) {
            for (String f : q.get("features_keys").split(",")) if (!f.isEmpty()) features.add(f);
        }
        List<Integer> promoted = null;
        if (q.containsKey("promotion")) {
            promoted = new ArrayList<>();
            for (JSONObject p : db.promotions) {
                if (String.valueOf(p.optInt("id")).equals(q.get("promotion"))) {
                    JSONArray ids = p.optJSONArray("item_ids");
                    for (int i = 0; ids != null && i < ids.length(); i++) promoted.add(ids.getInt(i));
                }
            }
        }
        Integer viewer = db.userOf(c);

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : db.items.values()) {
            String status = item.optString("status", "ACTIVE");
            boolean shown = userId == -1 ? "ACTIVE".equals(status)
                    : ("ACTIVE".equals(status) && flag(c, "include_active", true))
                    || ("SOLD".equals(status) && flag(c, "include_sold", false))
                    || ("ENDED".equals(status) && flag(c, "include_ended", false))
                    || ("PENDING".equals(status) && flag(c, "include_pending", false));
            if (!shown) continue;
            if (userId != -1 && item.optInt("user_id") != userId) continue;
            if (promoted != null && !promoted.contains(item.getInt("id"))) continue;
            if (categoryId > 0 && !inCategory(db, item, categoryId)) continue;
            if (keyword != null && !(item.optString("title") + " " + item.optString("description"))
                    .toLowerCase().contains(keyword.toLowerCase())) continue;
            double price = priceOf(item);
            if (min > 0 && price < min) continue;
            if (max > 0 && price > max) continue;
            if (q.containsKey("condition") && !q.get("condition").equalsIgnoreCase(item.optString("condition"))) continue;
            if (distance > 0 && distanceOf(item, c) > distance) continue;
            JSONObject itemFeatures = item.optJSONObject("features");
            boolean hasAll = true;
            for (String f : features) {
                boolean has = false;
                for (Iterator<String> k = itemFeatures == null ? null : itemFeatures.keys(); k != null && k.hasNext(); ) {
                    if (f.equals(itemFeatures.optString(k.next()))) has = true;
                }
                hasAll &= has;
            }
            if (!hasAll) continue;
            found.add(item);
        }

        String sort = q.containsKey("sort") ? q.get("sort") : "POPULAR";
        Comparator<JSONObject> order;
        switch (sort) {
            case "PRICE_ASC": order = Comparator.comparingDouble(BrowseRoutes::priceOf); break;
            case "PRICE_DESC": order = Comparator.comparingDouble((JSONObject i) -> priceOf(i)).reversed(); break;
            case "RECENT": order = Comparator.comparingInt((JSONObject i) -> i.optInt("id")).reversed(); break;
            case "NEAREST": order = Comparator.comparingDouble((JSONObject i) -> distanceOf(i, c)); break;
            default: order = Comparator.comparingInt((JSONObject i) -> likes(db, i.optInt("id"))).reversed()
                    .thenComparing(Comparator.comparingInt((JSONObject i) -> i.optInt("id")).reversed());
        }
        found.sort(order);

        JSONArray path = new JSONArray();
        for (JSONObject cat : pathOf(db, categoryId)) {
            path.put(new JSONObject().put("obj", new JSONObject().put("id", cat.getLong("id"))
                    .put("name", cat.getString("name")).put("key", cat.optString("key", cat.getString("name").toLowerCase()))));
        }
        JSONArray facets = new JSONArray();
        if ("true".equals(q.get("facets"))) facets = facets(db, found, categoryId);
        JSONArray promotions = new JSONArray();
        if (!q.containsKey("scroll") && ("HOME".equals(q.get("search_type")) || promoted != null)) {
            for (JSONObject p : db.promotions) {
                if (promoted == null || String.valueOf(p.optInt("id")).equals(q.get("promotion"))) promotions.put(p);
            }
        }
        JSONObject page = page(db, c, found, path, facets);
        page.put("promotions", promotions);
        return page;
    }

    /** The "categories" facet (the subcategories that hold results, with their counts) and one facet per feature
     * the results carry, e.g. {"name": "Brand", "slices": [{"obj": {"id": "Nike", "name": "Nike"}, "size": 2}]}. */
    private static JSONArray facets(Store db, List<JSONObject> found, long categoryId) throws JSONException {
        JSONArray facets = new JSONArray();
        JSONArray subcategories = new JSONArray();
        for (JSONObject cat : db.categories) {
            if (cat.optLong("parent_id", -1) != categoryId && !(categoryId <= 0 && !cat.has("parent_id"))) continue;
            int size = 0;
            for (JSONObject item : found) if (inCategory(db, item, cat.getLong("id"))) size++;
            if (size > 0) {
                subcategories.put(new JSONObject().put("obj", new JSONObject().put("id", cat.getLong("id"))
                        .put("name", cat.getString("name"))).put("size", size));
            }
        }
        if (subcategories.length() > 0) {
            facets.put(new JSONObject().put("name", "categories").put("id", "categories").put("slices", subcategories));
        }
        Map<String, Map<String, Integer>> values = new LinkedHashMap<>();
        for (JSONObject item : found) {
            JSONObject f = item.optJSONObject("features");
            for (Iterator<String> k = f == null ? null : f.keys(); k != null && k.hasNext(); ) {
                String name = k.next();
                values.computeIfAbsent(name, n -> new LinkedHashMap<>()).merge(f.optString(name), 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Map<String, Integer>> facet : values.entrySet()) {
            JSONArray slices = new JSONArray();
            for (Map.Entry<String, Integer> v : facet.getValue().entrySet()) {
                slices.put(new JSONObject().put("obj", new JSONObject().put("id", v.getKey()).put("name", v.getKey()))
                        .put("size", v.getValue()));
            }
            facets.put(new JSONObject().put("name", facet.getKey()).put("id", facet.getKey()).put("slices", slices));
        }
        return facets;
    }

    /** One page of the found listings, from the offset in "scroll". */
    private static JSONObject page(Store db, StubServer.Call c, List<JSONObject> found, JSONArray path, JSONArray facets)
            throws JSONException {
        int from = c.query.containsKey("scroll") && !c.query.get("scroll").isEmpty() ? Integer.parseInt(c.query.get("scroll")) : 0;
        int count = c.query.containsKey("count") ? Integer.parseInt(c.query.get("count")) : 30;
        int to = Math.min(found.size(), from + count);
        JSONArray items = new JSONArray();
        Integer viewer = db.userOf(c);
        for (int i = from; i < to; i++) items.put(itemListJson(db, found.get(i), viewer));
        JSONObject header = new JSONObject().put("scroll", to < found.size() ? String.valueOf(to) : "")
                .put("total_results", found.size()).put("path", path);
        return new JSONObject().put("header", header).put("items", items).put("facets", facets);
    }

    /** Listings like the given one: active ones in its category, the most liked first. */
    private static JSONArray similar(Store db, StubServer.Call c) throws JSONException {
        JSONObject item = db.items.get(Integer.parseInt(c.query.get("like")));
        JSONArray items = new JSONArray();
        if (item == null) return items;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject other : db.items.values()) {
            if (other != item && "ACTIVE".equals(other.optString("status", "ACTIVE")) && categoryOf(other) == categoryOf(item)) {
                found.add(other);
            }
        }
        found.sort(Comparator.comparingInt((JSONObject i) -> likes(db, i.optInt("id"))).reversed());
        Integer viewer = db.userOf(c);
        for (JSONObject other : found) items.put(itemListJson(db, other, viewer));
        return items;
    }

    /** A listing as a test or another area stores it: the fields the app reads, seller in user_id. */
    public static JSONObject addItem(Store db, int sellerId, String title, double price, long categoryId) throws JSONException {
        int id = db.newId();
        JSONObject item = new JSONObject().put("id", id).put("title", title).put("description", title)
                .put("status", "ACTIVE").put("condition", "USED").put("user_id", sellerId)
                .put("image", "https://img.market.example/image/" + id + ".jpg")
                .put("images", new JSONArray(Arrays.asList(new JSONObject().put("url", "https://img.market.example/image/" + id + ".jpg"))))
                .put("original_price", new JSONObject().put("amount", price).put("pretty", Store.pretty(price)))
                .put("category", new JSONObject().put("id", categoryId));
        db.items.put(id, item);
        return item;
    }
}
