// Part of the stand-in backend (see StubServer): account settings (notification toggles per user).
package com.branobex.yop.stub;

import org.json.JSONObject;

import java.util.Iterator;

public class AccountRoutes {

    public static void register(final StubServer s) {
        final Store db = s.store;
        s.route("GET", "/user/(\\d+)/settings", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            if (user != Integer.parseInt(c.param(1))) return new StubServer.Reply(403, "{\"error\":\"forbidden\"}");
            return new StubServer.Reply(200, db.settingsOf(user));
        });
        s.route("PUT", "/user/(\\d+)/settings", c -> {
            Integer user = db.userOf(c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            if (user != Integer.parseInt(c.param(1))) return new StubServer.Reply(403, "{\"error\":\"forbidden\"}");
            JSONObject stored = db.settingsOf(user);
            JSONObject body = new JSONObject(c.text());
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject change = body.getJSONObject(key);
                JSONObject toggle = stored.optJSONObject(key);
                if (toggle == null) return new StubServer.Reply(422, "{\"error\":\"unknown_setting\"}");
                for (Iterator<String> fields = change.keys(); fields.hasNext(); ) {
                    String field = fields.next();
                    toggle.put(field, change.getBoolean(field));
                }
            }
            return new StubServer.Reply(200, stored);
        });
    }
}
