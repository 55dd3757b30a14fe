/*
 * Fetches the rating resolution types for one bid and passes two strings to the caller through
 * putResult: trackingNumber and the resolution array as JSON text. The response's result type is
 * returned either way.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingResolutionTask extends ApiTask {

    private final int bidId;

    public RatingResolutionTask(Context context, ApiTaskCallback listener, int bidId) {
        super(context, listener, 36);
        this.bidId = bidId;
    }

    protected Integer fetchResolution(Void... params) {
        Uri.Builder builder = ApiUrls.ratingUrl();
        builder.appendQueryParameter("bid_id", String.valueOf(bidId));
        final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, builder, null, "market-rating-resolution-types.v1");

        if (response.isSuccess()) {
            JSONObject info = null;
            try {
                info = new JSONObject(response.getBody());
            } catch (JSONException ignored) {
            }
            // Results are set only when the call succeeds and the body parses as a JSON object.
            // Otherwise putResult is never called.
            if (info != null) {

                JSONObject optJSONobject = info.optJSONObject("additional_information");
                JSONArray optJSONArray = info.optJSONArray("resolution");

                // A missing additional_information object or trackingNumber field gives "". A
                // missing resolution array gives "[]", so the caller always gets parseable array
                // text.
                putResult("trackingNumber", optJSONobject != null ? optJSONobject.optString("trackingNumber", "") : "");
                putResult("resolution", optJSONArray != null ? optJSONArray.toString() : "[]");
            }
        }

        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchResolution(params);
    }

}
