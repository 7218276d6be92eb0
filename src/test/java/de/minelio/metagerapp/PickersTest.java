/*
 * Exercises backup encryption and the file pickers for backups and bookmark files. A call that
 * opens a picker is started with js.begin. pickIn or cancelIn then plays the system picker through
 * Host and awaits the settled value, so the picker must be answered before await can return.
 * Failures arrive as JsSide.Rejection values whose code the tests compare. The document chosen in
 * the picker is always picked.txt in the cache directory, set up in start.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jsside.JsSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Backups and bookmark files, with the system picker played by the host, through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
  private JsSide js;
  private File picked;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    picked = new File(js.context().getCacheDir(), "picked.txt");
  }

  /**
   * Hands the host the path of picked as the chosen document, then waits for the pending call to
   * settle with what the module made of it.
   */
  private Object pickIn(JsSide.Answer call) throws Exception {
    js.call("Host.pickFile(" + JSONObject.quote(picked.getPath()) + ")");
    return call.await();
  }

  /**
   * Settles the pending picker as dismissed and returns the value the call resolved with.
   */
  private Object cancelIn(JsSide.Answer call) throws Exception {
    js.call("Host.cancelPicker()");
    return call.await();
  }

  /**
   * Meant only for calls expected to fail: a resolved value would not cast to Rejection, and the
   * test would throw.
   */
  private String code(String line) throws Exception {
    return ((JsSide.Rejection) js.call(line)).code;
  }

  @Test
  public void backupOpensOnlyWithItsPassphrase() throws Exception {
    // The envelope is JSON text with a format field, which decrypt checks along with the version.
    String envelope = (String) js.call("NativeBackup.encrypt(\"{\\\"tabs\\\":3}\", \"correct horse\")");
    assertEquals("minelio-app-backup", new JSONObject(envelope).getString("format"));
    String quoted = JSONObject.quote(envelope);
    assertEquals("{\"tabs\":3}", js.call("NativeBackup.decrypt(" + quoted + ", \"correct horse\")"));
    assertEquals("WRONG_PASSPHRASE", code("NativeBackup.decrypt(" + quoted + ", \"wrong horse\")"));
    assertEquals("NOT_A_BACKUP", code("NativeBackup.decrypt(\"just text\", \"correct horse\")"));
    // This is the same envelope with v set to 2; decrypt refuses it as NOT_A_BACKUP, so only the
    // known version opens.
    String otherVersion = JSONObject.quote(new JSONObject(envelope).put("v", 2).toString());
    assertEquals("NOT_A_BACKUP", code("NativeBackup.decrypt(" + otherVersion + ", \"correct horse\")"));
  }

  @Test
  public void backupIsSavedToThePickedFileAndOpenedFromIt() throws Exception {
    // The target file starts out longer than the backup, so the exact comparison below proves that
    // saving replaces the old content rather than overwriting only its start.
    Files.write(picked.toPath(), "an older and longer file".getBytes(StandardCharsets.UTF_8));
    assertEquals(true, pickIn(js.begin("NativeBackup.saveFile(\"backup.json\", \"{\\\"v\\\":1}\")")));
    assertEquals("{\"v\":1}", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));
    assertEquals("{\"v\":1}", pickIn(js.begin("NativeBackup.openFile()")));

    // A file one byte past 10 MiB is refused by openFile as NOT_A_BACKUP instead of being
    // returned.
    Files.write(picked.toPath(), new byte[10 * 1024 * 1024 + 1]);
    assertEquals("NOT_A_BACKUP", ((JsSide.Rejection) pickIn(js.begin("NativeBackup.openFile()"))).code);
  }

  @Test
  public void bookmarksAreExportedToThePickedFileAndImportedFromIt() throws Exception {
    Files.write(picked.toPath(), "an older and longer file".getBytes(StandardCharsets.UTF_8));
    JsSide.Answer export = js.begin("NativeBookmarkFile.exportFile(\"bookmarks.html\", \"<DL>ü</DL>\")");
    // The export opens a create-document picker with the suggested file name as its title, which
    // is checked before the host answers it.
    Intent picker = shadowOf(js.activity.get()).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("bookmarks.html", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals(true, pickIn(export));
    // The non-ASCII ü comes back unchanged, so the text survives the round trip through the file.
    assertEquals("<DL>ü</DL>", pickIn(js.begin("NativeBookmarkFile.importFile()")));
  }

  @Test
  public void cancelledPickersSettleWithoutAFile() throws Exception {
    // A dismissed picker settles rather than rejecting: saves and exports resolve with false,
    // opens and imports with null.
    assertEquals(false, cancelIn(js.begin("NativeBackup.saveFile(\"backup.json\", \"x\")")));
    assertEquals(null, cancelIn(js.begin("NativeBackup.openFile()")));
    assertEquals(false, cancelIn(js.begin("NativeBookmarkFile.exportFile(\"b.html\", \"x\")")));
    assertEquals(null, cancelIn(js.begin("NativeBookmarkFile.importFile()")));
    assertTrue(!picked.exists());
  }

  @Test
  public void aSecondPickerOfOneKindIsRefusedWhileTheFirstIsOpen() throws Exception {
    // One request may be pending per kind. The four kinds here stay open side by side, and a
    // second request of the same kind rejects at once with REQUEST_PENDING.
    JsSide.Answer open = js.begin("NativeBackup.openFile()");
    assertEquals("REQUEST_PENDING", code("NativeBackup.openFile()"));
    JsSide.Answer save = js.begin("NativeBackup.saveFile(\"backup.json\", \"x\")");
    assertEquals("REQUEST_PENDING", code("NativeBackup.saveFile(\"backup.json\", \"y\")"));
    JsSide.Answer importing = js.begin("NativeBookmarkFile.importFile()");
    assertEquals("REQUEST_PENDING", code("NativeBookmarkFile.importFile()"));
    JsSide.Answer export = js.begin("NativeBookmarkFile.exportFile(\"b.html\", \"x\")");
    assertEquals("REQUEST_PENDING", code("NativeBookmarkFile.exportFile(\"b.html\", \"y\")"));
    // Each picker's result reaches its own request; the last one opened is answered first.
    assertEquals(false, cancelIn(export));
    assertEquals(null, cancelIn(importing));
    assertEquals(true, pickIn(save));
    assertEquals("x", pickIn(open));
  }

  @Test
  public void aPickerWithoutAnActivityOrLeftOpenAtTeardownIsRejected() throws Exception {
    JsSide.Answer importing = js.begin("NativeBookmarkFile.importFile()");
    JsSide.Answer export = js.begin("NativeBookmarkFile.exportFile(\"b.html\", \"x\")");
    // Reloading the host drops the open pickers, which then reject with REQUEST_ABANDONED instead
    // of staying pending.
    js.host.reload("test");
    assertEquals("REQUEST_ABANDONED", ((JsSide.Rejection) importing.await()).code);
    assertEquals("REQUEST_ABANDONED", ((JsSide.Rejection) export.await()).code);

    // Once the activity is destroyed, each picker call rejects with NO_ACTIVITY.
    js.activity.pause().stop().destroy();
    assertEquals("NO_ACTIVITY", code("NativeBackup.openFile()"));
    assertEquals("NO_ACTIVITY", code("NativeBackup.saveFile(\"backup.json\", \"x\")"));
    assertEquals("NO_ACTIVITY", code("NativeBookmarkFile.importFile()"));
    assertEquals("NO_ACTIVITY", code("NativeBookmarkFile.exportFile(\"b.html\", \"x\")"));
  }
}
