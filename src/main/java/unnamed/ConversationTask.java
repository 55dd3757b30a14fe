/*
 * Creates a conversation about an item on the server and stores it locally. The constructor builds
 * the JSON body once. doInBackground posts that body with a versioned Accept type. On success the
 * parser saves the conversation for the current user, and its local _id is passed back as the
 * "conversationId" extra.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationTask extends ApiTask {
    /**
     * Request body, filled only in the constructor: "item_id" is always set, and "source" only
     * when it is non-empty.
     */
    private final JSONObject body;

    @Override
    protected Integer doInBackground(Void... params) {
        return createConversation(params);
    }

    public ConversationTask(ApiTaskCallback callback, Context context, int itemId, CharSequence source) {
        super(context, callback, 11);
        body = new JSONObject();
        try {
            if(!TextUtils.isEmpty(source)) {
                body.put("source", source);
            }
            body.put("item_id", itemId);
        } catch (JSONException e) {
        }
    }

    protected Integer createConversation(Void... params) {
        String url = "https://api.shop.example/conversation/";
        ApiClient.ApiResponse response = ApiClient.getInstance().postWithAccept(
                context.getApplicationContext(), url, body, null, "application/vnd.yop-conversation-bid.v2+json");
        if(response.isSuccess()) {
            int userId = AppPreferences.getUserId(context);
            ConversationParser parser = new ConversationParser();
            ContentValues v = parser.saveConversation(context, response.getBody(), userId);
            // A success response that the parser could not save returns 2 instead of the
            // response's own result type.
            if (v == null) {
                return 2;
            }
            int conversationId = v.getAsInteger("_id");
            putExtra("conversationId", conversationId);
        }
        return response.getResultType();
    }
}
