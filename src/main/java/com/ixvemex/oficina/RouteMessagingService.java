/*
 * Receives Firebase Cloud Messaging callbacks and hands each message's data map and each new token
 * to RoutePush.
 */
package com.ixvemex.oficina;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class RouteMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    RoutePush.receive(this, message.getData());
  }

  @Override
  public void onNewToken(String token) {
    RoutePush.scheduleToken(this, token);
  }
}
