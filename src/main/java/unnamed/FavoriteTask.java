/*
 * Toggles an item's favorite flag optimistically. toggleFavorite first writes the expected state
 * into the local items row, then posts the change. It then writes whatever the server reports, or
 * the earlier state if the reply cannot be read. A like or unlike analytics event is sent only
 * when the reply parsed. Every write to the row also notifies the list result URI, so lists that
 * show the item refresh.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteTask extends ApiTask {
    private final int itemId;
    private final JSONObject body;
    private final String source;
    private final boolean follow;
    /**
     * Count expected after the toggle, fixed at construction: following with 7 favorites gives 8,
     * and unfollowing with 7 gives 6.
     */
    private final int favoriteCount;
    private final String itemType;

    public FavoriteTask(Context context, int itemId, boolean follow, int favorites, String itemType, String source) {
        super(context, null, 99, false);
        this.itemId = itemId;
        this.body = new JSONObject();
        this.follow = follow;
        this.itemType = itemType;
        this.favoriteCount = follow ? (favorites + 1) : (favorites - 1);
        this.source = source;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return toggleFavorite(params);
    }

    protected Integer toggleFavorite(Void... params) {
        int result;
        int favorites;
        boolean favorited;
        JSONObject responseJson = null;
        try {
            if(!TextUtils.isEmpty(source)) {
                body.put("source", source);
            }
            body.put("follow", follow);
        } catch (JSONException e) {
        }
        String url = "https://api.shop.example/item/" + itemId + "/favorite";

        // show the new state right away, the server response corrects it afterwards
        saveFavoriteState(follow, favoriteCount);

        ApiClient.ApiResponse response = ApiClient.getInstance().post(context, url, body);
        try {
            responseJson = new JSONObject(response.getBody());
            favorited = responseJson.getBoolean("favorited");
            favorites = responseJson.getInt("favorites");
            result = 1;
        } catch (JSONException e) {
            // restore the state from before the toggle
            favorited = !follow;
            // Reverses the constructor's adjustment: follow with favoriteCount 8 restores 7, and
            // unfollow with favoriteCount 6 restores 7.
            favorites = follow ? favoriteCount - 1 : favoriteCount + 1;
            result = 2;
        }
        if(result == 1) {
            EventTracker.EventBuilder eventBuilder = new EventTracker.EventBuilder(context)
                    .setCategory("Item");
            if(favorited) {
                eventBuilder.setAction("Like")
                        .setNote("ItemLike")
                        .setLabel("fb_mobile_add_to_wishlist")
                        .setValue("ItemLike")
                        .putProperty("Type", itemType)
                        .putExtraProperty("fb_content_id", itemId);
            } else {
                eventBuilder.setAction("Unlike")
                        .setNote("ItemUnlike");
            }
            eventBuilder.send();
        }
        // Runs on both paths, so the optimistic state written before the request is always
        // replaced by either the server values or the reverted ones.
        saveFavoriteState(favorited, favorites);
        return result;
    }

    private void saveFavoriteState(boolean favorited, int favoritesCount) {
        ContentValues cv = new ContentValues();
        cv.put("favorited", favorited);
        // A negative count, such as unfollowing from 0, which gives -1, writes only the flag and
        // leaves the stored count as it was.
        if (favoritesCount >= 0) {
            cv.put("favorites", favoritesCount);
        }
        // With a null context nothing is stored and no change is notified.
        if(context != null) {
            context.getContentResolver().update(DataContract.Items.contentUri, cv,
                    "_id=?", new String[]{String.valueOf(itemId)});
            context.getContentResolver().notifyChange(DataContract.ListResult.contentUri, null);
        }
    }
}
