package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.util.Map;

/** Wraps tracking operations; this base implementation does nothing.
 */
public class AnalyticsTracker {

    public void logMessage(String s) {
    }

    public static void trackEventWithParams(Context context, String category, String event, Map<String, Object> params) {
    }

    public static void trackEvent(Context context, String category, String event) {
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

    // Added for the callers; like the rest of this base, they record nothing.
    // trackEvent and trackEventWithParams are static so the Analytics facade (a subclass) can
    // offer the same calls statically; calls through an instance still compile and reach them.

    public static void trackEvent(Context context, String category, String event, Map<String, Object> params) {
        trackEventWithParams(context, category, event, params);
    }

    /** Tracks a fragment's screen against its activity; nothing when it is not attached. */
    public static void trackScreen(Fragment fragment, String screenName) {
        if (fragment != null && fragment.getActivity() != null) {
            Analytics.tracker().trackScreen(fragment.getActivity(), screenName);
        }
    }

    public void trackFacebookEvent(Context context, Map<String, Object> params, String label, String value,
                                   String name) {
    }

    public void reportError(Exception exception) {
        logError(exception);
    }
}
