package com.ixvemex.oficina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Web.class, Host.Chooser.class})
public class OfficeActivityTest {
  @Test
  public void launcherOpensTheLoginScreenAndTrustsTheFinishedOfficePage() throws Exception {
    OfficeActivity activity = Host.office(Host.launcher());
    WebView view = Host.view(activity);
    ShadowWebView.LoadDataWithBaseURL shell = shadowOf(view).getLastLoadDataWithBaseURL();
    assertEquals("https://oficina.example/", shell.baseUrl);
    assertTrue(shell.data.contains("id=\"loginOficina\""));
    assertTrue(Host.web(view).ran("window.login = function"));
    assertTrue(Host.web(view).ran("cobro-route-open"));
    assertNotEquals("{}", Host.call(shadowOf(view).getJavascriptInterface("CobroNativePush"), "state"));
  }
}
