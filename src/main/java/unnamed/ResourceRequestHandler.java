/*
 * Loads images from Android resources. It accepts requests with a nonzero resource id or an
 * android.resource URI, and resolves the Resources and id through ImageUtils. It decodes to a
 * bitmap, reported as loaded from disk. When a target size is set, it decodes twice: first for
 * bounds, then at the computed sample size.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

class ResourceRequestHandler extends RequestHandler {
    private final Context context;

    ResourceRequestHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandle(Request data) {
        // A nonzero resourceId short-circuits the check; only otherwise is data.uri read.
        return data.resourceId != 0 || "android.resource".equals(data.uri.getScheme());
    }

    @Override public LoadResult load(Request data, int networkPolicy) throws IOException {
        Resources res = ImageUtils.getResources(context, data);
        int id = ImageUtils.getResourceId(res, data);
        return new LoadResult(decodeResource(res, id, data), Picasso.LoadedFrom.DISK);
    }

    private static Bitmap decodeResource(Resources resources, int id, Request data) {
        final BitmapFactory.Options options = createBitmapOptions(data);
        if (isJustDecodeBounds(options)) {
            BitmapFactory.decodeResource(resources, id, options);
            calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
        }
        // With null options this is a full-size decode in the default config.
        return BitmapFactory.decodeResource(resources, id, options);
    }
}
