/*
 * Parses JSON response strings into ContentValues rows and writes them through the ContentResolver
 * into item, list-result, breadcrumb, facet, image, variant, feature, bid, next-action,
 * installment and promotion tables. cacheItems handles list responses: it stores the header path
 * and facets, builds one item row per usable entry with buildItemValues, then bulk-inserts items
 * and the list-result rows that tie them to the request key and scroll id. parseItemDetail handles
 * a single item; it shares the price, installment and image helpers, expands variants and
 * features, and inserts the item row after all of its side rows. cachePromotions follows the same
 * parse-then-bulk-insert pattern for promotions. No fields are kept, so all state lives in the
 * provider tables.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; each method writes through the Context or ContentResolver it is given, so one
 * instance can be reused across calls.
 */
public class ItemCache {
    /**
     * Requires a header scroll id: a response without header.scroll stores nothing at all.
     */
    public void cacheItemsJson(Context context, String jsonStr, String key) {
        cacheItems(context, jsonStr, key, true);
    }

    public void cacheItems(Context context, String jsonStr, String key, boolean cacheHeader) {
        JSONObject json = null;
        JSONArray itemsArray = null;
        String scrollId = null;
        // Any JSONException leaves the remaining variables null. A missing "items" array skips all
        // writes, and with cacheHeader true a missing header or scroll leaves scrollId null, which
        // the guard below also rejects.
        try {
            json = new JSONObject(jsonStr);
            itemsArray = json.getJSONArray("items");
            if (cacheHeader) {
                scrollId = json.getJSONObject("header").getString("scroll");
            }
        } catch (JSONException ignored) {
        }

        // json is always non-null when itemsArray is, so the opt calls below have a receiver. With
        // cacheHeader false, scrollId stays null and every list-result row is stored with a null
        // scroll id.
        if (itemsArray != null && (!cacheHeader || scrollId != null)) {
            insertCategoryPath(context, json.optJSONObject("header"), key);
            insertFacets(context, json.optJSONArray("facets"), key);

            int size = itemsArray.length();
            Collection<ContentValues> itemValues = new Vector<>(size);
            Collection<ContentValues> listResultValues = new Vector<>(size);

            // Builds the values for the list
            for (int i = 0; i < size; i++) {
                // Passing -1 makes buildItemValues parse the embedded user object. Null results
                // (non-object entries or entries without an id) are skipped, so itemValues and
                // listResultValues stay paired one-to-one in the same order.
                ContentValues values = buildItemValues(context, itemsArray.optJSONObject(i), -1);
                if (values != null) {
                    ContentValues itemInfoValues = new ContentValues();
                    itemInfoValues.put("key", key);
                    itemInfoValues.put("item_id", values.getAsLong("_id"));
                    itemInfoValues.put("scroll_id", scrollId);
                    listResultValues.add(itemInfoValues);
                    itemValues.add(values);
                }
            }

            // Removes the placeholder item and its list-result link left by any earlier call; both
            // are keyed by Integer.MAX_VALUE, so only one placeholder exists at a time.
            context.getContentResolver().delete(DataContract.Items.contentUri,
                    "_id=?",
                    new String[]{String.valueOf(Integer.MAX_VALUE)});
            context.getContentResolver().delete(DataContract.ListResult.contentUri,
                    "item_id=?",
                    new String[]{String.valueOf(Integer.MAX_VALUE)});

            if (itemValues.size() > 0) {
                // A non-empty scroll id adds a fresh placeholder: an item row with only _id set, a
                // list-result row with the key and scroll id, and a first-position default-variant
                // image row without a url. An empty scroll id passes the earlier null check but
                // adds no placeholder.
                if (!TextUtils.isEmpty(scrollId)) {
                    ContentValues itemInfoValues = new ContentValues();
                    itemInfoValues.put("key", key);
                    itemInfoValues.put("item_id", Integer.MAX_VALUE);
                    itemInfoValues.put("scroll_id", scrollId);
                    listResultValues.add(itemInfoValues);
                    ContentValues itemValue = new ContentValues();
                    itemValue.put("_id", Integer.MAX_VALUE);
                    itemValues.add(itemValue);
                    ContentValues imageValue = new ContentValues();
                    imageValue.put("item_id", Integer.MAX_VALUE);
                    imageValue.put("zOrder", 1);
                    imageValue.put("variant_hash", "DEFAULT_VARIANT");
                    context.getContentResolver().insert(DataContract.ItemImages.contentUri, imageValue);
                }

                // Items are inserted before list-result rows, so every item_id in the second batch
                // refers to an item written by the first; the placeholder comes last in both
                // batches.
                ContentValues[] itemArray = new ContentValues[itemValues.size()];
                itemValues.toArray(itemArray);
                context.getContentResolver().bulkInsert(DataContract.Items.contentUri, itemArray);

                ContentValues[] listArray = new ContentValues[listResultValues.size()];
                listResultValues.toArray(listArray);
                context.getContentResolver().bulkInsert(DataContract.ListResult.contentUri, listArray);
            }
        }
    }

