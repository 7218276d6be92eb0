/*
 * Serves a picture from a temporary folder over a local server and checks that NativeImageSaver
 * stores it in MediaStore under the Pictures folder asserted below, or rejects with SAVE_FAILED
 * and stores nothing.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving a picture from a web server (a local one on 127.0.0.1) into MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
  /**
   * The bytes written to sky.png and expected back, byte for byte, from the stored entry.
   */
  private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

  private JsSide js;

  private String server;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    Path folder = Files.createTempDirectory("pictures");
    Files.write(folder.resolve("sky.png"), PICTURE);
    // Port 0 picks a free port; the returned base URL ends so that a file name can be appended to
    // it directly.
    server = (String) js.call("Host.pictureServer(\"" + folder + "\", 0)");
  }

  @Test
  public void saveImageDownloadsThePictureIntoPicturesMineLio() throws Exception {
    // saveImage resolves with no value on success.
    assertNull(js.call("NativeImageSaver.saveImage(\"" + server + "sky.png\", \"sky.png\")"));
    // Host.media lists the MediaStore entries as maps; the picture is the first one.
    Map<?, ?> entry = (Map<?, ?>) ((List<?>) js.call("Host.media()")).get(0);
    assertEquals("sky.png", entry.get("name"));
    assertEquals("image/png", entry.get("mimeType"));
    assertEquals("Pictures/MineLio", entry.get("folder"));
    assertEquals(false, entry.get("pending"));
    ContentResolver resolver = js.activity.get().getContentResolver();
    // The entry was pending until its bytes were written.
    assertEquals(1, (int) shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsInteger("is_pending"));
    try (InputStream in = resolver.openInputStream(Uri.parse((String) entry.get("uri")))) {
      assertArrayEquals(PICTURE, in.readAllBytes());
    }
  }

  @Test
  public void anHttpErrorOrAMalformedUrlRejectsSaveFailed() throws Exception {
    JsSide.Rejection rejection = (JsSide.Rejection) js.call("NativeImageSaver.saveImage(\"" + server + "gone.png\", \"gone.png\")");
    assertEquals("SAVE_FAILED", rejection.code);
    // The server has no gone.png, and its 404 status appears in the message.
    assertEquals("Fetching the picture failed (404)", rejection.message);
    // A bare file name has no scheme, so it is not a usable URL.
    rejection = (JsSide.Rejection) js.call("NativeImageSaver.saveImage(\"sky.png\", \"sky.png\")");
    assertEquals("SAVE_FAILED", rejection.code);
    // Neither failure leaves an entry behind.
    assertEquals(0, ((List<?>) js.call("Host.media()")).size());
  }
}
