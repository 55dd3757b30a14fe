/*
 * Buys an item at once: posts the variant and an optional source to the item's buy endpoint and
 * saves the returned conversation. It then reads the next-action buttons for the new bid to tell
 * whether paying with YOP Pay or with defaults is offered. Finally it points the item's
 * current_bid at that bid and reports the conversation id, bid id and both payment flags as
 * results.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyNowTask extends ApiTask {
    private final EventTracker.EventBuilder listener;
    private final String variant;
    private final int itemId;
    private final JSONObject requestBody;

    public BuyNowTask(ApiTaskCallback callback2, Context context, int itemId, String variant, EventTracker.EventBuilder eventBuilder, CharSequence source) {
        super(context, callback2, 27);
        this.itemId = itemId;
        listener = eventBuilder;
        this.variant = variant;
        requestBody = new JSONObject();
        try {
            // The source key is sent only when non-empty, while variant is always put.
            if (!TextUtils.isEmpty(source)) {
                requestBody.put("source", source);
            }
            requestBody.put("variant", variant);
        } catch (JSONException ignored) {
        }
    }

    protected Integer buyItem(Void... params) {
        String endpoint = "https://api.marketplace.example/item/" + itemId + "/buy";
        ApiClient.ApiResponse response = ApiClient.getInstance().postWithAccept(context, endpoint, requestBody, null, "application/vnd.yop-item-buy_now.v1+json");

        if (response.isSuccess()) {
            listener.send();
            ConversationParser parser = new ConversationParser();
            ContentValues savedValues = parser.upsertConversation(context, response.getBody(), AppPreferences.getUserId(context), variant);
            // A null from upsertConversation makes the task return 2 even though the request
            // itself succeeded.
            if (savedValues == null) {
                return 2;
            }
            int bidId = savedValues.getAsInteger("bid_id");
            int conversationId = savedValues.getAsInteger("_id");
            putResult("conversation_id", conversationId);

            // Only the first matching row is read. Each flag is true when any of its three button
            // columns holds that action.
            Cursor c = context.getContentResolver().query(DataContract.NextActions.contentUri,
                    new String[]{
                            "button1",
                            "button2",
                            "button3"
                    },
                    "next_actions.bid_id = " + bidId,
                    null, null);

            boolean payWithAppCash = false;
            boolean payWithDefaults = false;
            if (c != null && c.moveToFirst()) {
                payWithAppCash = "PAY_WITH_YOP_PAY".equals(c.getString(0))
                        || "PAY_WITH_YOP_PAY".equals(c.getString(1))
                        || "PAY_WITH_YOP_PAY".equals(c.getString(2));
                payWithDefaults = "PAY_WITH_DEFAULTS".equals(c.getString(0))
                        || "PAY_WITH_DEFAULTS".equals(c.getString(1))
                        || "PAY_WITH_DEFAULTS".equals(c.getString(2));
            }
            // The cursor is closed whether or not a row was found.
            if (c != null) {
                c.close();
            }

            ContentValues itemCV = new ContentValues();
            itemCV.put("current_bid", bidId);
            context.getContentResolver().update(DataContract.Items.contentUri, itemCV, "_id=?", new String[]{String.valueOf(itemId)});
            putResult("bidId", bidId);
            putResult("yopCash", payWithAppCash);
            putResult("payWithDefaults", payWithDefaults);
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return buyItem(params);
    }
}
