// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry here serves;
// the code imports it from package unnamed. Reports go to the Android log while the kit is on.
package unnamed;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static volatile Crashlytics instance;

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    static void setInstance(Crashlytics kit) {
        instance = kit;
    }

    private static boolean isEnabled() {
        Crashlytics kit = instance;
        return kit != null && (kit.core == null || !kit.core.isDisabled());
    }

    public static void logException(Throwable throwable) {
        if (isEnabled()) {
            Log.w(TAG, "logException", throwable);
        }
    }

    public static void log(String message) {
        if (isEnabled()) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void setString(String key, String value) {
        if (isEnabled()) {
            Log.i(TAG, key + "=" + value);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
