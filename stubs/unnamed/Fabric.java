// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry here serves; the code
// imports it from package unnamed. with() records the kits and whether crash reporting is on.
package unnamed;

import android.content.Context;

public class Fabric {

    private static volatile boolean initialized;

    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            Crashlytics.setInstance(kit);
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
