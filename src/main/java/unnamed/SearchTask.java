/*
 * Runs as an ApiTask that sends a GET to the query, used as the full URL. It copies each top-level
 * key of the JSON object in the reply into a string map, stores the map as the "search_parameters"
 * extra and returns the code from getResultType.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTask extends ApiTask {

    private final String query;

    @Override
    protected Integer doInBackground(Void... params) {
        return search(params);
    }

    public SearchTask(Context context, ApiTaskCallback resultCallback, String q) {
        super(context, resultCallback, 37, false);
        query = q;
    }

    //load results in the background
    protected Integer search(Void... params) {
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, query);
        if (response.isSuccess()) {
            HashMap<String, String> items = new HashMap<>(10);
            try {
                // If parsing fails, the loop is skipped and an empty map is still stored below.
                JSONObject objRoot = new JSONObject(response.getBody());
                Iterator<String> iterator = objRoot.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String val = objRoot.getString(key);
                    items.put(key, val);
                }
            } catch (JSONException ignored) {
            }
            // Stored after any successful response, even when the map is empty or only partly
            // filled.
            putExtra("search_parameters", items);
        }
        return response.getResultType();
    }
}
