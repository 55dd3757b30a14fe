/*
 * Posts one chat message to a conversation: text with an optional source, an image, or
 * coordinates, each chosen by its own constructor. Text and coordinate bodies are built when the
 * task is created, while an image is uploaded in doInBackground and its URL becomes the body.
 * Image and coordinate messages carry their own media type, and text is sent with a null one. On
 * success the returned messages are stored through MessageParser and the optional analytics
 * builder is sent.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageTask extends ApiTask {

    private final int conversationId;
    /**
     * Not final because the image path replaces it in doInBackground.
     */
    private JSONObject body;
    private final EventTracker.EventBuilder listener;
    private final Uri imageUri;
    /**
     * Null for text messages.
     */
    private final MediaType mediaType;

    /**
     * Create new Task to send a text message to a chat
     *
     * @param base           Optional source sent with the message
     * @param base_listener  An optional builder for an additional analytics event on success
     */
    public SendMessageTask(ApiTaskCallback listener, Context ctx, String text, int conversationId, EventTracker.EventBuilder base_listener, CharSequence base) {
        super(ctx, listener, 99);
        this.conversationId = conversationId;
        body = new JSONObject();
        this.listener = base_listener;
        try {
            if (!TextUtils.isEmpty(base)) {
                body.put("source", base);
            }
            body.put("message", text);

        } catch (JSONException ignore) {
        }
        // imageUri stays null here so doInBackground keeps the prepared text body.
        this.imageUri = null;
        this.mediaType = null;
    }

    /**
     * Create new Task to send an image
     */
    public SendMessageTask(ApiTaskCallback listener, Context ctx, Uri imageUri, int conversationId) {
        super(ctx, listener, 99);
        this.conversationId = conversationId;
        this.imageUri = imageUri;
        this.listener = null;
        // body is left unset here; doInBackground creates it after uploading the image.
        this.mediaType = MediaType.parse("application/vnd.acme-conversation-msg-img.v1+json");
    }

    /**
     * Create new Task to send coordinates
     */
    public SendMessageTask(ApiTaskCallback listener, Context ctx, double latitude, double longitude, int conversationId) {
        super(ctx, listener, 99);
        this.conversationId = conversationId;
        this.imageUri = null;
        this.listener = null;
        this.mediaType = MediaType.parse("application/vnd.acme-conversation-msg-coord.v1+json");

        body = new JSONObject();
        JSONObject coords = new JSONObject();
        try {
            // Coordinates are sent as strings, so a latitude of 52.5 becomes "52.5".
            coords.put("lat", String.valueOf(latitude));
            coords.put("lon", String.valueOf(longitude));
            body.put("coordinates", coords);
        } catch (JSONException ignore) {
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (imageUri != null) {
            // A fresh body is made even when the upload fails, in which case an empty object is
            // posted with the image media type.
            body = new JSONObject();
            String imageUrl = ApiClient.getInstance().uploadImage(context, imageUri, "https://img.acme.example", "acme_android");  //upload and get URL...
            if (imageUrl != null) {
                try {
                    body.put("url", imageUrl);
                } catch (JSONException ignore) {
                }
            }
        }
        String url = "https://api.acme.example/conversation/" + conversationId + "/message";
        ApiClient.ApiResponse response = ApiClient.getInstance().post(context.getApplicationContext(), url, body, mediaType);
        if (response.isSuccess()) {
            // Stored messages and the analytics event depend only on a successful post; a failure
            // just returns the result type.
            new MessageParser().insertConversationMessages(context, response.getBody(), -1);
            if (listener != null) {
                listener.send();
            }
        }
        return response.getResultType();
    }
}
