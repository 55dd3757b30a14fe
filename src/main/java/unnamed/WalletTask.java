/*
 * Works in two modes chosen by the constructor. With a walletId it fetches that wallet and
 * replaces every Coupon row with the bills parsed by parseBill, each tagged with wallet_id. With a
 * promo code it posts the code as a referral code and returns 1 if the server's status is ACCEPTED
 * and 2 otherwise, then notifies Coupon observers either way.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.Vector;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletTask extends ApiTask {

    /**
     * A null promoCode makes fetchWallet take the wallet fetch branch.
     */
    private final JSONObject promoCode;
    /**
     * The promo-code constructor never sets this field, so it stays 0, and only the fetch branch
     * reads it.
     */
    private int walletId;


    public WalletTask(Context context, int walletId) {
        super(context);
        this.walletId = walletId;
        this.promoCode = null;
    }

    public WalletTask(Context context, ApiTaskCallback listener, String promoCode) {
        super(context, listener, 14);
        this.promoCode = new JSONObject();
        try {
            this.promoCode.put("code", promoCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected Integer fetchWallet(Void... params) {
        // The value from AppPreferences.getUserId is used as the user id in both URLs.
        int userId = AppPreferences.getUserId(context);

        if (promoCode == null) {
            final String url = "https://api.market.example/user/" + userId + "/wallet/" + walletId;
            final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, url);
            // The result comes from the response before the body is parsed, so bad bill data does
            // not change the value returned.
            Integer result = response.getResultType();

            if (response.isSuccess()) {
                // Every Coupon row is deleted, not only this wallet's rows, once the response
                // succeeds and before the body is parsed. An unparsable body or a missing bills
                // array therefore leaves the table empty.
                context.getContentResolver().delete(DataContract.Coupon.contentUri, null, null);
                Vector<ContentValues> cVVector = new Vector<>();

                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response.getBody());
                } catch (JSONException ignored) {
                }

                if (jsonObj != null) {
                    JSONArray valueArray = jsonObj.optJSONArray("bills");
                    if (valueArray != null) {
                        cVVector = new Vector<>(valueArray.length());
                        for (int i = 0; i < valueArray.length(); i++) {
                            try {
                                // Each bill is turned back into a string and parsed again by
                                // parseBill. An entry that is not an object throws from
                                // getJSONObject and is skipped, while the rest are kept.
                                ContentValues values = parseBill(valueArray.getJSONObject(i).toString());
                                if (values != null) {
                                    values.put("wallet_id", walletId);
                                    cVVector.add(values);
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                }

                // add to database
                if (cVVector.size() > 0) {
                    ContentValues[] cvArray = new ContentValues[cVVector.size()];
                    cVVector.toArray(cvArray);
                    context.getContentResolver().bulkInsert(DataContract.Coupon.contentUri, cvArray);
                }
            }
            return result;
        } else {
            String url = "https://api.market.example/user/" + userId;
            MediaType mediaType = MediaType.parse("application/vnd.market-referral-code.v1+json; charset=utf-8");
            final ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, promoCode, mediaType);

            // 2 stays the result unless the code is accepted. That covers a failed request, an
            // unparsable body and any other status.
            int result = 2;

            if (response.isSuccess()) {
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(response.getBody());
                } catch (JSONException ignored) {
                }

                if (jsonObj != null) {
                    // optString returns "" when status is missing, so the comparison cannot hit
                    // null. "accepted" in any letter case gives 1.
                    String status = jsonObj.optString("status");
                    if (status.equalsIgnoreCase("ACCEPTED")) {
                        // code accepted
                        result = 1;

                        Analytics.trackEvent(context, "Profile", "PromoCode");
                    }
                }
            }
            // Observers are notified in every case, including when the code was rejected.
            context.getContentResolver().notifyChange(DataContract.Coupon.contentUri, null);

            return result;
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchWallet(params);
    }



    // ********************** Static methods *******************************



    private static ContentValues parseBill (String bill) {
        // Returns null only when the string is not a JSON object. Any object gives values, even
        // one with no known fields.
        ContentValues values = null;
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(bill);
        } catch (JSONException ignored) {
        }

        if (jsonObj != null) {
            values = new ContentValues();
            // Missing string fields are stored as "", and a missing valid field is stored as 0.
            values.put("expiration", jsonObj.optString("expiration"));
            values.put("creation", jsonObj.optString("creation"));
            values.put("description", jsonObj.optString("description"));
            values.put("title", jsonObj.optString("title"));
            values.put("valid", jsonObj.optBoolean("valid", false) ? 1 : 0);

            // balance and total are optional nested objects. When one is absent its columns are
            // left out completely, and a missing amount inside one is stored as NaN by optDouble.
            JSONObject objectInner = jsonObj.optJSONObject("balance");
            if (objectInner != null) {
                values.put("balance_pretty", objectInner.optString("pretty"));
                values.put("balance", objectInner.optDouble("amount"));
            }

            objectInner = jsonObj.optJSONObject("total");
            if (objectInner != null) {
                values.put("amount", objectInner.optDouble("amount"));
                values.put("amount_pretty", objectInner.optString("pretty"));
            }
        }
        return values;
    }
}
