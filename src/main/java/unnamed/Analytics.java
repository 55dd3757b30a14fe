package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Static analytics facade used across the app, and the application's tracker
 * ({@code new Analytics(context)} in YopApplication, handed out by getAppDependencies).
 *
 * The analytics services are not part of this build, so every static call is only forwarded to
 * the current tracker, whose base methods record nothing. Two shapes of call exist under most
 * names:
 * - a category event: (context, category, action[, properties | key, value]);
 * - a named event: (context, properties, label, value, name).
 * Where both shapes share a name and arity (trackEvent, logEvent), the key/value form takes the
 * category as Object so that a call passing null properties still picks the named event.
 *
 * trackEvent(context, category, action), trackEvent(context, category, action, properties),
 * trackEventWithParams(context, category, action, properties) and trackScreen(Fragment, name)
 * are inherited statics of AnalyticsTracker.
 */
public class Analytics extends AnalyticsTracker {

    private static volatile AnalyticsTracker tracker = new AnalyticsTracker();

    /** Becomes the tracker every static call forwards to. */
    public Analytics(Context context) {
        tracker = this;
    }

    static AnalyticsTracker tracker() {
        return tracker;
    }

    // Setup

    public static void init(Context context) {
        tracker.init(context.getContentResolver(), context);
    }

    /** No Amplitude client runs in this build, so there is no device id to send. */
    public static String getAmplitudeId() {
        return null;
    }

    public static void setUser(Context context, int userId, String email) {
        tracker.logMessage("user " + userId);
    }

    public static void setUserProperties(Context context, ContentValues values) {
        tracker.logMessage("user properties " + (values != null ? values.keySet() : null));
    }

    public static void trackPurchase(Context context, BigDecimal amount) {
        tracker.trackPurchase(context, null, null, null, amount != null ? amount.toPlainString() : null);
    }

    // Category events

    public static void trackEvent(Context context, Object category, String action, String key, String value) {
        trackEventWithParams(context, category != null ? category.toString() : null, action, single(key, value));
    }

    /** An event with no context, from the push services. */
    public static void trackEvent(String category, String action, Map<String, Object> params, boolean background) {
        trackEventWithParams(null, category, action, params);
    }

    public static void sendEvent(Context context, String category, String action) {
        trackEvent(context, category, action);
    }

    public static void track(Context context, String category, String action) {
        trackEvent(context, category, action);
    }

    public static void track(Context context, String category, String action, Map<String, Object> params) {
        trackEventWithParams(context, category, action, params);
    }

    public static void b(Context context, String category, String action) {
        trackEvent(context, category, action);
    }

    public static void logEvent(Context context, String category, String action) {
        trackEvent(context, category, action);
    }

    public static void logEvent(Context context, Object category, String action, String key, String value) {
        trackEvent(context, category, action, key, value);
    }

    public static void logEventWithProperties(Context context, String category, String action,
                                              Map<String, Object> params) {
        trackEventWithParams(context, category, action, params);
    }

    public static void trackEventWithProperties(Context context, String category, String action,
                                                Map<String, Object> params) {
        trackEventWithParams(context, category, action, params);
    }

    public static void trackEventWithParam(Context context, String category, String action, String key,
                                           String value) {
        trackEventWithParams(context, category, action, single(key, value));
    }

    public static void trackEventWithProperty(Context context, String category, String action, String key,
                                              String value) {
        trackEventWithParams(context, category, action, single(key, value));
    }

    public static void trackEventProperty(Context context, String category, String action, String key,
                                          String value) {
        trackEventWithParams(context, category, action, single(key, value));
    }

    public static void sendEventWithDimension(Context context, String category, String action, String key,
                                              String value) {
        trackEventWithParams(context, category, action, single(key, value));
    }

    public static void trackDetailedEvent(Context context, String category, String action, String key,
                                          String value) {
        trackEventWithParams(context, category, action, single(key, value));
    }

    // Named events

    public static void trackEvent(Context context, Map<String, Object> params, String label, String value,
                                  String name) {
        tracker.trackFacebookEvent(context, params, label, value, name);
    }

    public static void logEvent(Context context, Map<String, Object> params, String label, String value,
                                String name) {
        tracker.trackFacebookEvent(context, params, label, value, name);
    }

    public static void track(Context context, Map<String, Object> params, String label, String value,
                             String name) {
        tracker.trackFacebookEvent(context, params, label, value, name);
    }

    public static void b(Context context, Map<String, Object> params, String label, String value, String name) {
        tracker.trackFacebookEvent(context, params, label, value, name);
    }

    public static void trackNamedEvent(Context context, Map<String, Object> params, String label, String value,
                                       String name) {
        tracker.trackFacebookEvent(context, params, label, value, name);
    }

    public static void trackMultiEvent(Context context, Map<String, Object> params, String label, String value,
                                       String name) {
        tracker.trackFacebookEvent(context, params, label, value, name);
    }

    public static void trackEventWithParams(Context context, Map<String, Object> params, String label,
                                            String value, String name) {
        tracker.trackFacebookEvent(context, params, label, value, name);
    }

    private static Map<String, Object> single(String key, String value) {
        Map<String, Object> params = new HashMap<>(1);
        if (key != null) {
            params.put(key, value);
        }
        return params;
    }
}
