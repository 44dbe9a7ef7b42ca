/*
 * Stand-in for Firebase's FirebaseApp, which is served only as an AAR and talks to Google's
 * servers. It gives the default app when the app's resources hold a non-empty google_app_id.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
  private static FirebaseApp defaultApp;
  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  public static synchronized FirebaseApp initializeApp(Context context) {
    if (defaultApp != null) return defaultApp;
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    if (id == 0 || context.getString(id).isEmpty()) return null;
    defaultApp = new FirebaseApp(context.getApplicationContext());
    return defaultApp;
  }

  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) throw new IllegalStateException("FirebaseApp is not initialized");
    return defaultApp;
  }

  public Context getApplicationContext() {
    return context;
  }
}
