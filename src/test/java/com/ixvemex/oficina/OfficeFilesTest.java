/*
 * Tests of the CobroOfficeFiles bridge: exporting receipts, saving or sending route PDFs, and
 * printing. JUnit builds a new test instance for each test, so each field initializer starts a
 * fresh OfficeActivity and fetches its bridge object. The @Before step then clears FileProvider's
 * static root cache before the test exports anything. shared() reads a shared file back through
 * the content resolver, the way a receiving app would. Print WebViews are reached through
 * Host.Web.loaded.
 */
package com.ixvemex.oficina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Web.class)
public class OfficeFilesTest {
  /**
   * Image bytes for the PNG export; at the end of the first test the same bytes are sent as a PDF
   * body and refused.
   */
  private static final byte[] PNG = {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2};
  /**
   * The PDF body; after sharing and saving, the test compares the output with it byte for byte.
   */
  private static final byte[] PDF = "%PDF-1.4\n%recibo\n".getBytes();

  private final OfficeActivity activity = Host.office(Host.launcher());
  private final Object files = shadowOf(Host.view(activity)).getJavascriptInterface("CobroOfficeFiles");

  /** Each test's app has its own cache folder, as in a new process; FileProvider keeps roots statically. */
  @Before
  public void newProcess() throws Exception {
    // sCache is FileProvider's private static map of roots per authority; left alone, it would
    // keep paths from an earlier test's app.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  /**
   * NO_WRAP yields a single line with no line breaks, as the bridge's base64 arguments are passed
   * here.
   */
  private static String base64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /** The chooser's file, as the app's FileProvider serves it to the receiving app. */
  private byte[] shared() throws Exception {
    // Consumes the next started activity, so call it once per share, in the order the exports
    // happened.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The shared Uri sits in the EXTRA_STREAM of the Intent that the chooser wraps in
    // EXTRA_INTENT.
    Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.ixvemex.oficina.exports", uri.getAuthority());
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      return input.readAllBytes();
    }
  }

  @Test
  public void receiptsGoToTheShareChooserOrThePdfDialog() throws Exception {
    // An image export returns true and goes straight to the share chooser, with no dialog.
    assertEquals(true, Host.call(files, "exportFile", "recibo.png", "image/png", base64(PNG)));
    assertArrayEquals(PNG, shared());

    // A PDF export shows a "PDF listo" dialog first, and sharing is item 1 of its list.
    assertEquals(true, Host.call(files, "exportFile", "recibo.pdf", "application/pdf", base64(PDF)));
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("PDF listo", dialog.getTitle().toString());
    assertEquals("Compartir PDF", dialog.getItems()[1].toString());
    dialog.clickOnItem(1);
    assertArrayEquals(PDF, shared());

    // Each call returns false: content that does not match the PDF type, text that is not base64,
    // and a type the bridge does not export.
    assertEquals(false, Host.call(files, "exportFile", "recibo.pdf", "application/pdf", base64(PNG)));
    assertEquals(false, Host.call(files, "exportFile", "recibo.png", "image/png", "no es base64"));
    assertEquals(false, Host.call(files, "exportFile", "recibo.txt", "text/plain", base64(PDF)));
  }

  @Test
  public void routePdfsAreSavedWhereTheUserChoosesOrSentToWhatsApp() throws Exception {
    // The "guardar" target opens a create-document picker; the title's space becomes an
    // underscore, so "ruta 12.pdf" is offered as "ruta_12.pdf".
    assertEquals(true, Host.call(files, "exportRoutePdf", "ruta 12.pdf", base64(PDF), "guardar"));
    ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("ruta_12.pdf", create.intent.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = File.createTempFile("ruta", ".pdf");
    // The chosen location is a temporary file Uri; the PDF is written there after the picker's
    // result arrives.
    shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    // Polls for up to 100 rounds of 50 ms, about five seconds, idling the main looper each time so
    // a toast posted from other work can appear.
    for (int wait = 0; wait < 100 && !"PDF guardado.".equals(ShadowToast.getTextOfLatestToast()); wait++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertEquals("PDF guardado.", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(PDF, Files.readAllBytes(chosen.toPath()));

    // Clears leftover started intents so the next read is the intent for the messaging app.
    shadowOf(activity).clearNextStartedActivities();
    assertEquals(true, Host.call(files, "exportRoutePdf", "ruta.pdf", base64(PDF), "whatsapp"));
    assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
    // An unknown target such as "correo" is refused with false.
    assertEquals(false, Host.call(files, "exportRoutePdf", "ruta.pdf", base64(PDF), "correo"));
  }

  @Test
  public void printingLoadsAPrintViewOneAtATimeAndDropsAStalledOne() throws Exception {
    // printRoute loads the HTML into a separate WebView, which Host.Web.loaded captures because it
    // records the last loadDataWithBaseURL.
    Host.call(files, "printRoute", "12", "<h1>Recibos</h1>");
    WebView print = Host.Web.loaded;
    assertNotSame(Host.view(activity), print);
    assertEquals("<h1>Recibos</h1>", shadowOf(print).getLastLoadDataWithBaseURL().data);
    // Even after the print page finishes, a second request is turned away while the first is still
    // in progress.
    shadowOf(print).getWebViewClient().onPageFinished(print, "about:blank");
    Host.call(files, "printDocument", "Recibo", "<p>otro</p>");
    assertEquals("Ya hay una impresión en curso.", ShadowToast.getTextOfLatestToast());
    // Advancing the looper by 20 seconds lets the stalled print time out, and the error toast
    // replaces the busy one.
    ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
    assertEquals("No se pudo abrir la impresión. Revise la conexión y su sesión.", ShadowToast.getTextOfLatestToast());
    // Once the stalled print is dropped, a new document is accepted and loaded.
    Host.call(files, "printDocument", "Recibo", "<p>otro</p>");
    assertEquals("<p>otro</p>", shadowOf(Host.Web.loaded).getLastLoadDataWithBaseURL().data);
    // The route "012" loads nothing new: the last print view still holds the previous document.
    Host.call(files, "printRoute", "012", "<p>ruta</p>");
    assertEquals("<p>otro</p>", shadowOf(Host.Web.loaded).getLastLoadDataWithBaseURL().data);
  }
}
