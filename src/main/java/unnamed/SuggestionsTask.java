/*
 * Runs as an ApiTask that fetches items similar to itemId and replaces the cached list stored
 * under the key SUGGESTIONS plus the id, then returns the code from getResultType.
 */
package unnamed;

import android.content.Context;

public class SuggestionsTask extends ApiTask {

    private final int itemId;

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchSuggestions(params);
    }

    public SuggestionsTask(Context context, int id) {
        super(context, null, 99, false);
        itemId = id;
    }

    protected Integer fetchSuggestions(Void... params) {
        String url = "https://api.marketplace.example/item/?like=" + itemId;
        ApiClient.ApiResponse response = ApiClient.getInstance().get(context, url);

        if (response.isSuccess()) { //cache into suggestions
            // Old rows are deleted only on success, so a failed request keeps the earlier
            // suggestions, and new results never mix with stale ones.
            context.getContentResolver().delete(DataContract.ListResult.CONTENT_URI, "key=?", new String[]{"SUGGESTIONS" + itemId});
            ItemCache cacher = new ItemCache();
            cacher.cacheItems(context, response.getBody(), "SUGGESTIONS" + itemId, false);
        }
        return response.getResultType();
    }
}
