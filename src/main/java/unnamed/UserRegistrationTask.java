/*
 * Registers a user by posting the given JSON body. On success it stores the returned access token
 * as the session token, saves the returned user id together with the e-mail from the request body,
 * and logs a sign-up event. A successful status with a body that is not JSON returns 2 and stores
 * nothing. Failures take the first error message from ResponseParser.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to register a new user
 */
public class UserRegistrationTask extends ApiTask {

    private final JSONObject body;

    /**
     * Create new registration task for the given POST body JSON
     */
    public UserRegistrationTask(ApiTaskCallback listener, Context ctx, JSONObject body) {
        super(ctx, listener, 2);
        // The body is kept by reference, and its email field is read again after the request.
        this.body = body;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        ApiClient client = ApiClient.getInstance();
        ApiClient.ApiResponse response = client.postWithAccept(context, "https://api.acme.example/user", body, null, "application/vnd.acme-user-registration.v1+json;");
        if (response.isSuccess()) {
            JSONObject user = null;
            try {
                user = new JSONObject(response.getBody());
            } catch (JSONException ignore) {}
            if(user==null) {
                return 2;
            }

            String sessionToken = user.optString("access_token");
            if (sessionToken != null) {
                PreferenceStore.setSessionToken(context, sessionToken);
            }

            // user_id defaults to 0 when the response lacks it, and that 0 is still saved with the
            // e-mail.
            int userId = user.optInt("user_id");
            String email = body.optString("email");
            AppPreferences.updateUserId(context, userId, email);
            Map<String, Object> eventParams = new HashMap<>();
            eventParams.put("Network", "Manual");
            Analytics.trackEventWithParams(context, eventParams, "fb_mobile_complete_registration", "SignUpSuccess", "SignUpSuccess");
        } else {
            String message = new ResponseParser().getFirstError(response.getBody());
            setError(message);
        }

        // The response's own result type is returned for both success and failure; only a
        // successful status with an unparsable body returns 2 instead.
        return response.getResultType();
    }
}
