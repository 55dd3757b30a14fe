package unnamed;

/**
 * Non-fatal crash reporting: hands exceptions and key/value context to Crashlytics.
 */
public class CrashReporter {

    private CrashReporter() {
    }

    public static void report(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

    /** Attaches a key/value pair to the reports that follow. */
    public static void report(String key, String value) {
        Crashlytics.setString(key, value);
    }
}
