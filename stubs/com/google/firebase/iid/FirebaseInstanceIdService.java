// Stand-in for Firebase's FirebaseInstanceIdService (removed from the served Firebase versions).
// A plain Service whose onTokenRefresh subclasses override; nothing issues tokens here.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
