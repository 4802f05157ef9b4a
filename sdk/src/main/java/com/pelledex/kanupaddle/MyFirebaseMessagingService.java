/*
 * Receives Firebase Cloud Messaging callbacks and, after the base class handles each one, forwards
 * every incoming message and every new registration token to the React Native Adbrix bridge.
 */
package com.pelledex.kanupaddle;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.adbrix.reactnative.ReactAdbrix;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    ReactAdbrix.onMessageReceived(getApplicationContext(), remoteMessage);
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    Log.d("abxrm", token);
    ReactAdbrix.setRegistrationId(token);
  }
}
