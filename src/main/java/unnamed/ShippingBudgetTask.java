/*
 * Posts a destination country id and provider to a bid's shipping_budget endpoint and reads back
 * an array of budgets. Every element writes delivery_hours through putResult. Only the element
 * whose provider equals the requested one sets extra_budget_id from its budget_id and, when a
 * price object exists, the pretty price text.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to update the preliminary shipping budget with the actual shipment cost for all available provides
 */
public class ShippingBudgetTask extends ApiTask {
    private final int bidId;
    private final JSONObject body;
    private final String provider;


    public ShippingBudgetTask(ApiTaskCallback listener, Context context, int bidId, int destCountryId, String provider) {
        super(context, listener, 31, true);
        this.bidId = bidId;
        this.body = new JSONObject();
        // This must not be null, because equals is called on it for each returned element.
        this.provider = provider;
        try {
            this.body.put("destination_id", destCountryId);
            this.body.put("provider", provider);
        } catch (JSONException ignore) {
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        String url = "https://api.acme.example/bid/" + bidId + "/shipping_budget";
        ApiClient client = ApiClient.getInstance();
        ApiClient.ApiResponse response = client.postWithAccept(context.getApplicationContext(), url, body, null, "application/vnd.acme-shipping-simple-calulated.v1+json;");
        if (response.isSuccess()) {
            JSONArray result = null;
            try {
                result = new JSONArray(response.getBody());
            } catch (JSONException ignore) {
            }
            // A body that is not a JSON array, or an empty array, adds no results but still
            // returns the response's result type.
            if (result != null) {
                int len = result.length();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        JSONObject item = result.optJSONObject(i);
                        String itemProvider = item.optString("provider");
                        int itemDeliveryTime = item.optInt("budget_id");
                        // -1 marks a missing delivery_in_hours.
                        int itemDeliveryInHours = item.optInt("delivery_in_hours", -1);
                        JSONObject price = item.optJSONObject("price");
                        String costString = null;
                        if (price != null) {
                            costString = price.optString("pretty");
                        }
                        putResult("delivery_hours", itemDeliveryInHours);
                        // Matching is exact and case-sensitive through String.equals.
                        if (this.provider.equals(itemProvider)) {
                            putResult("extra_budget_id", itemDeliveryTime);
                            // pretty is reported only when a price object exists; optString gives
                            // an empty string if that object lacks the field.
                            if (price != null) {
                                putResult("pretty", costString);
                            }
                        }
                    }
                }
            }
        }
        return response.getResultType();
    }
}
