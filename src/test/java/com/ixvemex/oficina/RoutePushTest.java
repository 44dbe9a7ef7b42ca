/*
 * Tests of route notices, from turning them on and off to delivering a notice and renewing the
 * push token. signIn logs in over HTTPS to OfficeBackend and copies the session cookie into
 * CookieManager. enable then sets the account through the CobroNativePush bridge, grants
 * notification permission, enables and waits for the work to finish. Results are read from
 * RoutePush.prefs, from backend.knows, from the shown notifications and from scripts run in the
 * page. RouteMessagePolicy and RoutePush's static helpers are also checked directly.
 */
package com.ixvemex.oficina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.ixvemex.oficina.backend.OfficeBackend;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Web.class)
public class RoutePushTest {
  /**
   * The office path prefix for the account; validPrefix accepts it, and notices and posts are tied
   * to it.
   */
  private static final String PREFIX = "/oficina/centro-1";
  /**
   * Static, and created only by the first signIn that finds it null, so later tests in the class
   * reuse the running backend.
   */
  private static OfficeBackend backend;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The preferences RoutePush writes; the tests read the device, binding, token, generation and
   * enabled values from it.
   */
  private final SharedPreferences store = RoutePush.prefs(app);
  private final OfficeActivity activity = Host.office(Host.launcher());
  private final Host.Web page = Host.web(Host.view(activity));
  private final Object push = shadowOf(Host.view(activity)).getJavascriptInterface("CobroNativePush");

