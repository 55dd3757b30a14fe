// Part of the stand-in backend (see StubServer): accounts. Sign-in (OAuth, Facebook/Google), sign-up, password reset
// and change, interests, CPF (billing details), phone validation by SMS code, logout (device token) and the
// notification settings per user.
package com.branobex.yop.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;

public class AccountRoutes {

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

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

        // E-mail sign-in: Basic e-mail:password; the token comes back in the redirect's fragment.
        s.route("GET", "/oauth/authorize", c -> {
            String auth = c.header("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) return new StubServer.Reply(400, "{\"error\":[\"INVALID_REQUEST\"]}");
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            Integer user = colon < 0 ? null : userByEmail(db, pair.substring(0, colon));
            if (user == null || !pair.substring(colon + 1).equals(db.passwords.get(user))) {
                return new StubServer.Reply(401, "{\"error\":[\"INVALID_CREDENTIALS\"]}");
            }
            return new StubServer.Reply(302, "").header("Location",
                    c.query.get("redirect_uri") + "#access_token=" + db.issueToken(user) + "&token_type=bearer");
        });

        // Sign-up with e-mail (the follow-several call shares the path: it is left to its route).
        s.route("POST", "/user/?", c -> {
            String accept = c.header("Accept");
            if (accept == null || !accept.contains("user-registration")) return null;
            JSONObject body = new JSONObject(c.text());
            String email = body.optString("email").trim();
            String password = body.optString("password");
            if (!email.matches(EMAIL)) return error(422, "INVALID_EMAIL");
            if (userByEmail(db, email) != null) return error(409, "DUPLICATE_EMAIL");
            if (password.length() < 6) return error(422, "INVALID_PASSWORD");
            int id = db.addUser(freeUsername(db, email.substring(0, email.indexOf('@'))), email, password);
            db.users.get(id).put("gender", body.optString("gender"));
            JSONObject at = body.optJSONObject("coordinates");
            if (at != null) db.users.get(id).put("lat", at.opt("lat")).put("lon", at.opt("lon"));
            return new StubServer.Reply(201, new JSONObject().put("access_token", db.issueToken(id)).put("user_id", id));
        });

        // Facebook / Google: the provider's token names a person; a known one signs in, a new one signs up (it needs an
        // e-mail: 418 without one, 409 when another account holds it).
        s.route("POST", "/social/(facebook|google)/login", c -> {
            String provider = c.param(1);
            JSONObject body = new JSONObject(c.text());
            JSONObject person = db.socialIdentities.get(body.optString("access_token"));
            if (person == null || !provider.equals(person.optString("provider"))) return error(401, "INVALID_TOKEN");
            String link = provider + "_id";
            Integer user = null;
            for (JSONObject u : db.users.values()) {
                if (person.getString("id").equals(u.optString(link))) user = u.getInt("id");
            }
            String flow = "LOGIN";
            if (user == null) {
                String email = body.has("email") ? body.optString("email").trim() : person.optString("email", "");
                if (email.isEmpty()) return error(418, "EMAIL_REQUIRED");
                if (!email.matches(EMAIL)) return error(422, "INVALID_EMAIL");
                if (userByEmail(db, email) != null) return error(409, "DUPLICATE_EMAIL");
                user = db.addUser(freeUsername(db, person.optString("name", "user").toLowerCase(Locale.US).replace(" ", "")),
                        email, null);
                db.users.get(user).put(link, person.getString("id")).put("name", person.optString("name"))
                        .put("photo", person.optString("photo")).put("verified_" + ("facebook".equals(provider) ? "fb" : "gplus"), true);
                flow = "SIGN_UP";
            }
            JSONObject u = db.users.get(user);
            StubServer.Reply reply = new StubServer.Reply(302, "")
                    .header("Location", "http://localhost#access_token=" + db.issueToken(user) + "&token_type=bearer")
                    .header("X-Yop-Flow", flow).header("X-Yop-UserId", String.valueOf(user))
                    .header("X-Yop-Registered-Username", u.getString("username"))
                    .header("X-Yop-Registered-Email", u.optString("email"));
            if (!u.optString("photo").isEmpty()) reply.header("X-Yop-Profile-Photo", u.optString("photo"));
            return reply;
        });

        s.route("POST", "/user/reset-password-request", c -> {
            String email = new JSONObject(c.text()).optString("email").trim();
            if (userByEmail(db, email) == null) return error(404, "USER_NOT_FOUND");
            db.passwordResets.add(new JSONObject().put("email", email));
            return new StubServer.Reply(204, "");
        });

        s.route("POST", "/user/(-?\\d+)/change-password", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            if (!body.optString("current_password").equals(db.passwords.get(user))) return error(403, "WRONG_PASSWORD");
            if (body.optString("new_password").length() < 6) return error(422, "INVALID_PASSWORD");
            db.passwords.put(user, body.getString("new_password"));
            return new StubServer.Reply(204, "");
        });

