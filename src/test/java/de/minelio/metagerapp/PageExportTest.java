/*
 * Opens tab 1 under the WebView profile work and exercises NativePageExport's share, PDF save and
 * print calls against it. Host calls script what Robolectric lacks: the share targets and chosen
 * action, a print adapter that writes fixed PDF text, page starts and passing time. A PDF save
 * answers with a result map whose outcome is saved, failed or unsupported.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tabs.TabHook;


/** Sharing, PDF export and printing of a tab handed to the tab hook. */
@RunWith(RobolectricTestRunner.class)
public class PageExportTest {
  /**
   * The text the tab's print adapter writes once Host.printable is called, compared byte for byte
   * with the saved file.
   */
  private static final String PDF = "%PDF-1.4 weather";

  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    js.call("Host.openTab(\"1\", \"https://weather.example/today\", \"work\")");
  }

  private Map<String, Object> saveAsPdf(String title) throws Exception {
    // The first argument is the tab id, the second the title the file name is made from.
    return ((ReadableMap) js.call("NativePageExport.saveAsPdf(\"1\", \"" + title + "\")")).toHashMap();
  }

  @Test
  public void shareTextOpensAChooserThatLeavesOutTheAppsOwnTargets() throws Exception {
    // Two share targets, one of them the app's own activity.
    js.call("Host.shareTargets([\"de.minelio.metagerapp/.MainActivity\", \"com.example.notes/.Share\"])");
    assertEquals(true, js.call("NativePageExport.shareText(\"https://weather.example/today\")"));
    Map<?, ?> chooser = (Map<?, ?>) js.call("Host.chooser()");
    assertEquals(Intent.ACTION_CHOOSER, chooser.get("action"));
    assertEquals("https://weather.example/today", chooser.get("text"));
    // The chooser carries the text and leaves out only the app's own target.
    assertEquals(Collections.singletonList("de.minelio.metagerapp/.MainActivity"), chooser.get("leftOut"));
    // Without an activity there is nothing to share from.
    js.activity.pause().stop().destroy();
    assertEquals(false, js.call("NativePageExport.shareText(\"x\")"));
    assertEquals(false, js.call("NativePageExport.shareWithActions(\"x\", \"\", 1, {})"));
  }

  @Test
  public void choosingAShareActionReportsTheShareAndTheAction() throws Exception {
    // The arguments are text, title, a share id echoed in the action event, and labels keyed by
    // action.
    js.call("NativePageExport.shareWithActions(\"https://weather.example/\", \"Weather\", 7, {\"print\": \"Print\"})");
    Map<?, ?> chooser = (Map<?, ?>) js.call("Host.chooser()");
    assertEquals("Weather", chooser.get("title"));
    // An action without a label shows its key.
    assertEquals(Arrays.asList("savePdf", "Print", "qrCode"), chooser.get("actions"));
    js.call("Host.shareAction(\"qrCode\")");
    // Picking an action emits one event holding the share id and the action's key.
    assertEquals(Collections.singletonList("MineLioShareAction {\"shareId\":7,\"action\":\"qrCode\"}"), js.events);
    // The three action icons are the app's drawables, at their fixed ids.
    for (int id = 2131165283; id <= 2131165285; id++) {
      assertNotNull(js.activity.get().getDrawable(id));
    }
    assertEquals("share_qr_code", js.activity.get().getResources().getResourceEntryName(2131165285));
  }

  @Test
  public void saveAsPdfSavesTheEnginesDocumentUnderTheTitleElseTheHostElsePage() throws Exception {
    // Robolectric's WebView gives no print adapter.
    assertEquals("unsupported", saveAsPdf("Weather").get("outcome"));
    // From here the tab's engine writes the PDF text when printed.
    js.call("Host.printable(\"1\", \"" + PDF + "\")");
    Map<String, Object> saved = saveAsPdf("Weather: today/tomorrow");
    assertEquals("saved", saved.get("outcome"));
    // Colon and slash each become an underscore: "Weather: today/tomorrow" gives "Weather_
    // today_tomorrow.pdf".
    assertEquals("Weather_ today_tomorrow.pdf", saved.get("fileName"));
    assertEquals("application/pdf", saved.get("mimeType"));
    // The tab's WebView profile names the save's group.
    assertEquals("work", saved.get("groupId"));
    try (InputStream in = js.activity.get().getContentResolver().openInputStream(Uri.parse((String) saved.get("contentUri")))) {
      assertArrayEquals(PDF.getBytes(StandardCharsets.UTF_8), in.readAllBytes());
    }
    // A blank title falls back to the page's host.
    assertEquals("weather.example.pdf", saveAsPdf(" ").get("fileName"));
    js.call("Host.pageStart(\"1\", \"about:blank\")");
    // about:blank has no host, so the name falls back to page.
    assertEquals("page.pdf", saveAsPdf("").get("fileName"));
    // Tab 9 was never opened, so the save fails.
    assertEquals("failed", ((ReadableMap) js.call("NativePageExport.saveAsPdf(\"9\", \"Weather\")")).getString("outcome"));
  }

  @Test
  public void aSaveStillPendingWhenTheAppReloadsSettlesAsFailedWithoutACacheFile() throws Exception {
    // A tab whose engine is still rendering the page when the JavaScript reloads.
    WebView rendering = new WebView(js.activity.get()) {
      @Override
      public PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        return new PrintDocumentAdapter() {
          @Override
          public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
              LayoutResultCallback callback, Bundle extras) {
          }

          @Override
          public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
              WriteResultCallback callback) {
          }
        };
      }
    };
    ((ViewGroup) js.activity.get().findViewById(android.R.id.content)).addView(rendering);
    // Registers the WebView as tab 2 without opening it through the host.
    TabHook.attach(rendering, "2");
    JsSide.Answer saved = js.begin("NativePageExport.saveAsPdf(\"2\", \"Radar\")");
    // Runs pending work so the save is under way before the reload.
    js.idle();
    js.host.reload("test");
    // Sixty seconds of host time pass; the pending save then settles as failed and leaves no file
    // in the page-export cache folder.
    js.call("Host.elapse(60000)");
    assertEquals("failed", ((ReadableMap) saved.await()).getString("outcome"));
    assertEquals(0, new File(js.context().getCacheDir(), "page-export").list().length);
  }

  @Test
  public void printHandsTheTabsPageToThePrintManager() throws Exception {
    js.call("Host.printable(\"1\", \"" + PDF + "\")");
    // A known printable tab is handed over and print returns true.
    assertEquals(true, js.call("NativePageExport.print(\"1\", \"\")"));
    // Robolectric's print manager has no print service behind it: it logs the job away.
    assertTrue(ShadowLog.getLogsForTag("PrintManager").get(0).msg.contains("print not available"));
    // An unknown tab is not printed.
    assertEquals(false, js.call("NativePageExport.print(\"9\", \"Weather\")"));
  }
}
