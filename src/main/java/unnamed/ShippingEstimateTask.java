/*
 * Requests a shipping estimate for an item to a zip code. On success it replaces all stored
 * ShippingAddress rows with the returned details through ZipCodeLookupTask.saveAddressDetails. A
 * failed request reports its HTTP status code as the error text.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingEstimateTask extends ApiTask {

    private final String url;

    public ShippingEstimateTask(ApiTaskCallback listener, Context context, int itemId, String zipCode) {
        super(context, listener, 34, true);
        // The zip code is URI-encoded so spaces or symbols cannot break the query.
        this.url = "https://api.acme.example/location/?country=1&item_id=" + itemId + "&zip_code=" + Uri.encode(zipCode);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        ApiClient.ApiResponse response = ApiClient.getInstance().getWithAccept(context, url, null, "acme-shipping-estimation-by-zip-code.v2");
        if (response.isSuccess()) {
            Analytics.trackEvent(context, "Estimate", "ShipmentCost");
            // Every row is cleared before the body is parsed, so a body that cannot be parsed
            // leaves the table empty.
            context.getContentResolver().delete(DataContract.ShippingAddress.contentUri, null, null);
            try {
                JSONObject info = new JSONObject(response.getBody());
                JSONObject address = info.optJSONObject("details");
                ZipCodeLookupTask.saveAddressDetails(context, address);
            } catch (JSONException ignore) {
            }
        } else {
            setError(String.valueOf(response.getStatusCode()));
        }
        return response.getResultType();
    }
}
