package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page (30) of a user list into user_list_results under the list's key, with each user
 * stored in the users table. The lists are:
 * <ul>
 * <li>FOLLOWING: GET .../user/{id}/following, key "{id}following"</li>
 * <li>FOLLOWERS: GET .../user/{id}/followers, key "{id}followers"</li>
 * <li>SEARCH: GET .../user/?q={query}, key "search"</li>
 * <li>FACEBOOK_AND_CONTACTS: GET .../user/me/recommended, key "facebook_and_phone_contacts"</li>
 * </ul>
 * Each takes count=30 and, for the next page, last-result-id={offset}. The answer is an array of
 * {result_id, source_type, user}. An offset of -1 loads the first page and replaces what the key
 * held. After a full page a loading row (user and result id Integer.MAX_VALUE) ends the list, so
 * the lists show a spinner and know that another page may follow.
 */
public class UserListLoader extends ApiTask {

    public enum ListType {
        FOLLOWING, FOLLOWERS, SEARCH, FACEBOOK_AND_CONTACTS
    }

    private static final int PAGE_SIZE = 30;

    private final ListType listType;
    private final int userId;
    private final String query;
    private final int offset;

    public UserListLoader(ApiTaskCallback callback, Context context, int userId, ListType listType, int offset) {
        super(context, callback, 99);
        this.listType = listType;
        this.userId = userId;
        this.query = null;
        this.offset = offset;
    }

    public UserListLoader(ApiTaskCallback callback, Context context, String query, int offset) {
        super(context, callback, 99);
        this.listType = ListType.SEARCH;
        this.userId = -1;
        this.query = query;
        this.offset = offset;
    }

    public void loadUsers() {
        execute();
    }

    private String getKey() {
        switch (listType) {
            case FOLLOWING:
                return userId + "following";
            case FOLLOWERS:
                return userId + "followers";
            case SEARCH:
                return "search";
            default:
                return "facebook_and_phone_contacts";
        }
    }

    private Uri.Builder getUrl() {
        switch (listType) {
            case FOLLOWING:
                return ApiUrls.userIdUrl(userId).appendEncodedPath("following");
            case FOLLOWERS:
                return ApiUrls.userIdUrl(userId).appendEncodedPath("followers");
            case SEARCH:
                return Uri.parse("https://api.marketplace.example/user/").buildUpon()
                        .appendQueryParameter("q", query == null ? "" : query);
            default:
                return ApiUrls.userUrl().appendEncodedPath("me").appendEncodedPath("recommended");
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Uri.Builder builder = getUrl();
        builder.appendQueryParameter("count", String.valueOf(PAGE_SIZE));
        if (offset >= 0) {
            builder.appendQueryParameter("last-result-id", String.valueOf(offset));
        }
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, builder);

        if (response.isSuccess()) {
            String key = getKey();
            JSONArray results = null;
            try {
                results = new JSONArray(response.getBody());
            } catch (JSONException ignored) {
            }
            if (results != null) {
                if (offset < 0) {
                    context.getContentResolver().delete(DataContract.UserListResult.contentUri,
                            "key=?", new String[]{key});
                } else {
                    // The page that follows replaces the loading row.
                    context.getContentResolver().delete(DataContract.UserListResult.contentUri,
                            "key=? AND result_id=?", new String[]{key, String.valueOf(Integer.MAX_VALUE)});
                }
                saveResults(results, key);
            }
            context.getContentResolver().notifyChange(DataContract.UserListResult.contentUri, null);
        } else {
            setError(new ResponseParser().getFirstError(response.getBody()));
        }
        return response.getResultType();
    }

    private void saveResults(JSONArray results, String key) {
        UserParser parser = new UserParser();
        List<ContentValues> rows = new ArrayList<>(results.length() + 1);
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            if (result == null) {
                continue;
            }
            int id = parser.parseUser(context, result.optJSONObject("user"));
            if (id < 0) {
                continue;
            }
            ContentValues row = new ContentValues();
            row.put("key", key);
            row.put("user_id", id);
            row.put("result_id", result.optInt("result_id"));
            row.put("source_type", result.isNull("source_type") ? null : result.optString("source_type"));
            rows.add(row);
        }

        if (results.length() >= PAGE_SIZE) {
            ContentValues loadingUser = new ContentValues();
            loadingUser.put("_id", Integer.MAX_VALUE);
            loadingUser.put("username", "");
            context.getContentResolver().insert(DataContract.Users.contentUri, loadingUser);

            ContentValues loadingRow = new ContentValues();
            loadingRow.put("key", key);
            loadingRow.put("user_id", Integer.MAX_VALUE);
            loadingRow.put("result_id", Integer.MAX_VALUE);
            rows.add(loadingRow);
        }

        if (!rows.isEmpty()) {
            context.getContentResolver().bulkInsert(DataContract.UserListResult.contentUri,
                    rows.toArray(new ContentValues[rows.size()]));
        }
    }
}
