// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose onMessageReceived subclasses override.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push receiver. Whoever delivers a push (a run or a test, in place of FCM)
 * calls onMessageReceived on the service.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message received. Does nothing here. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
