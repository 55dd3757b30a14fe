/*
 * Handles a refreshed Firebase instance token: it stores the token, and only when it is non-empty
 * registers the installation through YopSyncAdapter and tracks a PushToken event.
 */
package com.branobex.yop;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

import unnamed.AppPreferences;
import unnamed.Analytics;
import unnamed.YopSyncAdapter;
import unnamed.Crashlytics;

public class YopInstanceIdService extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        final String registrationId = FirebaseInstanceId.getInstance().getToken();

        // Saved before the emptiness check, so a null or empty token is stored too.
        AppPreferences.saveRegistrationId(this, registrationId);

        if (!TextUtils.isEmpty(registrationId))
        {
            try {
                YopSyncAdapter.registerInstallation(this);
            } catch (Exception e) {
                // A failed registration is only logged, so the analytics event below still fires.
                Crashlytics.logException(e);
            }

            Analytics.trackEvent("PushToken", "Received", new HashMap<String, Object>(), true);
        }
    }
}
