package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts server chat message JSON into rows for the chats table; only types listed in
 * messageTypes get through.
 */
public class MessageParser {

    private final Collection<String> messageTypes = new ArrayList<String>();

    public MessageParser() {
        messageTypes.add("MESSAGE");
        messageTypes.add("BID_OFFER");
        messageTypes.add("BID_REJECT");
        messageTypes.add("BID_ACCEPT");
        messageTypes.add("BID_CANCEL");
        messageTypes.add("COMPLETED");
        messageTypes.add("PAYMENT_RECEIVED");
        messageTypes.add("PAYMENT_ACCEPTED");
        messageTypes.add("DISPUTED");
        messageTypes.add("REFUNDED");
        messageTypes.add("CANCELLED");
        messageTypes.add("PHOTO");
        messageTypes.add("LOCATION");
        messageTypes.add("PAYMENT_REJECTED");
        messageTypes.add("FEEDBACK");
        messageTypes.add("ITEM_NOT_IN_SALE");
        messageTypes.add("USER_DISABLED");
        messageTypes.add("BID_EXPIRED");
        messageTypes.add("HINT_WAIT_BID_ACCEPT");
        messageTypes.add("HINT_WAIT_PAYMENT");
        messageTypes.add("HINT_FINISH_PAYMENT");
        messageTypes.add("HINT_ARRANGE_WITH_SELLER");
        messageTypes.add("HINT_ARRANGE_WITH_BUYER");
        messageTypes.add("HINT_WAIT_SELLER_RATE");
        messageTypes.add("HINT_WAIT_BUYER_RATE");
        messageTypes.add("HINT_FINISHED_BUYER_RATE");
        messageTypes.add("HINT_FINISHED_SELLER_RATE");
        messageTypes.add("HINT_CONTACT_SUPPORT");
        messageTypes.add("HINT_PAYMENT_ACCEPTED_BUYER");
        messageTypes.add("HINT_PAYMENT_ACCEPTED_SELLER");
        messageTypes.add("ACTION_MESSAGE");
        messageTypes.add("BOUGHT_PRODUCT");
        messageTypes.add("HINT_CHOOSE_PAYMENT_METHOD");
        messageTypes.add("HINT_CONTACT_BUYER");
        messageTypes.add("ABORTED");
        messageTypes.add("HINT_PAYMENT_ACCEPTED_WITH_SHIPPING_BUYER");
        messageTypes.add("HINT_PAYMENT_ACCEPTED_WITH_SHIPPING_SELLER");
        messageTypes.add("HINT_READY_FOR_PICKUP_BUYER");
        messageTypes.add("HINT_READY_FOR_PICKUP_SELLER");
    }


    /**
     * Inserts chat messages from JSON format.
     *
     * @param context        An android context used to access resources.
     * @param messageJsonArr The JSON array of message objects that will be processed.
     * @param conversationId The ID of the conversation the messages belong to.
     * @param itemID         The ID of the item the messages belong to.
     */
    void insertMessages(Context context, JSONArray messageJsonArr, int conversationId, int itemID) {
        // A null array inserts nothing and sends no change notification.
        if (messageJsonArr != null) {
            // create and start parsing messages
            Collection<ContentValues> contentValueCollection;
            contentValueCollection = new Vector<>(messageJsonArr.length());

            for (int i = 0; i < messageJsonArr.length(); i++) {
                JSONObject messageJson;
                try {
                    messageJson = messageJsonArr.getJSONObject(i);
                } catch (JSONException e) {
                    continue; // skip invalid or empty json object for this message
                }
                ContentValues cv = parseMessage(messageJson, context, itemID);

                if (cv != null) {
                    // conversation_id is set by the caller and not in parseMessage, so every other
                    // caller of parseMessage must add it itself.
                    cv.put("conversation_id", conversationId);
                    contentValueCollection.add(cv);
                }
            }

            if (contentValueCollection.size() > 0) {
                ContentValues[] messageValues = new ContentValues[contentValueCollection.size()];
                contentValueCollection.toArray(messageValues);

                context.getContentResolver().bulkInsert(DataContract.Chats.contentUri, messageValues);
            }

            // Observers are notified even when nothing parsed and nothing was inserted.
            context.getContentResolver().notifyChange(DataContract.Chats.contentUri, null);
        }
    }

    /**
     * Parses the messages of a conversation JSON and saves them in the local database.
     *
     * @param context    An android context used to access resources.
     * @param jsonString The JSON string that holds the whole conversation JSON object
     * @param itemID     The ID of the item to which the messaged JSON belongs to
     */

