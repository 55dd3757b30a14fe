/*
 * Posts an empty JSON object to item/{id}/{action}. On success it updates local content provider
 * rows and records analytics, depending on the action, and returns the code from getResultType.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

public class ListingStatusTask extends ApiTask {

    private final int itemId;
    private final String action; //sold or unlist or activate
    private final AnalyticsTracker analytics;

    @Override
    protected Integer doInBackground(Void... params) {
        return updateStatus(params);
    }

    public ListingStatusTask(ApiTaskCallback resultCallback, AnalyticsTracker apptics, Context context, int id, String state) {
        // state must not be null; "unlist" passes 20 to ApiTask, and every other action passes 24.
        super(context, resultCallback, state.equals("unlist") ? 20 : 24, true);
        itemId = id;
        action = state;
        analytics = apptics;
    }

    protected Integer updateStatus(Void... params) {
        String appendPath = "/" + itemId + "/" + action;
        ApiClient.ApiResponse response = ApiClient.getInstance().postEmpty(context, "https://api.marketplace.example/item" + appendPath);

        if (response.isSuccess()) {
            if ("activate".equals(action)) {
                // analytics is used without a null check, so it must be set whenever a request
                // succeeds.
                analytics.trackEvent(context, "Listing", "Reactivate");

                ContentValues cv = new ContentValues();
                cv.put("status", "ACTIVE");
                context.getContentResolver().update(DataContract.Items.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(itemId)});

                cv = new ContentValues();
                cv.put("key", "published");
                // After a reactivation, the item's cached list entries are re-keyed to
                // "published".
                context.getContentResolver().update(DataContract.ListResult.CONTENT_URI, cv, "item_id=?", new String[]{String.valueOf(itemId)});

            } else if ("sold".equals(action)) {
                ContentValues cv = new ContentValues();
                cv.put("status", "SOLD");
                context.getContentResolver().update(DataContract.Items.CONTENT_URI, cv, "_id=?", new String[]{String.valueOf(itemId)});
                analytics.trackEvent(context, "Item", "Sold");

            } else if ("unlist".equals(action)) {
                // Unlisting changes no local rows.
                analytics.trackEvent(context, "Item", "Delete");
            }
        }
        return response.getResultType();
    }
}
