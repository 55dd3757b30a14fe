package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationParser {

    /**
     * Parses a JSON array of conversations and inserts them.
     */
    public void insertConversations(Context ctx, String jsonArray, boolean isArchive, int userId, String tabType) {
        // insert conversations
        JSONArray conversationsArr = null;

        try {
            // Unparsable input inserts nothing.
            conversationsArr = new JSONArray(jsonArray);
        } catch (JSONException e) {
            // no conversations to parse! might happen
            // NO OP
        }

        if (conversationsArr != null) {
            int conversationsLength = conversationsArr.length();
            // Get the conversations
            Collection<ContentValues> cValues = new Vector<ContentValues>(
                    conversationsLength);

            for (int i = 0; i < conversationsLength; i++) {

                JSONObject conversationObj = null;

                try {
                    // A non-object element leaves conversationObj null, so parseConversation
                    // returns null and it is skipped.
                    conversationObj = conversationsArr.getJSONObject(i);
                } catch (JSONException e) {

                }

                // start parsing conversation
                ContentValues conv = parseConversation(ctx, conversationObj, userId, null);
                if (conv != null) {
                    // add the archive value
                    conv.put("archived", isArchive);
                    cValues.add(conv);
                }

            }

            if (cValues.size() > 0) {
                // a full page of 30 conversations was received
                if (cValues.size() == 30) {
                    // create an extra conversation with the type of the list
                    ContentValues conv = new ContentValues();
                    if ("SELLER".equals(tabType)) {
                        // The placeholder id depends on the tab, SELLER or otherwise, so each kind
                        // has one fixed row that later pages reuse.
                        conv.put("_id", Integer.MAX_VALUE);
                    } else {
                        conv.put("_id", Integer.MAX_VALUE - 1);
                    }
                    conv.put("archived", isArchive ? 1 : 0);
                    // Integer.MAX_VALUE marks the placeholder's foreign ids as not real.
                    conv.put("result_id", Integer.MAX_VALUE);
                    conv.put("user_id", Integer.MAX_VALUE);
                    conv.put("item_id", Integer.MAX_VALUE);
                    conv.put("type", tabType);
                    cValues.add(conv);
                }

                // insert the data
                ContentValues[] valuesArray = new ContentValues[cValues
                        .size()];
                cValues.toArray(valuesArray);
                ctx.getContentResolver().bulkInsert(DataContract.Conversation.contentUri, valuesArray);
            }

        }
    }

    /**
     * Parses a conversation JSON and saves it.
     *
     * @param context       The context of the activity
     * @param jsonResponse  The json data to parse
     * @param loggedUserId  The user id
     * @return A ContentValues with the conversation information
     */
    public ContentValues saveConversation(Context context, String jsonResponse, int loggedUserId) {
        // No variant hash is passed, so the bid row gets none.
        return upsertConversation(context, jsonResponse, loggedUserId, null);
    }

    /**
     * Inserts the conversation, or updates it in case it exists
     */
    public ContentValues upsertConversation(Context context, String jsonResponse, int loggedUserId, String variantHash) {
        ContentValues values;
        JSONObject conversationJSON = null;
        try {
            conversationJSON = new JSONObject(jsonResponse);
        } catch (JSONException e) {
        }
        // Parsing already wrote the user, item, bid and message rows before this insert or update.
        values = parseConversation(context, conversationJSON, loggedUserId, variantHash);
        if (values == null) {
            return null;
        }

        // check if the conversation already exist to just update them
        int currentConversationId = values.getAsInteger("_id");
        // A conversation only counts as existing when this query also matches item_images.zOrder =
        // 1; otherwise the insert branch runs.
        Cursor chatsCursor = context.getContentResolver().query(DataContract.Conversation.contentUri,
                new String[]{"conversations._id"},
                "conversations._id = " + currentConversationId + " AND item_images.zOrder = 1", null, null);
        if (chatsCursor != null && chatsCursor.moveToFirst()) {
            context.getContentResolver().update(DataContract.Conversation.contentUri, values, "_id = " + currentConversationId, null);
        } else {
            context.getContentResolver().insert(DataContract.Conversation.contentUri, values);
        }

        if (chatsCursor!=null){
            chatsCursor.close();
        }

        return values;
    }

    /**
     * Parses a conversation object, saving its bid and messages
     */
    private ContentValues parseConversation(Context context, JSONObject conversationObj, int loggedUserId, String variantHash) {
        ContentValues conv = null;
        if (conversationObj == null) {
            return null;
        }
        int conversationId = conversationObj.optInt("id", -1);
        if (conversationId < 0) {
            return null;
        }

        conv = new ContentValues();
        conv.put("_id", conversationId);
        int resultId = conversationObj.optInt("result_id", -1);
        // A missing result_id leaves the column unset instead of storing -1.
        if (resultId >= 0) {
            // only add the number if it can be parsed, otherwise assume it can be null
            conv.put("result_id", resultId);
        }


        String type;
        int userId;
        try {
            // In this format the "user" object is the other party of the conversation.
            type = conversationObj.getString("role");
            JSONObject userJSON = null;
            try {
                // the other user of the conversation
                userJSON = conversationObj.getJSONObject("user");
            } catch (JSONException e) {
            }
            userId = new UserParser().parseUser(context, userJSON);
        } catch (JSONException e) {
            try {
                // format with both seller and buyer objects
                JSONObject sellerJSON = conversationObj
                        .getJSONObject("seller");
                JSONObject buyerJSON = conversationObj
                        .getJSONObject("buyer");

                // The logged user's role is found by comparing ids; a seller without an id gives
                // -1, so the logged user is taken as buyer.
                if (sellerJSON.optInt("id", -1) != loggedUserId) {
                    // logged user is buyer
                    type = "BUYER";
                    userId = new UserParser().parseUser(context, sellerJSON);
                } else {
                    // logged user is seller
                    type = "SELLER";
                    userId = new UserParser().parseUser(context, buyerJSON);
                }

            } catch (JSONException e2) {
                // fallback: treat it as the seller's conversation
                type = "SELLER";
                JSONObject userJSON = null;
                try {
                    userJSON = conversationObj.getJSONObject("user");

                } catch (JSONException e3) {
                }
                userId = new UserParser().parseUser(context, userJSON);
            }
        }

        conv.put("user_id", userId);
        conv.put("type", type);
        // -1 when the unread count is missing.
        conv.put("unread_count", conversationObj.optInt("unread_messages", -1));

        // parse the item and obtain the id
        JSONObject itemJSON = null;
        try {
            itemJSON = conversationObj.getJSONObject("item");
        } catch (JSONException e) {

        }
        // The item owner is the other party when the logged user buys, and the logged user
        // otherwise.
        int userIdToUse = type.equals("BUYER") ? userId : loggedUserId;
        int itemId = (int) new ItemCache().insertItem(context, itemJSON, userIdToUse);
        conv.put("item_id", itemId);


        // Try to parse the bid, falling back to the current_bid field
        JSONObject bidObj = null;
        try {
            // "bid" is preferred; "current_bid" is read only when "bid" is absent.
            bidObj = conversationObj.getJSONObject("bid");
        } catch (JSONException e) {
            try {
                bidObj = conversationObj.getJSONObject("current_bid");

            } catch (JSONException e2) {

            }
        }

        // 0 means no bid when passed to insertNextActions, while the conversation row gets a null
        // bid_id; a bid object without an id gives -1.
        int bidId = 0;
        if (bidObj != null) {
            bidId = bidObj.optInt("id", -1);
            ContentValues bid_cv = new ContentValues();


            // prefer the local price object when present
            JSONObject jsonPrettyPrice = bidObj.optJSONObject("price_local");
            if (jsonPrettyPrice != null) {
                // -1 when the local amount is missing.
                bid_cv.put("price", jsonPrettyPrice.optDouble("amount", -1));
                bid_cv.put("pretty_price", TextUtils.isEmpty(jsonPrettyPrice.optString("pretty")) ? jsonPrettyPrice.optString("text") : jsonPrettyPrice.optString("pretty"));
            } else {
                bid_cv.put("price", bidObj.optDouble("price", -1));
            }

            bid_cv.put("_id", bidId);
            if (itemJSON != null) {
                bid_cv.put("image_url", itemJSON.optString("image"));
            }
            bid_cv.put("user_id", userId);
            bid_cv.put("item_id", itemId);

            bid_cv.put("status", bidObj.optString("status", null));

            if (variantHash != null) {
                bid_cv.put("variant_hash", variantHash);
            }

            bid_cv.put("ongoing_negotiation", bidObj.optBoolean("ongoing_negotiation", false) ? 1 : 0);

            // then add this bid values to our conversation
            context.getContentResolver().insert(DataContract.Bids.contentUri, bid_cv);
            conv.put("bid_id", bidId);
        } else {
            // no bid for this conversation
            conv.putNull("bid_id");
            bidId = 0;
        }

        ItemCache.insertNextActions(context, conversationObj, itemId, bidId);

        // start parsing last message, it can be null
        JSONObject lastMessageObj = null;
        try {
            lastMessageObj = conversationObj.getJSONObject("last_message");
        } catch (JSONException e) {
            // no operation, ignore exception
        }
        // The last message goes through the same type whitelist and may also appear in the
        // messages array under the same _id.
        ContentValues lastMessage = new MessageParser().parseMessage(lastMessageObj, context, itemId);
        if (lastMessage != null) {
            // insert new message into database
            lastMessage
                    .put("conversation_id", conversationId);
            context.getContentResolver().insert(DataContract.Chats.contentUri, lastMessage);
        }

        JSONArray messageJsonArr = null;
        try {

            messageJsonArr =
                    conversationObj.getJSONArray("messages");

        } catch (JSONException e) {
            // this might not be an error, it's also possible that we received an empty json
        }
        // A missing messages array leaves messageJsonArr null, so nothing is inserted.
        new MessageParser().insertMessages(context, messageJsonArr, conversationId, itemId);

        return conv;
    }

}
