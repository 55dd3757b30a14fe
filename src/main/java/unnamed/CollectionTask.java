/*
 * Loads one page of a collection's items from the items endpoint and caches them in the ListResult
 * table under the collection id, then notifies ListResult observers. A null scrollCursor means the
 * first page and a non-null one means a later page.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class CollectionTask extends ApiTask {

    private final String scrollCursor;
    private final String collectionId;

    public CollectionTask(Context context, String scrollCursor, String collectionId) {
        super(context, null, 99, false);
        this.scrollCursor = scrollCursor;
        this.collectionId = collectionId;
    }

    protected Integer fetchCollection(Void... params) {
        Uri.Builder builder = ApiUrls.itemsUrl();
        builder.appendEncodedPath("/collection");

        builder.appendQueryParameter("id", collectionId);
        if (scrollCursor != null) {
            builder.appendQueryParameter("scroll", scrollCursor);
        }

        final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, builder);

        if (response.isSuccess()) {
            // Only a first page deletes the rows stored under this collection id, so that list is
            // replaced, while later pages add to it and log a pagination event. The deletion runs
            // only after a successful response, so a failed refresh keeps the old list.
            if (scrollCursor == null) {
                context.getContentResolver().delete(DataContract.ListResult.contentUri, "key=?", new String[]{collectionId});
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("from", "items");
                Analytics.trackEventWithParams(context, "App", "Pagination", map);
            }

            ItemCache cache = new ItemCache();
            cache.cacheItemsJson(context, response.getBody(), collectionId);
            context.getContentResolver().notifyChange(DataContract.ListResult.contentUri, null);
        }

        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchCollection(params);
    }
}
