/*
 * Runs as an ApiTask that fetches one item's detail with the vendor type item-view.v1, passes the
 * response body to ItemCache.parseItemDetail and returns the code from getResultType. The three
 * constructors differ only in callback, load flag and optional source; all pass 99 to ApiTask.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

//Get item detail from the web
public class ItemViewTask extends ApiTask {

    private final int itemId;
    private final String source;

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchItem(params);
    }

    public ItemViewTask(Context context, ApiTaskCallback resultCallback, int id) {
        super(context, resultCallback, 99, false);
        itemId = id;
        source = null;
    }

    public ItemViewTask(Context context, int id, boolean loadDetails) {
        super(context, null, 99, loadDetails);
        itemId = id;
        source = null;
    }

    public ItemViewTask(Context context, int id, String src) {
        super(context, null, 99, false);
        itemId = id;
        source = src;
    }

    protected Integer fetchItem(Void... params) {
        String url = "https://api.marketplace.example/item/" + itemId;
        // source is added only when it is non-empty, and it is not URL-encoded.
        if (!TextUtils.isEmpty(source)) url = url + "?source=" + source;

        ApiClient.ApiResponse response = ApiClient.getInstance().getWithAccept(context, url, null, "item-view.v1");

        ItemCache cacher = new ItemCache();
        // The body is passed on even when the request failed, e.g. the text CONNECTION_TIMEOUT
        // after an IOException.
        cacher.parseItemDetail(context, response.getBody(), true);
        return response.getResultType();
    }
}
