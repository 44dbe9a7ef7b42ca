/*
 * Gives the page in a WebView JavaScript methods to read and change the route-notice state.
 * Progress goes back to the page as a cobro-native-push window event with a text message. Every
 * entry point does nothing until setTrusted marks the bridge trusted. Enabling runs in steps:
 * enable records the current generation and asks for the notification permission if needed.
 * permissionResult then checks that the generation is unchanged and calls register. register gets
 * a Firebase token and posts the activation on RoutePush's worker thread.
 */
package com.ixvemex.oficina;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

final class RoutePushBridge {
    final static int PERMISSION = 3;
    private final Activity activity;
    private final WebView web;
    /**
     * These flags are volatile because JavaScript binder threads, the UI thread and the network
     * thread all read and write them.
     */
    private volatile boolean trusted;
    private volatile boolean registering;
    /**
     * -1 means no enable request is waiting for a permission result.
     */
    private volatile int requestedGeneration = -1;

    RoutePushBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    void setTrusted(boolean value) { trusted = value; }

    /**
     * True when notifications are permitted: the runtime permission is granted, or not needed
     * before Android 13, and the user has not blocked the app's notifications.
     */
    private boolean permission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    private void changed(String message) {
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread, because trust may have been revoked or the activity
            // closed before this runs.
            if (!trusted || activity.isFinishing() || activity.isDestroyed()) return;
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cobro-native-push',{detail:"
                    + JSONObject.quote(message) + "}))", null);
        });
    }

    @JavascriptInterface
    public String state() {
        if (!trusted) return "{}";
        SharedPreferences store = RoutePush.prefs(activity);
        try {
            return new JSONObject()
                    .put("configured", RoutePush.configured(activity))
                    .put("enabled", store.getBoolean("enabled", false) && permission())
                    .put("permission", permission())
                    .put("busy", registering || requestedGeneration >= 0)
                    .put("user", store.getString("user", ""))
                    .put("company", store.getString("company", ""))
                    .toString();
        } catch (Exception ignored) { return "{}"; }
    }

    @JavascriptInterface
    public void account(String prefix, String user, String company, String role, boolean online) {
        // Rejects bad input silently. company must be 1 to 100 lowercase letters, digits,
        // underscores or hyphens, and user may be at most 100 characters.
        if (!trusted || !RouteMessagePolicy.validPrefix(prefix) || user == null || company == null
                || user.length() > 100 || !company.matches("[a-z0-9_-]{1,100}")) return;
        activity.runOnUiThread(() -> {
            if (!trusted) return;
            int generation = RoutePush.account(activity, prefix, user, company);
            boolean eligible = "admin".equals(role) || "supervisor".equals(role);
            // Roles other than admin or supervisor lose any registration on this phone.
            if (!eligible) { RoutePush.disable(activity); return; }
            // Silently refreshes the registration only if it was already enabled and the phone is
            // online and permitted.
            if (online && permission() && RoutePush.prefs(activity).getBoolean("enabled", false)) register(generation);
        });
    }

    @JavascriptInterface
    public void disable() {
        if (!trusted) return;
        RoutePush.disable(activity);
        changed("Notificaciones desactivadas en este teléfono.");
    }

    @JavascriptInterface
    public void enable() {
        if (!trusted) return;
        activity.runOnUiThread(() -> {
            // Repeated taps are ignored while a registration or permission request is pending.
            if (!trusted || registering || requestedGeneration >= 0) return;
            if (!RoutePush.configured(activity)) {
                changed("Los avisos Android aún no están disponibles en esta versión.");
                return;
            }
            if (RoutePush.prefs(activity).getString("user", "").isEmpty()) {
                changed("Ingrese con su cuenta para activar los avisos.");
                return;
            }
            RoutePush.channel(activity);
            // The generation is captured so that a permission result arriving after an account
            // change is dropped.
            requestedGeneration = RoutePush.prefs(activity).getInt("generation", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
            } else permissionResult();
        });
    }

    void permissionResult() {
        int generation = requestedGeneration;
        // The request is cleared before the checks, so each permission result is handled at most
        // once, and a result that arrives while untrusted does not leave enable busy.
        requestedGeneration = -1;
        if (!trusted) return;
        if (generation < 0 || generation != RoutePush.prefs(activity).getInt("generation", 0)) return;
        if (!permission()) {
            changed("Active el permiso de notificaciones de IxveMex en los ajustes del teléfono.");
            return;
        }
        register(generation);
    }

    private void register(int generation) {
        if (!trusted || registering || !RoutePush.configured(activity)) return;
        registering = true;
        SharedPreferences store = RoutePush.prefs(activity);
        String prefix = store.getString("prefix", "");
        String user = store.getString("user", "");
        // The device key already stored is reused while enabled; otherwise a fresh key is
        // generated for the new activation.
        String key = store.getBoolean("enabled", false)
                ? store.getString("key", RoutePush.randomKey()) : RoutePush.randomKey();
        // The session cookie for the prefix is sent only with the activation request.
        String cookie = CookieManager.getInstance().getCookie(RoutePush.HOME + prefix + "/");
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        changed("Activando notificaciones…");
        messaging.getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                registering = false;
                changed("No se pudo activar. Revise la conexión y vuelva a intentarlo.");
                return;
            }
            String token = task.getResult();
            RoutePush.NETWORK.execute(() -> {
                try {
                    // Skips the request if the account changed or was disabled while the token was
                    // being fetched.
                    if (store.getInt("generation", 0) != generation) return;
                    JSONObject value = RoutePush.post(prefix, "activar", new JSONObject()
                            .put("user", user).put("token", token)
                            .put("deviceKey", key)
                            .put("appPackage", activity.getPackageName()), cookie);
                    if (RoutePush.saveBinding(activity, generation, value, token, key)) {
                        registering = false;
                        changed("Notificaciones activadas en este teléfono.");
                    } else {
                        // The binding was refused because the generation moved on, so the device
                        // the server just created is revoked.
                        RoutePush.post(prefix, "revocar", new JSONObject()
                                .put("device", value.optString("device")).put("deviceKey", key), "");
                    }
                } catch (Exception error) {
                    registering = false;
                    changed(error.getMessage() == null
                            ? "No se pudo activar. Intente de nuevo con internet." : error.getMessage());
                } finally {
                    registering = false;
                }
            });
        });
    }
}
