/*
 * Maps wallet JSON onto ContentValues. parseBalance takes raw text and returns null when it is not
 * valid JSON. Otherwise id, vendor, detail and type are always set, as empty strings when absent,
 * and the balance columns only when a "balance" object exists. parseAccountTotals takes parsed
 * JSON and returns a set that may be empty, holding the pretty string of each section present plus
 * the numeric withdrawable amount.
 */
package unnamed;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletParser {

	public static ContentValues parseBalance(String responseString) {
		ContentValues wallet = null;
		JSONObject json = null;
		try {
			json = new JSONObject(responseString);
		} catch (JSONException e) {
		}

		if(json != null) {
			wallet = new ContentValues();
			wallet.put("_id", json.optString("id"));
			wallet.put("vendor", json.optString("vendor"));
			wallet.put("detail", json.optString("detail"));
			wallet.put("type", json.optString("type"));
			
			JSONObject wallBalance = json.optJSONObject("balance");
			
			if(wallBalance != null) {
				// optDouble gives NaN when the amount is missing.
				wallet.put("amount", wallBalance.optDouble("amount"));
				wallet.put("currency", wallBalance.optString("currency"));
				wallet.put("pretty", wallBalance.optString("pretty"));
			}
		}
		
		return wallet;
	}
	
	public static ContentValues parseAccountTotals(JSONObject json) {
		ContentValues vals = new ContentValues();
		
		JSONObject disputed = json.optJSONObject("disputed");
		if(disputed != null) {
			vals.put("disputed_pretty", disputed.optString("pretty"));
		}
		
		JSONObject escrow = json.optJSONObject("escrow");
		if(escrow != null) {
			vals.put("escrow_pretty", escrow.optString("pretty"));
		}	
		
		JSONObject withdrawable = json.optJSONObject("withdrawable");
		if(withdrawable != null) {
			vals.put("withdrawable_pretty", withdrawable.optString("pretty"));
			// NaN is stored when "amount" is absent.
			vals.put("withdrawable_amount", withdrawable.optDouble("amount"));
		}	
		
		JSONObject total = json.optJSONObject("total");
		if(total != null) {
			vals.put("total_pretty", total.optString("pretty"));
		}	
		
		return vals;
	}
	
}