    public void insertConversationMessages(Context context, String jsonString, int itemID) {
        JSONArray messageJsonArr = null;
        int conversationId = -1;

        // Both "id" and "messages" must parse; if either fails, messageJsonArr stays null and
        // nothing is inserted or notified.
        try {

            JSONObject json = new JSONObject(jsonString);
            conversationId = json.getInt("id");
            messageJsonArr = json.getJSONArray("messages");


        } catch (JSONException e) {
            // this might not be an error, it's also possible that we received an empty json
        }

        if (messageJsonArr != null) {
            if (conversationId >= -1) {
                // create and start parsing messages
                Collection<ContentValues> contentValueCollection;
                // Same loop as insertMessages; keep the two in step when changing how rows are
                // built.
                contentValueCollection = new Vector<>(messageJsonArr.length());

                for (int i = 0; i < messageJsonArr.length(); i++) {
                    JSONObject messageJson;
                    try {
                        messageJson = messageJsonArr.getJSONObject(i);
                    } catch (JSONException e) {
                        continue; // skip invalid or empty json object for this message
                    }
                    ContentValues cv = parseMessage(messageJson, context, itemID);

                    if (cv != null) {
                        cv.put("conversation_id", conversationId);
                        contentValueCollection.add(cv);
                    }

                }

                if (contentValueCollection.size() > 0) {
                    ContentValues[] messageValues = new ContentValues[contentValueCollection.size()];
                    contentValueCollection.toArray(messageValues);

                    context.getContentResolver().bulkInsert(DataContract.Chats.contentUri, messageValues);
                }
                // Notifies even when no message survived parsing.
                context.getContentResolver().notifyChange(DataContract.Chats.contentUri, null);
            }
        }
    }

    /**
     * Converts a JSON message string into an equivalent {@link ContentValues} object.
     *
     * @param messageJson The {@link JSONObject} that will be parsed.
     * @param context     An android context used to get resources.
     * @param itemId      The ID of the item to which this message belongs to.
     * @return A {@link ContentValues} object or <code>null</code> if this JSON was invalid
     */
    ContentValues parseMessage(JSONObject messageJson, Context context, int itemId) {
        // see if the object was loaded correctly
        if (messageJson == null) {
            return null;
        }

        // A missing or non-numeric id gives -1 and discards the message; 0 is accepted.
        int messageId = messageJson.optInt("id", -1);
        if (messageId < 0) {
            return null; // invalid message
        }

        // optString gives "" when type is missing, which is never in the list, so the message is
        // dropped.
        String messageType = messageJson.optString("type");

        // if it is an unknown message type, we ignore it silently and continue processing remaining items
        if (!messageTypes.contains(messageType)) {
            return null;
        }

        // id of the sender, -1 when missing
        int fromId = messageJson.optInt("from_id", -1);

        // add data to the values we want inserted in the ContentResolver
        ContentValues cv = new ContentValues();
        // The server message id becomes the row id, so the same message arriving again targets the
        // same row.
        cv.put("_id", messageId);
        cv.put("user_id", fromId);
        cv.put("type", messageType);
        cv.put("date", messageJson.optString("date", null));
        // Stored as 1 or 0; a missing flag counts as unread.
        cv.put("receiver_read", messageJson.optBoolean("receiver_read") ? 1 : 0);

        // apply any special parsing depending on the message type, we might need to discard the whole thing
        cv = applyTypeSpecificFields(messageJson, context, messageType, cv, itemId);

        if (cv == null) {
            return null; // the message should be discarded
        }

        // if the API didn't provide any useful information as to what should be displayed, we use a fall back
        if (fromId == -1 && cv.get("view_type") == null) {
            cv.put("view_type", "TYPE_YOP_MESSAGE");
        }

        return cv;
    }

