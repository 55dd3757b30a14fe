package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one user's profile in the background and stores it in the users table, where the
 * profile screens read it through their loaders. An id of 0 or less asks for the signed-in user
 * ("me"); that user's id is then kept as the saved user id when none is known yet.
 * GET https://api.marketplace.example/user/{id}[?source_id=...], or .../user/me.
 */
public class UserProfileLoader extends ApiTask {

    private final int userId;
    private final String sourceId;

    public UserProfileLoader(Context context, int userId, String sourceId) {
        super(context);
        this.userId = userId;
        this.sourceId = sourceId;
    }

    public void loadUser() {
        execute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        final boolean me = userId <= 0;
        Uri.Builder builder = me
                ? ApiUrls.userUrl().appendEncodedPath("me")
                : ApiUrls.userIdUrl(userId);
        // The source id tells the server where the profile was opened from (a push or a list).
        if (!TextUtils.isEmpty(sourceId)) {
            builder.appendQueryParameter("source_id", sourceId);
        }
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, builder);

        if (response.isSuccess()) {
            JSONObject user = null;
            try {
                user = new JSONObject(response.getBody());
            } catch (JSONException ignored) {
            }
            if (user != null) {
                int id = new UserParser().parseUser(context, user);
                if (me && id > 0 && PreferenceStore.getUserId(context) <= 0) {
                    PreferenceStore.setUserId(context, id);
                }
                context.getContentResolver().notifyChange(DataContract.Users.contentUri, null);
            }
        } else {
            setError(new ResponseParser().getFirstError(response.getBody()));
        }
        return response.getResultType();
    }
}
