/*
 * Tests of the voice feature. The office page's launcher bridge starts VoiceService or
 * VoiceActivity, the service runs the voice page in its own WebView, and the activity shows that
 * WebView. The service() helper builds the service from the started intent and reports its page as
 * finished. The tests then call the CobroNativeVoice bridge and the WebView's clients. They check
 * the foreground notification, wake lock, audio writes, vibration and tones, delayed reconnect,
 * microphone permission, and which requests are served from bundled assets.
 */
package com.ixvemex.oficina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Web.class)
public class VoiceTest {
  /**
   * The only voice address the tests expect the service to accept; allowed refuses variants of it.
   */
  private static final String VOICE = "https://oficina.example/oficina/centro-1/boquitoqui";
  private final Application app = RuntimeEnvironment.getApplication();

  /** Android's part: the service created from the intent that was started, its page finished. */
  private static ServiceController<VoiceService> service(Intent started) {
    // The start command must run after create, so the service reads voice_url and loads the page
    // before the finish is reported.
    ServiceController<VoiceService> controller =
        Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1);
    WebView web = controller.get().web;
    // Reporting the page as finished lets the service inject its ready script, which the live
    // voice test checks.
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    return controller;
  }

  private static Notification notice(VoiceService service) {
    // The notification id matches the one the foreground check in the first test asserts.
    return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(2107);
  }

  @Test
  public void listeningRunsTheVoiceServiceInTheForegroundUntilStopped() throws Exception {
    OfficeActivity office = Host.office(Host.launcher());
    WebView page = Host.view(office);
    Object launcher = shadowOf(page).getJavascriptInterface("CobroNativeVoiceLauncher");
    // A path other than the voice page starts no service.
    Host.call(launcher, "listen", "/oficina/centro-1/rutas");
    assertNull(shadowOf(app).getNextStartedService());
    // The path is resolved against the office origin, giving the full VOICE address in the
    // voice_url extra.
    Host.call(launcher, "listen", "/oficina/centro-1/boquitoqui");
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(VOICE, started.getStringExtra("voice_url"));
    ServiceController<VoiceService> running = service(started);
    VoiceService voice = running.get();
    assertEquals(2107, shadowOf(voice).getLastForegroundNotificationId());
    assertEquals("Boquitoqui abierto", shadowOf(voice).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(VOICE, shadowOf(voice.web).getLastLoadedUrl());

    // stop stops the service from outside, so it is not stopped by itself; the "Desconectar"
    // action sent back to its start command makes it stop itself.
    Host.call(launcher, "stop");
    assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    Notification.Action disconnect = shadowOf(voice).getLastForegroundNotification().actions[0];
    assertEquals("Desconectar", disconnect.title.toString());
    assertFalse(shadowOf(voice).isStoppedBySelf());
    running.withIntent(shadowOf(disconnect.actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(voice).isStoppedBySelf());

    // Once the office page starts loading another origin, the launcher refuses to start the
    // service again.
    shadowOf(page).getWebViewClient().onPageStarted(page, "https://otro.example/", null);
    Host.call(launcher, "listen", "/oficina/centro-1/boquitoqui");
    assertNull(shadowOf(app).getNextStartedService());
    // allowed refuses a query, a fragment, an upper-case office segment and an explicit port.
    assertFalse(VoiceService.allowed(VOICE + "?x=1") || VoiceService.allowed(VOICE + "#x")
        || VoiceService.allowed("https://oficina.example/oficina/Centro/boquitoqui")
        || VoiceService.allowed("https://oficina.example:8443/boquitoqui"));
  }

  @Test
  public void theVoiceScreenShowsTheServicesPageAndGrantsTheMicrophone() throws Exception {
    OfficeActivity office = Host.office(Host.launcher());
    // open starts the voice screen instead of starting the service directly.
    Host.call(shadowOf(Host.view(office)).getJavascriptInterface("CobroNativeVoiceLauncher"), "open", "/oficina/centro-1/boquitoqui");
    Intent screen = shadowOf(office).getNextStartedActivity();
    VoiceService voice = service(screen).get();
    // Binding is wired to this service's binder, so the activity attaches to the same service
    // instance.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceService.class), voice.onBind(screen));
    ActivityController<VoiceActivity> shown = Robolectric.buildActivity(VoiceActivity.class, screen).setup();
    VoiceActivity activity = shown.get();
    ShadowLooper.idleMainLooper();
    // The activity also starts the service with the voice address so it keeps running.
    assertEquals(VOICE, shadowOf(app).getNextStartedService().getStringExtra("voice_url"));
    assertSame(voice.web, Host.view(activity));

    List<String> answers = new ArrayList<>();
    PermissionRequest microphone = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("https://oficina.example/"); }
      @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] resources) { answers.add("grant " + resources[0]); }
      @Override public void deny() { answers.add("deny"); }
    };
    // The microphone request is held until runtime permission is granted: nothing is answered yet,
    // and the activity asks with request code MIC.
    shadowOf(voice.web).getWebChromeClient().onPermissionRequest(microphone);
    ShadowLooper.idleMainLooper();
    assertEquals(VoiceActivity.MIC, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertTrue(answers.isEmpty());
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // A grant result of 0 is PERMISSION_GRANTED, and the held request is then granted audio
    // capture.
    activity.onRequestPermissionsResult(VoiceActivity.MIC, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
    assertEquals(List.of("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);

    shown.pause();
    // The render process dies while the screen is paused; one second later the service reports
    // itself not visible.
    shadowOf(voice.web).getWebViewClient().onRenderProcessGone(voice.web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    });
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertFalse(voice.visible);
    shown.resume();
    // After resume, the activity shows whatever WebView the service now holds in web.
    assertSame(voice.web, Host.view(activity));
  }

  @Test
  public void liveVoicePlaysChunksAlertsReconnectsAndFollowsTheConnection() throws Exception {
    VoiceService voice = service(new Intent(app, VoiceService.class).putExtra("voice_url", VOICE)).get();
    assertTrue(Host.web(voice.web).ran("cobro-voice-ready"));
    Object bridge = shadowOf(voice.web).getJavascriptInterface("CobroNativeVoice");
    // Connecting takes a wake lock and changes the notification title to the connected text.
    Host.call(bridge, "connected", true);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals("Boquitoqui conectado", notice(voice).extras.getString(Notification.EXTRA_TITLE));

    List<byte[]> played = new ArrayList<>();
    // clone keeps each write's bytes as they were when written.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
    byte[] chunk = new byte[640];
    // One non-zero byte lets the comparison below tell the played chunk from an all-zero buffer.
    chunk[1] = 42;
    Host.call(bridge, "begin");
    Host.call(bridge, "play", Base64.encodeToString(chunk, Base64.NO_WRAP));
    // The 600-byte chunk produces no write, so only the 640-byte chunk reaches the track.
    Host.call(bridge, "play", Base64.encodeToString(new byte[600], Base64.NO_WRAP));
    assertEquals(1, played.size());
    assertArrayEquals(chunk, played.get(0));

    // The alert vibrates in the asserted pattern, and within two seconds of looper time three
    // tones have played.
    Host.call(bridge, "alert");
    assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    assertArrayEquals(new long[] {0, 650, 250, 650, 250, 650}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(3, ShadowToneGenerator.getPlayedTones().size());

    // The reconnect event is not run at once; it fires once looper time has advanced by one
    // second, and the title goes back to "Boquitoqui abierto".
    Host.call(bridge, "retry", 200);
    assertFalse(Host.web(voice.web).ran("cobro-voice-reconnect"));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertTrue(Host.web(voice.web).ran("cobro-voice-reconnect"));
    assertEquals("Boquitoqui abierto", notice(voice).extras.getString(Notification.EXTRA_TITLE));

    // Disconnecting releases the wake lock and stops the service itself.
    Host.call(bridge, "connected", false);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(voice).isStoppedBySelf());

    VoiceService again = service(new Intent(app, VoiceService.class).putExtra("voice_url", VOICE)).get();
    Object second = shadowOf(again.web).getJavascriptInterface("CobroNativeVoice");
    // With a retry still pending, setListening(false) also releases the lock and stops the
    // service.
    Host.call(second, "retry", 200);
    Host.call(second, "setListening", false);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(again).isStoppedBySelf());
  }

  @Test
  public void theVoicePageGetsTheBundledClientAndNothingOutsideItsPage() throws Exception {
    VoiceService voice = service(new Intent(app, VoiceService.class).putExtra("voice_url", VOICE)).get();
    WebViewClient client = shadowOf(voice.web).getWebViewClient();
    // client.js under the voice address is answered from the bundled asset, byte for byte.
    WebResourceResponse script = client.shouldInterceptRequest(voice.web, Host.request(VOICE + "/client.js", false, false));
    try (InputStream bundled = app.getAssets().open("voice/client.js")) {
      assertArrayEquals(bundled.readAllBytes(), script.getData().readAllBytes());
    }
    // A null answer leaves the request to the network; the voice page itself and its /ws path go
    // through this way.
    assertNull(client.shouldInterceptRequest(voice.web, Host.request(VOICE, true, false)));
    assertNull(client.shouldInterceptRequest(voice.web, Host.request(VOICE + "/ws", false, false)));
    // Addresses outside the voice page, even ones that merely begin with it, get an empty response
    // instead of the network.
    for (String outside : new String[] {VOICE + "x", "https://otro.example/boquitoqui/client.js"}) {
      assertEquals(0, client.shouldInterceptRequest(voice.web, Host.request(outside, false, false)).getData().available());
    }
  }
}
