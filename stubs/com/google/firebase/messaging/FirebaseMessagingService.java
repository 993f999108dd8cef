// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain service. An intent with
// action ACTION_NEW_TOKEN and the string extra EXTRA_TOKEN delivers a new token to onNewToken; any
// other intent (action com.google.firebase.MESSAGING_EVENT) delivers its extras, as the push's data, to
// onMessageReceived. A test starts the service with such an intent, or calls onMessageReceived
// with a RemoteMessage it made.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else {
                // Both callbacks run here on the service's main thread, while Firebase calls
                // onMessageReceived on a background thread.
                onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
