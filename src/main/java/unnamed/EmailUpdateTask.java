/*
 * Sends the new email address with a PUT to the current user's email endpoint. On success it
 * writes the address into that user's local Users row. On failure it passes the first error
 * message parsed from the response body to setError. The response's result type is returned either
 * way.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailUpdateTask extends ApiTask {

    private final String email;

    public EmailUpdateTask(ApiTaskCallback listener, Context context, String email) {
        super(context, listener, 33);
        this.email = email;
    }

    protected Integer updateEmail(Void... params) {
        int userId = AppPreferences.getUserId(context);
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a non-null key and a String value does not throw, so the catch
            // is there only for the checked exception.
            json.put("email", email);
        } catch (JSONException ignored) {
        }

        Uri.Builder builder = ApiUrls.userIdUrl(userId);
        builder.appendPath("email");
        final ApiClient.ApiResponse response = ApiClient.getInstance().put(context, builder, json);

        if (response.isSuccess()) {
            ContentValues values = new ContentValues();
            values.put("email", email);
            // The local row changes only after the server accepted the address, and it is selected
            // by the same user id used in the URL.
            context.getContentResolver().update(DataContract.Users.contentUri, values, "_id = " + userId, null);

        } else {
            ResponseParser parser = new ResponseParser();
            String error = parser.getFirstError(response.getBody());
            setError(error);
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return updateEmail(params);
    }
}
