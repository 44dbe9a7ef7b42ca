/*
 * Runs a live voice page in a WebView owned by a foreground service, so listening can continue
 * after its activity closes. The service starts from a voice URL, shows an ongoing notification
 * and builds the WebView, which talks back through the CobroNativeVoice bridge. The trusted,
 * connected, visible and listening flags gate every bridge call, reconnect, alert, microphone
 * grant and wake lock, and connection() keeps the wake lock, notification and service lifetime in
 * step with them. VoiceActivity attaches and detaches through the binder to show the same WebView,
 * and onDestroy sets closing first so that late callbacks do nothing.
 */
package com.ixvemex.oficina;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class VoiceService extends Service {
    private static final String CHANNEL = "boquitoqui_live";
    /**
     * Fixed id shared by startForeground and the later notify calls, so the title update replaces
     * the same notification.
     */
    private static final int NOTICE = 2107;
    /**
     * Action sent by the notification's Desconectar button. onStartCommand stops the service when
     * it sees it.
     */
    static final String STOP = "com.ixvemex.oficina.VOICE_STOP";
    /**
     * Main-thread handler. Bridge calls arrive on a WebView background thread, so they post their
     * state changes here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    private VoiceAudioPlayer player;
    /**
     * Set by the first accepted start and never changed afterwards. A start with a different URL
     * stops the service instead of switching pages.
     */
    private String url;
    private PowerManager.WakeLock wake;
    VoiceActivity screen;
    WebView web;
    private PermissionRequest microphone;
    /**
     * These are volatile because autoListen, canSpeak, begin and play read them straight from the
     * bridge thread. trusted is true only after the exact url has finished loading.
     */
    volatile boolean trusted, connected, visible;
    /**
     * Starts true so the first page load may listen at once. It turns false when the page disables
     * listening or reports an unstable connection.
     */
    private volatile boolean listening = true;
    private ToneGenerator alertTone;
    private Vibrator alertVibrator;
    /**
     * Set only in onDestroy, so that timers and callbacks still queued at that point do nothing.
     */
    private boolean closing;
    /**
     * Asks the page to reconnect, but only if it is still wanted when the timer fires. retry
     * schedules it, and setListening(false) cancels it.
     */
    private final Runnable reconnect = () -> {
        if (!closing && listening && trusted && web != null) {
            web.evaluateJavascript("window.dispatchEvent(new Event('cobro-voice-reconnect'))", null);
        }
    };

    /**
     * Methods the page calls as window.CobroNativeVoice. Those that change state hop to the ui
     * handler and re-check trusted there, because a new page load may have cleared it in the
     * meantime.
     */
    private final class Bridge {
        @JavascriptInterface public boolean autoListen() {
            return trusted && listening;
        }

        @JavascriptInterface public void setListening(boolean enabled) {
            ui.post(() -> {
                if (!trusted) return;
                listening = enabled;
                if (!enabled) {
                    ui.removeCallbacks(reconnect);
                    connection(connected);
                }
            });
        }

        @JavascriptInterface public void connecting() {
            ui.post(() -> {
                if (!trusted || !listening) return;
                connection(false);
            });
        }

        /**
         * Marks the link as down and schedules one reconnect, replacing any reconnect already
         * pending. The delay is clamped to between 1 and 30 seconds. For example, retry(200) waits
         * 1000 ms and retry(60000) waits 30000 ms.
         */
        @JavascriptInterface public void retry(int delay) {
            ui.post(() -> {
                if (!trusted || !listening) return;
                connection(false);
                ui.removeCallbacks(reconnect);
                ui.postDelayed(reconnect, Math.max(1000, Math.min(30000, delay)));
            });
        }

        @JavascriptInterface public boolean canSpeak() {
            return trusted && visible;
        }

        /**
         * A connection that is not stable also turns listening off. connection(false) may then
         * stop the whole service if no screen is visible.
         */
        @JavascriptInterface public void connected(boolean stable) {
            ui.post(() -> {
                if (!trusted) return;
                if (!stable) listening = false;
                connection(stable);
            });
        }

        /**
         * Buzzes and beeps three times to get attention. Any earlier alert is cleared first so
         * that two alerts never overlap.
         */
        @JavascriptInterface public void alert() {
            ui.post(() -> {
                if (!trusted || !connected || !listening) return;
                clearAlert();
                try {
                    alertVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (alertVibrator != null && alertVibrator.hasVibrator()) {
                        // The waveform is delay 0, then 650 ms on and 250 ms off, three times
                        // over. The -1 means it does not repeat.
                        long[] pattern = {0, 650, 250, 650, 250, 650};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            alertVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                        } else {
                            alertVibrator.vibrate(pattern, -1);
                        }
                    }
                } catch (RuntimeException ignored) {
                    alertVibrator = null;
                }
                try {
                    alertTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
                    ToneGenerator tone = alertTone;
                    // Tones start at 0, 900 and 1800 ms and each lasts 650 ms. Each one plays only
                    // if this generator is still the current one and the link is still up.
                    for (int i = 0; i < 3; i++) {
                        ui.postDelayed(() -> {
                            if (alertTone == tone && trusted && connected && listening) {
                                tone.startTone(ToneGenerator.TONE_DTMF_5, 650);
                            }
                        }, i * 900L);
                    }
                    // The last tone ends near 2450 ms, so at 2600 ms this generator is released,
                    // unless a newer alert has already replaced it.
                    ui.postDelayed(() -> {
                        if (alertTone == tone) clearAlert();
                    }, 2600);
                } catch (RuntimeException ignored) {
                    alertTone = null;
                }
            });
        }

        /**
         * Incoming audio cancels any alert in progress. The clear goes to the main thread, while
         * player.begin runs right away on the bridge thread.
         */
        @JavascriptInterface public void begin() {
            ui.post(VoiceService.this::clearAlert);
            if (trusted && connected) player.begin();
        }

        @JavascriptInterface public void play(String base64) {
            if (trusted && connected) player.play(base64);
        }

        /**
         * Unlike begin and play, this runs even when the page is not trusted or connected.
         */
        @JavascriptInterface public void clear() {
            player.clear();
        }

        @JavascriptInterface public void back() {
            ui.post(() -> {
                if (screen != null) screen.finish();
            });
        }
    }

    /**
     * Releases the tone generator and stops vibration. It can be called at any time, because each
     * part is checked for null first.
     */
    private void clearAlert() {
        if (alertTone != null) {
            alertTone.release();
            alertTone = null;
        }
        if (alertVibrator != null) {
            alertVibrator.cancel();
            alertVibrator = null;
        }
    }

    /**
     * Accepts only an office URL with no query and no fragment whose path is /boquitoqui,
     * optionally after /oficina/ and a lowercase slug. For example, /oficina/centro-1/boquitoqui
     * passes, but /oficina/Centro/boquitoqui and /boquitoqui?x=1 fail.
     */
    static boolean allowed(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return OfficeActivity.isOffice(uri) && uri.getQuery() == null && uri.getFragment() == null
            && uri.getEncodedPath() != null
            && uri.getEncodedPath().matches("(?:/oficina/[a-z0-9_-]+)?/boquitoqui");
    }

    @Override public void onCreate() {
        super.onCreate();
        // The player's callback tells the page, on the main thread, that it has gone to the
        // background.
        player = new VoiceAudioPlayer(
            this,
            () -> ui.post(() -> {
                if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('cobro-voice-background'))", null);
            })
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Boquitoqui en vivo", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Escucha en vivo con la aplicación en segundo plano");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // From Android 13 on, a runtime receiver must state whether it is exported. This one only
        // needs the system's noisy-audio broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    /**
     * Rebuilt on every connection change, so the title reflects connected. Tapping it reopens
     * VoiceActivity with the same url, and the action sends STOP back to this service.
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, VoiceActivity.class).putExtra("voice_url", url),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent stop = PendingIntent.getService(
            this,
            1,
            new Intent(this, VoiceService.class).setAction(STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        return builder
            .setSmallIcon(R.drawable.ic_route_notice)
            .setContentTitle(connected ? "Boquitoqui conectado" : "Boquitoqui abierto")
            .setContentText("Escucha en vivo · toque para abrir")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(new Notification.Action.Builder(null, "Desconectar", stop).build())
            .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent or the STOP action ends the service. Returning START_NOT_STICKY keeps the
        // system from restarting it without a URL.
        if (intent == null || STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String requested = intent.getStringExtra("voice_url");
        if (!allowed(requested)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (url != null && !url.equals(requested)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        url = requested;
        // From Android 10 on, the foreground type is declared as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTICE, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTICE, notification());
        }
        // A repeated start with the same URL only refreshes the foreground notification and keeps
        // the existing page.
        if (web == null) createWeb();
        return START_NOT_STICKY;
    }

    /**
     * When audio is about to become noisy, such as when headphones are unplugged, the current turn
     * is muted and the page is told it is in the background.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            player.muteCurrentTurn();
            if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('cobro-voice-background'))", null);
        }
    };

    /**
     * Builds a locked-down WebView on the application context, so it can outlive any activity. It
     * then loads url, and the client below keeps it on that page.
     */
    private void createWeb() {
        web = new WebView(getApplicationContext());
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.addJavascriptInterface(new Bridge(), "CobroNativeVoice");
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation the page starts on its own. Only the loadUrl
            // calls in this class change the page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            // Serves the bundled client script and blocks every request outside the voice page.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String requested = request.getUrl().toString();
                // The script comes from the app's assets, not the network. If the asset cannot be
                // opened, the page gets an empty body.
                if (requested.equals(url + "/client.js")) {
                    try {
                        return new WebResourceResponse(
                            "application/javascript", "UTF-8", getAssets().open("voice/client.js")
                        );
                    } catch (IOException failure) {
                        return new WebResourceResponse(
                            "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])
                        );
                    }
                }
                // Only url itself and paths below url plus a slash reach the network. A neighbor
                // such as url followed by X gets an empty response.
                if (requested.equals(url) || requested.startsWith(url + "/")) return null;
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            // trusted drops while any page loads, so bridge calls during the load are ignored. A
            // load of any other URL ends the service.
            @Override public void onPageStarted(WebView view, String requested, Bitmap icon) {
                trusted = false;
                if (!url.equals(requested)) stopSelf();
            }

            @Override public void onPageFinished(WebView view, String requested) {
                trusted = url.equals(requested);
                if (!trusted) {
                    stopSelf();
                    return;
                }
                web.evaluateJavascript("window.dispatchEvent(new Event('cobro-voice-ready'))", null);
            }

            // Subresource errors are ignored. A failed main page is reloaded after 5 seconds while
            // listening is still on.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame() || !listening) return;
                trusted = false;
                ui.postDelayed(() -> {
                    if (!closing && listening && web != null) {
                        web.loadUrl(url);
                    }
                }, 5000);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // If the main page answers 401 or 403, the service stops.
                if (request.isForMainFrame() && (response.getStatusCode() == 401 || response.getStatusCode() == 403)) {
                    stopSelf();
                }
            }

            // Returning true keeps the app process alive after the renderer dies. The dead WebView
            // must be detached and destroyed, and it is never used again.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view != web) return true;
                trusted = false;
                connected = false;
                player.clear();
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                web = null;
                view.destroy();
                if (closing || !listening) {
                    stopSelf();
                    return true;
                }
                connection(false);
                // After 1 second a fresh WebView is built and, if an activity is attached and
                // visible, shown in it. A hidden one gets it from attach when it resumes.
                ui.postDelayed(() -> {
                    if (!closing && listening && web == null) {
                        createWeb();
                        if (screen != null && visible) attach(screen);
                    }
                }, 1000);
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                ui.post(() -> {
                    // Only one pending request is kept, and only for a single audio-capture
                    // resource from an office origin while the screen is visible. Everything else
                    // is denied.
                    if (trusted && visible && screen != null && OfficeActivity.isOffice(request.getOrigin())
                        && request.getResources().length == 1
                        && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])
                        && microphone == null) {
                        microphone = request;
                        // If permission is already granted, the request is settled at once.
                        // Otherwise the activity asks for it and the request stays in microphone
                        // until finishMicrophone runs.
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            finishMicrophone();
                        } else {
                            screen.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, VoiceActivity.MIC);
                        }
                        return;
                    }
                    request.deny();
                });
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (microphone == request) microphone = null;
            }
        });
        web.loadUrl(url);
    }

    /**
     * Settles the pending microphone request: it grants if permission is held and the page is
     * trusted and on a live visible screen, and denies otherwise.
     */
    void finishMicrophone() {
        PermissionRequest request = microphone;
        if (request == null) return;
        boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        // A granted permission with a live but hidden screen keeps the request pending, so the
        // next attach can grant it.
        if (granted && trusted && screen != null && !screen.isFinishing() && !visible) return;
        microphone = null;
        if (trusted && visible && screen != null && !screen.isFinishing() && granted) {
            request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    /**
     * Moves the shared WebView into the given activity and resumes it. When the activity changes,
     * the view is first removed from its old parent, because a view can have only one parent.
     */
    void attach(VoiceActivity activity) {
        boolean changed = screen != activity;
        screen = activity;
        visible = true;
        if (web == null) return;
        if (changed || web.getParent() == null) {
            if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
            activity.setContentView(web);
        }
        web.onResume();
        web.resumeTimers();
        finishMicrophone();
        // From API 35 on, the page is padded by the system-bar, cutout and keyboard insets so that
        // its content stays clear of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            web.setOnApplyWindowInsetsListener((view, value) -> {
                Insets insets = value.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime()
                );
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return value;
            });
        }
    }

    void background() {
        visible = false;
        if (web != null) {
            web.evaluateJavascript("window.dispatchEvent(new Event('cobro-voice-background'))", null);
        }
    }

    /**
     * A detach from an activity that is no longer current is ignored, so a newer screen keeps the
     * WebView.
     */
    void detach(VoiceActivity activity) {
        if (screen != activity) return;
        screen = null;
        visible = false;
        if (microphone != null) {
            microphone.deny();
            microphone = null;
        }
        if (web != null && web.getParent() != null) {
            ((ViewGroup) web.getParent()).removeView(web);
        }
        // The service survives without a screen only while it is connected or still listening.
        if (!connected && !listening) stopSelf();
    }

    /**
     * The wake lock is held while connected or listening, with a cap of 21,600,000 ms, which is
     * six hours. Otherwise the player is cleared and the lock is released. The closing guard keeps
     * this from reacquiring during onDestroy.
     */
    private void connection(boolean value) {
        if (closing) return;
        connected = value;
        if (value || listening) {
            if (wake == null) {
                wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxveMex:Boquitoqui");
            }
            if (!wake.isHeld()) wake.acquire(21_600_000L);
        } else {
            player.clear();
            if (wake != null && wake.isHeld()) wake.release();
        }
        getSystemService(NotificationManager.class).notify(NOTICE, notification());
        // An idle service with no visible screen ends itself.
        if (!value && !visible && !listening) stopSelf();
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public void onTaskRemoved(Intent root) {
        if (!connected && !listening) {
            stopSelf();
        }
    }

    /**
     * Dropping every queued callback means no reconnect, tone or reload runs after teardown
     * begins. The WebView is removed from its parent before it is destroyed.
     */
    @Override public void onDestroy() {
        closing = true;
        ui.removeCallbacksAndMessages(null);
        trusted = false;
        connected = false;
        visible = false;
        if (microphone != null) {
            microphone.deny();
            microphone = null;
        }
        clearAlert();
        player.clear();
        if (wake != null && wake.isHeld()) wake.release();
        if (web != null) {
            if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
            web.removeJavascriptInterface("CobroNativeVoice");
            web.destroy();
            web = null;
        }
        if (screen != null) {
            screen.finish();
            screen = null;
        }
        unregisterReceiver(noisy);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    final class LocalBinder extends Binder {
        VoiceService get() {
            return VoiceService.this;
        }
    }
}
