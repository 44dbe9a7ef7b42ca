/*
 * Robolectric tests that drive OfficeActivity the way the WebView engine and the user would. Each
 * test starts the activity through Host.office, which also reports the page as finished. The tests
 * then call the WebView's clients and JavaScript bridges directly and check the loads, started
 * intents, dialogs and callbacks that follow. Host.Web records every evaluateJavascript script, so
 * `ran` can confirm what the activity injected into the page. Host.Chooser supplies the engine's
 * parseResult for the file chooser test.
 */
package com.ixvemex.oficina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both shadows are registered for every test here, but only the file chooser test needs
 * Host.Chooser: its parseResult turns the picker's result Intent into the Uri array handed to the
 * page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Web.class, Host.Chooser.class})
public class OfficeActivityTest {
  @Test
  public void launcherOpensTheLoginScreenAndTrustsTheFinishedOfficePage() throws Exception {
    OfficeActivity activity = Host.office(Host.launcher());
    WebView view = Host.view(activity);
    // The shell is loaded as data with the office root as its base URL, so the page runs under the
    // office origin even though its HTML comes from the app.
    ShadowWebView.LoadDataWithBaseURL shell = shadowOf(view).getLastLoadDataWithBaseURL();
    assertEquals("https://oficina.example/", shell.baseUrl);
    assertTrue(shell.data.contains("id=\"loginOficina\""));
    // `ran` matches by substring against every script recorded so far, so these two checks only
    // prove the login and route-open code was injected at some point.
    assertTrue(Host.web(view).ran("window.login = function"));
    assertTrue(Host.web(view).ran("cobro-route-open"));
    // state is called by reflection, as the engine calls bridge methods, and returns a JSON
    // string; an answer other than an empty object shows the push bridge responds once the page
    // has finished.
    assertNotEquals("{}", Host.call(shadowOf(view).getJavascriptInterface("CobroNativePush"), "state"));
  }

  @Test
  public void entryPagesGetTheShellOfficePagesTheNetworkAndOtherLinksOpenOutside() {
    OfficeActivity activity = Host.office(Host.launcher());
    WebView view = Host.view(activity);
    WebViewClient client = shadowOf(view).getWebViewClient();
    // An entry page (the office path ending in a slash) is overridden, and the activity loads the
    // shell itself with that URL as base; getUrl then reports the entry URL rather than a data
    // URL.
    assertTrue(client.shouldOverrideUrlLoading(view, Host.request("https://oficina.example/oficina/centro-1/", true, false)));
    assertEquals("https://oficina.example/oficina/centro-1/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
    assertEquals("https://oficina.example/oficina/centro-1/", view.getUrl());
    // A page below an office path returns false, so the WebView fetches it from the network
    // itself.
    assertFalse(client.shouldOverrideUrlLoading(view, Host.request("https://oficina.example/oficina/centro-1/rutas", true, false)));
    // A main-frame link to another host, with a user gesture, is taken away from the WebView and
    // handed to an ACTION_VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(view, Host.request("https://maps.example/ruta", true, true)));
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://maps.example/ruta", outside.getDataString());
    // Both of these calls return true, yet the check below finds no started intent: a plain-http
    // link, or a link without a gesture, is swallowed rather than opened outside.
    assertTrue(client.shouldOverrideUrlLoading(view, Host.request("http://maps.example/ruta", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(view, Host.request("https://maps.example/ruta", true, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // With history available, back calls goBack exactly once and the activity stays open.
    shadowOf(view).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void connectionTroubleShowsOneReloadDialogTheFetchAlertAndTheBrowserOffer() {
    OfficeActivity activity = Host.office(Host.launcher());
    WebView view = Host.view(activity);
    // Answering the login probe with "true" makes the activity show its browser offer; its
    // positive button opens the office root in an outside viewer.
    Host.web(view).answer("typeof window.login", "true");
    click(AlertDialog.BUTTON_POSITIVE, "Abrir oficina");
    assertEquals("https://oficina.example/", shadowOf(activity).getNextStartedActivity().getDataString());

    WebViewClient client = shadowOf(view).getWebViewClient();
    // An error on a subresource (not main frame) adds no dialog; the one already shown is the
    // browser offer.
    client.onReceivedError(view, Host.request("https://oficina.example/rutas", false, false), null);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    // Two main-frame errors in a row produce a single reload dialog, so the count goes from one to
    // two, not three.
    client.onReceivedError(view, Host.request("https://oficina.example/rutas", true, false), null);
    client.onReceivedError(view, Host.request("https://oficina.example/rutas", true, false), null);
    assertEquals(2, ShadowDialog.getShownDialogs().size());
    click(AlertDialog.BUTTON_POSITIVE, "Volver a abrir");
    // Reloading retries the exact URL that failed, not the shell.
    assertEquals("https://oficina.example/rutas", shadowOf(view).getLastLoadedUrl());

    List<Boolean> answers = new ArrayList<>();
    // The JsResult reports to this receiver, so `answers` records whether the alert was confirmed
    // or cancelled.
    JsResult result = new JsResult(done -> answers.add(done.getResult()));
    WebChromeClient chrome = shadowOf(view).getWebChromeClient();
    // onJsAlert returns true, meaning the activity shows its own dialog instead of the engine's;
    // pressing "Entendido" confirms the result once.
    assertTrue(chrome.onJsAlert(view, "https://oficina.example/", "Failed to fetch", result));
    click(AlertDialog.BUTTON_POSITIVE, "Entendido");
    assertEquals(List.of(true), answers);

  }

  // Checks the button's label before clicking, so a test fails if the latest dialog is not the one
  // it expects; idling afterwards runs anything the click posted to the UI thread.
  private static void click(int button, String label) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(label, dialog.getButton(button).getText().toString());
    dialog.getButton(button).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void locationIsAskedForThenTheOfficeOriginAllowedAndOthersRefused() {
    OfficeActivity activity = Host.office(Host.launcher());
    WebChromeClient chrome = shadowOf(Host.view(activity)).getWebChromeClient();
    List<String> answers = new ArrayList<>();
    GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
    // A prompt from another origin is refused at once, with no permission request.
    chrome.onGeolocationPermissionsShowPrompt("https://maps.example/", callback);
    assertEquals(List.of("https://maps.example/ false"), answers);
    // The office origin instead asks for runtime location permission; the callback is answered
    // only after the result comes back.
    chrome.onGeolocationPermissionsShowPrompt("https://oficina.example/", callback);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
    // A grant result of 0 is PackageManager.PERMISSION_GRANTED for each requested permission.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
    assertEquals("https://oficina.example/ true", answers.get(1));
  }

  @Test
  public void theFileChooserOpensThePickerAndHandsItsFileToThePage() {
    OfficeActivity activity = Host.office(Host.launcher());
    WebView view = Host.view(activity);
    List<Uri[]> files = new ArrayList<>();
    // files::add serves as the engine's ValueCallback, so the chosen Uris land in `files`.
    shadowOf(view).getWebChromeClient().onShowFileChooser(view, files::add, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    });
    // The picker is started for a result, so the chooser callback stays pending until
    // receiveResult below.
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    Uri photo = Uri.parse("content://fotos/1");
    // receiveResult routes to the activity's onActivityResult; Host.Chooser's parseResult turns
    // the returned data into a one-element Uri array for the page.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, files.get(0));
  }
}
