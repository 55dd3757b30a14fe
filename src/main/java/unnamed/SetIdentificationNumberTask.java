/*
 * Saves the user's identification number on the server as billing details with legal_person_type
 * PHYSICAL, then stores it in the local user row and in preferences. Before the request, it makes
 * sure a user id and a local profile row exist, syncing the profile when either is missing.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SetIdentificationNumberTask extends ApiTask {

    private final String identificationNumber;

    public SetIdentificationNumberTask(ApiTaskCallback listener, Context context, String identificationNumber) {
        super(context, listener, 32);
        this.identificationNumber = identificationNumber;
    }

    protected Integer submitIdentificationNumber(Void... params) {
        JSONObject taxData = new JSONObject();
        ContentResolver resolver = context.getContentResolver();
        int userId = AppPreferences.getUserId(context);
        // The query only tests whether the user's row exists; the username column is never read.
        Cursor c = resolver.query(DataContract.Users.contentUri, new String[]{"username"}, "_id = " + userId, null, null);
        // A sync is started when no user id is saved (-1) or the profile row is missing. The
        // userId is read again after the sync.
        if (userId == -1 || (c != null && c.getCount() == 0)) {
            YopSyncAdapter.syncUserProfile(context);
            userId = AppPreferences.getUserId(context);
        }
        if (c != null) {
            c.close();
        }

        // Built after the possible sync, so it uses the refreshed user id.
        final String endpoint = "https://api.marketplace.example/user/" + userId + "/billing-details";

        try {
            taxData.put("legal_person_type", "PHYSICAL");
            taxData.put("identification_number", identificationNumber);
        } catch (JSONException ignored) {
        }

        ApiClient.ApiResponse response = ApiClient.getInstance().put(context, endpoint, taxData);

        if (response.isSuccess()) {
            // The local row, the users change notification and the preference value are all
            // updated only after the server accepts the number.
            ContentValues values = new ContentValues();
            values.put("identification_number", identificationNumber);
            resolver.update(DataContract.Users.contentUri, values, "_id=?", new String[]{String.valueOf(userId)});
            resolver.notifyChange(DataContract.Users.contentUri, null);
            PreferenceStore.setMyCpf(context, identificationNumber);
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return submitIdentificationNumber(params);
    }
}
