/*
 * Links or unlinks a social account for the logged-in user. A non-null token is posted to the
 * provider's connection endpoint, while a null token sends DELETE to the same endpoint. On success
 * the matching verified flag in the user's Users row is set to 1 or 0; otherwise the status code
 * becomes the error.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialConnectTask extends ApiTask {

    private final String token;
    private final int provider;
    private final int userId;

    public SocialConnectTask(ApiTaskCallback listener, Context ctx, int provider, String token) {
        super(ctx, listener, 7);
        this.token = token;
        this.provider = provider;
        // The user id is read when the task is created, so the row updated later is the one that
        // was logged in at that moment.
        this.userId = AppPreferences.getUserId(context);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String url;
        // Provider 2 picks the google path and every other value falls back to facebook, which is
        // the same split the flag column below uses.
        switch (provider) {
            case 2:
                url = "https://api.acme.example/social" + "/google/connection";
                break;
            default:
                url = "https://api.acme.example/social" + "/facebook/connection";
                break;
        }

        ApiClient.ApiResponse response;
        if (token != null) {
            //connect
            JSONObject body = new JSONObject();
            try {
                body.put("access_token", token);
            } catch (JSONException ignore) {
            }
            response = ApiClient.getInstance().post(context, url, body);
        } else {
            //disconnect
            response = ApiClient.getInstance().delete(context, url);
        }

        if (response.isSuccess()) {
            //Set FB connection status
            ContentValues u = new ContentValues();
            // verified_gplus (Google) or verified_fb: 1 after connecting, 0 after disconnecting.
            u.put(provider == 2 ? "verified_gplus" : "verified_fb", token != null ? 1 : 0);
            context.getContentResolver().update(DataContract.Users.contentUri, u, "_id=?", new String[]{String.valueOf(userId)});
        } else {
            // The error is the numeric HTTP status as text.
            setError(Integer.toString(response.getStatusCode()));
        }
        return response.getResultType();
    }

}
