/*
 * Reads single fields from JSON response text and returns a fallback instead of throwing: an empty
 * status, a total of -1, or a null error key. This happens when a field is missing or the text is
 * not JSON.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	public String getStatus(String response) {
		String status = "";
		try {
			status = new JSONObject(response).getString("status");
		} catch (JSONException e) {
		}
		return status;
	}
	
	public int getTotalResults(String response) {
		int totalResults = -1;
		try {
			totalResults = new JSONObject(response).getJSONObject("header").getInt("total_results");
		} catch (JSONException e) {
		}
		return totalResults;
	}
	
	public String getFirstError(String response) {
		String errorKey = null;
		// Null or empty text gives the key EMPTY_JSON, not null.
		if(TextUtils.isEmpty(response)) {
			errorKey = "EMPTY_JSON";
		} else {
			try {
				JSONArray arr =  new JSONObject(response).getJSONArray("error");
				errorKey = arr.get(0).toString();
			} catch (JSONException e) {
			}
		}
		return errorKey;
	}
}
