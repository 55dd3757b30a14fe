/*
 * Saves an item listing in the background. Photo URIs that are not yet http or https are uploaded
 * first, and the resulting URLs are written into the item JSON as an ordered photos array. The
 * item is then sent with PUT when an id above 0 is known, or with POST otherwise. A successful
 * response is parsed by ItemCache.parseItemDetail, whose status and _id become the task results
 * item_status and item_id, and a newly created item also raises the current user's
 * item_active_count in the Users provider by one. On failure the first error from ResponseParser
 * becomes the task's error, and the response's result type is returned in both cases.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to save item publication details to the Web API (including photos)
 */
public class ItemSaveTask extends ApiTask {

    /**
     * JSON for the item to save
     */
    private final JSONObject item;

    /**
     * Photos attached to this item
     */
    private final Uri[] photos;

    /**
     * Id of this product (0 if not yet saved to server)
     */
    private int itemId;

    /**
     * Create new item save task.
     *
     * @param itemId   Id of the product (0 if not yet saved to server)
     */
    public ItemSaveTask(ApiTaskCallback listener, Context ctx, JSONObject item, Uri[] photos, int itemId) {
        super(ctx, listener, 3);
        // The item JSON is kept by reference and later gets a photos array put into it, so the
        // caller's object is changed too.
        this.item = item;
        this.photos = photos;
        this.itemId = itemId;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        JSONArray photoArray = new JSONArray();
        if (photos != null) {
            // The order starts at 1 and only advances when an entry was actually added, so skipped
            // nulls or failed uploads leave no gaps: for [local, null, http] the two entries get
            // orders 1 and 2.
            int order = 1;
            for (Uri uri : photos) {
                if (uri != null) {
                    //Only URIs that do not point to HTTP(S) yet are uploaded
                    String url = uri.toString();
                    // Anything already http or https is kept as it is; any other URI goes through
                    // uploadImage, and a null or empty result drops that photo at the check below.
                    if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                        url = ApiClient.getInstance().uploadImage(context, uri, "https://img.acme.example", "acme_android");  //upload and get URL...
                        Analytics.trackEvent(context, "Listing", "PhotoSuccess");
                    }
                    if (url != null && !url.isEmpty()) {
                        // For a URL ending in /abc.jpg?x=1 the cut at the first .jpg leaves /abc;
                        // pos > 0 means a URL without .jpg, or one starting with it, stays
                        // unchanged.
                        int pos = url.indexOf(".jpg");   //Strip the '.jpg' suffix and anything after it
                        if (pos > 0) {
                            url = url.substring(0, pos);
                        }
                        try {
                            JSONObject photo = new JSONObject();
                            photo.put("url", url); //add to photo array
                            photo.put("order", order);
                            photoArray.put(photo);
                            order++;
                        } catch (JSONException ignore) {
                        }
                    }
                }
            }
            if (photoArray.length() > 0) {  //If this request does not contain any photos we do not modify the photo JSON
                try {
                    item.put("photos", photoArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ApiClient.ApiResponse response;
        // An itemId above 0 means the server already has the item, so it is updated in place; 0 or
        // a negative id creates a new one.
        if (itemId > 0) {
            //Update existing item
            String url = "https://api.acme.example/item/" + itemId;
            response = ApiClient.getInstance().put(context, url, item);
        } else {
            //Create new item
            response = ApiClient.getInstance().post(context, "https://api.acme.example/item", item);
        }

        if (response.isSuccess()) {
            // The category is read from the item JSON that was sent, not from the response, and
            // optInt gives 0 when it is missing.
            String category = Integer.toString(item.optInt("category"));
            // The parsed values may be null, in which case neither the status nor a new id is
            // available.
            ContentValues itemValues = new ItemCache().parseItemDetail(context, response.getBody(), false);
            if (itemValues != null) {
                String status = itemValues.getAsString("status");
                if (status != null) {
                    putResult("item_status", status);
                }
            }
            if (itemId > 0) {
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("ContentType", category);
                Analytics.trackEventWithParams(context, eventParams, null, null, "ItemEdit");
            } else {
                if (itemValues != null) {
                    // For a new item the id comes from the parsed response. If parsing gave
                    // nothing, itemId stays 0, so the creation analytics and the count update
                    // below are skipped and item_id is reported as 0.
                    itemId = itemValues.getAsInteger("_id");
                }
                if (itemId > 0) {
                    Analytics.trackEvent(context, "Item", "New");
                    Map<String, Object> eventParams = new HashMap<>();
                    eventParams.put("fb_currency", item.optString("currency"));
                    eventParams.put("ContentType", category);
                    eventParams.put("ItemPrice", item.optDouble("price", 0.0));
                    eventParams.put("PhotosAmount", photoArray.length());
                    eventParams.put("fb_content_id", itemId);
                    Analytics.trackEventWithParams(context, eventParams, "fb_mobile_level_achieved", "ItemNew", "ItemNew");

                    //Increase item_active_count of user
                    int userId = AppPreferences.getUserId(context);
                    // This is a read-then-write increment: the current item_active_count is
                    // queried for the logged-in user and written back plus one. If no row is
                    // found, nothing is updated, and the cursor is closed in both branches.
                    Cursor userItemCountQuery = context.getContentResolver().query(DataContract.Users.contentUri, new String[]{"users.item_active_count"}, "users._id = " + userId, null, null);
                    if (userItemCountQuery != null && userItemCountQuery.moveToFirst()) {
                        int itemCount = userItemCountQuery.getInt(0);
                        userItemCountQuery.close();
                        ContentValues uValues = new ContentValues();
                        uValues.put("item_active_count", itemCount + 1);
                        context.getContentResolver().update(DataContract.Users.contentUri, uValues, "_id=?", new String[]{String.valueOf(userId)});
                    } else if (userItemCountQuery != null) {
                        userItemCountQuery.close();
                    }
                }

            }
            // item_id is reported for updates as well as creations.
            putResult("item_id", itemId);
        } else {
            //Parse for shown error message
            String message = new ResponseParser().getFirstError(response.getBody());
            setError(message);
        }

        return response.getResultType();
    }
}
