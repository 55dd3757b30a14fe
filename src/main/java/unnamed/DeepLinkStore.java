package unnamed;

import android.net.Uri;

/**
 * Keeps the last deep link the app was opened with (null when it was opened without one).
 */
public class DeepLinkStore {

    private static volatile Uri lastDeepLink;

    private DeepLinkStore() {
    }

    public static void store(Uri uri) {
        lastDeepLink = uri;
    }

    public static Uri getLastDeepLink() {
        return lastDeepLink;
    }
}
