/*
 * A service whose only work is in onTaskRemoved: when the app's task is removed, it finalizes the
 * SDK with "bykill" if MainActivity reports teardown, clears all of the app's notifications and
 * stops itself. Returning null from onBind means it can only be started, not bound.
 */
package com.pelvino.triton;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvino.tritonsdk.Moca;

public class NotificationHandleService extends Service {

    private static final String TAG = "NotificationHandleService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Both conditions must hold: MainActivity torn down and a live SDK instance.
        if(MainActivity.isTornDown() && Moca.instance() != null) {
            Moca.instance().finalize("bykill");
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm != null) {
            // Removes every notification posted by this app, including meeting alarms.
            nm.cancelAll();
        }
        stopSelf();

    }
}
