// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the versions that still ship
// FirebaseInstanceIdService are not served). A plain Service whose onMessageReceived subclasses
// override; nothing delivers push messages here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
