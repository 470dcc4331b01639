/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService. Google's push service, which delivers
 * messages on a device, is not here: whoever plays it starts this service.
 *   - A start intent with action com.google.firebase.messaging.NEW_TOKEN and the string extra
 *     "token" hands the token to onNewToken.
 *   - Any other start intent is a message: its string extras are the message's data, handed as a
 *     RemoteMessage to onMessageReceived.
 * Both run off the main thread, one at a time and in order, as on a device, where one service
 * instance takes the pushes in turn.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
