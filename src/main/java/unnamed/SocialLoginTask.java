/*
 * Logs in through a social provider by posting its token together with an optional location,
 * source and e-mail, after clearing the client's stored auth token. A response body containing
 * access_token= is read as &-separated key=value pairs. These fill a Users row, update the stored
 * user id, and choose between login and sign-up analytics through the SocialFlow value. The
 * extracted token is saved as the session token. Other responses return 2 for status 418 or 409,
 * and otherwise the response's result type with the provider name as the error.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginTask extends ApiTask {

    private final String token;
    private final int provider;
    private final Location location;
    private final String source;
    private final String email;

    /**
     * Create new social login task.
     */
    public SocialLoginTask(ApiTaskCallback listener, Context ctx, int provider, String token, String source, Location location) {
        super(ctx, listener, 6);
        this.token = token;
        this.source = source;
        this.provider = provider;
        this.location = location;
        this.email = null;
    }

    /**
     * Create new social login task that also sends an e-mail address.
     */
    public SocialLoginTask(ApiTaskCallback listener, Context ctx, String email, String token, String source, Location location) {
        super(ctx, listener, 6);
        this.token = token;
        this.source = source;
        // This constructor always uses provider 1, which the switch below sends to the facebook
        // endpoint.
        this.provider = 1;
        this.location = location;
        this.email = email;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String accessToken = null;
        int result;

        // When a progress dialog exists, it cannot be cancelled during the login.
        if (dialog != null) {
            dialog.setCancelable(false);   //Do not allow cancel of login
        }
        String url;
        String providerName;
        switch (provider) {
            case 2:
                url = "https://api.acme.example/social" + "/google/login";
                providerName = "Google+";
                break;
            default:
                url = "https://api.acme.example/social" + "/facebook/login";
                providerName = "Facebook";
                break;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("access_token", token);
            if (location != null) {
                body.put("lat", Double.toString(location.getLatitude()));
                body.put("lon", Double.toString(location.getLongitude()));
            }
            if (source != null) {
                body.put("source", source);
            }
            if (email != null) {
                body.put("email", email);
            }
        } catch (JSONException ignore) {
        }

        ApiClient.getInstance().clearAuthToken();

        ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, body);
        // Success is judged by content, not status: any body containing access_token= is parsed.
        // For example, access_token=abc&SocialFlow=SIGN_UP&UserId=42 yields token abc, a sign-up
        // and user id 42.
        if(response.getBody().contains("access_token="))  {
            ContentValues values = new ContentValues();
            String userId = null, userMail = null;
            // A login counts as repeated unless a SocialFlow pair containing SIGN_UP is seen.
            boolean repeatedLogin = true;
            String[] lines = response.getBody().split("&");
            for(String line : lines) {
                if(line.contains("access_token=")) {
                    // The access token is taken whole after its key; other values are taken after
                    // the last '=', so a value containing '=' keeps only its tail.
                    accessToken = line.substring(line.indexOf("access_token=") + "access_token=".length());
                }
                else if(line.contains("SocialFlow=")) {
                    repeatedLogin = line.contains("SIGN_UP") ? false : true;
                }
                else if(line.contains("UserId=")) {
                    // Pairs are tested by substring in this order, and the first match wins for
                    // each pair.
                    userId = line.substring(line.lastIndexOf("=")+1);
                    values.put("_id", userId);
                }
                else if(line.contains("UserName")) {
                    values.put("username", line.substring(line.lastIndexOf("=")+1));
                }
                else if(line.contains("UserMail")) {
                    userMail = line.substring(line.lastIndexOf("=")+1);
                    values.put("email", userMail);
                }
                else if(line.contains("UserPhoto")) {
                    values.put("photo", line.substring(line.lastIndexOf("=")+1));
                }
            }

            try {
                // A missing or non-numeric UserId (parseInt throws on null as well) leaves the
                // stored user id unchanged, but the Users row is still inserted.
                int numericUserId= Integer.parseInt(userId);
                AppPreferences.updateUserId(context, numericUserId, userMail);
            }
            catch(NumberFormatException ignored) {}
            context.getContentResolver().insert(DataContract.Users.contentUri, values);
            // 1 is returned for every parsed login, whatever the response's own result type is.
            result = 1;
            if(repeatedLogin) {
                Analytics.trackEvent(context, "Login", "Success");
            }
            else {
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("Network", providerName);
                Analytics.trackEventWithParams(context, eventParams, "fb_mobile_complete_registration", "SignUpSuccess", "SignUpSuccess");
                Analytics.trackEvent(context, "SignUp", "Success");
            }
            // Tracked whenever the body carried a UserMail pair, whichever provider was used.
            if (userMail!=null) {
                Analytics.trackEvent(context, "Manual", "FacebookConnectSuccess");
            }
        }
        else {
            // Statuses 418 and 409 both return 2 and report the code as the error; other failures
            // report the provider name instead.
            if (response.getStatusCode() == 418) {
                result = 2;
                setError(String.valueOf(response.getStatusCode()));
            } else if (response.getStatusCode() == 409) {
                result = 2;
                setError(String.valueOf(response.getStatusCode()));
            } else {
                result = response.getResultType();
                setError(providerName);
            }
        }
        // The session token is stored only after parsing, and only when an access_token pair was
        // found.
        if (accessToken != null) {
            PreferenceStore.setSessionToken(context, accessToken);
        }

        return result;
    }
}
