/*
 * Loads up to 20 messages of one conversation, asking the server to mark them as read, and stores
 * them through ConversationParser.saveConversation for the current user id. The task returns the
 * response's result type in every case, and local data changes only after a successful response.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

public class ChatMessagesTask extends ApiTask {

    private final int chatId;
    private final int lastMessageId;

    public ChatMessagesTask(ApiTaskCallback listener, Context context, int chatId, int lastMessageId, boolean foreground) {
        super(context, listener, 99, foreground);
        this.chatId = chatId;
        this.lastMessageId = lastMessageId;
    }

    protected Integer fetchMessages(Void... params) {
        Uri.Builder builder = ApiUrls.conversationUrl(chatId);

        builder.appendQueryParameter("markAsRead", "true");
        builder.appendQueryParameter("count", "20");

        // lastMessageId has three cases. With 57, the request pages from message 57 and logs a
        // pagination event. With 0, it loads the first page and nothing more. With -1, it loads
        // the first page and, once that succeeds, also requests a statistics sync.
        if (lastMessageId > 0) {
            builder.appendQueryParameter("firstMessageId", String.valueOf(lastMessageId));
            Analytics.trackEventWithParam(context, "App", "Pagination", "from", "chat");
        }

        final ApiClient.ApiResponse response = ApiClient.getInstance().get(context, builder);

        if (response.isSuccess()) {
            ConversationParser parser = new ConversationParser();
            parser.saveConversation(context, response.getBody(), AppPreferences.getUserId(context));

            if (lastMessageId < 0) {
                YopSyncAdapter.requestStatisticsSync(context);
            }
        }

        return response.getResultType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchMessages(params);
    }
}
