package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceBidTask extends ApiTask {

    private final String url;
    private final JSONObject body = new JSONObject();
    private final EventTracker.EventBuilder listener;

    /**
     * Create new task to place a bid for an item
     *
     * @param itemId   The id of the item to bid for
     * @param variant  The bid variant
     * @param price    The bid price
     * @param base    Optional source sent with the bid
     * @param base_listener An optional builder for an additional analytics event on success
     */
    public PlaceBidTask(ApiTaskCallback listener, Context ctx, int itemId, String variant, double price, CharSequence base, EventTracker.EventBuilder base_listener) {
        super(ctx, listener, 5);
        try {
            // The source key is only sent when the value is non-empty.
            if (!TextUtils.isEmpty(base)) {
                body.put("source", base);
            }
            body.put("price", price);
            body.put("variant", variant);
        } catch (JSONException ignore) {
        }
        this.listener = base_listener;
        url = "https://api.acme.example/item/" + itemId + "/bid";
    }

    @Override
    protected Integer doInBackground(Void... params) {
        ApiClient.ApiResponse response = ApiClient.getInstance().postWithAccept(context.getApplicationContext(), url, body, null, "application/vnd.acme-item-bid.v2+json");
        if (response.isSuccess()) {
            String res = response.getBody();
            // The reply is saved as a conversation for the signed-in user before the optional
            // extra event is sent.
            new ConversationParser().saveConversation(context, res, AppPreferences.getUserId(context));
            if (listener != null) {
                listener.send();
            }
        }
        return response.getResultType();
    }
}
