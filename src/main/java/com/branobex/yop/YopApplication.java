/*
 * Sets up process-wide state when the app starts: onCreate fills static fields on ApiClient (the
 * login screen class, the shared Analytics instance and an interceptor), then starts Crashlytics
 * through Fabric, the Fresco image pipeline and Zopim chat. The Google Analytics tracker and
 * FirebaseAnalytics are created lazily on first request and then reused. Login, premium and
 * version answers are read from AppPreferences on every call, so nothing is cached here.
 */
package com.branobex.yop;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.branobex.yop.activities.LoginActivity;
import com.zopim.android.sdk.api.ZopimChat;

import unnamed.AppPreferences;
import unnamed.InterceptorFactory;
import unnamed.R;
import unnamed.ItemActionHandler;
import unnamed.BaseApplication;
import unnamed.Navigator;
import unnamed.AnalyticsTracker;
import unnamed.ApiClient;
import unnamed.Analytics;
import unnamed.Fabric;
import unnamed.Crashlytics;
import unnamed.CrashlyticsCore;

public class YopApplication extends BaseApplication
{
    @Override
    public AnalyticsTracker getAppDependencies()
    {
        return getAppComponent();
    }

    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;
    private Analytics   appComponent;

    @Override
    public void onCreate()
    {
        // BaseApplication's own startup runs before any ApiClient field is filled.
        super.onCreate();
        ApiClient.loginActivity     = LoginActivity.class;
        // Until onCreate runs, appComponent is null, so getAppDependencies and getAppComponent
        // return null.
        appComponent                = new Analytics(this);
        ApiClient.analytics         = appComponent;
        ApiClient.interceptor       = InterceptorFactory.createInterceptor();
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        Fresco.initialize(getApplicationContext());

        ZopimChat.init("YOUR_ZOPIM_ACCOUNT_KEY");
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        // Caches are cleared only when a pipeline exists.
        if (Fresco.getImagePipeline() != null)
        {
            Fresco.getImagePipeline().clearCaches();
        }
    }

    /**
     * Synchronized so two threads calling at once cannot both build a tracker; the first call
     * creates it from the R.xml.app_tracker config and later calls return that same instance.
     */
    public synchronized Tracker getTracker()
    {
        if(tracker == null)
        {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }
        return tracker;
    }

    /**
     * Same lazy, synchronized pattern as getTracker, keeping one FirebaseAnalytics instance.
     */
    public synchronized FirebaseAnalytics getFirebaseAnalytics()
    {
        if(firebaseAnalytics == null)
        {
            firebaseAnalytics   = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    public Analytics getAppComponent()
    {
        return appComponent;
    }

    @Override
    public boolean isLoggedIn()
    {
        return AppPreferences.hasRegistrationId(this);
    }

    @Override
    public boolean isPremium()
    {
        return AppPreferences.isSecurePayment(this);
    }

    @Override
    public int getVersionCode() {
        return AppPreferences.getUserId(this);
    }

    /**
     * Each call returns a new ItemActionHandler holding the given action code and extra data.
     */
    @Override
    public Navigator createNavigator(int nAction, String sExtraData)
    {
        return new ItemActionHandler(nAction, sExtraData);
    }
}
