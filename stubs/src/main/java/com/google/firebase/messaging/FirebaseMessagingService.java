// Stand-in for Firebase's FirebaseMessagingService. The real service receives pushes from Firebase
// through Google Play services; this stand-in is a plain android.app.Service that takes the same
// intents FCM sends it (com.google.firebase.MESSAGING_EVENT with the message as extras, and
// com.google.firebase.messaging.NEW_TOKEN with a "token" extra) and hands them to the subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Turns each delivered intent into onMessageReceived or onNewToken, on the calling (main) thread. */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** Called for each message that reaches the app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the push token changes. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
