/*
 * Sends a shipping address for the current user or, when no address is given, downloads all of the
 * user's addresses into the local table. Sending creates an address with POST when addressId is
 * negative and updates that address with PUT otherwise. On success it stores the returned address,
 * records address_id in the result and sets the user's address_count to 1. An analytics event
 * marks the sent address as valid or not. Fetching clears the shipping address table first and
 * bulk inserts the parsed list.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAddressTask extends ApiTask {

    private final JSONObject addressJson;
    /**
     * A negative value means a new address, and zero or more names the address to replace. The
     * fetch-only constructor leaves it at 0, where it is not read.
     */
    private int addressId;

    public SendAddressTask(ApiTaskCallback listener, Context context, JSONObject address, int addressId) {
        super(context, listener, 30, true);
        addressJson = address;
        this.addressId = addressId;
    }

    public SendAddressTask(Context context) {
        super(context);
        addressJson = null;
    }

    protected Integer sendAddress(Void... params) {
        int userId = AppPreferences.getUserId(context);

        Uri.Builder endpoint = ApiUrls.userIdUrl(userId).appendPath("address");
        ApiClient.ApiResponse response;
        if (addressJson != null) {
            if (addressId < 0) {
                response = ApiClient.getInstance().postJsonToUri(context, endpoint, addressJson);
            } else {
                endpoint.appendPath(String.valueOf(addressId));
                response = ApiClient.getInstance().put(context, endpoint, addressJson);
            }

            if (response.isSuccess()) {
                int id = saveAddress(response.getBody(), userId);
                putResult("address_id", id);

                ContentValues cv = new ContentValues();
                cv.put("address_count", 1);
                context.getContentResolver().update(DataContract.Users.contentUri, cv, "_id=?", new String[]{String.valueOf(userId)});

                Analytics.sendEventWithDimension(context, "Address", "Sent", "Valid", "Yes");
            } else {
                Analytics.sendEventWithDimension(context, "Address", "Sent", "Valid", "No");
            }
        } else {
            // The table is cleared before the request, so local addresses are gone even if the GET
            // fails.
            context.getContentResolver().delete(DataContract.ShippingAddress.contentUri, null, null);
            response = ApiClient.getInstance().get(context, endpoint);
            saveAddresses(response.getBody(), userId);
        }
        return response.getResultType();
    }

    /**
     * Returns the body's id, or -1 when the body is not JSON or has no id. The address row is
     * stored only when the body carries a "shipping" array.
     */
    private int saveAddress(String response, int userId) {
        JSONObject o = null;
        try {
            o = new JSONObject(response);
        } catch (JSONException e) {
        }
        int addressId = -1;
        if (o != null) {
            if (o.optJSONArray("shipping") != null) {
                ContentValues addressValues = UserParser.parseAddress(o, userId);
                context.getContentResolver().insert(DataContract.ShippingAddress.contentUri, addressValues);
            }
            addressId = o.optInt("id", -1);
        }
        return addressId;
    }

    /**
     * A body that is not a JSON array leaves the table as sendAddress cleared it, and an empty
     * array bulk inserts zero rows.
     */
    private void saveAddresses(String response, int userId) {
        JSONArray addresses = null;
        try {
            addresses = new JSONArray(response);
        } catch (JSONException e) {
        }
        if (addresses != null) {
            int length = addresses.length();
            Vector<ContentValues> toBeInserted = new Vector<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject address = addresses.optJSONObject(i);
                toBeInserted.add(UserParser.parseAddress(address, userId));
            }
            ContentValues[] array = new ContentValues[toBeInserted.size()];
            toBeInserted.toArray(array);
            context.getContentResolver().bulkInsert(DataContract.ShippingAddress.contentUri, array);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return sendAddress(params);
    }
}
