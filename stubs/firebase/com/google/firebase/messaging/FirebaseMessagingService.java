/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. The push service hands it
 * intents: com.google.firebase.MESSAGING_EVENT carries a message's data as string extras, and
 * com.google.firebase.messaging.NEW_TOKEN carries the new token as the extra "token".
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if ("com.google.firebase.MESSAGING_EVENT".equals(action)) {
      Map<String, String> data = new HashMap<>();
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          Object value = extras.get(key);
          if (value instanceof String) data.put(key, (String) value);
        }
      }
      onMessageReceived(new RemoteMessage(data));
    } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
      onNewToken(intent.getStringExtra("token"));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
