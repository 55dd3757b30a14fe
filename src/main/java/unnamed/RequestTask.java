/*
 * Posts a JSON body to a URI built by the caller and reports only the result type, ignoring the
 * response body. The three constructors differ only in the media type given and in whether the
 * caller supplies a body.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import okhttp3.MediaType;

import org.json.JSONObject;

public class RequestTask extends ApiTask {
    private final Uri.Builder uriBuilder;
    private final JSONObject body;
    private final MediaType mediaType;

    @Override
    protected Integer doInBackground(Void... params) {
        return executeRequest(params);
    }

    public RequestTask(ApiTaskCallback callback, Context context, Uri.Builder uriBuilder, JSONObject body, MediaType mediaType) {
        super(context, callback, 99);
        this.uriBuilder = uriBuilder;
        this.body = body;
        this.mediaType = mediaType;
    }

    public RequestTask(ApiTaskCallback callback, Context context, Uri.Builder uriBuilder, JSONObject body) {
        super(context, callback, 99);
        this.uriBuilder = uriBuilder;
        this.body = body;
        this.mediaType = null;
    }

    public RequestTask(ApiTaskCallback callback, Context context, Uri.Builder uriBuilder) {
        super(context, callback, 99);
        this.uriBuilder = uriBuilder;
        // This constructor uses an empty JSON object, so the body passed to post is never null
        // here.
        this.body = new JSONObject();
        this.mediaType = null;
    }

    protected Integer executeRequest(Void... params) {
        ApiClient.ApiResponse response = ApiClient.getInstance().post(context, uriBuilder, body, mediaType, null);
        return response.getResultType();
    }
}
