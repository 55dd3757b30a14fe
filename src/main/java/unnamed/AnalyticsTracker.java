package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.Map;

/** Wraps tracking operations; this base implementation does nothing.
 */
public class AnalyticsTracker {

    public void logMessage(String s) {
    }

    public void trackEventWithParams(Context context, String category, String event, Map<String, Object> params) {
    }

    public void trackEvent(Context context, String category, String event) {
    }

    public void trackScreen(Context context, String screenPath) {
    }

    public void flush() {
    }

    /**
     * Empty like every other method here. Tracking calls need no prior init, and every method
     * accepts any argument, including null, without effect.
     */
    public void init(ContentResolver contentResolver, Context context) {

    }

    public void logLevel(int i, String logString) {
    }

    public void trackPurchase(Context context, Map<String, Object> transactionParams, String userId,
                              String itemId, String price) {
    }

    public void logError(Throwable throwable) {
    }

    public void trackDeepLink(Context context, String path, Uri uri) {
    }

}
