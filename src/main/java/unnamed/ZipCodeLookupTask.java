/*
 * Looks up a zip code and rewrites the local shipping address table from the result. A successful
 * lookup or a 404 both return 1 and clear the table. On success, the returned details are saved if
 * the response's shipping array is non-empty; on 404, a row with only the zip code and user id is
 * saved. Any other failure returns 2 and leaves the table untouched. saveAddressDetails is public
 * and static, so a details object can be stored from outside this task.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipCodeLookupTask extends ApiTask {

    private final String zipCode;

    public ZipCodeLookupTask(ApiTaskCallback listener, Context context, String zipCode) {
        super(context, listener, 29, true);
        this.zipCode = zipCode;
    }

    protected Integer lookupZipCode(Void... params) {
        // The zip code is URL-encoded into the query, and country is fixed at 1.
        String endpoint = "https://api.marketplace.example/location?zip_code=" + Uri.encode(zipCode) + "&country=1";
        ApiClient.ApiResponse response = ApiClient.getInstance().getWithAccept(context, endpoint, null, "yop-location-zip-code-details.v1");
        Integer resultType = 2;

        int statusCode = response.getStatusCode();
        if (response.isSuccess() || statusCode == 404) {
            resultType = 1;
            context.getContentResolver().delete(DataContract.ShippingAddress.contentUri, null, null);

            // The table was already cleared, so each branch leaves at most one new row.
            if (statusCode != 404) {
                handleLookupResponse(response.getBody());
            } else {
                ContentValues values = new ContentValues();
                values.put("cep", zipCode);
                values.put("user_id", AppPreferences.getUserId(context));
                context.getContentResolver().insert(DataContract.ShippingAddress.contentUri, values);
            }
        }
        return resultType;
    }


    private void handleLookupResponse(String responseBody) {
        JSONObject o = null;
        try {
            o = new JSONObject(responseBody);
        } catch (JSONException ignored) {
        }
        if (o != null) {
            JSONArray shipping = o.optJSONArray("shipping");
            // Details are saved only when the shipping array is non-empty. Otherwise the table
            // stays empty after clearing.
            if (shipping != null && shipping.length() > 0) {
                JSONObject details = o.optJSONObject("details");
                saveAddressDetails(context, details);
            }
        }
    }

    public static void saveAddressDetails(Context c, JSONObject details) {
        if (details != null) {
            ContentValues values = new ContentValues();
            values.put("cep", details.optString("cep"));
            values.put("city", details.optString("city"));
            values.put("state", details.optString("state"));
            try {
                // getString throws on a missing key, so a missing street_name also skips
                // neighbourhood. A JSON null comes back as the text "null", which is filtered out.
                // The row is inserted in every case.
                String street = details.getString("street_name");
                if (street != null && !street.equalsIgnoreCase("null")) {
                    values.put("street", street);
                }
                String neighbourhood = details.getString("neighbourhood");
                if (neighbourhood != null && !neighbourhood.equalsIgnoreCase("null")) {
                    values.put("neighbourhood", neighbourhood);
                }
            } catch (JSONException e) {
            }
            values.put("user_id", AppPreferences.getUserId(c));
            c.getContentResolver().insert(DataContract.ShippingAddress.contentUri, values);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return lookupZipCode(params);
    }
}
