// Part of the stand-in backend (see StubServer): installation, categories, my profile and statistics, country
// config, app versions, tracking and the image store.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreRoutes {

    static final StubServer.Reply UNAUTHORIZED = new StubServer.Reply(401, "{\"error\":\"unauthorized\"}");

    public static void register(final StubServer s) {
        final Store db = s.store;
        s.route("POST", "/installation", c -> {
            JSONObject body = new JSONObject(c.text());
            Integer user = db.userOf(c);
            if (user != null) body.put("user_id", user);
            db.installations.add(body);
            return new StubServer.Reply(201, body).header("X-Yop-InstanceId", "inst-" + db.installations.size());
        });
        s.route("GET", "/category", c -> new StubServer.Reply(200, new JSONArray(db.categories)));
        s.route("GET", "/user/me", c -> {
            Integer user = db.userOf(c);
            return user == null ? UNAUTHORIZED : new StubServer.Reply(200, ProfileRoutes.userView(db, user, user));
        });
        s.route("GET", "/user/me/statistics", c -> {
            Integer user = db.userOf(c);
            return user == null ? UNAUTHORIZED : new StubServer.Reply(200, db.statistics.get(user));
        });
        s.route("GET", "/location/me/config", c -> new StubServer.Reply(200,
                new JSONObject().put("config", db.config).put("current_location", db.currentLocation)));
        s.route("GET", "/mobile_app_versions.json", c -> new StubServer.Reply(200, db.versions));
        s.route("POST", "/track", c -> {
            JSONArray events = new JSONObject(c.text()).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) db.events.add(events.getJSONObject(i));
            return new StubServer.Reply(204, "");
        });
        // The image store: an upload answers with the new image's address in Location; a GET returns it.
        s.route("POST", "/", c -> {
            if (c.header("X-ImageStore-ClientKey") == null) return new StubServer.Reply(403, "");
            String name = "/image/" + db.newId() + ".jpg";
            db.images.put(name, c.body);
            return new StubServer.Reply(201, "").header("Location", "https://" + c.host + name);
        });
        s.route("GET", "/image/.*", c -> {
            byte[] data = db.images.get(c.path);
            return data == null ? new StubServer.Reply(404, "") : new StubServer.Reply(200, data);
        });
    }
}