    /**
     * It parses the data from each message type
     *
     * @param messageJson The message JSON object
     * @param context     An android context used to get resources
     * @param messageType The type of the message
     * @param cv          The values already parsed for this message
     * @param itemId      The ID of the item to which this message belongs to
     * @return The completed values, or <code>null</code> if the message should be discarded
     */
    private ContentValues applyTypeSpecificFields(JSONObject messageJson,
                                                  Context context, String messageType, ContentValues cv, int itemId) {

        switch (messageType) {
            case "MESSAGE":
                cv.put("message", messageJson.optString("payload"));
                break;

            case "BID_OFFER":
                // start parsing the payload
                JSONObject payload;
                // If bid_id or price is missing, getInt or getDouble throws before any insert, so
                // no partial bid row is written and the message is kept without bid_id or text.
                try {
                    payload = messageJson.getJSONObject("payload");

                    ContentResolver cr = context.getContentResolver();

                    int bidId = payload.getInt("bid_id");
                    double price = payload.getDouble("price");

                    ContentValues values = new ContentValues();

                    //Parse promotions if any
                    JSONArray promotions = payload.optJSONArray("promotions");
                    // Only the first promotion in the array is stored.
                    if (promotions != null && promotions.length() > 0) {
                        JSONObject promotion = promotions.optJSONObject(0);
                        values.put("promotion_name", promotion.optString("name"));
                        values.put("promotion_discount", promotion.optDouble("discount"));
                    }

                    values.put("_id", bidId);
                    values.put("price", price);

                    JSONObject jsonPrettyPrice = payload.optJSONObject("price_local");
                    if (jsonPrettyPrice != null) {
                        // Prefers "pretty" and falls back to "text" when pretty is empty or
                        // absent, e.g. {"text":"10.00"} stores "10.00".
                        values.put("pretty_price", TextUtils.isEmpty(jsonPrettyPrice.optString("pretty")) ? jsonPrettyPrice.optString("text") : jsonPrettyPrice.optString("pretty"));
                    }

                    // The item id comes from the caller, not from the bid payload.
                    values.put("item_id", itemId);

                    // The bid row is written while parsing, before the message row exists, so each
                    // call to parseMessage on a BID_OFFER inserts the bid again.
                    cr.insert(DataContract.Bids.contentUri, values);

                    cv.put("bid_id", bidId);
                    cv.put("message", context.getString(R.string.chat_offer_product));

                } catch (JSONException e) {
                    // keep the message without the bid information
                }

                break;
            case "BID_REJECT":
                cv.put("message", context.getString(R.string.declined_offer_new));
                break;
            case "BID_ACCEPT":
                cv.put("message", context.getString(R.string.chat_accepted_offer));
                break;
            case "BID_CANCEL":
                cv.put("message", context.getString(R.string.chat_cancelled_offer));
                break;
            case "PAYMENT_RECEIVED":
                cv.put("message", context.getString(R.string.offer_wait_payment));
                break;
            case "COMPLETED":
                cv.put("view_type", "TYPE_SYSTEM_MESSAGE");
                cv.put("message", context.getString(R.string.transaction_completed));
                break;
            case "BID_EXPIRED":
                cv.put("view_type", "TYPE_SYSTEM_MESSAGE");
                cv.put("message", context.getString(R.string.offer_expired));
                break;
            case "DISPUTED":
                cv.put("view_type", "TYPE_SYSTEM_MESSAGE");
                cv.put("message", context.getString(R.string.chat_trans_dispute));
                break;
            case "CANCELLED":
            // Both outcomes show the same cancelled text.
            case "REFUNDED":
                cv.put("view_type", "TYPE_SYSTEM_MESSAGE");
                cv.put("message", context.getString(R.string.chat_transaction_canceled));
                break;
            case "PHOTO":
            case "LOCATION":
                // The raw payload string is stored as the message body.
                cv.put("message", messageJson.optString("payload"));
                break;
            case "PAYMENT_REJECTED":
                cv.put("message", context.getString(R.string.chat_new_payment_rejected));
                break;
            case "PAYMENT_ACCEPTED":
                cv.put("view_type", "TYPE_SYSTEM_MESSAGE");
                cv.put("message", context.getString(R.string.payment_accepted));
                break;
            case "FEEDBACK":
                cv.put("message", context.getString(R.string.i_rate_you));
                break;
            case "HINT_WAIT_BID_ACCEPT":
                cv.put("message", context.getString(R.string.chat_offer_wait_accept));
                break;
            case "HINT_FINISH_PAYMENT":
                cv.put("message", context.getString(R.string.chat_offer_finish_payment_buyer));
                break;
            case "HINT_ARRANGE_WITH_SELLER":
                cv.put("message", context.getString(R.string.chat_payment_agree_seller));
                break;
            case "HINT_ARRANGE_WITH_BUYER":
                cv.put("message", context.getString(R.string.chat_payment_agree_buyer));
                break;
            case "HINT_WAIT_PAYMENT":
                cv.put("message", context.getString(R.string.chat_purchased_contact_buyer));
                break;
            case "HINT_WAIT_BUYER_RATE":
                cv.put("message", context.getString(R.string.chat_wait_buyer_rate));
                break;
            case "HINT_WAIT_SELLER_RATE":
                cv.put("message", context.getString(R.string.chat_wait_seller_rate));
                break;
            case "HINT_FINISHED_BUYER_RATE":
                cv.put("message", context.getString(R.string.chat_finish_buyer_rate));
                break;
            case "HINT_FINISHED_SELLER_RATE":
                cv.put("message", context.getString(R.string.chat_finish_seller_rate));
                break;
            case "HINT_CONTACT_SUPPORT":
                cv.put("message", context.getString(R.string.chat_support));
                break;
            case "HINT_PAYMENT_ACCEPTED_BUYER":
                cv.put("message", context.getString(R.string.chat_payment_accepted_buyer));
                break;
            case "HINT_PAYMENT_ACCEPTED_SELLER":
                cv.put("message", context.getString(R.string.chat_payment_accepted_seller));
                break;
            case "ITEM_NOT_IN_SALE":
                cv.put("view_type", "TYPE_SYSTEM_MESSAGE");
                cv.put("message", context.getString(R.string.chat_item_not_in_sale));
                break;
            case "USER_DISABLED":
                cv.put("view_type", "TYPE_SYSTEM_MESSAGE");
                cv.put("message", context.getString(R.string.chat_user_disabled));
                break;
            case "BOUGHT_PRODUCT":
                cv.put("message", context.getString(R.string.chat_i_purchased_product));
                break;
            case "HINT_CHOOSE_PAYMENT_METHOD":
                cv.put("message", context.getString(R.string.chat_choose_payment));
                break;
            case "HINT_CONTACT_BUYER":
                cv.put("message", context.getString(R.string.chat_purchased_contact_buyer));
                break;
            case "ABORTED":
                cv.put("message", context.getString(R.string.chat_cancelled_offer));
                break;
            case "HINT_READY_FOR_PICKUP_BUYER":
                cv.put("message", context.getString(R.string.ready_for_pickup_buyer));
                break;
            case "HINT_READY_FOR_PICKUP_SELLER":
                cv.put("message", context.getString(R.string.ready_for_pickup_seller));
                break;
            case "HINT_PAYMENT_ACCEPTED_WITH_SHIPPING_SELLER":
                String localProvider = getProvider(messageJson.optJSONObject("payload"));
                // A missing payload or provider never equals "SIMPLE", so it gets the non-simple
                // text.
                if ("SIMPLE".equalsIgnoreCase(localProvider))
                    cv.put("message", context.getString(R.string.yop_payment_approved_seller_simple));
                else
                    cv.put("message", context.getString(R.string.yop_payment_approved_seller));
                break;
            case "HINT_PAYMENT_ACCEPTED_WITH_SHIPPING_BUYER":
                localProvider = getProvider(messageJson.optJSONObject("payload"));
                if ("SIMPLE".equalsIgnoreCase(localProvider))
                    cv.put("message", context.getString(R.string.yop_payment_approved_buyer_simple));
                else
                    cv.put("message", context.getString(R.string.yop_payment_approved_buyer));
                break;
            case "ACTION_MESSAGE":
                // The payload is a string that holds JSON and is parsed a second time; a missing
                // payload gives "" and fails to parse, which discards the whole message.
                String jsonPurchase = messageJson.optString("payload");
                JSONObject jsonObjectPurchase = null;
                try {
                    jsonObjectPurchase = new JSONObject(jsonPurchase);
                } catch (JSONException e) {
                    //no op
                }
                if (jsonObjectPurchase == null) {
                    return null;

                } else {
                    // parse the message content as an action
                    String action = jsonObjectPurchase.optString("action");
                    // Only ITEMS_SEARCH actions are kept; any other action discards the whole
                    // message, not just the action fields.
                    if (!"ITEMS_SEARCH".equals(action)) {
                        return null;
                    }
                    cv.put("action", action);
                    // set message and extra values from payload
                    payload = jsonObjectPurchase.optJSONObject("payload");
                    // Without an inner payload the row keeps its action but gets no message or
                    // extras.
                    if (payload != null) {
                        cv.put("message", payload.optString("message"));
                        cv.put("extras", payload.optString("keyword"));
                    }

                }

                break;
            // Reached only by listed types with no case here; they keep just the common fields.
            default:
                break;
        }

        return cv;
    }

    /**
     * Checks if payload exists and returns its provider
     *
     * @param payload The message payload, may be null
     * @return provider
     */
    private String getProvider(JSONObject payload) {
        if (payload != null) {
            String localProvider = payload.optString("provider");
            if (localProvider != null)
                return localProvider;
        }
        // Null only when there is no payload; a payload without a provider gives "" from
        // optString.
        return null;
    }
}
