package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the API's user JSON into rows of the users table, and address JSON into rows of the
 * shipping_address table.
 *
 * User fields read (each stored only when present): id, username, first_name|first,
 * last_name|last, email, mobile_phone|mobile, gender, location (text, or a list of {name}),
 * coordinates{lat, lon} or lat/lon, accuracy, profile_photo|photo, cover_image, created, about,
 * birthday, referral_code, identification_number, cpf, source_id, counts (followers, following,
 * item_active_count, item_sold_count, item_ended_count, active_sell_count, ended_sell_count,
 * purchases_count, address_count, reply_speed, reputation), ratings positive/neutral/negative
 * (at the top level or in "ratings"), and flags stored as 0/1 (verified, verified_fb,
 * verified_gplus, verified_phone|phone_verified, is_following, blocked, managed,
 * has_credit_cards).
 */
public class UserParser {

    private static final String[] TEXT_FIELDS = {"username", "email", "gender", "created", "about",
            "birthday", "referral_code", "identification_number", "cpf", "source_id", "cover_image"};

    private static final String[] INT_FIELDS = {"accuracy", "followers", "following",
            "item_active_count", "item_sold_count", "item_ended_count", "active_sell_count",
            "ended_sell_count", "purchases_count", "address_count", "reply_speed", "reputation",
            "positive", "neutral", "negative"};

    private static final String[] FLAG_FIELDS = {"verified", "verified_fb", "verified_gplus",
            "verified_phone", "is_following", "blocked", "managed", "has_credit_cards"};

    /**
     * Parses a response body holding one user. Returns null when the body is not a JSON object or
     * has no id or username, since such a row cannot be stored.
     */
    public ContentValues parse(String body) {
        if (body == null) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
        if (json.optInt("id", -1) <= 0 || !hasText(json, "username")) {
            return null;
        }
        return parseUser(json, new ContentValues());
    }

    /**
     * Puts the user's fields into values and returns it.
     */
    public ContentValues parseUser(JSONObject json, ContentValues values) {
        if (json == null) {
            return values;
        }
        int id = json.optInt("id", -1);
        if (id > 0) {
            values.put("_id", id);
        }
        for (String field : TEXT_FIELDS) {
            putText(values, field, json, field);
        }
        putText(values, "first", json, "first_name", "first");
        putText(values, "last", json, "last_name", "last");
        putText(values, "mobile", json, "mobile_phone", "mobile");
        putText(values, "photo", json, "profile_photo", "photo");

        Object location = json.opt("location");
        if (location instanceof JSONArray) {
            String names = new ItemListParser().joinNames((JSONArray) location);
            if (names != null) {
                values.put("location", names);
            }
        } else if (location != null && location != JSONObject.NULL) {
            values.put("location", location.toString());
        }

        JSONObject coordinates = json.optJSONObject("coordinates");
        JSONObject coordinateSource = coordinates != null ? coordinates : json;
        if (coordinateSource.has("lat") && coordinateSource.has("lon")) {
            values.put("lat", coordinateSource.optDouble("lat"));
            values.put("lon", coordinateSource.optDouble("lon"));
        }

        for (String field : INT_FIELDS) {
            putInt(values, field, json, field);
        }
        JSONObject ratings = json.optJSONObject("ratings");
        if (ratings != null) {
            putInt(values, "positive", ratings, "positive");
            putInt(values, "neutral", ratings, "neutral");
            putInt(values, "negative", ratings, "negative");
        }

        for (String field : FLAG_FIELDS) {
            putFlag(values, field, json, field);
        }
        putFlag(values, "verified_phone", json, "phone_verified");
        return values;
    }

    /**
     * Stores the user (insert, or update of the row with the same id) and returns its id. Returns
     * -1 for a null object, one without an id, or a row that cannot be stored (a new user without
     * a username).
     */
    public int parseUser(Context context, JSONObject json) {
        if (json == null) {
            return -1;
        }
        int id = json.optInt("id", -1);
        if (id <= 0) {
            return -1;
        }
        ContentValues values = parseUser(json, new ContentValues());
        try {
            context.getContentResolver().insert(DataContract.Users.contentUri, values);
        } catch (SQLException e) {
            return -1;
        }
        return id;
    }

    public int parseUserId(Context context, JSONObject json) {
        return parseUser(context, json);
    }

    public int insertUser(Context context, JSONObject json) {
        return parseUser(context, json);
    }

    /**
     * A shipping_address row for userId from an address object: _id from id, the address fields,
     * and the contact name and email sent as name_contact/email_contact (or full_name/email).
     */
    public static ContentValues parseAddress(JSONObject json, int userId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        if (json == null) {
            return values;
        }
        if (json.has("id")) {
            values.put("_id", json.optInt("id"));
        }
        if (json.has("budget_id")) {
            values.put("budget_id", json.optInt("budget_id"));
        }
        values.put("cep", json.optString("cep", json.optString("zip_code")));
        putText(values, "city", json, "city");
        putText(values, "comments", json, "comments", "complement");
        putText(values, "neighbourhood", json, "neighbourhood");
        putText(values, "number", json, "number");
        putText(values, "phone_contact", json, "phone_contact", "phone");
        putText(values, "state", json, "state");
        putText(values, "street", json, "street");
        putText(values, "full_name", json, "name_contact", "full_name");
        putText(values, "email", json, "email_contact", "email");
        return values;
    }

    private static boolean hasText(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) && json.optString(key).length() > 0;
    }

    /** Puts the first of the keys that holds a value. */
    private static void putText(ContentValues values, String column, JSONObject json, String... keys) {
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                values.put(column, json.optString(key));
                return;
            }
        }
    }

    private static void putInt(ContentValues values, String column, JSONObject json, String key) {
        if (json.has(key) && !json.isNull(key)) {
            values.put(column, json.optInt(key));
        }
    }

    private static void putFlag(ContentValues values, String column, JSONObject json, String key) {
        if (json.has(key) && !json.isNull(key)) {
            Object value = json.opt(key);
            boolean on = value instanceof Boolean ? (Boolean) value : json.optInt(key) > 0;
            values.put(column, on ? 1 : 0);
        }
    }
}
