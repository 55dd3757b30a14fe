package unnamed;

import android.util.Log;

/**
 * Debug log for conditions the app recovers from on its own, such as a missing interest image.
 */
public class Logger {

    private static final String TAG = "Yop";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
