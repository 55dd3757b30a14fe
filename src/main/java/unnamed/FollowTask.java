/*
 * Follows or unfollows users. It first changes local data: the current user's following count, the
 * is_following flag of the targets, and change notifications. Only then does it post to the API,
 * so the UI changes before the server answers and the change is not undone if the post fails. One
 * target uses the per-user follow URL with a boolean. More targets use a multi-follow body with an
 * id array and its own media type. On success it logs analytics, and for a single target it stores
 * the follower count that comes back.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowTask extends ApiTask {

    /**
     * These ids feed both the request body and the SQL IN clause that marks the local rows.
     */
    private final ArrayList<Integer> userIds;
    private final String source;
    private final boolean following;
    /**
     * This field hides the inherited context, so every context used in followUser is this copy.
     */
    private final Context context;

    public FollowTask(Context context, int userId, boolean following, String source) {
        super(context, null, 99, false);
        this.context = context;
        userIds = new ArrayList<>(1);
        userIds.add(userId);
        this.source = source;
        this.following = following;
    }

    protected Integer followUser(Void... params) {
        JSONObject json = new JSONObject();
        String url = "https://api.market.example/user";
        MediaType mediaType = null;
        // For ids [5, 9] this gives "5,9". It becomes the JSON array text "[5,9]" and the IN list
        // "(5,9)".
        String commaSeparatedIds = TextUtils.join(",", userIds);

        try {
            if (userIds.size() > 1) {
                url = url + "/";
                // The multi-follow body holds only the ids and an optional source, not the
                // following flag, and the URL ends with "/".
                json.put("follow", new JSONArray("[" + commaSeparatedIds + "]"));
                mediaType = MediaType.parse("application/vnd.market-multi-follow.v1+json; charset=utf-8");
            } else {
                json.put("follow", following);
                // For user 42 following, this posts {"follow":true} to ".../user/42/follow".
                url = url + "/" + String.valueOf(userIds.get(0)) + "/follow";
            }

            if (!TextUtils.isEmpty(source)) {
                json.put("source", source);
            }
        } catch (JSONException e) {
            // If building the body fails, the post goes out with a null media type and whatever
            // the object holds at that point.
            mediaType = null;
        }

        int userId = AppPreferences.getUserId(context);
        Cursor cursor = context.getContentResolver().query(DataContract.Users.contentUri, new String[]{"following"}, "_id = " + userId, null, null);

        if ((cursor != null) && cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            // A stored count of 10 plus two follows gives 12. Unfollowing one user from 0 gives
            // -1, which the check below rejects, so the stored count stays unchanged.
            count += following ? userIds.size() : -userIds.size();

            if (count >= 0) {
                // update my following count
                ContentValues values = new ContentValues();
                values.put("following", count);
                context.getContentResolver().update(DataContract.Users.contentUri, values, "_id=?", new String[]{String.valueOf(userId)});
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // Follow users locally
        ContentValues values = new ContentValues();
        values.put("is_following", following ? 1 : 0);
        // All target rows are flagged in a single update through the comma-separated id list.
        context.getContentResolver().update(DataContract.Users.contentUri, values, "_id IN (" + commaSeparatedIds + ")", null);

        // notify observers of the changed follow state
        context.getContentResolver().notifyChange(DataContract.NotificationCenterActivity.contentUri, null);
        context.getContentResolver().notifyChange(DataContract.UserListResult.contentUri, null);
        context.getContentResolver().notifyChange(DataContract.Items.contentUri, null);

        // By the time this post runs, local data already shows the new state.
        final ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, json, mediaType);

        if (response.isSuccess()) {
            if (following) {
                Analytics.trackNamedEvent(context, null, null, null, "UserFollow");
                Analytics.trackEvent(context, "User", "Follow");
                if (userIds.size() > 1) {
                    Analytics.trackEvent(context, "User", "FollowAll");
                }
            } else {
                Analytics.trackNamedEvent(context, null, null, null, "UserUnfollow");
                Analytics.trackEvent(context, "User", "Unfollow");
            }

            if (userIds.size() == 1) {
                JSONObject jsonResponse;
                // -1 marks that no count was read. It stays -1 if the body is not a JSON object or
                // has no integer followers field, and then nothing is written.
                int followers = -1;
                try {
                    jsonResponse = new JSONObject(response.getBody());
                    followers = jsonResponse.getInt("followers");
                } catch (JSONException ignored) {
                }

                if (followers >= 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("followers", followers);
                    // The follower count goes onto the followed user's row, not onto the current
                    // user's row.
                    context.getContentResolver().update(DataContract.Users.contentUri, cv, "_id=?", new String[]{String.valueOf(userIds.get(0))});

                    // notify observers of the user change
                    context.getContentResolver().notifyChange(DataContract.Users.contentUri, null);
                }
            }
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return followUser(params);
    }
}
