/*
 * Sends the given body with PUT to the current user's location URL. A successful response triggers
 * a user profile sync. The response's result type is returned either way.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class UriPostTask extends ApiTask {
    private final JSONObject body;

    @Override
    protected Integer doInBackground(Void... params) {
        return postRequest(params);
    }

    public UriPostTask(ApiTaskCallback callback, Context context, JSONObject body) {
        super(context, callback, 10, true);
        this.body = body;
    }

    protected Integer postRequest(Void... params) {
        final int userId = AppPreferences.getUserId(context);
        // The URL comes from the stored user id, so the request targets whoever is logged in when
        // the task runs.
        Uri.Builder build = ApiUrls.userLocationUrl(userId);
        ApiClient.ApiResponse response = ApiClient.getInstance().put(context, build, body);
        if(response.isSuccess()) {
            YopSyncAdapter.syncUserProfile(context);
        }
        return response.getResultType();
    }
}
