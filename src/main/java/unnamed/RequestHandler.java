/*
 * Defines the contract for image loaders that take a Picasso Request. canHandle selects a handler,
 * and load returns a LoadResult holding exactly one of a bitmap or a stream, plus the load source
 * and EXIF rotation. The static helpers support a two-pass decode: createBitmapOptions asks for
 * bounds only when a target size is set, the caller decodes once to fill outWidth and outHeight,
 * and calculateInSampleSize then sets the sample size and turns bounds-only off so the second
 * decode produces pixels. By default a handler does not replay and never retries.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import java.io.IOException;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import java.io.InputStream;

/**
 * Base class for handlers that load the image described by an {@link ImageRequest}.
 */
public abstract class RequestHandler {

    public static final class LoadResult {
        private final Bitmap bitmap;
        private final InputStream stream;
        private final Picasso.LoadedFrom loadedFrom;
        private final int exifRotation;

        /**
         * Create a result with a {@link Bitmap}.
         * @param bitmap the decoded bitmap
         */
        public LoadResult(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Both public constructors reject a null payload and fix the EXIF rotation at 0.
            this(ImageUtils.checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
        }

        /**
         * Create a result with an {@link InputStream}.
         * @param stream the input stream to the source data
         */
        public LoadResult(InputStream stream, Picasso.LoadedFrom loadedFrom) {
            this(null, ImageUtils.checkNotNull(stream, "stream == null"), loadedFrom, 0);
        }

        LoadResult(Bitmap bitmap, InputStream stream, Picasso.LoadedFrom loadedFrom, int exifRotation) {
            // The XOR is 0 when both are null or both are set, so exactly one payload must be
            // present. With a bitmap and no stream, 0 ^ 1 = 1 passes.
            if (((stream == null ? 0 : 1) ^ (bitmap == null ? 0 : 1)) == 0) { // XOR assert
                throw new AssertionError();
            }
            this.bitmap = bitmap;
            this.stream = stream;
            this.loadedFrom = ImageUtils.checkNotNull(loadedFrom, "loadedFrom == null");
            this.exifRotation = exifRotation;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public InputStream getStream() {
            return stream;
        }

        public Picasso.LoadedFrom getLoadedFrom() {
            return loadedFrom;
        }

        int getExifRotation() {
            return exifRotation;
        }
    }

    /**
     * Whether or not this {@link RequestHandler} can handle the given request.
     */
    public abstract boolean canHandle(Request data);

    /**
     * Loads an image for the given request.
     * @param data the request from which the image should be resolved.
     * @param networkPolicy the network policy flags.
     */
    public abstract LoadResult load(Request data, int networkPolicy) throws IOException;

    /**
     * Returns null when the request has no target size and no config, which means a plain full
     * decode. The config is applied even without a size.
     */
    static BitmapFactory.Options createBitmapOptions(Request data) {
        final boolean justBounds = data.hasSize();
        final boolean hasConfig = data.config != null;
        BitmapFactory.Options options = null;
        if (justBounds || hasConfig) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = justBounds;
            if (hasConfig) {
                options.inPreferredConfig = data.config;
            }
        }
        return options;
    }

    static boolean isJustDecodeBounds(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    /**
     * Expects options to have been filled by a prior bounds-only decode, since it reads outWidth
     * and outHeight.
     */
    static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options,
                                      Request data) {
        calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options,
                data);
    }

    /**
     * Example: a 4000x3000 image with a 1000x1000 target gives heightRatio 3 and widthRatio 4.
     * centerInside takes 4, so the result fits inside both bounds; otherwise 3, so it covers them.
     * If one target side is 0, only the other ratio is used. Floor keeps the image at or above the
     * target, and an image already within the target keeps 1.
     */
    static void calculateInSampleSize(int reqWidth, int reqHeight, int width, int height,
                                      BitmapFactory.Options options, Request request) {
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (reqHeight == 0) {
                sampleSize = (int) Math.floor((float) width / (float) reqWidth);
            } else if (reqWidth == 0) {
                sampleSize = (int) Math.floor((float) height / (float) reqHeight);
            } else {
                final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
                final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
                sampleSize = request.centerInside ? Math.max(heightRatio, widthRatio) : Math.min(heightRatio, widthRatio);
            }
        }
        options.inSampleSize = sampleSize;
        // Turned off so the next decode with these options returns pixels instead of bounds only.
        options.inJustDecodeBounds = false;
    }

    /**
     * Default is no replay and no retry; subclasses can override these three.
     */
    boolean supportsReplay() {
        return false;
    }

    int getRetryCount() {
        return 0;
    }

    boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        return false;
    }
}
