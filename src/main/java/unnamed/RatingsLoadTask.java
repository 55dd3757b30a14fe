/*
 * Loads one page of up to 30 ratings for a user, filtered by the seller and buyer flags. The
 * ratings are stored in the Ratings table, plus an index in RatingListResult keyed by
 * userId-seller-buyer. A first-page load (lastResultId at most 0) clears that key's index before
 * inserting, while later pages append after the given last-result-id and log a pagination event.
 * Each rating's author is stored through UserParser, and observers of RatingListResult are
 * notified once the save is done.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.Collection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingsLoadTask extends ApiTask {

    final private int userId;
    final private boolean seller;
    final private boolean buyer;
    /**
     * Above 0 selects a follow-up page; 0 or below requests the first page.
     */
    private final int lastResultId;

    public RatingsLoadTask(ApiTaskCallback listener, Context ctx, boolean seller, boolean buyer , int userId, int lastResultId) {
        super(ctx, listener, 99, false);
        this.seller = seller;
        this.buyer = buyer;
        this.userId = userId;
        this.lastResultId = lastResultId;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // For example, seller true and buyer false give the query
        // seller=true&buyer=false&count=30.
        String url = "https://api.acme.example/user/"+userId+"/rating?seller="+seller+"&buyer="+buyer+"&count=30";
        if(lastResultId > 0) {
            url += "&last-result-id="+lastResultId;
            Analytics.trackEventWithParam(context, "App", "Pagination", "from", "userReviews");
        }
        ApiClient client = ApiClient.getInstance();
        ApiClient.ApiResponse response = client.get(context, url);
        if (response.isSuccess()) {
            // The key ties index rows to this exact filter: user 7 rated as seller only gives
            // 7-true-false, so each flag combination keeps its own list.
            String key = userId + "-" + seller + "-" + buyer;
            if(lastResultId <= 0) {
                // Only this key's index rows are removed on a first-page load; the rating rows
                // themselves stay in Ratings.
                context.getContentResolver().delete(DataContract.RatingListResult.contentUri, "key=?", new String[]{key});
            }
            saveRatings(response.getBody(), context, userId, key);
            // The notification comes after both bulk inserts so observers see ratings and index
            // together; a failed request neither deletes nor notifies.
            context.getContentResolver().notifyChange(DataContract.RatingListResult.contentUri, null);
        }
        return response.getResultType();
    }

    private void saveRatings(String body, Context context, int userId, String key) {
        JSONArray ratings = null;
        try {
            // A body that is not a JSON array is ignored, which leaves a first page's index empty
            // after the delete above.
            ratings =new JSONArray(body);
        } catch(JSONException ignore) {}
        if(ratings!=null) {
            Collection<ContentValues> ratingsValues = new Vector<>(ratings.length());
            Collection<ContentValues> resultIds = new Vector<>(ratings.length());
            for (int i = 0; i < ratings.length(); i++) {
                JSONObject item = ratings.optJSONObject(i);
                if (item != null) {
                    // toRatingValues always returns values here, so every JSON object element
                    // yields exactly one rating row and one index row.
                    ContentValues rating = toRatingValues(item, context, new UserParser(), userId);
                    if (rating != null) {
                        ContentValues resultIdValue = new ContentValues();
                        resultIdValue.put("key", key);
                        // rating_id links the index row to the rating's _id, and result_id stores
                        // the server's paging id, or 0 if it is absent.
                        resultIdValue.put("rating_id", rating.getAsLong("_id"));
                        resultIdValue.put("result_id", item.optInt("result_id"));
                        resultIds.add(resultIdValue);

                        ratingsValues.add(rating);
                    }
                }
            }

            // Both inserts run only when at least one rating was parsed, with ratings inserted
            // before the index rows that refer to them.
            if (ratingsValues.size() > 0) {
                ContentValues[] ratingsArray = new ContentValues[ratingsValues.size()];
                ratingsValues.toArray(ratingsArray);
                context.getContentResolver().bulkInsert(DataContract.Ratings.contentUri, ratingsArray);

                ContentValues[] idsArray = new ContentValues[resultIds.size()];
                resultIds.toArray(idsArray);
                context.getContentResolver().bulkInsert(DataContract.RatingListResult.contentUri, idsArray);
            }
        }
    }

    private ContentValues toRatingValues(JSONObject rating, Context context, UserParser userParser, int userId) {
        // The author is stored first so from_user_id can hold the id that insertUser returns.
        int fromUserId = userParser.insertUser(context, rating.optJSONObject("user"));

        ContentValues values = new ContentValues();
        values.put("_id", rating.optInt("rating_id"));
        values.put("date", rating.optString("date"));
        values.put("comment", rating.optString("comment"));
        values.put("role", rating.optString("role"));
        values.put("rating", rating.optInt("rating"));
        // user_id is the user whose ratings were requested, while from_user_id is the author of
        // the rating.
        values.put("user_id", userId);
        values.put("from_user_id", fromUserId);
        return values;
    }

}
