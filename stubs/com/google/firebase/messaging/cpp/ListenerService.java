package com.google.firebase.messaging.cpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for Firebase's Unity listener service, which hands messages on to the game's Firebase
 * layer; that layer isn't rebuilt here, so the message's data is logged under the tag ListenerService.
 */
public class ListenerService extends Service {
    public void onMessageReceived(RemoteMessage message) {
        Log.i("ListenerService", String.valueOf(message.getData()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
