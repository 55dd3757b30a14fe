package com.branobex.yop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.YopSyncAdapter;

/**
 * Hands the system the app's sync adapter (YopSyncAdapter), which runs the syncs requested with
 * ContentResolver.requestSync. One adapter serves every request.
 */
public class SyncService extends Service {

    private static final Object LOCK = new Object();
    private static YopSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new YopSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
