// Part of the stand-in backend (see StubServer): listing create and edit, the user's location and the shipping
// estimate to a postal code (CEP). A seller's own listings, the status changes (sold, unlist), the nearest place and
// the CEP lookup are answered by BrowseRoutes, ItemRoutes and PaymentRoutes from the same Store.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellRoutes {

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
        s.route("PUT", "/user/(\\d+)/location", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            if (user != Integer.parseInt(c.param(1))) return new StubServer.Reply(403, "{\"error\":[\"FORBIDDEN\"]}");
            JSONObject coordinates = new JSONObject(c.text()).getJSONObject("coordinates");
            double lat = coordinates.getDouble("lat");
            double lon = coordinates.getDouble("lon");
            JSONObject profile = db.users.get(user);
            profile.put("coordinates", new JSONObject().put("lat", lat).put("lon", lon));
            return new StubServer.Reply(200, profile);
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
        String pretty = Store.pretty(price);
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

    /** One shipping option to the address: the price grows with the item's price (insurance) and the days with the
     * distance from São Paulo's state. */
    public static JSONObject shippingTo(JSONObject details, JSONObject item) throws JSONException {
        boolean sameState = "SP".equals(details.optString("state"));
        double base = sameState ? 15.0 : 25.0;
        double insured = item == null ? 0 : item.getJSONObject("original_price").optDouble("amount") * 0.01;
        double cost = Math.round((base + insured) * 100) / 100.0;
        return new JSONObject().put("name", "Correios").put("days", sameState ? 3 : 7)
                .put("price", new JSONObject().put("amount", cost).put("pretty", Store.pretty(cost)));
    }
}
