/*
 * Archives one conversation or a batch of them on the server, then marks the matching local
 * conversation rows as archived. Each constructor fills the id list used for the local update. The
 * single-id form posts an empty body to a path containing the id. The batch form posts the ids in
 * an "id" array to the shared archive path.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveConversationTask extends ApiTask {

    private final int conversationId;
    private final JSONObject requestBody;
    /**
     * String forms of the ids, used as selection arguments when the local rows are updated after a
     * successful request.
     */
    private final String[] conversationIds;

    public ArchiveConversationTask(ApiTaskCallback listener, Context context, int conversationId) {
        super(context, listener, 8);
        this.conversationId = conversationId;
        requestBody = new JSONObject();
        conversationIds = new String[1];
        conversationIds[0] = String.valueOf(conversationId);
    }

    /**
     * Batch form sets conversationId to -1 so archive leaves the id out of the path; for ids {5,
     * 9} the body becomes {"id":[5,9]} and conversationIds becomes {"5","9"}.
     */
    public ArchiveConversationTask(Context context, long[] conversationIds) {
        super(context, null, 8, true);
        conversationId = -1;
        this.conversationIds = new String[conversationIds.length];
        requestBody = new JSONObject();
        int len = conversationIds.length;
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < len; i++) {
                long id = conversationIds[i];
                array.put(id);
                this.conversationIds[i] = String.valueOf(id);
            }
            requestBody.put("id", array);
        } catch (JSONException e) {
        }

    }

    protected Integer archive(Void... params) {
        Uri.Builder url = Uri.parse("https://api.marketplace.example/conversation").buildUpon();
        // Only a positive id is added to the path, so the batch form's -1 yields
        // .../conversation/archive, while id 42 yields .../conversation/42/archive.
        if (conversationId > 0) {
            url.appendPath(String.valueOf(conversationId));
        }
        url.appendPath("archive");
        ApiClient.ApiResponse response = ApiClient.getInstance().postJsonToUri(context, url, requestBody);
        if (response.isSuccess()) {
            ContentValues cv = new ContentValues();
            cv.put("archived", 1);
            // One local update per id, run only after the server reports success.
            for (String conversationId : conversationIds) {
                context.getContentResolver().update(DataContract.Conversation.contentUri, cv, "_id=?", new String[]{conversationId});
            }
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return archive(params);
    }

}
