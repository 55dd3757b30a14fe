/*
 * Submits a price offer for an item by posting {"price": ..., optional "source"} to the item's
 * lead endpoint. On success it sends the given event builder and writes the user fields from the
 * response into the Users row keyed by leadId. The response's result type is returned either way.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadSubmitTask extends ApiTask {

    private final EventTracker.EventBuilder listener;
    private final JSONObject leadJson;
    private final int itemId;
    private final int leadId;

    /**
     * leaderListener goes to the base task, while the EventBuilder is kept and sent only after a
     * successful post.
     */
    public LeadSubmitTask(Context context, ApiTaskCallback leaderListener, int itemId, double price, int leadId, EventTracker.EventBuilder listener, CharSequence source) {
        super(context, leaderListener, 26);
        this.itemId = itemId;
        this.leadId = leadId;
        this.listener = listener;
        leadJson = new JSONObject();
        try {
            // org.json rejects a NaN or infinite price with JSONException. The object is then left
            // without both price and source, because the put for source comes after this one.
            leadJson.put("price", price);
            if (!TextUtils.isEmpty(source)) {
                leadJson.put("source", source);
            }
        } catch (JSONException ignored) {
        }
    }

    protected Integer submitLead(Void... params) {
        String url = "https://api.market.example/item/" + itemId + "/lead";
        final ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, leadJson);

        if (response.isSuccess()) {
            // The event is sent before the body is parsed, so it goes out even when the body is
            // not valid JSON. This means listener must not be null whenever the post succeeds.
            listener.send();
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(response.getBody());
            } catch (JSONException ignored) {
            }
            if (jsonObject != null) {
                ContentValues values = new ContentValues();
                UserParser parser = new UserParser();
                ContentValues user = parser.parseUser(jsonObject, values);
                // The row is keyed by leadId, replacing any _id set by parseUser. The email is
                // stored through AppUtils.formatEmail, and a missing email passes an empty
                // string.
                user.put("_id", leadId);
                String email = jsonObject.optString("email");
                user.put("email", AppUtils.formatEmail(email));
                // Only update is used, selected by leadId, so this writes the parsed fields onto
                // that row and does not insert one.
                context.getContentResolver().update(DataContract.Users.contentUri, user, "_id=?", new String[]{String.valueOf(leadId)});
            }
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return submitLead(params);
    }
}
