/*
 * Hosts the office web app in a WebView and connects it to native voice, file, location and
 * route-notice features. Office entry pages are served from a bundled HTML shell whose base URL is
 * the office origin. When an office page finishes loading, the trust flags are raised, the bundled
 * scripts are injected and any queued route notice is dispatched as a DOM event. Every page start
 * lowers those flags again, so the JavaScript bridges act only on a finished office page. Voice
 * URLs, geolocation callbacks and file-chooser callbacks are parked in fields until visibility,
 * permission results or activity results arrive.
 */
package com.ixvemex.oficina;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OfficeActivity extends Activity {
  static final String HOME = "https://oficina.example/";
  /**
   * Request codes for requestPermissions and startActivityForResult; they must differ from
   * RoutePushBridge.PERMISSION, which onRequestPermissionsResult checks with separate ifs.
   */
  private static final int LOCATION = 1, PICK_FILE = 2;
  private WebView web;
  /**
   * Pending file-chooser callback; at most one is held, and each one is answered once with a
   * result or null.
   */
  private ValueCallback<Uri[]> fileRequest;
  /**
   * Pending geolocation callback and its origin; both are non-null only while a runtime permission
   * request is outstanding.
   */
  private GeolocationPermissions.Callback locationRequest;
  private String locationOrigin;
  private OfficeFiles officeFiles;
  private RoutePushBridge routePush;
  private AlertDialog connectionDialog;
  // Voice audio starts only when the trusted Oficina page asks natively.
  private boolean voiceTrusted, routeUiReady, officeVisible;
  /**
   * pendingVoiceUrl holds an absolute voice URL until the activity is visible, and
   * pendingRouteNotice holds JSON until the route script has run.
   */
  private String pendingVoiceUrl, pendingRouteNotice;
  /**
   * JavascriptInterface methods are called on a WebView background thread, so each method moves to
   * the UI thread before it reads the flags or calls web.getUrl.
   */
  private final class VoiceLauncher {
    @JavascriptInterface public void listen(String url) {
      runOnUiThread(() -> {
        if (!voiceTrusted || !isOffice(Uri.parse(String.valueOf(web.getUrl())))
            || url == null || !url.matches("(?:/oficina/[a-z0-9_-]+)?/boquitoqui")) return;
        // HOME without its trailing slash is joined to a path that starts with "/", so the URL has
        // a single slash between host and path.
        pendingVoiceUrl = HOME.substring(0, HOME.length() - 1) + url;
        startPendingVoice();
      });
    }

    /**
     * Unlike listen, open launches VoiceActivity at once and does nothing unless the activity is
     * currently visible.
     */
    @JavascriptInterface public void open(String url) {
      runOnUiThread(() -> {
        if (!voiceTrusted || !officeVisible || !isOffice(Uri.parse(String.valueOf(web.getUrl())))
            || url == null || !url.matches("(?:/oficina/[a-z0-9_-]+)?/boquitoqui")) return;
        String voiceUrl = HOME.substring(0, HOME.length()-1) + url;
        startActivity(new Intent(OfficeActivity.this, VoiceActivity.class)
            .putExtra("voice_url", voiceUrl));
      });
    }
    @JavascriptInterface public void stop() {
      runOnUiThread(() -> {
        if (!voiceTrusted) return;
        // Clearing the queued URL keeps a later onResume from starting audio that was already
        // stopped.
        pendingVoiceUrl = null;
        stopService(new Intent(OfficeActivity.this, VoiceService.class));
      });
    }
  }

  /**
   * Called from listen and onResume. The URL is cleared before the start call, so each queued URL
   * launches the service once. From API 26 it uses startForegroundService.
   */
  private void startPendingVoice() {
    if (!officeVisible || !voiceTrusted || pendingVoiceUrl == null) return;
    Intent svc = new Intent(OfficeActivity.this, VoiceService.class)
        .putExtra("voice_url", pendingVoiceUrl);
    pendingVoiceUrl = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
    else startService(svc);
  }

  @Override protected void onResume() {
    super.onResume();
    officeVisible = true;
    startPendingVoice();
  }

  @Override protected void onPause() {
    // Clearing the flag first means listen calls that arrive while paused queue their URL until
    // onResume.
    officeVisible = false;
    super.onPause();
  }
  /**
   * Reads the whole asset in 4096-byte chunks and decodes it as UTF-8; a missing asset throws, so
   * onCreate cannot continue without its shell and scripts.
   */
  private String readAsset(String name) {
    try (InputStream is = getAssets().open(name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int read; (read = is.read(buffer)) != -1; ) out.write(buffer, 0, read);
      return out.toString("UTF-8");
    } catch (IOException missing) {
      throw new IllegalStateException("Falta la pantalla de ingreso de Oficina", missing);
    }
  }
  static boolean isOffice(Uri u) {
    return u != null && "https".equals(u.getScheme()) && Uri.parse(HOME).getHost().equals(u.getHost())
        && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
  }
  @SuppressLint("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle saved) {
    // The bridges are registered before the first load so they exist on the first office page;
    // each one acts only while its trust flag is set.
    super.onCreate(saved); web = new WebView(this);
    web.addJavascriptInterface(new VoiceLauncher(), "CobroNativeVoiceLauncher");
    officeFiles = new OfficeFiles(this);
    web.addJavascriptInterface(officeFiles, "CobroOfficeFiles");
    routePush = new RoutePushBridge(this, web);
    web.addJavascriptInterface(routePush, "CobroNativePush");
    WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // The assets are read once; every shell navigation reuses the same strings.
    final String start = readAsset("office-start.js");
    final String shell = readAsset("offline/office.html");
    final String routeNotifications = readAsset("route-notifications-android.js");
    // The launching intent's notice is queued before the first load and is dispatched once the
    // route script has run.
    readRouteIntent(getIntent());
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
        // Each navigation lowers all flags until onPageFinished confirms an office page again.
        voiceTrusted = false;
        routePush.setTrusted(false);
        officeFiles.setTrusted(false);
        routeUiReady = false;
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        if (isOffice(u)) {
          // Office entry pages are served from the bundled shell instead of the network.
          String path = u.getPath();
          // Only main-frame GETs to "/" or "/oficina/<slug>/" get the shell; "/oficina/norte/" is
          // intercepted, while "/oficina/norte" without the slash loads from the network.
          if (r.isForMainFrame() && "GET".equals(r.getMethod()) && ("/".equals(path)
              || path != null && path.matches("/oficina/[a-z0-9_-]+/"))) {
            // Uses the requested entry URL as base and history URL so the shell keeps its office
            // slug and the office origin, and getUrl passes isOffice.
            v.loadDataWithBaseURL(u.toString(), shell, "text/html", "UTF-8", u.toString());
            return true;
          }
          return false;
        }
        // Non-office URLs never load in the WebView; only user-initiated main-frame https links go
        // to an external app, and a missing handler is ignored.
        if (r.isForMainFrame() && r.hasGesture() && "https".equals(u.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
          catch (ActivityNotFoundException ignored) {}
        }
        return true;
      }
      @Override public void onPageFinished(WebView v, String url) {
        // The URL must still be the current one, so a late finish for a replaced page does not
        // raise the flags.
        Uri u = Uri.parse(url); if (!isOffice(u) || !url.equals(v.getUrl())) return;
        voiceTrusted = true;
        routePush.setTrusted(true);
        officeFiles.setTrusted(true); v.evaluateJavascript(start, null);
        // The ready flag is set only in the callback, after the route script has run, so a notice
        // is never dispatched before its listener exists.
        v.evaluateJavascript(routeNotifications, ignored -> {
          routeUiReady = true;
          dispatchRouteIntent();
        });
        // Detects a page that shows the login form but has no usable login function.
        v.evaluateJavascript("!!document.getElementById('loginOficina') && typeof window.login !== 'function'",
          value -> {
            // The value arrives as the JSON text of a boolean. The dialog also requires a live
            // activity and an unchanged page.
            if (!"true".equals(value) || isFinishing() || isDestroyed()
                || !url.equals(web.getUrl())) return;
            new AlertDialog.Builder(OfficeActivity.this)
              .setMessage("El componente web de Android no pudo abrir los recibos. "
                + "Puede usar la oficina en su navegador.")
              .setPositiveButton("Abrir oficina", (closing, button) -> {
                // Opens the same page externally; when no app can handle it, the WebView reloads
                // instead.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException ignored) { web.reload(); }
              })
              .setNegativeButton("Cerrar", (closing, button) -> finish())
              .show();
          });
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Only main-frame failures of the office page offer a retry.
        if (!r.isForMainFrame() || !isOffice(r.getUrl()) || isFinishing()) return;
        // Repeated errors while the dialog is showing do not stack further dialogs.
        if (connectionDialog != null && connectionDialog.isShowing()) return;
        // Captures the failed URL so the retry reloads that page and not whatever is current
        // later.
        String showing = r.getUrl().toString();
        connectionDialog = new AlertDialog.Builder(OfficeActivity.this)
          .setMessage("No se pudo abrir la oficina. Revise la conexión a internet.")
          .setPositiveButton("Volver a abrir", (closing, button) -> web.loadUrl(showing))
          .setNegativeButton("Cerrar", (closing, button) -> finish())
          .show();
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsAlert(WebView v, String url, String message,
          JsResult result) {
        // Only the exact "Failed to fetch" alert from an office page is replaced. The dialog
        // resolves the JsResult on confirm or cancel, and returning true marks the alert as
        // handled.
        if (isOffice(Uri.parse(url)) && "Failed to fetch".equals(message)) {
          new AlertDialog.Builder(OfficeActivity.this)
            .setMessage("Se perdió la conexión con la oficina. Al volver, revise el cuadre "
              + "para comprobar si su último movimiento quedó registrado.")
            .setPositiveButton("Entendido", (closing, button) -> result.confirm())
            .setOnCancelListener(closing -> result.cancel())
            .show();
          return true;
        }
        return super.onJsAlert(v, url, message, result);
      }

      @Override public void onGeolocationPermissionsShowPrompt(String path, GeolocationPermissions.Callback cb) {
        // Denies other origins and any second request while one is pending, so the stored callback
        // is never overwritten.
        if (!isOffice(Uri.parse(path)) || locationRequest != null) {
          cb.invoke(path, false, false); return;
        }
        // Coarse permission alone is enough; retain=false makes WebView ask again on later
        // requests.
        if (hasLocation()) cb.invoke(path, true, false);
        else {
          locationOrigin = path; locationRequest = cb;
          requestPermissions(new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);
        }
      }
      // When the WebView withdraws the prompt, the pending callback is answered with a denial.
      @Override public void onGeolocationPermissionsHidePrompt() { finishLocation(false); }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
          FileChooserParams p) {
        // The earlier callback is answered with null before it is replaced, so none is left
        // unanswered.
        if (fileRequest != null) fileRequest.onReceiveValue(null); fileRequest = cb;
        try { startActivityForResult(p.createIntent(), PICK_FILE);
        } catch (ActivityNotFoundException missing) {
          cb.onReceiveValue(null); fileRequest = null;
        }
        return true;
      }
    });
    setContentView(web);
    // On API 35 and above, the WebView is padded by the system-bar, cutout and keyboard insets so
    // page content stays clear of them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      web.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
      });
    }
    // Uses HOME as base and history URL so getUrl returns HOME, which passes isOffice and lets
    // onPageFinished raise the flags.
    web.loadDataWithBaseURL(HOME, shell, "text/html", "UTF-8", HOME);
  }
  private boolean hasLocation() {
    return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * Answers the pending callback once, then clears it; with nothing pending it only clears the
   * fields.
   */
  private void finishLocation(boolean allow) {
    if (locationRequest != null) locationRequest.invoke(locationOrigin, allow, false);
    locationRequest = null; locationOrigin = null;
  }
  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] result) {
    super.onRequestPermissionsResult(code, perms, result);
    // Location is granted only if permission was given and the current page is still an office
    // page.
    if (code == LOCATION) finishLocation(hasLocation()
      && isOffice(Uri.parse(String.valueOf(web.getUrl()))));
    // Request code 3 is the notification permission asked by the route push bridge.
    if (code == RoutePushBridge.PERMISSION) routePush.permissionResult();
  }
  /**
   * Collects the six "route_" extras, where missing ones become null values. An accepted notice
   * replaces any earlier queued one.
   */
  private void readRouteIntent(Intent i) {
    if (i == null) return;
    Map<String, String> data = new HashMap<>();
    for (String k : new String[]{"type", "id", "route", "company", "user", "binding"})
      data.put(k, i.getStringExtra("route_" + k));
    if (!RoutePush.accepts(this, data)) return;
    pendingRouteNotice = new JSONObject(data).toString();
  }

  private void dispatchRouteIntent() {
    // Each notice is dispatched once, and only after the route script has run on an office page;
    // the field is then cleared.
    if (pendingRouteNotice == null || !routeUiReady
        || !isOffice(Uri.parse(String.valueOf(web.getUrl())))) return;
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('cobro-route-open',"
      + "{detail:" + pendingRouteNotice + "}))", null);
    pendingRouteNotice = null;
  }

  @Override protected void onNewIntent(Intent i) {
    // setIntent keeps getIntent current. If the page is not ready, the notice waits for the next
    // onPageFinished.
    super.onNewIntent(i); setIntent(i); readRouteIntent(i); dispatchRouteIntent();
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Every result is offered to officeFiles before the file-chooser check.
    if (officeFiles != null) officeFiles.onActivityResult(code, result, data);
    if (code == PICK_FILE && fileRequest != null) {
      // parseResult yields null when the chooser was not completed with RESULT_OK, which answers
      // the callback as cancelled.
      fileRequest.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      fileRequest = null;
    }
  }
  /**
   * Back steps through WebView history before leaving the activity.
   */
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  @Override protected void onDestroy() {
    // Lowers the flags and answers every pending callback before the WebView is detached from its
    // parent and destroyed.
    voiceTrusted = false;
    if (routePush != null) routePush.setTrusted(false);
    if (officeFiles != null) officeFiles.close();
    finishLocation(false);
    if (fileRequest != null) fileRequest.onReceiveValue(null);
    if (connectionDialog != null) connectionDialog.dismiss();
    ((ViewGroup) web.getParent()).removeView(web); web.destroy(); super.onDestroy();
  }
}
