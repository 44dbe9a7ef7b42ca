/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which is served only as an AAR and
 * needs Google Play services. The registration token is this install's own: a random one made
 * once and kept in the app's private storage.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
  private final SharedPreferences store;

  private FirebaseMessaging(SharedPreferences store) {
    this.store = store;
  }

  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext()
        .getSharedPreferences("firebase-messaging", 0));
  }

  public void setAutoInitEnabled(boolean enabled) {
    store.edit().putBoolean("autoInit", enabled).apply();
  }

  public synchronized Task<String> getToken() {
    String token = store.getString("token", "");
    if (token.isEmpty()) {
      token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
      store.edit().putString("token", token).commit();
    }
    return new Task<>(token);
  }
}
