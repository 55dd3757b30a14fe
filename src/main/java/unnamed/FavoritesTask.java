/*
 * Loads one page of up to 30 favorite items for a user and caches them in ListResult under a key
 * such as "me/favorites", then notifies ListResult observers. A null scrollCursor is the first
 * page, which replaces the stored list.
 */
package unnamed;

import android.content.Context;

public class FavoritesTask extends ApiTask {

    private final int userId;
    private final String scrollCursor;

    public FavoritesTask(Context context, ApiTaskCallback listener, int userId, String scrollCursor) {
        super(context, listener, 99, false);
        this.userId = userId;
        this.scrollCursor = scrollCursor;
    }

    protected Integer fetchFavorites(Void... params) {
        String idPart = "me";
        // A userId of zero or below means the current user. With 42 the key is "42/favorites" and
        // the URL is ".../user/42/favorites/?count=30".
        if (userId > 0) {
            idPart = String.valueOf(userId);
        }
        String key = idPart + "/" + "favorites";
        String url = "https://api.market.example/user/" + key + "/" + "?count=30";
        if (scrollCursor != null) {
            url = url + "&scroll=" + scrollCursor;
        }
        final ApiClient.ApiResponse response = ApiClient.getInstance().getWithAccept(context, url, null, "market-user-favorites.v1");

        if (response.isSuccess()) {
            // The rows under the key are deleted only after a successful first page, so a failed
            // refresh keeps the old favorites. Later pages add rows and log a pagination event.
            if (scrollCursor == null) {
                context.getContentResolver().delete(DataContract.ListResult.contentUri, "key=?", new String[]{key});
            } else {
                Analytics.trackEventWithParam(context, "App", "Pagination", "from", "favorites");
            }

            ItemCache cache = new ItemCache();
            cache.cacheItemsJson(context, response.getBody(), key);
            context.getContentResolver().notifyChange(DataContract.ListResult.contentUri, null);
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchFavorites(params);
    }
}
