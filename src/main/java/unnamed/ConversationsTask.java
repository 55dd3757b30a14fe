/*
 * Loads one page of up to 30 conversations, either for one item when itemId is positive or for the
 * current user's inbox filtered by archived state and buyer or seller role. The rows are stored
 * with ConversationParser.insertConversations. A positive lastResultId asks for the page after
 * that result. Zero or below means a first page, and stale rows are deleted before the new ones
 * are inserted.
 */
package unnamed;

import android.content.Context;

public class ConversationsTask extends ApiTask {

    private final int itemId;
    private final boolean archived;
    private final boolean seller;
    private final int lastResultId;

    // conversations of the current user
    public ConversationsTask(Context context, ApiTaskCallback listener, boolean archived, int lastResultId, boolean seller) {
        super(context, listener, 99, false);
        // -1 makes fetchConversations take the inbox branch instead of the item branch.
        itemId = -1;
        this.archived = archived;
        this.lastResultId = lastResultId;
        this.seller = seller;
    }

    // conversations of one item
    public ConversationsTask(Context context, int itemId, int lastResultId) {
        // Item lists fix archived and seller to false, so their rows are deleted and stored with
        // type BUYER and archived 0.
        super(context, null, 99, false);
        this.itemId = itemId;
        this.archived = false;
        this.lastResultId = lastResultId;
        this.seller = false;
    }

    protected Integer fetchConversations(Void... params) {
        String url;
        if (itemId > 0) {
            url = "https://api.market.example/item/" + itemId + "/conversations";
            url = url + "?count=30";
            if (lastResultId > 0) {
                url = url + "&last-result-id=" + lastResultId;
            } else {
                // For an item's first page, this deletes rows for the item and for item id
                // Integer.MAX_VALUE before the request is sent, so those rows are gone even if the
                // request fails.
                context.getContentResolver().delete(DataContract.Conversation.contentUri, "conversations.item_id in (" + itemId + ", 2147483647 )", null);
            }

        } else {
            url = "https://api.market.example/user/me/conversations?archived=" + String.valueOf(archived);
            url = url + (seller ? "&seller=true&buyer=false" : "&buyer=true&seller=false");
            if (lastResultId > 0) {
                url = url + "&last-result-id=" + lastResultId;
            }
            // For a seller inbox page after result 57, the URL ends
            // "?archived=false&seller=true&buyer=false&last-result-id=57&count=30&include_empty=false".
            url = url + "&count=30&include_empty=false";
        }

        final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, url);

        if (response.isSuccess()) {
            String type = seller ? "SELLER" : "BUYER";
            int isArchived = archived ? 1 : 0;

            // A lastResultId of zero or below is the first page; for the user's inbox it replaces
            // every stored row with this archived state and type.
            if (lastResultId <= 0) {
                // first page: replace the stored conversations of this list
                if (itemId <= 0) {
                    String theWhere = "conversations.archived = " + isArchived + " AND conversations.type = '" + type + "'";
                    context.getContentResolver().delete(DataContract.Conversation.contentUri, theWhere, null);
                }

            } else {
                // next page
                String theWhere = "result_id = 2147483647 AND type = '" + type + "' AND archived = " + isArchived;
                // Before a later page is inserted, rows whose result_id is Integer.MAX_VALUE and
                // that match the same type and archived state are removed. Item lists match them
                // with BUYER and 0.
                context.getContentResolver().delete(DataContract.Conversation.contentUri, theWhere, null);

                Analytics.trackEventWithParam(context, "App", "Pagination", "from", "inbox");
            }

            ConversationParser parser = new ConversationParser();
            // Rows are stored with the archived flag and the BUYER or SELLER type worked out
            // above, so later deletions with the same filters find them.
            parser.insertConversations(context, response.getBody(), archived, -1, type);
        }
        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchConversations(params);
    }
}
