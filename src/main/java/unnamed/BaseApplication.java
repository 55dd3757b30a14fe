/*
 * Application contract that BaseActivity casts to for the login and premium flags, the version
 * code, the tracker and navigators.
 */
package unnamed;

import android.app.Application;

public abstract class BaseApplication extends Application {

    public abstract boolean isLoggedIn();

    public abstract boolean isPremium();

    public abstract int getVersionCode();

    public abstract AnalyticsTracker getAppDependencies();

    public abstract Navigator createNavigator(int eventType, String title);
}
