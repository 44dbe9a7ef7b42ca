package com.ixvemex.oficina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the host's part that Robolectric leaves out: the WebView engine's and the user's. */
final class Host {
  private Host() {}

  /** Keeps every evaluateJavascript call, so a test can answer each callback as the engine does. */
  @Implements(WebView.class)
  public static class Web extends ShadowWebView {
    /** The last WebView that was given HTML to load, such as a print view. */
    static WebView loaded;
    @RealObject WebView real;
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(script);
      callbacks.add(callback);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
      super.loadDataWithBaseURL(base, data, mime, encoding, history);
      loaded = real;
    }

    /** Answers every pending script that contains part with value. */
    void answer(String part, String value) {
      for (int i = 0; i < scripts.size(); i++) {
        if (scripts.get(i).contains(part) && callbacks.get(i) != null) callbacks.get(i).onReceiveValue(value);
      }
      ShadowLooper.idleMainLooper();
    }

    boolean ran(String part) {
      for (String script : scripts) if (script.contains(part)) return true;
      return false;
    }
  }

  /** The engine's answer to a picker's result: the one Uri it gave. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class Chooser {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
      return result == Activity.RESULT_OK && data != null && data.getData() != null
          ? new Uri[] {data.getData()} : null;
    }
  }

  static Web web(WebView view) {
    return Shadow.extract(view);
  }

  static WebView view(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The launcher's start of the office, with its page finished as the engine reports it. */
  static OfficeActivity office(Intent intent) {
    OfficeActivity activity = Robolectric.buildActivity(OfficeActivity.class, intent).setup().get();
    WebView view = view(activity);
    shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
    return activity;
  }

  static Intent launcher() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    return intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, 0).getComponentInfo().getComponentName());
  }

  /** Calls a bridge method as the engine does, by reflection, and lets the UI thread run. */
  static Object call(Object bridge, String name, Object... args) throws Exception {
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        Object result = method.invoke(bridge, args);
        ShadowLooper.idleMainLooper();
        return result;
      }
    }
    throw new NoSuchMethodException(name);
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
