/*
 * Wraps OkHttp in one shared client: each public get, post, put, delete and basic-auth helper
 * builds a Request.Builder and passes it to executeRequest. executeRequest checks connectivity,
 * adds the common headers (locale, client key, versions, bearer token, instance id), runs the call
 * synchronously and folds the outcome into an ApiResponse holding a status code and a body string.
 * The auth token and instance id are cached on the singleton and loaded lazily from
 * PreferenceStore. A 401 clears them and the stored session, and may open the login activity.
 * uploadImage and createPaymentToken build their own requests and skip that shared header and
 * session handling.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Activity class started when a 401 arrives for a request that carried a token; if it is null,
     * the session is still cleared but no screen is opened.
     */
    public static Class<?> loginActivity = null;
    /**
     * Read by buildClient each time a client is built, so setting it affects only calls made
     * afterwards.
     */
    public static Interceptor interceptor = null;
    /**
     * May stay null; every use in this class checks it first.
     */
    public static AnalyticsTracker analytics;
    private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType jpegType = MediaType.parse("image/jpeg");

    /**
     * Eager singleton; the private constructor keeps this the only instance, so the cached token
     * and instance id below are shared by every caller.
     */
    private static final ApiClient instance = new ApiClient();
    /**
     * Null until it is loaded from PreferenceStore or taken from the first response that sends an
     * X-Yop-InstanceId header.
     */
    private String instanceId = null;
    /**
     * Null means executeRequest reads the token from PreferenceStore again on the next call.
     */
    private String authToken = null;
    /**
     * Computed once when the singleton is created, e.g. en_US becomes en-US, so a later locale
     * change is not picked up.
     */
    private final String localeTag = Locale.getDefault().toString().replace("_", "-");

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    private boolean isNetworkAvailable(Context co) {
        ConnectivityManager cm = (ConnectivityManager) co.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * A new client is built for each call. Redirects are disabled so a 302 reaches executeRequest,
     * which returns its Location header instead of following it.
     */
    private OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false);
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        return builder.build();
    }

    /**
     * Clears only the in-memory copy; the next executeRequest reloads the token from
     * PreferenceStore unless it was removed there as well.
     */
    public void clearAuthToken() {
        authToken = null;
    }

    /**
     * Never throws for network failures. A missing connection or an IOException yields 408 with a
     * marker body. A 500 or 401 yields the code as text. A 302 yields the Location header plus
     * extras. Any other code yields the body text, or the code if the body is empty.
     */
    private ApiResponse executeRequest(Context context, Request.Builder builder, String mediaType) {
        boolean isError = true;
        ApiResponse apiResponse = new ApiResponse();

        // Reporting "no connection" as 408 makes getResultType return 3, the same as a timeout.
        if (!getInstance().isNetworkAvailable(context)) {
            if (analytics != null) analytics.trackEvent(context, "Connection", "NoConnectionFound");
            apiResponse.setStatusCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
            apiResponse.setBody("NoConnectionFound"); //Free text, for info

        } else {
            builder.addHeader("Accept-Language", localeTag);
            builder.addHeader("X-Yop-ClientKey", "YOUR_CLIENT_KEY");
            builder.addHeader("X-Yop-Version", "20150406.1");

            // For example, mediaType "item.v1" gives the Content-Type
            // application/vnd.item.v1+json.
            if (mediaType != null) {
                builder.addHeader("Content-Type", "application/vnd." + mediaType + "+json");
            }

            if (authToken == null) {
                authToken = PreferenceStore.getToken(context);
            }
            if (authToken != null) {
                builder.addHeader("Authorization", "Bearer " + authToken);
            }

            if (instanceId == null) {
                instanceId = PreferenceStore.getInstanceId(context);
            }

            if (instanceId != null) {
                builder.addHeader("X-Yop-InstanceId", instanceId);
            }
            builder.addHeader("X-Yop-ClientVersion", "1.9.4");

            OkHttpClient client = buildClient();
            try {
                //create http connection and execute it
                Response response = client.newCall(builder.build()).execute();
                int statusCode = response.code();
                //read the response stream
                ResponseBody body = response.body();
                String returnString;
                if (statusCode == 500) {
                    returnString = Integer.toString(statusCode);//just return the code
                    if (body != null) {
                        body.close();
                    }
                } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    returnString = Integer.toString(statusCode);
                    //clear user session
                    if (authToken != null) {
                        try {
                            authToken = null;
                            // The in-memory token is cleared before the stored session, so this
                            // request's failure cannot reuse it.
                            PreferenceStore.clearSession(context);
                            if (loginActivity != null) {
                                Intent intent = new Intent(context, loginActivity);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("popup_expire", true);
                                context.startActivity(intent);
                            }
                            if (analytics != null) analytics.trackEvent(context, "Profile", "EndSession");
                        } catch (Exception e) {
                            //ignored, the status code is still returned
                        }
                    }
                } else {

                    if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) { //code 302

                        // The result is the Location value with any extra headers appended as
                        // key=value pairs, e.g. Location L and X-Yop-UserId 7 give "L&UserId=7".
                        returnString = getHeader(response, "Location");
                        String socialFlag = getHeader(response, "X-Yop-Flow");
                        if (socialFlag != null) returnString += "&SocialFlow=" + socialFlag;

                        String userId = getHeader(response, "X-Yop-UserId");
                        if (userId != null) returnString += "&UserId=" + userId;

                        String username = getHeader(response, "X-Yop-Registered-Username");
                        if (username != null) returnString += "&UserName=" + username;

                        String userMail = getHeader(response, "X-Yop-Registered-Email");
                        if (userMail != null) returnString += "&UserMail=" + userMail;

                        String userPhoto = getHeader(response, "X-Yop-Profile-Photo");
                        if (userPhoto != null) returnString += "&UserPhoto=" + userPhoto;

                    } else {
                        // Every status other than 500, 401 and 302, including other 4xx codes,
                        // reaches this branch; string() reads the body and closes it.
                        isError = false;
                        returnString = body != null ? body.string() : "";
                        // An empty body is replaced by the code, e.g. a 204 gives the body "204".
                        if (returnString.isEmpty()) returnString = Integer.toString(statusCode);
                    }
                }
                // isError stays true only on the 500, 401 and 302 paths; on the other path,
                // body.string() has already consumed the body.
                if (isError && body != null) body.close();//always close the stream, unless already read

                //store the instance id sent by the server, if none is known yet
                if (instanceId == null) {
                    // Only the first instance id seen is kept and stored; later responses do not
                    // replace a known id.
                    instanceId = getHeader(response, "X-Yop-InstanceId");
                    if (instanceId != null) {
                        PreferenceStore.setInstanceId(context, instanceId);
                        if (analytics != null) analytics.logMessage(instanceId);
                    }
                }

                //create the return data
                apiResponse.setStatusCode(statusCode);
                apiResponse.setBody(returnString);

            } catch (IOException e) {
                //set response for client timeout
                if (analytics != null) {
                    analytics.trackEvent(context, "Connection", "Timeout");
                }
                // Any IOException, not only a timeout, is reported as 408 with CONNECTION_TIMEOUT.
                apiResponse.setStatusCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                apiResponse.setBody("CONNECTION_TIMEOUT");
            }
        }
        return apiResponse;
    }

    /**
     * Returns null when the header is absent, which is how each optional 302 extra above is
     * skipped.
     */
    private String getHeader(Response response, String key) {
        return response.headers().get(key);
    }

    //region GET
    public ApiResponse get(Context context, Uri.Builder urlBuilder) {
        return getWithAccept(context, urlBuilder.build().toString(), null, null);
    }

    public ApiResponse get(Context context, String url) {
        return getWithAccept(context, url, null, null);
    }

    public ApiResponse get(Context context, Uri.Builder urlBuilder, String mediaTypeRequest, String mediaTypeAccept) {
        return getWithAccept(context, urlBuilder.build().toString(), mediaTypeRequest, mediaTypeAccept);
    }

    /**
     * accept is wrapped into a vendor JSON type, e.g. "item-view.v1" becomes
     * application/vnd.item-view.v1+json; mediaType goes on to executeRequest as the Content-Type.
     */
    public ApiResponse getWithAccept(Context context, String urlParam, String mediaType, String accept) {
        Request.Builder builder = new Request.Builder().url(urlParam);
        if (accept != null) {
            builder.addHeader("Accept", "application/vnd." + accept + "+json");
        }
        return executeRequest(context, builder, mediaType);
    }//endregion

    //region POST
    public ApiResponse postEmpty(Context context, String url) {
        // Sends the literal body {} with the default JSON media type.
        return post(context, url, new JSONObject(), null);
    }

    public ApiResponse postJsonToUri(Context context, Uri.Builder urlBuilder, JSONObject jsonData) {
        return post(context, urlBuilder.build().toString(), jsonData);
    }

    public ApiResponse post(Context context, String url, JSONObject jsonData) {
        return post(context, url, jsonData, null);
    }

    /**
     * A null mediaType falls back to application/json with utf-8.
     */
    public ApiResponse post(Context context, String url, JSONObject jsonData, MediaType mediaType) {
        if (mediaType == null) {
            mediaType = jsonType;
        }
        RequestBody body = RequestBody.create(mediaType, jsonData.toString());
        return executeRequest(context, new Request.Builder().url(url).post(body), null);
    }

    public ApiResponse postInBackground(Context context, String url, JSONObject jsonData, MediaType mediaType) {
        if (mediaType == null) {
            mediaType = jsonType;
        }
        RequestBody body = RequestBody.create(mediaType, jsonData.toString());
        Request.Builder b = new Request.Builder().url(url).post(body);
        // Marks the request for background execution; otherwise it behaves like post.
        b.addHeader("X-Yop-Execution-Mode", "background");
        return executeRequest(context, b, null);
    }

    //Compress json to gzip
    public ApiResponse postGzip(Context context, String rawUrl, JSONObject jsonData, MediaType mType) {

        if (mType == null) mType = jsonType;
        RequestBody body = RequestBody.create(mType, jsonData.toString());
        // The JSON is compressed while it is written; the Content-Encoding header lets the server
        // decode it.
        Request.Builder b = new Request.Builder().url(rawUrl).post(gzipBody(body));
        b.addHeader("Content-Encoding", "gzip");
        return executeRequest(context, b, null);

    }

    //Compress json to gzip and ask for background execution
    public ApiResponse postInBackgroundGzip(Context context, String rawUrl, JSONObject jsonData, MediaType mType) {

        if (mType == null) mType = jsonType;
        RequestBody body = RequestBody.create(mType, jsonData.toString());
        Request.Builder b = new Request.Builder().url(rawUrl).post(gzipBody(body));
        b.addHeader("X-Yop-Execution-Mode", "background");
        b.addHeader("Content-Encoding", "gzip");
        return executeRequest(context, b, null);

    }

    public ApiResponse post(Context context, Uri.Builder urlBuilder, JSONObject jsonData, MediaType mediaType, String mediaTypeAccept) {
        return postWithAccept(context, urlBuilder.build().toString(), jsonData, mediaType, mediaTypeAccept);
    }

    /**
     * Unlike getWithAccept, mediaTypeAccept is sent as given, not wrapped in
     * application/vnd.…+json.
     */
    public ApiResponse postWithAccept(Context context, String url, JSONObject jsonData, MediaType mediaType, String mediaTypeAccept) {
        if (mediaType == null) {
            mediaType = jsonType;
        }
        RequestBody body = RequestBody.create(mediaType, jsonData.toString());
        Request.Builder b = new Request.Builder().url(url).post(body);
        if (mediaTypeAccept != null) {
            b.addHeader("Accept", mediaTypeAccept);
        }
        return executeRequest(context, b, null);
    }//endregion

    //region PUT
    public ApiResponse put(Context context, Uri.Builder urlBuilder, JSONObject jsonData) {
        return put(context, urlBuilder.build().toString(), jsonData);
    }

    public ApiResponse put(Context context, String url, JSONObject jsonData) {
        RequestBody body = RequestBody.create(jsonType, jsonData.toString());
        Request.Builder b = new Request.Builder().url(url).put(body);
        b.addHeader("Accept", "application/json");
        // The explicit Content-type header is sent in addition to the body's own media type.
        b.addHeader("Content-type", "application/json");
        return executeRequest(context, b, null);
    }

    public ApiResponse put(Context context, Uri.Builder urlBuilder, JSONObject jsonData, MediaType mediaType) {
        // mediaType sets only the body's type; the headers still say application/json.
        RequestBody body = RequestBody.create(mediaType, jsonData.toString());
        Request.Builder b = new Request.Builder().url(urlBuilder.build().toString()).put(body);
        b.addHeader("Accept", "application/json");
        b.addHeader("Content-type", "application/json");
        return executeRequest(context, b, null);
    }//endregion

    //DELETE
    public ApiResponse delete(Context context, Uri.Builder urlBuilder) {
        return executeRequest(context, new Request.Builder().url(urlBuilder.build().toString()).delete(), null);
    }

    public ApiResponse delete(Context context, String url) {
        return executeRequest(context, new Request.Builder().url(url).delete(), null);
    }

    //region All others
    public ApiResponse getWithBasicAuth(Context context, String url, String authToken) {
        Request.Builder builder = new Request.Builder().url(url);
        builder.addHeader("Authorization", "Basic " + authToken);
        return executeRequest(context, builder, null);
    }

    /**
     * Uploads bitmap directly as a byte stream, to be saved and referenced by the location returned
     *
     * @param url       the full url to the upload service
     * @param imgUri    local uri of locally stored image
     * @param context   a context that can read from the local image storage
     * @param apiKey    the client api key needed to upload
     * @return location of the saved image or null if failed
     * @throws OutOfMemoryError if picture is too big
     */
    public String uploadImage(Context context, Uri imgUri, String url, String apiKey) throws OutOfMemoryError {
        String locationUri = null;

        // Fresco decodes the image, auto-rotates it from its metadata and is asked to shrink it to
        // about 1024 by 1024 at most, which limits the memory the upload needs.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imgUri)
                .setRotationOptions(RotationOptions.autoRotate())
                .setResizeOptions(new ResizeOptions(1024, 1024))
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, context);
        Bitmap bm = null;
        // Spins on the calling thread until decoding finishes or fails, so the call blocks for
        // that time.
        while (!dataSource.isFinished()) {
        } //wait until the image loads locally

        try {
            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            if (imageReference != null) {
                try {
                    CloseableImage image = imageReference.get();
                    if (image instanceof CloseableBitmap) {
                        Bitmap b = ((CloseableBitmap) image).getUnderlyingBitmap();
                        bm = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), false);
                    }
                } finally {
                    // Releases the pipeline's image reference even if copying the bitmap fails;
                    // the data source is closed in the outer finally.
                    CloseableReference.closeSafely(imageReference);
                }
            }
        } finally {
            dataSource.close();
        }

        if (bm != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 95; the whole encoded file is held in memory before the upload.
            bm.compress(Bitmap.CompressFormat.JPEG, 95, bos);
            byte[] picData = bos.toByteArray();
            RequestBody body = RequestBody.create(jpegType, picData);
            Request.Builder builder = new Request.Builder().url(url).post(body);
            builder.addHeader("Content-Type", "image/jpeg");
            builder.addHeader("X-ImageStore-ClientKey", apiKey);

            Response response = null;
            OkHttpClient client = buildClient();
            try {
                response = client.newCall(builder.build()).execute();
                final int rc = response.code();
                // Accepts codes 200 to 204, since HTTP_RESET is 205. Any other code, an
                // IOException or an image that is not a bitmap leaves the result null.
                if (rc >= HttpURLConnection.HTTP_OK && rc < HttpURLConnection.HTTP_RESET) {
                    //read redirect to fetch uri
                    locationUri = getHeader(response, "Location");
                }
            } catch (IOException ignored) {
            } finally {
                // Closes the response body whether or not the Location header was read.
                if (response != null) response.body().close();
            }

        }
        return locationUri;
    }
    //endregion

    public static class ApiResponse {
        private int statusCode;
        private String body;

        public int getStatusCode() {
            return statusCode;
        }

        private void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getBody() {
            return body;
        }

        private void setBody(String body) {
            this.body = body;
        }

        /**
         * True for any 2xx code; for example, 302 and the 408 used for a missing connection are
         * both failures.
         */
        public boolean isSuccess() {
            return statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE;
        }

        //eg failure messages
        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            return String.format("Response:%d %s", statusCode, body);
        }

        //3 for a timeout, 1 for success, 2 for any other failure
        public Integer getResultType() {
            // For example, 408 gives 3, 204 gives 1, and 302, 401 or an unset 0 give 2.
            return statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT ?
                    3 :
                    (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) ?
                            1 : 2;
        }
    }

    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }
            @Override
            public long contentLength() {
                // A length of -1 makes OkHttp stream the body without a Content-Length header.
                return -1; // We don't know the compressed length in advance.
            }
            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink writes the gzip trailer; without it the body would be
                // incomplete.
                gzipSink.close();
            }
        };
    }

    //Dedicated call to the iugu payment gateway, not to the own api
    public ApiResponse createPaymentToken(JSONObject jsonData) {

        // Builds its own request, so it skips the connectivity check, the app headers, the token
        // and the 401 handling. On an IOException it returns status 0 and a null body, which
        // getResultType maps to 2.
        OkHttpClient client = buildClient();
        RequestBody body = RequestBody.create(jsonType, jsonData.toString());
        Request.Builder b = new Request.Builder().url("https://api.iugu.com/v1/payment_token").post(body);
        b.addHeader("Accept", "application/json");
        b.addHeader("Content-type", "application/json");

        // Create a request
        Request request = b.build();
        Response response;
        ApiResponse apiResponse = new ApiResponse();

        try {
            // Execute the request and retrieve the response
            response = client.newCall(request).execute();
            apiResponse.setStatusCode(response.code());
            apiResponse.setBody(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return apiResponse;
    }
}
