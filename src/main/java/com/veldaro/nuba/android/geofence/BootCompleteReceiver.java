/*
 * Reacts to a broadcast by taking the application session from the context, posting a debug
 * notification and registering itself as a status listener on the session's geofence manager. Once
 * it is registered, any reported status other than ADDED, OK included, switches the manager to
 * inactive. Failures in onReceive are logged and shown as a debug notification instead of
 * propagating.
 */
package com.veldaro.nuba.android.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.notification.NotificationHandler;

public class BootCompleteReceiver extends BroadcastReceiver implements GeofenceStatusListener {

    /**
     * Cached on the first onReceive; onStatusChanged reads it, so status handling depends on a
     * receive having happened first.
     */
    private ApplicationSession session;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (session == null) {
                session = (ApplicationSession) context.getApplicationContext();
            }
            String tag = "LN_BootCompleteReceiver";
            Log.d(tag, "onReceive()");
            NotificationHandler.showDebugNotification(session, "Nuba BootComplete", "onReceive()");
            GeofenceManager manager = session.getGeofenceManager();
            manager.addListener(this);
        } catch (Exception e) {
            String tag = "LN_BootCompleteReceiver";
            Log.e(tag, "error occured trying to re-create geofence data", e);
            NotificationHandler.showDebugNotification(session, "Nuba BootComplete", "error occured trying to re-create geofence data: " + e.toString());
        }
    }

    @Override
    public void onStatusChanged(GeofenceStatus status) {
        GeofenceManager manager = session.getGeofenceManager();
        if (status != GeofenceStatus.ADDED) {
            manager.setActive(false);
        }
    }
}
