package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of the user's activity feed (GET .../user/me/activity) into the
 * notification_center_activity table that NotificationAdapter.ActivityFeedAdapter reads, and marks
 * the feed read: the request asks the server to mark it, and the stored unread count is cleared.
 * A full page of 30 also stores the "loading" row (result_id Integer.MAX_VALUE) that the list pages
 * from.
 */
public class ActivityFeedTask extends ApiTask {

    /**
     * The types the feed adapter has a layout for; rows of any other type are not stored, since
     * the adapter cannot show them.
     */
    private static final Set<String> FEED_TYPES = new HashSet<>(Arrays.asList("NEW_FOLLOWER", "RATING_RECEIVED",
            "YOP_CASH_ABOUT_TO_EXPIRE", "YOP_CASH_EXPIRED", "NEW_YOP_CASH", "SOCIAL_FRIEND_IS_NEW_AT_YOP",
            "SOCIAL_FRIEND_IS_NOT_FOLLOWED", "NEW_BANK_SLIP", "SHIPPING_IN_PROGRESS"));

    private static final int PAGE_SIZE = 30;

    private final int lastResultId;

    /**
     * @param lastResultId the result id of the last row shown, or -1 for the first page
     */
    public ActivityFeedTask(Context context, ApiTaskCallback callback, int lastResultId) {
        super(context, callback, 99, false);
        this.lastResultId = lastResultId;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String url = "https://api.market.example/user/me/activity?count=" + PAGE_SIZE + "&markAsRead=true";
        if (lastResultId > 0) {
            url = url + "&last-result-id=" + lastResultId;
        }

        final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, url);

        if (response.isSuccess()) {
            JSONArray activities;
            try {
                activities = new JSONArray(response.getBody());
            } catch (JSONException e) {
                activities = new JSONArray();
            }

            if (lastResultId > 0) {
                // next page: the loading row is replaced by this page's rows
                context.getContentResolver().delete(DataContract.NotificationCenterActivity.contentUri,
                        "result_id = " + Integer.MAX_VALUE, null);
            } else {
                // first page: replaces the whole stored feed
                context.getContentResolver().delete(DataContract.NotificationCenterActivity.contentUri, null, null);
            }

            List<ContentValues> rows = new ArrayList<>(activities.length() + 1);
            for (int i = 0; i < activities.length(); i++) {
                ContentValues row = parseActivity(activities.optJSONObject(i));
                if (row != null) {
                    rows.add(row);
                }
            }

            if (activities.length() == PAGE_SIZE) {
                ContentValues loading = new ContentValues();
                loading.put("_id", Integer.MAX_VALUE);
                loading.put("result_id", Integer.MAX_VALUE);
                loading.put("type", "loading");
                rows.add(loading);
            }

            if (!rows.isEmpty()) {
                context.getContentResolver().bulkInsert(DataContract.NotificationCenterActivity.contentUri,
                        rows.toArray(new ContentValues[rows.size()]));
            }

            // The server has marked the feed read, so the drawer badge goes away.
            PreferenceStore.clearUnreadActivity(context);
        }

        return response.getResultType();
    }

    /**
     * Returns null for an entry without an id or of a type the feed cannot show. The user and the
     * item it names are stored in their own tables first.
     */
    private ContentValues parseActivity(JSONObject activity) {
        if (activity == null) {
            return null;
        }
        int id = activity.optInt("id", -1);
        String type = activity.optString("type", null);
        if (id < 0 || !FEED_TYPES.contains(type)) {
            return null;
        }

        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("result_id", activity.optInt("result_id", id));
        row.put("type", type);
        row.put("date", activity.optString("date", null));
        row.put("unread", activity.optBoolean("unread") ? 1 : 0);

        JSONObject user = activity.optJSONObject("user");
        if (user != null) {
            int userId = new UserParser().parseUser(context, user);
            if (userId > 0) {
                row.put("user_id", userId);
                if (user.has("is_following")) {
                    ContentValues following = new ContentValues();
                    following.put("is_following", user.optBoolean("is_following") ? 1 : 0);
                    context.getContentResolver().update(DataContract.Users.contentUri, following,
                            "_id=?", new String[]{String.valueOf(userId)});
                }
            }
        }

        JSONObject item = activity.optJSONObject("item");
        if (item != null) {
            long itemId = new ItemCache().insertItem(context, item, -1);
            if (itemId > 0) {
                row.put("item_id", itemId);
            }
        }

        // Always a number, since the adapter parses it.
        row.put("days_to_expire", String.valueOf(activity.optInt("days_to_expire", 0)));
        putString(row, activity, "money");
        putString(row, activity, "description");
        putString(row, activity, "uri");
        putString(row, activity, "expiration");
        putString(row, activity, "tracking_number");
        putString(row, activity, "total");
        putString(row, activity, "slip_number");
        return row;
    }

    private static void putString(ContentValues row, JSONObject activity, String key) {
        String value = activity.optString(key, null);
        if (value != null) {
            row.put(key, value);
        }
    }
}
