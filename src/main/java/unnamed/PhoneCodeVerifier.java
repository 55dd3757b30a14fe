package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the code the user received by SMS, with the phone number and the auth code from
 * PhoneCodeSender. On success the number is stored as the user's verified mobile. The error
 * "REUSED" means the number already belongs to another account.
 */
public class PhoneCodeVerifier extends ApiTask {

    private final String phoneNumber;
    private final String authCode;
    private final String code;

    public PhoneCodeVerifier(Context context, ApiTaskCallback callback, String phoneNumber, String authCode, String code) {
        super(context, callback, 25, true);
        this.phoneNumber = phoneNumber;
        this.authCode = authCode;
        this.code = code;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return verifyCode(params);
    }

    /**
     * POSTs {"phone","auth_code","code"} to the user's phone verification path.
     */
    protected Integer verifyCode(Void... params) {
        int userId = AppPreferences.getUserId(context);
        JSONObject json = new JSONObject();
        try {
            json.put("phone", phoneNumber);
            json.put("auth_code", authCode);
            json.put("code", code);
        } catch (JSONException ignored) {
        }

        Uri.Builder builder = ApiUrls.userIdUrl(userId);
        builder.appendPath("phone");
        builder.appendPath("verify");
        ApiClient.ApiResponse response = ApiClient.getInstance().postJsonToUri(context, builder, json);

        if (response.isSuccess()) {
            ContentValues values = new ContentValues();
            values.put("mobile", phoneNumber);
            values.put("verified_phone", 1);
            context.getContentResolver().update(DataContract.Users.contentUri, values, "_id = " + userId, null);
        } else {
            setError(new ResponseParser().getFirstError(response.getBody()));
        }
        return response.getResultType();
    }
}
