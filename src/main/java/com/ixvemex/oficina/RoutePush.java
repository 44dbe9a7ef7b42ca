/*
 * Keeps this device's route-notice registration in private shared preferences, sends JSON requests
 * to the office backend, and shows incoming route notices. A generation counter, raised by every
 * disable, tags each registration attempt, so a reply that arrives after the account changed or
 * notices were switched off is refused by saveBinding and revoked on the server. account records
 * the signed-in prefix, user and company, and saveBinding stores the device binding. scheduleToken
 * queues a new push token for a persisted job that later calls renew. All backend calls run on one
 * shared worker thread, and the static synchronized methods make preference updates take turns on
 * the class lock.
 */
package com.ixvemex.oficina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class RoutePush {
    static final String HOME = "https://oficina.example";
    static final String CHANNEL = "avisos-rutas";
    /**
     * One worker thread carries every backend call, so activation, renewal and revocation requests
     * run one at a time in the order they were submitted.
     */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("route-push", Context.MODE_PRIVATE);
    }

    static boolean configured(Context context) {
        // A null app or any runtime failure during Firebase initialization both count as not
        // configured.
        try { return FirebaseApp.initializeApp(context) != null; }
        catch (RuntimeException error) { return false; }
    }

    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Rutas listas y cerradas",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Avisos del dueño, administración y supervisores sobre sus rutas");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Builds a 64-character lowercase hex string from 32 random bytes. The mask with 0xff stops
     * negative bytes from printing sign-extended, so the byte -1 becomes "ff".
     */
    static String randomKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Returns the generation in force after the account is recorded. If prefix, user or company
     * differ, disable runs first and raises the generation, so the caller gets the new value; for
     * example, stored generation 3 and a new user give 4. disable runs before the new values are
     * written so that its revocation still uses the old prefix.
     */
    static synchronized int account(Context context, String prefix, String user, String company) {
        SharedPreferences store = prefs(context);
        boolean changed = !prefix.equals(store.getString("prefix", ""))
                || !user.equals(store.getString("user", ""))
                || !company.equals(store.getString("company", ""));
        if (changed) {
            disable(context);
            store.edit().putString("prefix", prefix).putString("user", user).putString("company", company).commit();
        }
        return store.getInt("generation", 0);
    }

    static synchronized void disable(Context context) {
        SharedPreferences store = prefs(context);
        // Device, key and prefix are read before the edit below erases the device, because the
        // background revocation still needs them; the key itself is kept.
        String device = store.getString("device", "");
        String key = store.getString("key", "");
        String prefix = store.getString("prefix", "");
        store.edit()
                .putBoolean("enabled", false)
                .putInt("generation", store.getInt("generation", 0) + 1)
                .remove("binding").remove("device").remove("pendingToken").remove("seen")
                .commit();
        context.getSystemService(NotificationManager.class).cancelAll();
        // Cancels the pending token job; scheduleToken uses the same job id.
        context.getSystemService(JobScheduler.class).cancel(1818);
        // With no stored device or key there is nothing to revoke on the server.
        if (device.isEmpty() || key.isEmpty()) return;
        // Revocation is best effort: local state is already cleared, and any failure is ignored.
        NETWORK.execute(() -> {
            try {
                post(prefix, "revocar", new JSONObject().put("device", device).put("deviceKey", key), "");
            } catch (Exception ignored) { }
        });
    }

    /**
     * Posts body as JSON to the given action under the prefix. It returns the parsed reply only
     * for a 2xx status with ok set to true. Only the three listed actions and a prefix accepted by
     * RouteMessagePolicy.validPrefix are allowed; anything else throws before a connection opens.
     */
    static JSONObject post(String prefix, String action, JSONObject body, String cookie) throws Exception {
        if (!RouteMessagePolicy.validPrefix(prefix) || !action.matches("activar|renovar|revocar")) {
            throw new IllegalArgumentException();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(HOME + prefix + "/avisos/android/" + action).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply is read as a body and then fails the 2xx
        // check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        connection.setDoOutput(true);
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            // 401 and 403 become a SecurityException, which renew treats as a revoked device and
            // the bridge shows as its message.
            if (status == 401 || status == 403) throw new SecurityException("Vuelva a ingresar para activar los avisos.");
            // Error statuses are read from the error stream so the server's error text can reach
            // the exception below.
            InputStream source = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (source == null) throw new IOException("No se pudo contactar la oficina.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = source) {
                byte[] buffer = new byte[2048];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The reply is capped at 64 KiB; a longer body stops with an IOException
                    // before any JSON is parsed.
                    if (output.size() + count > 65536) throw new IOException();
                    output.write(buffer, 0, count);
                }
            }
            JSONObject value = new JSONObject(output.toString("UTF-8"));
            // A non-2xx status or a missing ok flag becomes an IOException that carries the
            // server's error text, or the default message.
            if (status < 200 || status >= 300 || !value.optBoolean("ok")) {
                throw new IOException(value.optString("error", "No se pudo activar el aviso."));
            }
            return value;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Saves the binding only if nothing changed since the request started: the generation must
     * match, and the reply's user, company and base must match the stored account. base must equal
     * the prefix plus a slash, so prefix "/x" needs base "/x/". On false, callers revoke the
     * device the server just created.
     */
    static synchronized boolean saveBinding(Context context, int generation, JSONObject value, String token, String key) {
        SharedPreferences store = prefs(context);
        if (store.getInt("generation", 0) != generation
                || !store.getString("user", "").equals(value.optString("user"))
                || !store.getString("company", "").equals(value.optString("company"))
                || !(store.getString("prefix", "") + "/").equals(value.optString("base"))) return false;
        SharedPreferences.Editor edit = store.edit()
                .putString("device", value.optString("device"))
                .putString("binding", value.optString("binding"))
                .putString("key", key)
                .putString("token", token)
                .putBoolean("enabled", true);
        // pendingToken is cleared only if it still equals the token just bound. A newer token
        // queued meanwhile stays pending for the next renewal.
        if (token.equals(store.getString("pendingToken", ""))) edit.remove("pendingToken");
        edit.commit();
        return true;
    }

    /**
     * Does nothing while disabled, because there is no binding to renew. The token is committed
     * before the job is scheduled so the job finds it. Reusing the same job id replaces a job that
     * has not run yet.
     */
    static synchronized void scheduleToken(Context context, String token) {
        if (!prefs(context).getBoolean("enabled", false)) return;
        prefs(context).edit().putString("pendingToken", token).commit();
        JobInfo job = new JobInfo.Builder(1818, new ComponentName(context, RouteTokenJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * Returns true when no retry is needed and false to ask the job for a retry. The stored values
     * are read under the class lock as one consistent snapshot, and the network call then runs
     * without holding the lock.
     */
    static boolean renew(Context context) {
        SharedPreferences store = prefs(context);
        final String token;
        final String device;
        final int generation;
        final String key;
        final String prefix;
        synchronized (RoutePush.class) {
            if (!store.getBoolean("enabled", false)) return true;
            token = store.getString("pendingToken", "");
            device = store.getString("device", "");
            // Being disabled or having no pending token or device counts as done.
            if (token.isEmpty() || device.isEmpty()) return true;
            generation = store.getInt("generation", 0);
            key = store.getString("key", "");
            prefix = store.getString("prefix", "");
        }
        try {
            JSONObject value = post(prefix, "renovar", new JSONObject()
                    .put("device", device).put("deviceKey", key).put("token", token), "");
            // If the account changed during the request, the server's new device is revoked
            // instead of saved.
            if (!saveBinding(context, generation, value, token, key)) {
                post(prefix, "revocar", new JSONObject().put("device", value.optString("device")).put("deviceKey", key), "");
            }
            // A newer token that arrived during the request leaves pendingToken non-empty, so the
            // job is asked to run again.
            return store.getString("pendingToken", "").isEmpty();
        } catch (SecurityException revoked) {
            // The server rejected this device. It is disabled only if no other account change or
            // disable happened meanwhile, and true ends the job.
            synchronized (RoutePush.class) { if (store.getInt("generation", 0) == generation) disable(context); }
            return true;
        } catch (Exception retry) {
            // Network and server failures return false so the job is retried.
            return false;
        }
    }

    static synchronized boolean accepts(Context context, Map<String, String> data) {
        SharedPreferences store = prefs(context);
        return RouteMessagePolicy.accepts(
                store.getBoolean("enabled", false), store.getString("company", ""),
                store.getString("user", ""), store.getString("binding", ""), data);
    }

    static synchronized void receive(Context context, Map<String, String> data) {
        if (!accepts(context, data)) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        SharedPreferences store = prefs(context);
        // The set is copied because the set returned by getStringSet must not be modified.
        Set<String> seen = new HashSet<>(store.getStringSet("seen", new HashSet<>()));
        if (seen.contains(data.get("id"))) return;
        // After 200 remembered ids the whole set is dropped instead of trimmed, so an old id could
        // show again after that.
        if (seen.size() >= 200) seen.clear();
        seen.add(data.get("id"));
        channel(context);
        // Each notice gets its own action, so PendingIntents for different ids stay apart even
        // though they share request code 0. FLAG_UPDATE_CURRENT refreshes the extras when the same
        // id shows again.
        Intent tap = new Intent(context, OfficeActivity.class)
                .setAction("route:" + data.get("id"))
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every data entry travels to the activity as an extra named with a route_ prefix.
        for (Map.Entry<String, String> entry : data.entrySet()) tap.putExtra("route_" + entry.getKey(), entry.getValue());
        PendingIntent open = PendingIntent.getActivity(context, 0, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_route_notice)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setStyle(new Notification.BigTextStyle().bigText(data.get("body")))
                .setAutoCancel(true)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        try {
            // The id is only recorded as seen after notify succeeds, so a SecurityException leaves
            // it free to show later.
            manager.notify(data.get("id"), 0, notification);
            store.edit().putStringSet("seen", seen).commit();
        } catch (SecurityException ignored) { }
    }
}