  /** Signs in at the office stand-in as the login form does, and keeps its cookie as the WebView does. */
  private void signIn() throws Exception {
    if (backend == null) {
      backend = new OfficeBackend();
      // The backend is started on the default HTTPS port, which the portless URLs below use, with
      // the trust store named by the JVM's javax.net.ssl.trustStore property.
      backend.start(443, System.getProperty("javax.net.ssl.trustStore"), "oficina");
    }
    HttpURLConnection login = (HttpURLConnection) new URL("https://oficina.example" + PREFIX + "/ingresar").openConnection();
    // Redirects are not followed, so the 303 reply and its Set-Cookie header are read straight
    // from the login response.
    login.setInstanceFollowRedirects(false);
    login.setDoOutput(true);
    try (OutputStream output = login.getOutputStream()) {
      output.write("empresa=centro&usuario=ana&clave=x".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(303, login.getResponseCode());
    // The cookie is stored for the prefix path in CookieManager, where the WebView keeps its
    // session.
    CookieManager.getInstance().setCookie("https://oficina.example" + PREFIX + "/", login.getHeaderField("Set-Cookie"));
  }

  /** Lets the UI thread, the push stand-in's callbacks and the backend worker run. */
  private static void settle() throws Exception {
    // Each round drains the UI thread, then submits an empty task to RoutePush.NETWORK and waits
    // for it. Three rounds let a UI-to-network-to-UI chain of a few hops finish.
    for (int round = 0; round < 3; round++) {
      ShadowLooper.idleMainLooper();
      RoutePush.NETWORK.submit(() -> { }).get();
    }
    ShadowLooper.idleMainLooper();
  }

  private void enable() throws Exception {
    signIn();
    // The arguments are the prefix, user, company, role and a flag; with the "admin" role the
    // registration is kept, while the last test shows "cobrador" drops it.
    Host.call(push, "account", PREFIX, "ana", "centro", "admin", true);
    // Notification permission is granted before enable so registration can go ahead; without an
    // account, enable only reports a sign-in message.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Host.call(push, "enable");
    settle();
  }

  @Test
  public void noticesAreTurnedOnWithTheOfficeSessionAndOffAgain() throws Exception {
    enable();
    assertTrue(page.ran("Notificaciones activadas en este teléfono."));
    assertTrue(new JSONObject((String) Host.call(push, "state")).getBoolean("enabled"));
    // The device id saved in preferences must be the one the backend registered, and disable must
    // remove it there too.
    String device = store.getString("device", "");
    assertTrue(backend.knows(device));
    Host.call(push, "disable");
    settle();
    assertFalse(backend.knows(device));
    assertFalse(new JSONObject((String) Host.call(push, "state")).getBoolean("enabled"));
  }

  private Map<String, String> notice(String id, String title) {
    Map<String, String> data = new HashMap<>();
    data.put("type", "route");
    data.put("id", id);
    data.put("route", "12");
    data.put("company", "centro");
    data.put("user", "ana");
    // Copies the current binding, so the notice matches this registration unless a test changes
    // it.
    data.put("binding", store.getString("binding", ""));
    data.put("title", title);
    data.put("body", "La ruta 12 está lista.");
    return data;
  }

  private static void deliver(Intent intent) {
    // Builds the service and runs its start command with the intent, as a delivered message event
    // would.
    Robolectric.buildService(RouteMessagingService.class, intent).create().startCommand(0, 1);
  }

  private static Intent message(Map<String, String> data) {
    // The push messaging event action; each entry of the data map becomes a string extra of the
    // Intent.
    Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
    for (Map.Entry<String, String> entry : data.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
    return intent;
  }

  @Test
  public void aRouteNoticeShowsOnceAndItsTapOpensTheRouteInTheOffice() throws Exception {
    enable();
    deliver(message(notice("aviso-1", "Ruta lista")));
    // The same id delivered twice shows only one notification, and it keeps the first title.
    deliver(message(notice("aviso-1", "Otra vez")));
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(manager).size());
    // The notification is posted with the notice id as its tag and 0 as its id.
    Notification shown = shadowOf(manager).getNotification("aviso-1", 0);
    assertEquals("avisos-rutas", shown.getChannelId());
    assertEquals("Ruta lista", shown.extras.getString(Notification.EXTRA_TITLE));

    // The notification's content intent starts a fresh office, which lets the route be opened in
    // the page.
    OfficeActivity opened = Host.office(shadowOf(shown.contentIntent).getSavedIntent());
    Host.Web web = Host.web(Host.view(opened));
    // The route-open event is not sent until the page answers the listener probe; answering with
    // null lets it go out.
    assertFalse(web.ran("CustomEvent('cobro-route-open'"));
    web.answer("addEventListener('cobro-route-open'", null);
    assertTrue(web.ran("CustomEvent('cobro-route-open',{detail:"));
    // The last script carries the notice's route in its JSON detail.
    assertTrue(web.scripts.get(web.scripts.size() - 1).contains("\"route\":\"12\""));
  }

  @Test
  public void aNewTokenIsRenewedWithTheOfficeByTheTokenJob() throws Exception {
    enable();
    String binding = store.getString("binding", "");
    // A new token is not sent at once; a job is scheduled, and the next line reads its id from the
    // pending jobs.
    deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-nuevo"));
    assertEquals(1818, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    RouteTokenJob job = Robolectric.buildService(RouteTokenJob.class).create().get();
    // onStartJob returns true because the renewal runs in the background; settle lets it finish
    // before the job is checked.
    assertTrue(job.onStartJob(null));
    settle();
    assertTrue(shadowOf(job).getIsJobFinished());
    assertFalse(shadowOf(job).getIsRescheduleNeeded());
    assertEquals("token-nuevo", store.getString("token", ""));
    // Renewal replaces the binding, so notices carrying the old binding no longer match.
    assertNotEquals(binding, store.getString("binding", ""));
    assertTrue(backend.knows(store.getString("device", "")));
  }

  @Test
  public void policyAcceptsOnlyWellFormedNoticesForThisEnabledAccountAndBinding() {
    Map<String, String> data = notice("aviso-2", "Ruta lista");
    data.put("binding", "enlace");
    // accepts takes, in order: enabled, company, user, the stored binding and the message data.
    // Each line below changes one of these from the accepted case.
    assertTrue(RouteMessagePolicy.accepts(true, "centro", "ana", "enlace", data));
    assertFalse(RouteMessagePolicy.accepts(false, "centro", "ana", "enlace", data));
    assertFalse(RouteMessagePolicy.accepts(true, "centro", "luis", "enlace", data));
    assertFalse(RouteMessagePolicy.accepts(true, "norte", "ana", "enlace", data));
    assertFalse(RouteMessagePolicy.accepts(true, "centro", "ana", "otro", data));
    // Each pair replaces one field of a valid notice: another type, the routes "012" and a
    // ten-digit number, an id with a space, and a missing id. All of them are refused.
    String[][] bad = {{"type", "cobro"}, {"route", "012"}, {"route", "1234567890"}, {"id", "aviso 2"}, {"id", null}};
    for (String[] change : bad) {
      Map<String, String> changed = new HashMap<>(data);
      changed.put(change[0], change[1]);
      assertFalse(change[0] + "=" + change[1], RouteMessagePolicy.accepts(true, "centro", "ana", "enlace", changed));
    }
    // A notice with an empty binding is refused even when the stored binding is also empty.
    data.put("binding", "");
    assertFalse(RouteMessagePolicy.accepts(true, "centro", "ana", "", data));
    // An empty prefix and a single lower-case office segment are valid; an upper-case segment or
    // an extra segment is not.
    assertTrue(RouteMessagePolicy.validPrefix("") && RouteMessagePolicy.validPrefix(PREFIX));
    assertFalse(RouteMessagePolicy.validPrefix("/oficina/Centro") || RouteMessagePolicy.validPrefix("/oficina/a/b"));
    // post rejects a prefix that validPrefix refuses, and an unknown action, by throwing before it
    // sends anything.
    assertThrows(IllegalArgumentException.class, () -> RoutePush.post("/otra", "activar", new JSONObject(), ""));
    assertThrows(IllegalArgumentException.class, () -> RoutePush.post(PREFIX, "borrar", new JSONObject(), ""));
  }

  @Test
  public void noSignInAStaleReplyARefusedRenewalOrAnotherRoleKeepsNoRegistration() throws Exception {
    // Enabling with no account only asks the page to sign in.
    Host.call(push, "enable");
    assertTrue(page.ran("Ingrese con su cuenta para activar los avisos."));
    enable();
    // generation is bumped by each registration; saveBinding compares a reply against it.
    int generation = store.getInt("generation", 0);
    JSONObject reply = new JSONObject().put("ok", true).put("device", "d").put("binding", "b")
        .put("user", "ana").put("company", "centro").put("base", PREFIX + "/");
    // A reply tagged with an older generation is stale and is not saved.
    assertFalse(RoutePush.saveBinding(app, generation - 1, reply, "t", "k"));
    // put changes the reply itself, so this is the current generation with a base that does not
    // match the prefix; it is refused as well.
    assertFalse(RoutePush.saveBinding(app, generation, reply.put("base", "/"), "t", "k"));
    assertNotEquals("b", store.getString("binding", ""));

    String device = store.getString("device", "");
    // Switching the same account to the "cobrador" role unregisters the device and turns notices
    // off.
    Host.call(push, "account", PREFIX, "ana", "centro", "cobrador", true);
    settle();
    assertFalse(backend.knows(device));
    assertFalse(store.getBoolean("enabled", true));

    enable();
    // A device id the backend does not know, with a pending token: renew reports true, yet notices
    // end up disabled.
    store.edit().putString("device", "desconocido").putString("pendingToken", "t2").commit();
    assertTrue(RoutePush.renew(app));
    assertFalse(store.getBoolean("enabled", true));
  }
}