    /**
     * Stores each non-excluded facet as a row tied to the request key, then stores its whole
     * slices array as one JSON string in a slice row that points back to the new facet row id.
     */
    private void insertFacets(Context context, JSONArray facets, String key) {
        if (facets != null) {
            // Both ContentValues are reused for every facet; each key is overwritten on every
            // pass, so no value carries over. A facet without "name" gets an empty name, which is
            // not on the exclusion list and is stored.
            ContentValues facetValues = new ContentValues();
            ContentValues slicesValues = new ContentValues();
            // Facets that are not stored
            ArrayList<String> exclusionList = new ArrayList<String>();
            exclusionList.add("locations");
            exclusionList.add("secure-payment");
            exclusionList.add("condition");
            exclusionList.add("price-ranges");
            exclusionList.add("power-seller");
            exclusionList.add("user");
            for (int i = 0; i < facets.length(); i++) {
                // Reset on each pass so an excluded facet never receives slices from the facet
                // before it.
                Uri insertedFacetUri = null;
                JSONObject aFacet = facets.optJSONObject(i);
                if (aFacet != null) {
                    String facetName = aFacet.optString("name");
                    facetValues.put("key", key);
                    facetValues.put("name", facetName);
                    facetValues.put("feature_id", aFacet.optString("id"));
                    if (!exclusionList.contains(facetName)) {
                        insertedFacetUri = context.getContentResolver().insert(DataContract.Facet.contentUri, facetValues);
                    }
                    if (insertedFacetUri != null) {
                        JSONArray slices = aFacet.optJSONArray("slices");
                        if (slices != null && slices.length() > 0) {
                            // The facet row id is taken from the last path segment of the returned
                            // URI and narrowed to int. size is read from the first slice only, 0
                            // when it has none.
                            int sliceId = (int) ContentUris.parseId(insertedFacetUri);
                            slicesValues.put("facet_id", sliceId);
                            slicesValues.put("size", slices.optJSONObject(0).optInt("size", 0));
                            slicesValues.put("obj", slices.toString());
                            context.getContentResolver().insert(DataContract.Slice.contentUri, slicesValues);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns header.path into breadcrumb rows, keeping each segment's array position in col_order.
     * Only segments with a positive id and non-empty name and key are kept, so skipped ones leave
     * gaps: three segments where the middle one lacks a name give col_order 0 and 2.
     */
    private void insertCategoryPath(Context context, JSONObject json, String resultKey) {
        if (json != null) {
            JSONArray pathArray = json.optJSONArray("path");
            if (pathArray != null) {
                // json.length() only sets the initial capacity; the Vector grows as segments are
                // added.
                Collection<ContentValues> values = new Vector<>(json.length());
                for(int i = 0; i < pathArray.length(); i++){
                    JSONObject path = pathArray.optJSONObject(i).optJSONObject("obj");
                    if (path != null) {
                        int id = path.optInt("id");
                        String name = path.optString("name");
                        String key = path.optString("key");
                        if (id > 0 && !name.isEmpty() && !key.isEmpty()) {
                            ContentValues categoryPath = new ContentValues();
                            categoryPath.put("category_id", id);
                            categoryPath.put("name", name);
                            categoryPath.put("key", key);
                            categoryPath.put("col_order", i);
                            categoryPath.put("result_key", resultKey);
                            values.add(categoryPath);
                        }
                    }
                }
                if (values.size() > 0) {
                    ContentValues[] array = new ContentValues[values.size()];
                    values.toArray(array);
                    context.getContentResolver().bulkInsert(DataContract.Breadcrumb.contentUri, array);
                }
            }
        }
    }

    /**
     * Inserts one item row and returns the row id parsed from the returned URI, or -1 when the
     * item has no id. A negative user_id makes buildItemValues parse the embedded user instead of
     * using the argument.
     */
    public long insertItem(Context context, JSONObject item, int user_id) {
        long id;
        ContentValues values = buildItemValues(context, item, user_id);
        if (values != null) {
            Uri uri = context.getContentResolver().insert(DataContract.Items.contentUri, values);
            id = ContentUris.parseId(uri);
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Builds an item row from a list entry, writing the user and image rows as a side effect.
     * Returns null for a null object or one without "id", with -1 as the missing-id sentinel.
     */
    private ContentValues buildItemValues(Context context, JSONObject item, int user_id) {
        ContentValues values = null;
        if (item != null) {
            JSONObject user = item.optJSONObject("user");
            int itemId = item.optInt("id", -1);
            if (itemId != -1) {
                values = new ContentValues();
                values.put("_id", itemId);
                values.put("title", item.optString("title"));
                values.put("secure_payment", item.optBoolean("secure_payment") ? 1 : 0);
                applyPriceFields(item, values);

                // optString with a null fallback gives null only when the key is absent, so
                // missing condition or status fields leave the column out of the row instead of
                // writing an empty string.
                String condition = item.optString("condition", null);
                if (condition != null)
                    values.put("condition", condition);

                String status = item.optString("status", null);
                if(status != null)
                    values.put("status", status);

                // Written only when the key exists; otherwise the column is left out of the row.
                if (item.has("support_chats"))
                    values.put("support_chats", item.optBoolean("support_chats") ? 1 : 0);

                // A missing or negative count (default -1) leaves favorites out, while favorited
                // is always written, 0 when absent.
                int favorites = item.optInt("favorites", -1);
                if(favorites >= 0)
                    values.put("favorites", favorites);
                values.put("favorited", (Boolean.valueOf(item.optBoolean("favorited")) ? 1 : 0));

                // A caller-supplied non-negative id is kept; otherwise the id comes from parsing
                // the user object. Only positive ids are stored, so 0 or a negative result leaves
                // user_id unset.
                if (user_id < 0) {
                    UserParser uParser = new UserParser();
                    user_id = uParser.parseUser(context, user);
                }
                if (user_id > 0)
                    values.put("user_id", user_id);

                // The single image url becomes the first-position image of the default variant for
                // this item.
                String image = item.optString("image", null);
                if (image != null)
                    insertItemImage(context, image, itemId);

                JSONObject category = item.optJSONObject("category");
                if (category != null) {
                    // A category object without an id stores -1.
                    values.put("category_id", category.optInt("id", -1));
                }

                // formatInstallments returns null unless the last condition group has a credit
                // card entry with more than one installment; null or empty text leaves the column
                // out.
                String installmentText = formatInstallments(context, item.optJSONArray("conditions"), itemId);
                if(!TextUtils.isEmpty(installmentText)) {
                    values.put("installments_text", installmentText);
                }

                // badge becomes RECENT when any entry matches case-insensitively and is explicitly
                // nulled when the array is missing or empty; a non-empty array without a match
                // leaves the column out of the row.
                JSONArray badges = item.optJSONArray("badges");
                if (badges != null && badges.length() > 0) {
                    for (int i = 0; i < badges.length(); i++) {
                        if ("RECENT".equalsIgnoreCase(badges.optString(i))) {
                            values.put("badge", "RECENT");
                            break;
                        }
                    }
                } else {
                    values.putNull("badge");
                }

                if(item.has("search_bucket")) {
                    values.put("search_bucket", item.optString("search_bucket"));
                }

                if(item.has("source_id")) {
                    values.put("source_id", item.optString("source_id"));
                }

                JSONArray shippingMethods = item.optJSONArray("shipping_methods");
                // free_shipping is read from the first method only, and only when there are at
                // least two methods; with zero or one method the column is left out.
                if (shippingMethods != null && shippingMethods.length() > 1) {
                    values.put("free_shipping", shippingMethods.optJSONObject(0).optBoolean("free_shipping") ? 1 : 0);
                }
            }
        }
        return values;
    }

    /**
     * Parses an item-detail string into a full item row, inserts it and returns the values, or
     * null when the string does not parse or has neither "id" nor "item_id". Along the way it
     * writes variant, feature, image, user, conversation, bid and next-action rows; cacheVariants
     * marks each variant row active.
     */
    public ContentValues parseItemDetail(Context context, String jsonStr, boolean cacheVariants) {
        JSONObject json = null;
        ContentValues values = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
        }
        if (json != null) {

            JSONObject user = null;
            // user stays null when the key is missing or not an object, and is passed to
            // UserParser as is.
            try {
                user = json.getJSONObject("user");
            } catch (JSONException e) {
            }

            // Falls back to "item_id" when "id" is missing; -1 in both means no row at all.
            int itemId = json.optInt("id", -1);
            if (itemId == -1) {
                itemId = json.optInt("item_id", -1);
            }
            if (itemId != -1) {
                values = new ContentValues();
                values.put("_id", itemId);
                values.put("title", json.optString("title"));
                applyPriceFields(json, values);
                // Variant rows, their images and feature definitions are all written before the
                // item row itself is inserted.
                applyVariantsAndFeatures(context, values, json, itemId, cacheVariants);

                String status = json.optString("status",null);
                if(status!=null)
                    values.put("status",status);

                values.put("secure_payment", json.optBoolean("secure_payment") ? 1 : 0);

                JSONArray shippingMethods = json.optJSONArray("shipping_methods");
                if (shippingMethods != null && shippingMethods.length() > 1) {
                    values.put("free_shipping", shippingMethods.optJSONObject(0).optBoolean("free_shipping") ? 1 : 0);
                }

                // Category ids are joined with commas, e.g. ids 12 and 34 give "12,34"; an empty
                // array leaves the column out.
                JSONArray categories = json.optJSONArray("categories");
                if (categories != null) {
                    int categoriesQty = categories.length();
                    if (categoriesQty > 0) {
                        List<String> categoryIds = new ArrayList<String>();
                        for (int i = 0; i < categoriesQty; i++) {
                            categoryIds.add(categories.optJSONObject(i).optString("id"));
                        }
                        values.put("categories", TextUtils.join(",", categoryIds));
                    }
                }

                // Unlike the list path, favorites is always written (-1 when missing) and
                // condition is written as an empty string when missing.
                values.put("favorites", json.optInt("favorites", -1));
                values.put("favorited", json.optBoolean("favorited") ? 1 : 0);
                values.put("condition", json.optString("condition"));
                values.put("is_classified", json.optBoolean("is_classified") ? 1 : 0);

                // A bargain mode stores "bargain" plus the optional minimum amount and pretty
                // text; any other purchase_modes object stores "buy_now", and no object leaves the
                // column out.
                JSONObject purchaseModes = json.optJSONObject("purchase_modes");
                if (purchaseModes != null) {
                    JSONObject bargainMode = purchaseModes.optJSONObject("bargain");
                    if (bargainMode != null) {
                        values.put("purchase_modes", "bargain");

                        JSONObject minValue = bargainMode.optJSONObject("min_value");
                        if (minValue != null) {
                            values.put("min_amount", minValue.optDouble("amount"));
                            values.put("min_pretty", minValue.optString("pretty"));
                        }
                    } else
                        values.put("purchase_modes", "buy_now");
                }

                /*
                purchase_modes: se vier bargain, é bargain; senão, buy_now
                */

                UserParser uParser = new UserParser();
                // Unlike buildItemValues, the parsed user id is stored as returned, without a
                // positive check.
                int user_id = uParser.parseUser(context, user);
                values.put("user_id", user_id);

                String image = json.optString("image", null);
                if (image != null)
                    insertItemImage(context, image, itemId);

                JSONArray imagesArray;
                try {
                    // images must be an array, or no gallery rows are written. The gallery always
                    // adds four default-variant rows, so its first row and the single-image row
                    // above both use zOrder 1.
                    imagesArray = json.getJSONArray("images");
                    insertItemImages(context, imagesArray, itemId, "DEFAULT_VARIANT");
                } catch (JSONException ignoored) {
                }

                values.put("description", json.optString("description"));
                if(json.has("description_html")) {
                    // description_html is written only when the key exists; description is always
                    // written, empty when missing.
                    values.put("description_html", json.optString("description_html", null));
                }
                values.put("conversations", json.optInt("conversations", -1));

                // optInt yields 0 when absent, so only positive ids are handled. The query selects
                // by conversation id together with item_images.zOrder = 1; a BUYER conversation
                // row is inserted when the cursor is null or has no matching row.
                int conversationId = json.optInt("conversation_id");
                if (conversationId > 0) {
                    values.put("conversation_id", conversationId);
                    String[] projection = {"conversations._id"};
                    Cursor c = context.getContentResolver()
                            .query(DataContract.Conversation.contentUri, projection,
                            "conversations._id = " + conversationId + " AND " + "item_images.zOrder" + " = 1",
                            null, null);
                    if (c == null || !c.moveToFirst()) {
                        ContentValues buyerConversation = new ContentValues();
                        buyerConversation.put("_id", conversationId);
                        buyerConversation.put("user_id", user_id);
                        buyerConversation.put("item_id", itemId);
                        buyerConversation.put("type", "BUYER");
                        context.getContentResolver().insert(DataContract.Conversation.contentUri, buyerConversation);
                    }
                    // The cursor is closed in both the found and not-found cases.
                    if (c != null) {
                        c.close();
                    }
                }

                try {
                    JSONObject category = json.getJSONObject("category");
                    values.put("category_id", category.optInt("id", -1));
                } catch (JSONException ignored) {
                }

                try {
                    // Both lat and lon must be numbers; if either lookup throws, both columns are
                    // nulled. The JSON key "lon" maps to the lng column.
                    JSONObject coordinates = json.getJSONObject("coordinates");
                    values.put("lat", coordinates.getDouble("lat"));
                    values.put("lng", coordinates.getDouble("lon"));
                } catch (JSONException ignored) {
                    values.putNull("lat");
                    values.putNull("lng");
                }

                try {
                    // location must be an array, whose names are joined by
                    // ItemListParser.joinNames; otherwise the column is left out.
                    JSONArray location = json.getJSONArray("location");
                    ItemListParser pLParser = new ItemListParser();
                    values.put("location", pLParser.joinNames(location));
                } catch (JSONException ignored) {
                }

                // bid stays 0 without a bid object, which makes insertNextActions key its rows by
                // item id. A bid object without an integer id throws before bid is assigned, so
                // current_bid is nulled and no bid row is written.
                int bid = 0;
                try {
                    JSONObject bids = json.optJSONObject("bid");
                    if (bids != null) {
                        bid = bids.getInt("id");
                        values.put("current_bid", bid);
                        ContentValues bidValues = new ContentValues();
                        bidValues.put("_id", bid);
                        // original_price takes precedence over price_local; with neither, a plain
                        // numeric "price" is used (-1 when missing) and pretty_price is left out.
                        JSONObject price = bids.optJSONObject("original_price");
                        if(price == null)
                            price = bids.optJSONObject("price_local");

                        if (price != null) {                            bidValues.put("price", price.optDouble("amount", -1));
                            bidValues.put("pretty_price", price.optString("text"));
                        } else {
                            bidValues.put("price", bids.optDouble("price", -1));
                        }
                        // The bid row is stored with the user id parsed from the item's user
                        // object; date is null when absent.
                        bidValues.put("user_id", user_id);
                        bidValues.put("item_id", itemId);
                        bidValues.put("status", bids.optString("status"));
                        bidValues.put("date", bids.optString("date", null));
                        context.getContentResolver().insert(DataContract.Bids.contentUri, bidValues);
                    }
                } catch (JSONException e) {
                    values.putNull("current_bid");
                }

                // Runs before the item row is inserted below, so its current_bid update reaches
                // only an item row stored by an earlier call.
                insertNextActions(context, json, itemId, bid);

                String installmentText = formatInstallments(context, json.optJSONArray("conditions"), itemId);
                if(!TextUtils.isEmpty(installmentText)) {
                    values.put("installments_text", installmentText);
                }

                JSONArray badges = json.optJSONArray("badges");
                if (badges != null && badges.length() > 0) {
                    for (int i = 0; i < badges.length(); i++) {
                        if ("RECENT".equalsIgnoreCase(badges.optString(i))) {
                            values.put("badge", "RECENT");
                            break;
                        }
                    }
                } else {
                    values.putNull("badge");
                }

                if(json.has("search_bucket")) {
                    values.put("search_bucket", json.optString("search_bucket"));
                }

                if(json.has("source_id")) {
                    values.put("source_id", json.optString("source_id"));
                }

                // Left out when the key is missing or the value does not parse as a boolean.
                try {
                    values.put("support_chats", json.getBoolean("support_chats") ? 1 : 0);
                } catch (JSONException ignore) {
                }

                // Inserted after every side row; the returned values are the same object that was
                // written.
                context.getContentResolver().insert(DataContract.Items.contentUri, values);
            }
        }
        return values;
    }

    /**
     * Writes one next-action row with up to three button labels from "next_actions", first
     * deleting earlier rows by bid id when a positive bid is given and by item id otherwise.
     * Nothing happens when the array is missing.
     */
    public static void insertNextActions(Context context, JSONObject json, int itemId, int bid) {
        JSONArray actions = json.optJSONArray("next_actions");
        if (actions != null) {
            ContentValues values = new ContentValues();
            int actionsQty = actions.length();
            // Two actions give button1, button2 and a null button3; one action gives button1 and a
            // null button2 with button3 left out of the row; an empty array stores button1 as ""
            // with the other two null.
            if (actionsQty > 0) {
                values.put("button1", actions.optString(0, ""));
                if (actionsQty > 1) {
                    values.put("button2", actions.optString(1));
                    if (actionsQty > 2) {
                        values.put("button3", actions.optString(2));
                    } else {
                        values.putNull("button3");
                    }
                } else {
                    values.putNull("button2");
                }
            } else {
                values.put("button1", "");
                values.putNull("button2");
                values.putNull("button3");
            }
            // With a bid, the new row carries bid_id. Without one, the item's current_bid is
            // cleared if the JSON still has a "bid" key, and earlier rows are matched by item id
            // instead.
            if (bid > 0) {
                values.put("bid_id", bid);
                context.getContentResolver().delete(DataContract.NextActions.contentUri,
                        "bid_id=?",
                        new String[]{String.valueOf(bid)});
            } else {
                if (json.has("bid")) {
                    ContentValues itemValues = new ContentValues();
                    itemValues.putNull("current_bid");
                    context.getContentResolver().update(DataContract.Items.contentUri, itemValues,
                            "_id=?", new String[]{String.valueOf(itemId)});
                }
                context.getContentResolver().delete(DataContract.NextActions.contentUri,
                        "item_id=?",
                        new String[]{String.valueOf(itemId)});
            }
            // item_id is set in both branches, so every next-action row links back to its item.
            values.put("item_id", itemId);
            context.getContentResolver().insert(DataContract.NextActions.contentUri, values);
        }
    }

    /**
     * Uses only the last condition group. Each creditcard entry with more than one installment is
     * formatted with the installments_qty_pay_item resource, e.g. 12 installments with pretty
     * "$10" pass 12 and "$10". A later match overwrites an earlier one, a JSONException stops the
     * scan but keeps text already built, and null means no match.
     */
    private static String formatInstallments(Context context, JSONArray conditions, int itemId) {
        String installmentText = null;
        int lastElement;
        // lastElement is assigned inside the condition; an empty array gives -1 and skips the
        // block.
        if (conditions != null && (lastElement = conditions.length() - 1) > -1) {
            JSONArray condition;
            try {
                condition = conditions.optJSONObject(lastElement).getJSONArray("conditions");
                for (int i = 0; i < condition.length(); i++) {
                    JSONObject each = condition.getJSONObject(i);
                    String type = each.getString("type");
                    if ("creditcard".equalsIgnoreCase(type)) {
                        int installments = each.getInt("installments");
                        if (installments > 1) {
                            JSONObject eachValue = each.getJSONObject("each");
                            installmentText = String.format(context.getString(R.string.installments_qty_pay_item), installments, eachValue.optString("pretty"));
                        }
                    }
                }
            } catch (JSONException ignore) {
            }
        }
        return installmentText;
    }

    /**
     * Replaces the item's installment rows with rows built from the payment summary. The delete
     * runs first and even when summary is null, so a null summary clears all of the item's
     * installments.
     */
    public static void insertPaymentSummary(Context context, JSONArray summary, int itemId) {
        context.getContentResolver().delete(DataContract.Installments.contentUri, "item_id=?", new String[]{String.valueOf(itemId)});
        if (summary != null) {
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            // These totals carry over between summary entries: a due, total, shipping or product
            // value from an earlier entry stays in effect for later rows unless a later entry sets
            // it again.
            String finalPretty = null, productPretty = null, shippingPrice = null, ycPretty = null;
            double finalPriceTotal = 0, yopcashAmount = -1, totalToPay = 0, total = 0;
            for (int i = 0, summaryQty = summary.length(); i < summaryQty; i++) {
                JSONObject aCondition = summary.optJSONObject(i);
                JSONObject due = aCondition.optJSONObject("due");
                if (due != null) {
                    finalPretty = due.optString("pretty");
                    finalPriceTotal = due.optDouble("amount");
                }
                JSONObject totalObject = aCondition.optJSONObject("total");
                if (totalObject != null) {
                    totalToPay = totalObject.optDouble("amount");
                }

                JSONObject shipping = aCondition.optJSONObject("shipping");
                if (shipping != null) {
                    shippingPrice = shipping.optString("pretty");
                }

                JSONObject product = aCondition.optJSONObject("product");
                if (product != null) {
                    productPretty = product.optString("pretty");
                }

                JSONArray conditions = aCondition.optJSONArray("conditions");
                conditionLoop:
                for (int x = 0; conditions != null && x < conditions.length(); x++) {
                    JSONObject actualCondition = conditions.optJSONObject(x);
                    ContentValues value = new ContentValues();
                    String type = actualCondition.optString("type");
                    JSONObject actualConditionItem = actualCondition.optJSONObject("each");
                    // A yopcash condition sets the yopcash columns for the rows that follow. With
                    // more than one summary entry it produces no row of its own; with a single
                    // entry it falls through and is stored like any other condition.
                    if (("yopcash").equals(type)) {
                        yopcashAmount = actualConditionItem.optDouble("amount", 0);
                        ycPretty = actualConditionItem.optString("pretty");
                        if (summaryQty > 1) {
                            continue;
                        }
                    }

                    // A concept of exactly one element equal to "shipping" stores its amount as
                    // the credit card shipping total and skips the row; a concept of any other
                    // length resets that total to 0, and a single non-shipping concept keeps the
                    // earlier total.
                    JSONArray concept = actualCondition.optJSONArray("concept");
                    if (concept != null) {
                        int conceptItemsQty = concept.length();
                        if (conceptItemsQty == 1) {
                            for (int y = 0; y < conceptItemsQty; y++) {
                                if ("shipping".equalsIgnoreCase(concept.optString(y))) {
                                    total = actualConditionItem.optDouble("amount");
                                    continue conditionLoop;
                                }
                            }
                        } else
                            total = 0;
                    }

                    // Each row repeats the summary-level totals current at this point next to the
                    // condition's own amount, installment count and total.
                    value.put("final_pretty_price", finalPretty);
                    value.put("item_id", itemId);
                    value.put("installments_price", actualConditionItem.optDouble("amount"));
                    value.put("installments_price_pretty", actualConditionItem.optString("pretty"));
                    value.put("installments_quantity", actualCondition.optInt("installments"));
                    value.put("price_total", actualCondition.optDouble("total"));
                    value.put("amount", actualCondition.optDouble("amount"));
                    value.put("item_pretty_price", productPretty);
                    value.put("shipping_price_pretty", shippingPrice);
                    value.put("yop_cash_amount", yopcashAmount);
                    value.put("yop_cash_pretty", ycPretty);
                    value.put("credit_card_shipping_amount", total);
                    value.put("total_to_pay_amount", totalToPay);
                    value.put("total_due_amount", finalPriceTotal);
                    // Joins all creditcard conditions of the same entry with " + " and prefixes
                    // counts above one, e.g. 3 installments of "$10" and one of "$5" give "3x $10
                    // + $5". Every row of that entry repeats the same text.
                    StringBuilder paybyTotal = new StringBuilder();
                    for (int y = 0; y < conditions.length(); y++) {
                        JSONObject condition = conditions.optJSONObject(y);
                        String conditionType = condition.optString("type");

                        if ("creditcard".equalsIgnoreCase(conditionType)) {
                            int installments = condition.optInt("installments");
                            if (paybyTotal.length() > 0) {
                                paybyTotal.append(" + ");
                            }
                            if (installments > 1) {
                                paybyTotal.append(installments).append("x ");
                            }

                            JSONObject eachObject = condition.optJSONObject("each");
                            paybyTotal.append(eachObject.optString("pretty"));
                        }
                    }
                    value.put("payment_description", paybyTotal.toString());
                    values.add(value);
                }
            }
            // Rows are bulk-inserted in one call, and only when at least one was built.
            if (values.size() > 0) {
                ContentValues[] itemArray = new ContentValues[values.size()];
                values.toArray(itemArray);
                context.getContentResolver().bulkInsert(DataContract.Installments.contentUri, itemArray);
            }
        }
    }

    /**
     * Writes the url as the first-position image of the default variant for the item.
     */
    private void insertItemImage(Context context, String image, int itemId) {
        ContentValues values = new ContentValues();
        values.put("url", image);
        values.put("item_id", itemId);
        values.put("zOrder", 1);
        values.put("variant_hash", "DEFAULT_VARIANT");
        context.getContentResolver().insert(DataContract.ItemImages.contentUri, values);
    }

    /**
     * Always writes four image rows with zOrder 1 to 4 for the variant: positions past the array
     * get a null url, and a non-object entry leaves url out of its row. Observers of the image URI
     * are notified once after the bulk insert.
     */
    private static void insertItemImages(Context context, JSONArray images, int itemId, String variantHash) {
        Collection<ContentValues> values = new Vector<ContentValues>(images.length());
        JSONObject anImageObject;
        int imagesQty = images.length();
        ContentValues image;
        for (int i = 0; i < 4; i++) {
            image = new ContentValues();
            if (i < imagesQty) {
                anImageObject = images.optJSONObject(i);
                if (anImageObject != null) {
                    image.put("url", anImageObject.optString("url"));
                }
            } else {
                image.putNull("url");
            }
            image.put("item_id", itemId);
            image.put("zOrder", i + 1);
            image.put("variant_hash", variantHash);
            values.add(image);
        }
        if (values.size() > 0) {
            ContentValues[] array = new ContentValues[values.size()];
            values.toArray(array);
            context.getContentResolver().bulkInsert(DataContract.ItemImages.contentUri, array);
        }
        context.getContentResolver().notifyChange(DataContract.ItemImages.contentUri, null);
    }

    /**
     * discount is stored only when positive and is nulled otherwise. original_price fills price
     * and pretty_price, and price_local fills price_discount and its pretty text; each amount is
     * kept only when non-negative, and pretty falls back to text when empty. A from/upto range is
     * stored only when the two pretty strings differ; equal strings null both, and a missing side
     * leaves both out.
     */
    private static void applyPriceFields(final JSONObject from, ContentValues out) {
        double discount = from.optDouble("discount", 0);
        if(discount > 0) {
            out.put("discount", discount);
        }
        else {
            out.putNull("discount");
        }

        JSONObject originalPrice = from.optJSONObject("original_price");
        if (originalPrice != null) {
            Double price = originalPrice.optDouble("amount", -1);
            if (price >= 0)
                out.put("price", price);
            out.put("pretty_price", TextUtils.isEmpty(originalPrice.optString("pretty"))
                    ? originalPrice.optString("text") : originalPrice.optString("pretty"));
        }

        JSONObject priceLocal = from.optJSONObject("price_local");
        if (priceLocal != null) {
            Double priceDiscount = priceLocal.optDouble("amount", -1);
            if (priceDiscount >= 0)
                out.put("price_discount", priceDiscount);
            out.put("pretty_price_discount", TextUtils.isEmpty(priceLocal.optString("pretty"))
                    ? priceLocal.optString("text") : priceLocal.optString("pretty"));
        }

        JSONObject from_ = from.optJSONObject("from");
        JSONObject upto = from.optJSONObject("upto");
        if (from_ != null && upto != null) {
            String priceFrom = from_.optString("pretty");
            String priceTo = upto.optString("pretty");
            if (!priceFrom.equals(priceTo)) {
                out.put("price_from", priceFrom);
                out.put("price_to", priceTo);
            } else {
                out.putNull("price_from");
                out.putNull("price_to");
            }
        }
    }

    /**
     * Maps item feature values to their concept labels, e.g. features {"c1":"Red"} with
     * concept.features.c1.label "Color" store {"Color":"Red"}. Keys whose label lookup throws
     * JSONException are skipped, and without a concept the column is left out. Each variant is
     * then built into a row, with its images and feature rows written along the way.
     */
    private static void applyVariantsAndFeatures(Context ctx, ContentValues out, JSONObject json, int itemId, boolean insertVariants) {
        final JSONArray variants = json.optJSONArray("variants");
        final JSONObject concept = json.optJSONObject("concept");
        JSONObject features = json.optJSONObject("features");
        if (features != null && features.length() > 0 && concept != null) {
            JSONObject conceptFeatures = concept.optJSONObject("features");
            JSONObject featuresJson = new JSONObject();
            Iterator<String> fKeys = features.keys();
            while (fKeys.hasNext()) {
                String key = fKeys.next();
                try {
                    featuresJson.put(conceptFeatures.getJSONObject(key).getString("label"), features.getString(key));
                } catch (JSONException ignore) {
                    //silently ignores
                }
            }
            out.put("features", featuresJson.toString());
        }

        if (variants != null) {
            ArrayList<ContentValues> cv = new ArrayList<ContentValues>();
            for (int i = 0; i < variants.length(); i++) {
                cv.add(buildVariantValues(ctx, itemId, variants.optJSONObject(i), concept, insertVariants));
            }

            if (cv.size() > 0) {
                ContentValues[] cv_a = new ContentValues[cv.size()];
                cv.toArray(cv_a);
                ctx.getContentResolver().bulkInsert(DataContract.Variants.contentUri, cv_a);
            }
        }
    }

    /**
     * Builds a variant row whose variant_hash is the variant's "id", writing the variant's four
     * image rows and, given a concept, its feature rows as side effects. Returns null only for a
     * null variant; without cacheVariant is_active is left out of the row.
     */
    public static ContentValues buildVariantValues(Context ctx, int itemId, JSONObject variant, JSONObject concept, boolean cacheVariant) {
        ContentValues value = null;
        if(variant != null) {
            value = new ContentValues();
            String installmentText = formatInstallments(ctx, variant.optJSONArray("conditions"), itemId);

            if(!TextUtils.isEmpty(installmentText)) {
                value.put("installments_text", installmentText);
            }

            JSONArray images;
            final String variantHash = variant.optString("id");
            value.put("variant_hash", variantHash);

            if (cacheVariant) {
                value.put("is_active", 1);
            }
            JSONObject promotionalPrice = variant.optJSONObject("promotional_price");

            // A promotional price fills price_discount and its pretty text; the regular price
            // below fills price and pretty_price.
            if (promotionalPrice != null) {
                value.put("price_discount", promotionalPrice.optDouble("amount"));
                value.put("promotional_price", promotionalPrice.optString("pretty"));
            }

            images = variant.optJSONArray("images");
            if (images != null) {
                insertItemImages(ctx, images, itemId, variantHash);
            }

            value.put("item_id", itemId);
            JSONObject price = variant.optJSONObject("price");
            if (price != null) {
                value.put("pretty_price", price.optString("pretty"));
                value.put("price", price.optDouble("amount"));
            }
            if (concept != null) {
                insertVariantFeatures(ctx, variantHash, variant, concept);
            }
        }
        return value;
    }

    /**
     * Writes one definition row per feature key of the variant, linking the variant hash to the id
     * from resolveFeatureId and the raw value; a key absent from the concept's features gets
     * feature id -1.
     */
    private static void insertVariantFeatures(Context ctx, String variantHash, JSONObject v, JSONObject concept) {
        JSONObject features = v.optJSONObject("features");
        if (features == null) return;
        Iterator<String> fKeys = features.keys();
        ArrayList<ContentValues> featureList = new ArrayList<ContentValues>();

        while (fKeys.hasNext()) {
            String featureKey = fKeys.next();
            long featureId = resolveFeatureId(ctx, concept, featureKey);
            String featureValue = features.optString(featureKey);
            ContentValues variantConcept = new ContentValues();

            variantConcept.put("feature_id", featureId);
            variantConcept.put("value", featureValue);
            variantConcept.put("variant_hash", variantHash);
            featureList.add(variantConcept);
        }

        if (featureList.size() > 0) {
            ContentValues[] array = new ContentValues[featureList.size()];
            featureList.toArray(array);
            ctx.getContentResolver().bulkInsert(DataContract.VariantDefinitions.contentUri, array);
        }
    }

    /**
     * Upserts a feature by name: an existing row keeps its _id and has label, type and metadata
     * updated, otherwise a new row is inserted and its id is parsed from the returned URI. Returns
     * -1 when the concept has no entry for the key.
     */
    private static long resolveFeatureId(Context ctx, JSONObject json, String key) {
        long featureId = -1;
        JSONObject features = json.optJSONObject("features");
        JSONObject feature = features.optJSONObject(key);
        if (feature != null) {
            ContentValues value = new ContentValues();
            value.put("name", key);
            value.put("label", feature.optString("label"));
            value.put("type", feature.optString("type"));
            value.put("metadata", feature.optString("metadata"));

            String where = "name = ?";
            String[] projection = new String[]{"_id"};

            Cursor query = ctx.getContentResolver()
                    .query(DataContract.Features.contentUri, projection, where, new String[]{key}, null);

            if (query != null && query.moveToFirst()) {
                featureId = query.getLong(0);
                ctx.getContentResolver().update(DataContract.Features.contentUri, value, "_id = " + featureId, null);
            } else {
                Uri cUri = ctx.getContentResolver().insert(DataContract.Features.contentUri, value);
                featureId = ContentUris.parseId(cUri);
            }
            if (query != null) {
                query.close();
            }
        }
        return featureId;
    }

    /**
     * Parses a promotions response and stores its promotions tagged with the screen name; a string
     * that fails to parse stores nothing.
     */
    public void cachePromotions(ContentResolver cr, String jsonStr, String fromScreen) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException exception) {
        }

        if (json != null) {
            insertPromotions(cr, json.optJSONArray("promotions"), fromScreen);
        }
    }

    /**
     * Builds promotion rows and ordering rows in one pass. col_order is the array index, so
     * skipped non-object entries leave gaps. Each promotion's users are written right away, before
     * any promotion row is inserted.
     */
    private void insertPromotions(ContentResolver cr, JSONArray promotions, String fromScreen) {
        if(promotions != null) {
            int promotionsQty = promotions.length();
            List<ContentValues> promotionObjects = new Vector<ContentValues>(promotionsQty);
            Collection<ContentValues> promotionAuxiliaryObjects = new Vector<ContentValues>(promotionsQty);
            JSONObject promotionObject;
            for(int i = 0; i < promotionsQty; i++) {
                promotionObject = promotions.optJSONObject(i);
                if (promotionObject != null) {
                    // A promotion without an id gets 0 from optInt.
                    int promotion_id = promotionObject.optInt("id");
                    insertPromotionUsers(cr, promotion_id, promotionObject.optJSONArray("users"));

                    ContentValues promotion = new ContentValues();
                    ContentValues auxiliary = new ContentValues();

                    promotion.put("_id", promotion_id);
                    promotion.put("description", promotionObject.optString("description"));
                    promotion.put("image", promotionObject.optString("image"));
                    promotion.put("link", promotionObject.optString("link"));
                    promotion.put("name", promotionObject.optString("name"));
                    promotion.put("type", promotionObject.optString("type"));
                    promotion.put("require_auth", promotionObject.optBoolean("require_authentication", false) ? 1 : 0);
                    promotionObjects.add(promotion);

                    auxiliary.put("promotion_aux_id", promotion_id);
                    auxiliary.put("from_screen", fromScreen);
                    auxiliary.put("col_order", i);
                    promotionAuxiliaryObjects.add(auxiliary);
                }
            }

            if (promotionObjects.size() > 0) {
                // A blank promotion with _id Integer.MAX_VALUE is put first in the promotion batch
                // only; the ordering batch has no row for it.
                ContentValues blankPromotion = new ContentValues();
                blankPromotion.put("_id", Integer.MAX_VALUE);
                promotionObjects.add(0, blankPromotion);

                ContentValues[] promotionsArray = new ContentValues[promotionObjects.size()];
                promotionObjects.toArray(promotionsArray);
                cr.bulkInsert(DataContract.Promotions.contentUri, promotionsArray);

                ContentValues[] promotionAuxiliaryArray = new ContentValues[promotionAuxiliaryObjects.size()];
                promotionAuxiliaryObjects.toArray(promotionAuxiliaryArray);
                cr.bulkInsert(DataContract.PromotionAuxiliary.contentUri, promotionAuxiliaryArray);
            }
        }
    }

    /**
     * Replaces a promotion's user rows. Old rows are deleted only when at least one new user
     * object exists, so an empty or all-invalid array keeps the previous users.
     */
    private void insertPromotionUsers(ContentResolver cr, int promotion_id, JSONArray users) {
        if(users != null) {
            int usersQty = users.length();
            Collection<ContentValues> promotionObjects = new Vector<ContentValues>(usersQty);
            JSONObject userObject;
            for(int i = 0; i < usersQty; i++) {
                userObject = users.optJSONObject(i);
                if (userObject != null) {
                    ContentValues user = new ContentValues();
                    user.put("promotion_id", promotion_id);
                    user.put("user_id", userObject.optInt("id"));
                    user.put("image", userObject.optString("profile_photo"));
                    promotionObjects.add(user);
                }
            }

            if(promotionObjects.size() > 0) {
                ContentValues[] promotionsArray = new ContentValues[promotionObjects.size()];
                promotionObjects.toArray(promotionsArray);
                cr.delete(DataContract.PromotionUsers.contentUri, "promotion_id=?", new String[]{String.valueOf(promotion_id)});
                cr.bulkInsert(DataContract.PromotionUsers.contentUri, promotionsArray);
            }
        }
    }
}
