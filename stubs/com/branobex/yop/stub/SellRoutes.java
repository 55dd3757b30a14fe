// Part of the stand-in backend (see StubServer): listing create/edit, status changes (unlist, sold, activate),
// a seller's own listings (listed / sold, paged), the user's location, nearest place, postal code (CEP) lookup and
// shipping estimate.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SellRoutes {

    /** Places the nearest-place lookup knows: name path (country, state, city) and coordinates. */
    public static final List<Object[]> PLACES = new ArrayList<>();

    static {
        PLACES.add(new Object[]{new String[]{"Brasil", "SP", "São Paulo"}, -23.55, -46.63});
        PLACES.add(new Object[]{new String[]{"Brasil", "RJ", "Rio de Janeiro"}, -22.91, -43.17});
        PLACES.add(new Object[]{new String[]{"Brasil", "MG", "Belo Horizonte"}, -19.92, -43.94});
        PLACES.add(new Object[]{new String[]{"Brasil", "RS", "Porto Alegre"}, -30.03, -51.23});
    }

    public static void register(final StubServer s) {
        final Store db = s.store;
        s.route("POST", "/item", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            StubServer.Reply invalid = validate(db, body);
            if (invalid != null) return invalid;
            int id = db.newId();
            JSONObject item = new JSONObject().put("id", id).put("status", "ACTIVE").put("favorites", 0)
                    .put("favorited", false).put("created", System.currentTimeMillis());
            applyListing(db, item, body, user);
            db.items.put(id, item);
            return new StubServer.Reply(201, item);
        });
        s.route("PUT", "/item/(\\d+)", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            if (item == null) return new StubServer.Reply(404, "{\"error\":[\"ITEM_NOT_FOUND\"]}");
            if (item.optInt("user_id") != user) return new StubServer.Reply(403, "{\"error\":[\"NOT_OWNER\"]}");
            if ("SOLD".equals(item.optString("status"))) return new StubServer.Reply(409, "{\"error\":[\"ITEM_SOLD\"]}");
            JSONObject body = new JSONObject(c.text());
            StubServer.Reply invalid = validate(db, body);
            if (invalid != null) return invalid;
            applyListing(db, item, body, user);
            return new StubServer.Reply(200, item);
        });
        // The item detail (ItemRoutes may answer it first; this one returns the stored listing).
        s.route("GET", "/item/(\\d+)", c -> {
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            return item == null ? new StubServer.Reply(404, "{\"error\":[\"ITEM_NOT_FOUND\"]}") : new StubServer.Reply(200, item);
        });
        s.route("POST", "/item/(\\d+)/(unlist|sold|activate)", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject item = db.items.get(Integer.parseInt(c.param(1)));
            if (item == null) return new StubServer.Reply(404, "{\"error\":[\"ITEM_NOT_FOUND\"]}");
            if (item.optInt("user_id") != user) return new StubServer.Reply(403, "{\"error\":[\"NOT_OWNER\"]}");
            String action = c.param(2);
            if (!"activate".equals(action) && !"ACTIVE".equals(item.optString("status"))
                    && !"PENDING".equals(item.optString("status"))) {
                return new StubServer.Reply(409, "{\"error\":[\"ITEM_NOT_ACTIVE\"]}");
            }
            item.put("status", "unlist".equals(action) ? "UNLISTED" : "sold".equals(action) ? "SOLD" : "ACTIVE");
            return new StubServer.Reply(200, "{}");
        });
        // Item search as the own-listings tabs ask it (BrowseRoutes may answer it first): a user's items filtered by
        // status, newest first, "count" per page; "scroll" is the offset of the next page ("" after the last).
        s.route("GET", "/item/?", c -> {
            List<JSONObject> found = new ArrayList<>();
            String owner = c.query.get("user_id");
            for (JSONObject item : db.items.values()) {
                if (owner != null && !owner.equals(String.valueOf(item.optInt("user_id")))) continue;
                String status = item.optString("status");
                boolean wanted = "SOLD".equals(status) ? flag(c, "include_sold", false)
                        : "ACTIVE".equals(status) ? flag(c, "include_active", true)
                        : "PENDING".equals(status) ? flag(c, "include_pending", false)
                        : flag(c, "include_ended", false);
                if (wanted) found.add(item);
            }
            Collections.reverse(found);
            int count = Integer.parseInt(c.query.getOrDefault("count", "30"));
            String scroll = c.query.get("scroll");
            int from = scroll == null || scroll.isEmpty() ? 0 : Integer.parseInt(scroll);
            int to = Math.min(found.size(), from + count);
            JSONArray page = new JSONArray();
            for (int i = from; i < to; i++) page.put(found.get(i));
            JSONObject header = new JSONObject().put("scroll", to < found.size() ? String.valueOf(to) : "")
                    .put("total_results", found.size());
            return new StubServer.Reply(200, new JSONObject().put("header", header).put("items", page)
                    .put("facets", new JSONArray()));
        });
        s.route("PUT", "/user/(\\d+)/location", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            if (user != Integer.parseInt(c.param(1))) return new StubServer.Reply(403, "{\"error\":[\"FORBIDDEN\"]}");
            JSONObject coordinates = new JSONObject(c.text()).getJSONObject("coordinates");
            double lat = coordinates.getDouble("lat");
            double lon = coordinates.getDouble("lon");
            JSONObject profile = db.users.get(user);
            profile.put("coordinates", new JSONObject().put("lat", lat).put("lon", lon));
            String[] names = (String[]) nearest(lat, lon)[0];
            profile.put("location", names[2] + ", " + names[1]);
            return new StubServer.Reply(200, profile);
        });
        s.route("GET", "/location/find-nearest", c -> {
            Object[] place = nearest(Double.parseDouble(c.query.get("lat")), Double.parseDouble(c.query.get("lon")));
            JSONArray names = new JSONArray();
            for (String name : (String[]) place[0]) names.put(new JSONObject().put("name", name));
            return new StubServer.Reply(200, names);
        });
        // Zip (CEP) lookup: the address details and the shipping options to it; 404 for a CEP nobody knows.
        s.route("GET", "/location", c -> {
            JSONObject details = db.zipCodes.get(c.query.getOrDefault("zip_code", ""));
            if (details == null) return new StubServer.Reply(404, "{\"error\":[\"ZIP_CODE_NOT_FOUND\"]}");
            return new StubServer.Reply(200, new JSONObject().put("details", details)
                    .put("shipping", new JSONArray().put(shippingTo(details, null))));
        });
        // Shipping estimate for one item to a CEP: 404 for an unknown CEP or item.
        s.route("GET", "/location/", c -> {
            String zip = c.query.getOrDefault("zip_code", "");
            if (!zip.matches("\\d{8}")) return new StubServer.Reply(422, "{\"error\":[\"INVALID_ZIP_CODE\"]}");
            JSONObject details = db.zipCodes.get(zip);
            JSONObject item = db.items.get(Integer.parseInt(c.query.getOrDefault("item_id", "0")));
            if (details == null || item == null) return new StubServer.Reply(404, "{\"error\":[\"ZIP_CODE_NOT_FOUND\"]}");
            return new StubServer.Reply(200, new JSONObject().put("details", details)
                    .put("shipping", new JSONArray().put(shippingTo(details, item))));
        });
    }

    /** A known postal code, for tests and the start: what the lookup and the estimate answer for it. */
    public static JSONObject addZipCode(Store db, String cep, String street, String neighbourhood, String city,
                                        String state) throws JSONException {
        JSONObject details = new JSONObject().put("cep", cep).put("street_name", street)
                .put("neighbourhood", neighbourhood).put("city", city).put("state", state);
        db.zipCodes.put(cep, details);
        return details;
    }

    /** A listing a user has put up, as POST /item stores it (for tests and the start); returns it. */
    public static JSONObject addItem(Store db, int userId, String title, double price, String status) throws JSONException {
        int id = db.newId();
        JSONObject item = new JSONObject().put("id", id).put("status", status).put("favorites", 0)
                .put("favorited", false).put("created", System.currentTimeMillis());
        applyListing(db, item, new JSONObject().put("title", title).put("description", title + ", as new")
                .put("condition", "USED").put("price", price).put("category", 0)
                .put("photos", new JSONArray().put(new JSONObject().put("url", addPicture(db, "img.acme.example")).put("order", 1))), userId);
        db.items.put(id, item);
        return item;
    }

    /** A small JPEG in the image store, as an upload leaves it; returns its address without ".jpg". */
    public static String addPicture(Store db, String host) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", jpeg);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        String name = "/image/" + db.newId();
        db.images.put(name + ".jpg", jpeg.toByteArray());
        return "https://" + host + name;
    }

    /** Checks a listing body as the API does; null when it is fine, else the 422 reply naming the first error. */
    static StubServer.Reply validate(Store db, JSONObject body) {
        String error = null;
        if (body.optString("title").trim().isEmpty()) error = "TITLE_REQUIRED";
        else if (body.optString("title").length() > 100) error = "TITLE_TOO_LONG";
        else if (body.optString("description").trim().isEmpty()) error = "DESCRIPTION_REQUIRED";
        else if (body.optDouble("price", 0) <= 0) error = "PRICE_REQUIRED";
        else if (!"NEW".equals(body.optString("condition")) && !"USED".equals(body.optString("condition"))) error = "CONDITION_REQUIRED";
        return error == null ? null : new StubServer.Reply(422, "{\"error\":[\"" + error + "\"]}");
    }

    /** Writes a create/update body into the stored item, in the item JSON the detail API returns. */
    static void applyListing(Store db, JSONObject item, JSONObject body, int userId) throws JSONException {
        double price = body.getDouble("price");
        String currency = body.optString("currency", db.config.optString("default_currency"));
        String pretty = db.config.optString("default_currency_symbol", "R$") + " " + String.format("%.2f", price).replace('.', ',');
        int category = body.optInt("category");
        item.put("title", body.getString("title")).put("description", body.getString("description"))
                .put("condition", body.getString("condition")).put("currency", currency)
                .put("category", new JSONObject().put("id", category))
                .put("categories", new JSONArray().put(new JSONObject().put("id", category)))
                .put("original_price", new JSONObject().put("amount", price).put("pretty", pretty).put("text", pretty))
                .put("price_local", new JSONObject().put("amount", price).put("pretty", pretty))
                .put("secure_payment", db.config.optBoolean("has_secure_payment"))
                .put("user_id", userId);
        if (body.has("source")) item.put("source_id", body.getString("source"));
        JSONObject seller = db.users.get(userId);
        item.put("user", new JSONObject().put("id", userId).put("username", seller == null ? "" : seller.optString("username"))
                .put("photo", seller == null ? "" : seller.optString("photo")));
        if (seller != null && seller.has("coordinates")) item.put("coordinates", seller.get("coordinates"));
        JSONArray photos = body.optJSONArray("photos");
        if (photos != null) {
            JSONArray images = new JSONArray();
            for (int order = 1; order <= photos.length(); order++) {
                for (int i = 0; i < photos.length(); i++) {
                    if (photos.getJSONObject(i).optInt("order") == order) {
                        images.put(new JSONObject().put("url", photos.getJSONObject(i).getString("url")));
                    }
                }
            }
            item.put("images", images);
            item.put("image", images.length() > 0 ? images.getJSONObject(0).getString("url") : "");
        } else if (!item.has("images")) {
            item.put("images", new JSONArray()).put("image", "");
        }
    }

    private static boolean flag(StubServer.Call c, String name, boolean byDefault) {
        String value = c.query.get(name);
        return value == null ? byDefault : Boolean.parseBoolean(value);
    }

    private static Object[] nearest(double lat, double lon) {
        Object[] best = PLACES.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = (Double) place[1] - lat;
            double dLon = (Double) place[2] - lon;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    /** One shipping option to the address: the price grows with the item's price (insurance) and the days with the
     * distance from São Paulo's state. */
    private static JSONObject shippingTo(JSONObject details, JSONObject item) throws JSONException {
        boolean sameState = "SP".equals(details.optString("state"));
        double base = sameState ? 15.0 : 25.0;
        double insured = item == null ? 0 : item.getJSONObject("original_price").optDouble("amount") * 0.01;
        double cost = Math.round((base + insured) * 100) / 100.0;
        return new JSONObject().put("name", "Correios").put("days", sameState ? 3 : 7)
                .put("price", new JSONObject().put("amount", cost).put("pretty", "R$ " + String.format("%.2f", cost).replace('.', ',')));
    }
}
