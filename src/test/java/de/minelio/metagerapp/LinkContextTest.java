/*
 * Opens tab 1 at a weather page, plays long presses and downloads through Host calls, and checks
 * what NativeLinkContext reports and stores. The app numbers presses from 1, and pressImage
 * mirrors that count so a test knows each press's id. Saved images land in MediaStore under
 * Download; http images and page downloads go to the queue that Host.downloads lists.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jsside.JsSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Long presses in a tab handed to the tab hook, saving the pressed image, and the tab's downloads. */
@RunWith(RobolectricTestRunner.class)
public class LinkContextTest {
  /**
   * Bytes the tests carry in data URLs and blob answers and then compare with what was stored.
   */
  private static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0);

  private JsSide js;

  private int presses;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    js.call("Host.openTab(\"1\", \"https://weather.example/\")");
  }

  /** A long press on an image; its pressId. */
  private int pressImage(String imageUrl) throws Exception {
    // The arguments are the tab id, the link URL, the link text and the image URL; empty link
    // fields make this a press on an image alone.
    js.call("Host.longPress(\"1\", \"\", \"\", " + JSONObject.quote(imageUrl) + ")");
    return ++presses;
  }

  private Map<String, Object> save(int pressId) throws Exception {
    return ((ReadableMap) js.call("NativeLinkContext.downloadPressedImage(" + pressId + ")")).toHashMap();
  }

  private byte[] stored(Object contentUri) throws Exception {
    try (InputStream in = js.activity.get().getContentResolver().openInputStream(Uri.parse((String) contentUri))) {
      return in.readAllBytes();
    }
  }

  @Test
  public void aLongPressIsReportedWithAFreshPressIdAndADataUrlOnlyAsItsHeader() throws Exception {
    js.call("Host.longPress(\"1\", \"https://weather.example/week\", \"Week\", \"\")");
    js.call("Host.longPress(\"1\", \"https://weather.example/radar\", \"Radar\", \"data:image/gif;base64,R0lGOD\")");
    // Ids run 1 and 2 in press order, and the data URL is cut to what precedes its comma.
    assertEquals(Arrays.asList(
        "MineLioLinkLongPress {\"url\":\"https:\\/\\/weather.example\\/week\",\"text\":\"Week\",\"imageUrl\":\"\",\"pressId\":1}",
        "MineLioLinkLongPress {\"url\":\"https:\\/\\/weather.example\\/radar\",\"text\":\"Radar\","
            + "\"imageUrl\":\"data:image\\/gif;base64\",\"pressId\":2}"), js.events);
  }

  @Test
  public void aBase64DataImageIsSavedIntoDownloadsWithTheTypeOfItsBytes() throws Exception {
    // Declared as PNG, the bytes are a GIF.
    Map<String, Object> saved = save(pressImage("data:image/png;base64,"
        + Base64.encodeToString(GIF, Base64.DEFAULT).replace("\n", "%0A")));
    // The save succeeds even though the line breaks that DEFAULT encoding inserts travel as %0A,
    // and the type comes from the bytes, not the header.
    assertEquals("saved", saved.get("outcome"));
    assertEquals("image/gif", saved.get("mimeType"));
    // The name is image-, eight digits, a dash, six digits and the extension of the sniffed type.
    assertTrue(((String) saved.get("fileName")).matches("image-\\d{8}-\\d{6}\\.gif"));
    assertEquals((double) GIF.length, saved.get("totalBytes"));
    // A tab opened without a profile saves into group Default.
    assertEquals("Default", saved.get("groupId"));
    assertArrayEquals(GIF, stored(saved.get("contentUri")));
    Map<?, ?> entry = (Map<?, ?>) ((List<?>) js.call("Host.media()")).get(0);
    assertEquals("Download", entry.get("folder"));
    assertEquals(false, entry.get("pending"));
  }

  @Test
  public void aPercentEncodedImageOfAnUnsniffableTypeTakesTheTypeOfItsHeader() throws Exception {
    Map<String, Object> saved = save(pressImage("data:Image/SVG+XML;charset=utf-8,%3Csvg%2F%3E"));
    // The header's type is lowercased and its charset parameter dropped; the percent escapes
    // decode to the stored text.
    assertEquals("image/svg+xml", saved.get("mimeType"));
    assertTrue(((String) saved.get("fileName")).endsWith(".svg"));
    assertEquals("<svg/>", new String(stored(saved.get("contentUri"))));
  }

  @Test
  public void anOlderPressAnUnknownTypeEmptyDataOrABrokenEscapeFail() throws Exception {
    int older = pressImage("data:image/gif;base64," + Base64.encodeToString(GIF, Base64.NO_WRAP));
    js.call("Host.longPress(\"1\", \"https://weather.example/week\", \"Week\", \"\")");
    // Host.longPress was called directly, so the counter is advanced by hand to stay equal to the
    // app's id.
    presses++;
    // Only the latest press can be saved, so the earlier image press now fails.
    assertEquals("failed", save(older).get("outcome"));
    // The latest press has no image, so it fails as well.
    assertEquals("failed", save(presses).get("outcome"));
    // A non-image type, empty base64 data, a cut-off escape and an ftp address each fail.
    assertEquals("failed", save(pressImage("data:text/plain,hello")).get("outcome"));
    assertEquals("failed", save(pressImage("data:image/png;base64,")).get("outcome"));
    assertEquals("failed", save(pressImage("data:image/svg+xml,%3Csvg%2")).get("outcome"));
    assertEquals("failed", save(pressImage("ftp://weather.example/map.png")).get("outcome"));
    assertEquals(0, ((List<?>) js.call("Host.media()")).size());
  }

  @Test
  public void aBlobImageIsSavedFromThePagesAnswerToTheBlobScript() throws Exception {
    // A blob address is read by the page: the save waits for the tab's script answer, which
    // Host.scriptAnswer plays.
    JsSide.Answer saved = js.begin("NativeLinkContext.downloadPressedImage(" + pressImage("blob:https://weather.example/5f1c") + ")");
    // The answer's m is empty, so the type is taken from the decoded d bytes.
    js.call("Host.scriptAnswer(\"1\", " + JSONObject.quote("{\"m\": \"\", \"d\": \""
        + Base64.encodeToString(GIF, Base64.NO_WRAP) + "\"}") + ")");
    Map<String, Object> result = ((ReadableMap) saved.await()).toHashMap();
    assertEquals("image/gif", result.get("mimeType"));
    assertArrayEquals(GIF, stored(result.get("contentUri")));
    // A page that cannot read the blob answers null.
    saved = js.begin("NativeLinkContext.downloadPressedImage(" + pressImage("blob:https://weather.example/77") + ")");
    js.call("Host.scriptAnswer(\"1\", \"null\")");
    assertEquals("failed", ((ReadableMap) saved.await()).getString("outcome"));
  }

  @Test
  public void anHttpImageIsQueuedThroughTheTabsDownloadListener() throws Exception {
    // An http image is queued rather than saved, and the entry shows the URL and the file it will
    // be written to.
    assertEquals("queued", save(pressImage("https://weather.example/map.png")).get("outcome"));
    List<?> downloads = (List<?>) js.call("Host.downloads()");
    assertEquals(1, downloads.size());
    assertTrue((String) downloads.get(0), ((String) downloads.get(0))
        .matches("https://weather.example/map.png -> file:.*/Download/unknown_file"));
  }

  @Test
  public void aPageDownloadIsQueuedUnderTheLastSegmentOfItsAttachmentName() throws Exception {
    // Only the part after the last slash or backslash of the attachment name is kept:
    // a/b\report.pdf becomes report.pdf.
    js.call("Host.download(\"1\", \"https://weather.example/r\", \"attachment; filename=a/b\\\\report.pdf\", \"application/pdf\")");
    js.call("Host.download(\"1\", \"https://weather.example/s\", \"inline; filename=shown.pdf\", \"application/pdf\")");
    js.call("Host.download(\"1\", \"https://weather.example/t\", \"attachment; filename=..\", null)");
    js.call("Host.download(\"1\", \"https://weather.example/u\", \"attachment; filename=\\\"week.pdf\\\"\", \"application/pdf\")");
    // DownloadManager takes no blob: address; the page's download is left out.
    js.call("Host.download(\"1\", \"blob:https://weather.example/5f1c\", \"attachment; filename=b.pdf\", \"application/pdf\")");
    List<?> downloads = (List<?>) js.call("Host.downloads()");
    assertEquals(4, downloads.size());
    assertTrue((String) downloads.get(0), ((String) downloads.get(0)).endsWith("/Download/report.pdf"));
    // An inline disposition and a name of .. fall back to unknown_file, and the quotes around
    // week.pdf are removed.
    assertTrue(((String) downloads.get(1)).endsWith("/Download/unknown_file"));
    assertTrue(((String) downloads.get(2)).endsWith("/Download/unknown_file"));
    assertTrue((String) downloads.get(3), ((String) downloads.get(3)).endsWith("/Download/week.pdf"));
  }
}
