/*
 * Stand-in for the ad service's React Native module, which can't be had here: it takes the push
 * messages and registration ids it is handed, logs them and keeps the last of each.
 */
package io.adbrix.reactnative;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class ReactAdbrix {
    private static final String TAG = "ReactAdbrix";
    private static RemoteMessage lastMessage;
    private static String registrationId;

    public static void onMessageReceived(Context context, RemoteMessage remoteMessage) {
        lastMessage = remoteMessage;
        Log.i(TAG, "message received: " + remoteMessage.getData());
    }

    public static void setRegistrationId(String id) {
        registrationId = id;
        Log.i(TAG, "registration id: " + id);
    }

    public static RemoteMessage getLastMessage() {
        return lastMessage;
    }

    public static String getRegistrationId() {
        return registrationId;
    }
}