        // Interests picked at onboarding: kept for the user, or for the installation before any sign-in.
        s.route("POST", "/interest", c -> {
            JSONArray picks = new JSONObject(c.text()).getJSONArray("interests");
            if (picks.length() == 0) return error(422, "NO_INTERESTS");
            Integer user = db.userOf(c);
            String key = user != null ? String.valueOf(user) : "inst:" + c.header("X-Yop-InstanceId");
            db.interests.put(key, picks);
            return new StubServer.Reply(201, new JSONObject().put("interests", picks));
        });

        // CPF: a number with valid check digits is kept as the user's identification number.
        s.route("PUT", "/user/(-?\\d+)/billing-details", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            String cpf = body.optString("identification_number").replaceAll("[^0-9]", "");
            if (!validCpf(cpf)) return error(422, "INVALID_IDENTIFICATION_NUMBER");
            db.users.get(user).put("identification_number", cpf).put("legal_person_type", body.optString("legal_person_type"));
            return new StubServer.Reply(200, db.users.get(user));
        });

        // Phone validation: a code goes out by SMS (kept in phoneCodes); the code typed back verifies the number.
        s.route("POST", "/user/(-?\\d+)/phone", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            String phone = new JSONObject(c.text()).optString("phone").trim();
            if (phone.replaceAll("[^0-9]", "").length() < 8) return error(422, "INVALID_PHONE");
            String authCode = "auth-" + db.newId();
            String code = String.valueOf(100000 + Math.abs(authCode.hashCode()) % 900000);
            db.phoneCodes.put(authCode, new JSONObject().put("user", user).put("phone", phone).put("code", code));
            return new StubServer.Reply(201, new JSONObject().put("auth_code", authCode));
        });
        s.route("POST", "/user/(-?\\d+)/phone/verify", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            JSONObject body = new JSONObject(c.text());
            JSONObject sent = db.phoneCodes.get(body.optString("auth_code"));
            if (sent == null || sent.getInt("user") != user || !sent.getString("phone").equals(body.optString("phone"))
                    || !sent.getString("code").equals(body.optString("code").trim())) {
                return error(422, "INVALID_CODE");
            }
            for (JSONObject u : db.users.values()) {
                if (u.getInt("id") != user && u.optBoolean("phone_verified") && sent.getString("phone").equals(u.optString("mobile"))) {
                    return error(409, "REUSED");
                }
            }
            db.phoneCodes.remove(body.optString("auth_code"));
            db.users.get(user).put("mobile", sent.getString("phone")).put("phone_verified", true);
            return new StubServer.Reply(200, db.users.get(user));
        });

        // Logout: the user's device (push) token is dropped from the installations.
        s.route("DELETE", "/user/(-?\\d+)/device-token", c -> {
            Integer user = own(db, c);
            if (user == null) return CoreRoutes.UNAUTHORIZED;
            for (JSONObject installation : db.installations) {
                if (installation.optInt("user_id", -1) == user) {
                    installation.remove("user_id");
                    installation.remove("token");
                }
            }
            return new StubServer.Reply(204, "");
        });
    }

    /** The signed-in user when the path names them (or -1, "not known yet"); otherwise null. */
    private static Integer own(Store db, StubServer.Call c) {
        Integer user = db.userOf(c);
        int named = Integer.parseInt(c.param(1));
        return user != null && (named == user || named == -1) ? user : null;
    }

    private static StubServer.Reply error(int status, String code) {
        return new StubServer.Reply(status, "{\"error\":[\"" + code + "\"]}");
    }

    public static Integer userByEmail(Store db, String email) {
        for (JSONObject u : db.users.values()) {
            if (email.trim().equalsIgnoreCase(u.optString("email"))) return u.optInt("id");
        }
        return null;
    }

    private static String freeUsername(Store db, String base) {
        String name = base.isEmpty() ? "user" : base;
        for (int n = 2; ; n++) {
            boolean taken = false;
            for (JSONObject u : db.users.values()) taken |= name.equalsIgnoreCase(u.optString("username"));
            if (!taken) return name;
            name = base + n;
        }
    }

    /** A CPF: 11 digits, not all the same, with its two check digits. */
    public static boolean validCpf(String cpf) {
        if (!cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) return false;
        for (int digit = 9; digit <= 10; digit++) {
            int sum = 0;
            for (int i = 0; i < digit; i++) sum += (cpf.charAt(i) - '0') * (digit + 1 - i);
            int check = (sum * 10) % 11 % 10;
            if (check != cpf.charAt(digit) - '0') return false;
        }
        return true;
    }
}
