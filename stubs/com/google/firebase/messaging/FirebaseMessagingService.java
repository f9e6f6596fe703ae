// Stand-in for Firebase Cloud Messaging's service base class (see FirebaseMessaging): the app's
// service overrides these callbacks; with no messaging server, none arrives.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
