/*
 * Bridges a web page to Android file export and printing: JavaScript calls exportFile,
 * exportRoutePdf, printRoute or printDocument on a WebView background thread, and each is refused
 * unless the trusted flag is set. Exports are decoded, checked for a PDF or PNG signature and
 * written into a fresh folder under the app cache. The UI thread then saves them through the
 * system document picker or shares them with a send intent. Printing renders the HTML in an
 * offscreen WebView and submits it as an A4 job. printView, printJob and pendingSave hold the
 * single print and the single save in flight, and close tears both down.
 */
package com.ixvemex.oficina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public final class OfficeFiles {
  private static final int SAVE_DOCUMENT = 20;
  /**
   * Decoded-size cap of 12 MiB (12,582,912 bytes); export also caps the Base64 text at MAX_BYTES /
   * 3 * 4 = 16,777,216 characters, the longest encoding that decodes to at most that many bytes.
   */
  private static final int MAX_BYTES = 12 * 1024 * 1024;
  private final Activity activity;
  /**
   * Volatile because the JavaScript bridge methods read it off the UI thread while setTrusted and
   * close write it elsewhere.
   */
  private volatile boolean trusted;
  private WebView printView;
  private PrintJob printJob;
  /**
   * Cache file waiting for the document picker result; while it is non-null any further save is
   * discarded until onActivityResult takes it.
   */
  private File pendingSave;

  OfficeFiles(Activity activity) {
    this.activity = activity;
  }

  void setTrusted(boolean trusted) {
    this.trusted = trusted;
  }

  /**
   * Rechecked after each hop to the UI thread, since the flag or the activity state can change
   * between the bridge call and the callback.
   */
  private boolean ready() {
    return trusted
        && !activity.isFinishing()
        && !activity.isDestroyed();
  }

  private void notice(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  @JavascriptInterface
  public boolean exportFile(String filename, String mimeType, String base64) {
    // An empty action lets finishExport choose by type: a PDF gets the save-or-share dialog and a
    // PNG goes straight to the share sheet.
    return export(filename, mimeType, base64, "");
  }

  @JavascriptInterface
  public boolean exportRoutePdf(String filename, String base64, String action) {
    // Any other action is rejected here, so this entry point never reaches the dialog path.
    if (!"guardar".equals(action) && !"whatsapp".equals(action)) return false;
    return export(filename, "application/pdf", base64, action);
  }

  private boolean export(String filename, String mimeType, String base64, String action) {
    if (!trusted || filename == null || base64 == null || base64.length() > MAX_BYTES / 3 * 4) return false;
    boolean pdf = "application/pdf".equals(mimeType);
    boolean png = "image/png".equals(mimeType);
    if (!pdf && !png) return false;
    String extension = pdf ? ".pdf" : ".png";
    // Example: "Ruta 5.pdf" becomes "Ruta_5_pdf", is cut to at most 80 characters, loses the
    // trailing "_pdf" and ends as "Ruta_5.pdf", so a name carrying its own extension does not get
    // it twice.
    String safeBase = filename.replaceAll("[^A-Za-z0-9_-]", "_");
    safeBase = safeBase.substring(0, Math.min(80, safeBase.length()));
    if (safeBase.endsWith(pdf ? "_pdf" : "_png")) safeBase = safeBase.substring(0, safeBase.length() - 4);
    String safeName = safeBase + extension;
    byte[] bytes;
    try {
      // Malformed Base64 throws IllegalArgumentException and becomes a false return; the length
      // floor of 8 below keeps indexes 0 to 3 in range for the signature test.
      bytes = Base64.decode(base64, Base64.NO_WRAP);
    } catch (IllegalArgumentException error) {
      return false;
    }
    // Accept only data that starts with a PDF or PNG signature.
    if (bytes.length < 8
        || bytes.length > MAX_BYTES
        || (pdf ? bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F'
            : bytes[0] != (byte) 137 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G')) return false;
    File file;
    try {
      // Each export gets its own UUID folder under cache/office-exports, so remove can delete the
      // file and then its emptied folder, and two exports with the same name never collide.
      File root = new File(activity.getCacheDir(), "office-exports");
      root.mkdirs();
      File[] stale = root.listFiles();
      // The cutoff is now minus 86,400,000 ms; this sweep runs on each export and is the only
      // cleanup for files that were shared, since a successful share does not delete its file.
      long staleLimit = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
      if (stale != null) {
        // Drop export folders older than a day.
        for (File oldDirectory : stale) {
          if (oldDirectory.lastModified() >= staleLimit) continue;
          // One level is cleared, matching the layout export creates; File.delete on a folder that
          // still has entries returns false and leaves it.
          File[] oldFiles = oldDirectory.listFiles();
          if (oldFiles != null) {
            for (File oldFile : oldFiles) oldFile.delete();
          }
          oldDirectory.delete();
        }
      }
      File directory = new File(root, UUID.randomUUID().toString());
      // A failed mkdir is turned into IOException so it shares the false return with the other
      // setup errors.
      if (!directory.mkdir()) throw new IOException();
      file = new File(directory, safeName);
    } catch (IOException error) {
      return false;
    }
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(bytes);
    } catch (IOException error) {
      // A partial write is deleted along with its folder.
      remove(file);
      return false;
    }
    // Decoding and writing stay on the bridge thread; true means the file was written, not that it
    // was saved or shared.
    activity.runOnUiThread(() -> finishExport(file, action, mimeType, pdf));
    return true;
  }

  void finishExport(File file, String action, String mimeType, boolean pdf) {
    // The activity may have finished between the write and this callback; the file is dropped in
    // that case.
    if (!ready()) {
      remove(file);
      return;
    }
    if ("guardar".equals(action)) {
      save(file, mimeType);
    } else if ("whatsapp".equals(action)) {
      share(file, mimeType, true);
    } else if (pdf) {
      // Option 0 saves and any other option shares; cancelling deletes the file, while picking an
      // item leaves cleanup to save or share.
      new AlertDialog.Builder(activity)
          .setTitle("PDF listo")
          .setItems(
              new String[] {"Guardar PDF", "Compartir PDF"},
              (dialog, option) -> {
                if (option == 0) save(file, mimeType); else share(file, mimeType);
              })
          .setOnCancelListener(dialog -> remove(file))
          .show();
    } else {
      share(file, mimeType);
    }
  }

  private void share(File file, String mimeType) {
    share(file, mimeType, false);
  }

  private void share(File file, String mimeType, boolean forceWhatsApp) {
    try {
      // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
      // paths, and the catch below turns that into cleanup and a notice.
      Uri uri =
          FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".exports", file);
      Intent intent =
          new Intent(Intent.ACTION_SEND)
              .setType(mimeType)
              .putExtra(Intent.EXTRA_STREAM, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The ClipData carries the URI as well as EXTRA_STREAM so the read-grant flag applies to it
      // when the intent starts.
      intent.setClipData(ClipData.newRawUri(file.getName(), uri));
      if (forceWhatsApp) {
        // Each listed package is tried in turn with a copy of the intent; the first installed one
        // wins, and if none is, the chooser below opens instead.
        for (String packageName : new String[] {"com.whatsapp", "com.whatsapp.w4b"}) {
          try {
            activity.startActivity(new Intent(intent).setPackage(packageName));
            return;
          } catch (ActivityNotFoundException ignored) {
            // Try the next compatible WhatsApp variant.
          }
        }
      }
      activity.startActivity(Intent.createChooser(intent, "Compartir archivo"));
    } catch (RuntimeException error) {
      remove(file);
      notice("No se pudo abrir el menú para compartir.");
    }
  }

  private void save(File file, String mimeType) {
    // Only one picker can be pending; a second save while one is open discards the new file.
    if (pendingSave != null) {
      remove(file);
      return;
    }
    pendingSave = file;
    try {
      // The picker result comes back through onActivityResult with request code SAVE_DOCUMENT.
      activity.startActivityForResult(
          new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(mimeType)
              .putExtra(Intent.EXTRA_TITLE, file.getName()),
          SAVE_DOCUMENT);
    } catch (RuntimeException error) {
      pendingSave = null;
      remove(file);
      notice("No se pudo abrir el selector de archivos.");
    }
  }

  void onActivityResult(int request, int result, Intent data) {
    // Other request codes, or results with no pending save, are ignored; pendingSave is cleared
    // before the work below so a failure cannot leave it set.
    if (request != SAVE_DOCUMENT || pendingSave == null) return;
    File source = pendingSave;
    pendingSave = null;
    // A cancel, or a result without a URI, deletes the cached file.
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
      remove(source);
      return;
    }
    Uri destination = data.getData();
    // The copy runs on its own thread in 8192-byte chunks, notices go back to the UI thread, and
    // the finally block deletes the cache file whether the copy worked or not.
    new Thread(
            () -> {
              try (FileInputStream input = new FileInputStream(source);
                  OutputStream output = activity.getContentResolver().openOutputStream(destination)) {
                // openOutputStream may return null, which is treated as a failed save.
                if (output == null) throw new IOException();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                activity.runOnUiThread(() -> notice("PDF guardado."));
              } catch (IOException | RuntimeException error) {
                activity.runOnUiThread(() -> notice("No se pudo guardar el PDF."));
              } finally {
                remove(source);
              }
            },
            "office-pdf-save")
        .start();
  }

  @JavascriptInterface
  public void printRoute(String routeId, String html) {
    // Route ids are 1 to 9 digits with no leading zero; 42 gives the title "Recibos ruta 42".
    if (routeId == null || !routeId.matches("[1-9][0-9]{0,8}")) return;
    printDocument("Recibos ruta " + routeId, html);
  }

  @JavascriptInterface
  public void printDocument(String title, String html) {
    // Title must be 1 to 120 characters and not blank, and the HTML at most 4,194,304 characters.
    if (!trusted
        || title == null
        || title.trim().isEmpty()
        || title.length() > 120
        || html == null
        || html.length() > 4_194_304) return;
    activity.runOnUiThread(
        () -> {
          if (!ready()) return;
          // A print is busy while its view exists and either no job has started yet or the job is
          // not completed, failed or cancelled; a finished job's view is replaced.
          if (printView != null
              && (printJob == null
                  || (!printJob.isCompleted()
                      && !printJob.isFailed()
                      && !printJob.isCancelled()))) {
            notice("Ya hay una impresión en curso.");
            return;
          }
          clearPrintView();
          WebView web = new WebView(activity);
          printView = web;
          // The offscreen page may not read files or content URIs or load from the network, so it
          // renders only the HTML it is given.
          web.getSettings().setAllowFileAccess(false);
          web.getSettings().setAllowContentAccess(false);
          web.getSettings().setBlockNetworkLoads(true);
          web.setWebViewClient(
              new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                  // Returning true cancels every navigation, keeping the view on the loaded HTML.
                  return true;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                  // Only main-frame errors fail the print; subresource errors are ignored.
                  if (request.isForMainFrame()) printFailed(view);
                }

                @Override
                public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse error) {
                  if (request.isForMainFrame()) printFailed(view);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                  // Callbacks from a replaced view and repeat finishes after a job started are
                  // ignored, so one load yields at most one print job.
                  if (printView != view || printJob != null) return;
                  if (!ready()) {
                    clearPrintView();
                    return;
                  }
                  try {
                    // A runtime error from the print service is reported like a load failure.
                    PrintManager manager = activity.getSystemService(PrintManager.class);
                    printJob =
                        manager.print(
                            title,
                            view.createPrintDocumentAdapter(title),
                            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                  } catch (RuntimeException error) {
                    printFailed(view);
                  }
                }
              });
          web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
          // Watchdog: if after 20 seconds this view is still current and no job has started, the
          // print is abandoned.
          new Handler(Looper.getMainLooper())
              .postDelayed(
                  () -> {
                    if (printView == web && printJob == null) printFailed(web);
                  },
                  20_000);
        });
  }

  private void printFailed(WebView view) {
    // Calls for a view that was already replaced are ignored, so a late error cannot tear down the
    // current print.
    if (printView != view) return;
    clearPrintView();
    notice("No se pudo abrir la impresión. Revise la conexión y su sesión.");
  }

  private void clearPrintView() {
    // Fields are cleared before destroy so callbacks from the old view no longer match printView.
    WebView old = printView;
    printView = null;
    printJob = null;
    if (old != null) old.destroy();
  }

  /**
   * Deletes the file, then its UUID folder, which holds nothing else once the file is gone.
   */
  private static void remove(File file) {
    file.delete();
    file.getParentFile().delete();
  }

  /**
   * Clears the flag first so later bridge calls and queued UI callbacks stop, then drops the print
   * view and any file still waiting for the picker.
   */
  void close() {
    trusted = false;
    clearPrintView();
    if (pendingSave != null) remove(pendingSave);
  }

  /**
   * An empty FileProvider subclass; all of its behavior comes from FileProvider.
   */
  public static final class ExportProvider extends FileProvider {}
}
