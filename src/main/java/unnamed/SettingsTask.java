/*
 * Reads or updates the current user's notification settings. The constructor without a body makes
 * syncSettings GET the settings; the one with a body PUTs it. Either way, a successful response is
 * written to the Notifications table as one row per key, with the email and push flags as 0 or 1.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTask extends ApiTask {
    /**
     * Null selects the GET request.
     */
    private final JSONObject settings;

    @Override
    protected Integer doInBackground(Void... params) {
        return syncSettings(params);
    }

    public SettingsTask(ApiTaskCallback callback, Context context) {
        super(context, callback, 99, false);
        this.settings = null;
    }

    public SettingsTask(ApiTaskCallback callback, Context context, JSONObject body) {
        super(context, callback, 12, true);
        this.settings = body;
    }

    protected Integer syncSettings(Void... params) {
        int userId = AppPreferences.getUserId(context);
        String url = "https://api.shop.example/user/" + userId + "/settings";
        ApiClient.ApiResponse response;
        if(settings == null) {
            response = ApiClient.getInstance().get(context, url);
        } else {
            response = ApiClient.getInstance().put(context, url, settings);
        }
        if(response.isSuccess()) {
            saveSettings(response.getBody(), context);
        }
        return response.getResultType();
    }

    private void saveSettings(String json, Context context) {
        JSONObject object = null;
        try {
            // An unparsable body leaves object null, so nothing is stored and no change is
            // notified.
            object = new JSONObject(json);
        } catch (JSONException e) {
        }
        if(object != null) {
            Vector<ContentValues> cvv = new Vector<ContentValues>(object.length());
            Iterator<String> it = object.keys();
            while(it.hasNext()) {
                String key = it.next();
                ContentValues cv = new ContentValues();
                JSONObject v = object.optJSONObject(key);
                // Keys whose value is not a JSON object are skipped. For example,
                // {"offers":{"email":true,"push":false}} gives a row with key "offers", email 1
                // and mobile 0.
                if(v != null) {
                    cv.put("key", key);
                    // A flag absent from the response leaves its column out of the row.
                    if(v.has("email")) {
                        cv.put("email", v.optBoolean("email") ? 1 : 0);
                    }
                    if(v.has("push")) {
                        cv.put("mobile", v.optBoolean("push") ? 1 : 0);
                    }
                    cvv.add(cv);
                }
            }
            if(cvv.size() > 0) {
                ContentValues[] array = new ContentValues[cvv.size()];
                cvv.toArray(array);
                context.getContentResolver().bulkInsert(DataContract.Notifications.contentUri, array);
            }
            // Observers are notified even when no rows were inserted.
            context.getContentResolver().notifyChange(DataContract.Notifications.contentUri, null);
        }
    }
}
