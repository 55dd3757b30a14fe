/*
 * Submits a rating for a bid and reads back the other party's rating. The constructor builds the
 * request body and maps the numeric rating to an analytics label. submitFeedback posts with a
 * versioned media type. On success it logs two analytics events and exposes the counterpart's
 * comment, rating and user id as extras. On failure it passes the server's first error message to
 * setError.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackTask extends ApiTask {
    /**
     * Analytics label derived from the rating: -1 gives "Negative", 1 gives "Positive", and any
     * other value, such as 0 or 5, gives "Neutral".
     */
    private final String feedbackRate;
    private final JSONObject body;
    private final String resolution;
    private final boolean isSeller;

    @Override
    protected Integer doInBackground(Void... params) {
        return submitFeedback(params);
    }

    public FeedbackTask(ApiTaskCallback callback, Context context, int bidId, int rate, String comment, String resolution, boolean isSeller, String transactionFailureCause) {
        super(context, callback, 22);
        this.body = new JSONObject();
        this.resolution = resolution;
        this.isSeller = isSeller;

        try {
            body.put("bidId", bidId);
            body.put("rating", rate);
            body.put("comment", comment);
            body.put("resolutionType", this.resolution);
            if(!TextUtils.isEmpty(transactionFailureCause)) {
                body.put("transaction_failure_cause", transactionFailureCause);
            }
        } catch (JSONException e) {
        }
        switch (rate) {
            case -1:
                feedbackRate = "Negative";
                break;
            case 1:
                feedbackRate = "Positive";
                break;
            default:
                feedbackRate = "Neutral";
                break;
        }
    }

    protected Integer submitFeedback(Void... params) {
        MediaType mediaType = MediaType.parse("application/vnd.yop-rating.v2+json; charset=utf-8");
        String url = "https://api.shop.example/rating/";
        ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, body, mediaType);
        if(response.isSuccess()) {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("FeedbackRate", feedbackRate);
            Analytics.trackMultiEvent(context, props, null, null, "UserLeaveFeedback");
            Map<String, Object> extras = new HashMap<String, Object>();
            extras.put("Value", feedbackRate);
            extras.put("Resolution", resolution);
            Analytics.trackEventWithProperties(context, "LeaveFeedback", isSeller ? "Seller" : "Buyer", extras);
            try {
                // the response holds the other party's rating
                JSONObject responseObject = new JSONObject(response.getBody());
                // A seller reads the "buyer" object and a buyer reads the "seller" object. If that
                // key is absent, getJSONObject throws, no extras are set, and the success result
                // type is still returned.
                JSONObject json = responseObject.getJSONObject(isSeller ? "buyer" : "seller");
                if(json != null) {
                    putExtra("comment", json.optString("comment"));
                    putExtra("rate", json.optInt("rating"));
                    // user_id falls back to -1 when absent, while comment and rating fall back to
                    // the optString and optInt defaults.
                    putExtra("userId", json.optInt("user_id", -1));
                }
            } catch (JSONException e) {
            }
        } else {
            ResponseParser parser = new ResponseParser();
            String error = parser.getFirstError(response.getBody());
            // An error is set only when the parser finds one; otherwise the caller receives just
            // the result type.
            if(error != null) {
                setError(error);
            }
        }
        return response.getResultType();
    }
}
