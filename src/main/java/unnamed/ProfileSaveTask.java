/*
 * Saves the current user's profile with a PUT of the given JSON to the user endpoint. Before that
 * it uploads the optional profile photo and cover image and adds their returned URLs to the JSON
 * as profile_photo and cover_image. On failure the first error parsed from the response body goes
 * to setError. The response's result type is returned either way.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSaveTask extends ApiTask {

    /**
     * This is the caller's own object, so the keys added for uploaded images also show up in the
     * caller's JSON.
     */
    private final JSONObject profileJson;
    private final Uri photoUri;
    private final Uri coverUri;

    public ProfileSaveTask(ApiTaskCallback listener, Context context, JSONObject json, Uri photoUri, Uri coverUri) {
        super(context, listener, 4);
        profileJson = json;
        this.photoUri = photoUri;
        this.coverUri = coverUri;
    }

    protected Integer saveProfile(Void... params) {
        if (photoUri != null) {
            String id = null;
            try {
                // An OutOfMemoryError during upload leaves id null, so the profile is still saved,
                // just without the photo.
                id = ApiClient.getInstance().uploadImage(context, photoUri, "https://img.market.example", "market_android");
            } catch (OutOfMemoryError ignored) {
            }
            // Only an id that starts with "http" is accepted. Any other value drops the photo
            // without setting an error, and the upload analytics fire only for an accepted photo.
            if (id != null && id.startsWith("http")) {
                Analytics.trackEvent(context, "Profile", "UploadPicture");
                Analytics.trackNamedEvent(context, null, null, null, "ProfileUploadPicture");
                try {
                    profileJson.put("profile_photo", id);
                } catch (JSONException ignored) {
                }
            }
        }
        if (coverUri != null) {
            String id = null;
            try {
                // The cover upload is handled like the photo upload but logs no analytics event.
                id = ApiClient.getInstance().uploadImage(context, coverUri, "https://img.market.example", "market_android");
            } catch (OutOfMemoryError ignored) {
            }
            if (id != null && id.startsWith("http")) {
                try {
                    profileJson.put("cover_image", id);
                } catch (JSONException ignored) {
                }
            }
        }

        Uri.Builder builder = ApiUrls.userIdUrl(AppPreferences.getUserId(context));
        // The PUT is sent even if both uploads failed, with whatever fields the JSON holds at this
        // point.
        final ApiClient.ApiResponse response = ApiClient.getInstance().put(context, builder, profileJson);

        if (response.isSuccess()) {
            Analytics.trackEvent(context, "Save", "Profile");
        } else {
            ResponseParser parser = new ResponseParser();
            String error = parser.getFirstError(response.getBody());
            setError(error);
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return saveProfile(params);
    }
}
