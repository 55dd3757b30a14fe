/*
 * Blocks or unblocks a user on the server and, on success, mirrors the new state in the local
 * users table as blocked = 1 or 0. A change notification on the user list result URI then lets
 * lists showing that user refresh.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

public class BlockUserTask extends ApiTask {

    private final int userId;
    private final boolean block;

    public BlockUserTask(Context c, int userId, boolean block) {
        super(c);
        this.userId = userId;
        this.block = block;
    }

    protected Integer sendBlockRequest(Void... params) {
        final String endpoint;
        if (block) {
            // The block flag picks the path suffix; the request body is an empty JSON object
            // either way.
            endpoint = "https://api.marketplace.example/user/" + userId + "/block";
        } else {
            endpoint = "https://api.marketplace.example/user/" + userId + "/unblock";
        }
        ApiClient.ApiResponse response = ApiClient.getInstance().post(context, endpoint, new JSONObject());

        if (response.isSuccess()) {
            ContentValues values = new ContentValues();
            values.put("blocked", block ? 1 : 0);
            context.getContentResolver().update(DataContract.Users.contentUri, values, "_id=?", new String[]{String.valueOf(userId)});
            // The update is made on the users table, so observers of the user list URI are
            // notified separately.
            context.getContentResolver().notifyChange(DataContract.UserListResult.contentUri, null);
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return sendBlockRequest(params);
    }
}
