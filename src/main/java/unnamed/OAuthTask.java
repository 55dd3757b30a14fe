/*
 * Obtains an access token through HTTP basic authentication. Any old token is cleared first. The
 * Base64-encoded credentials go to the authorize URL, the token is taken from the
 * ampersand-separated response body, and it is saved as the session token.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

public class OAuthTask extends ApiTask {
    private final String credentials;

    @Override
    protected Integer doInBackground(Void... params) {
        return authorize(params);
    }

    public OAuthTask(ApiTaskCallback callback, Context context, String credentials) {
        super(context, callback, 1);
        this.credentials = credentials;
    }

    protected Integer authorize(Void... params) {
        int result;
        String token = null;
        // Clearing first means that a failed authorization leaves no token stored.
        PreferenceStore.setSessionToken(context, (String) null);
        ApiClient.getInstance().clearAuthToken();
        // NO_WRAP keeps the encoded value on one line without a trailing newline, as a header
        // value needs.
        String encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String url = "https://api.shop.example/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=token&redirect_uri=http://localhost";
        ApiClient.ApiResponse response = ApiClient.getInstance().getWithBasicAuth(context, url, encoded);
        if(response.getBody().contains("access_token=")) {
            // The token is the text after "access_token=" of the last access_token pair. Success
            // returns 1, otherwise the response's result type.
            String[] pairs = response.getBody().split("&");
            for(String s : pairs) {
                if(s.contains("access_token=")) {
                    // For example, the body "access_token=abc&token_type=bearer" splits into two
                    // pairs, and the first pair yields "abc".
                    token = s.substring(s.indexOf("access_token=") + "access_token=".length());
                }
            }
        }
        if(token != null) {
            result = 1;
            PreferenceStore.setSessionToken(context, token);
        } else {
            result = response.getResultType();
        }
        return result;
    }
}
