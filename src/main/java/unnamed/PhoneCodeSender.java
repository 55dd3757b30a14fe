package unnamed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to text a verification code to the signed-in user's phone number. The reply
 * carries the auth code that PhoneCodeVerifier must send back with the typed code; it is handed
 * to the callback as "authCode".
 */
public class PhoneCodeSender extends ApiTask {

    private final String phoneNumber;

    public PhoneCodeSender(Context context, ApiTaskCallback callback, String phoneNumber) {
        super(context, callback, 13, true);
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return sendCode(params);
    }

    /**
     * POSTs {"phone"} to the user's phone path. On failure the first server error becomes the
     * task error.
     */
    protected Integer sendCode(Void... params) {
        int userId = AppPreferences.getUserId(context);
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phoneNumber);
        } catch (JSONException ignored) {
        }

        Uri.Builder builder = ApiUrls.userIdUrl(userId);
        builder.appendPath("phone");
        ApiClient.ApiResponse response = ApiClient.getInstance().postJsonToUri(context, builder, json);

        if (response.isSuccess()) {
            JSONObject reply = null;
            try {
                reply = new JSONObject(response.getBody());
            } catch (JSONException ignored) {
            }
            // Without an auth code the code cannot be verified later, so the request failed.
            if (reply == null || reply.optString("auth_code", null) == null) {
                return 2;
            }
            putResult("authCode", reply.optString("auth_code"));
        } else {
            setError(new ResponseParser().getFirstError(response.getBody()));
        }
        return response.getResultType();
    }
}
