/*
 * Checks the encrypted document stores and the secret store through their JavaScript modules, each
 * backed by a file in the app's files directory. Documents are written, the host is reloaded and
 * the text is read back. Meanwhile the raw files are searched for the plaintext, which must never
 * appear. Files that no longer decrypt are deleted and read as empty. A missing AndroidKeyStore
 * provider instead makes reads reject and leaves the files in place. The legacy tests fill the
 * default SharedPreferences with the legacy keys and check the JSON that readLegacyStore builds
 * from them.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReadableArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;

import jsside.JsSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encrypted documents and the secret store, through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
  /** Each document store's module and its file. */
  private static final String[][] STORES = {
      {"NativeHistoryStore", "history_store.bin"},
      {"NativeDownloadEntryStore", "download_list_store.bin"},
      {"NativeBookmarkStore", "bookmarks_store.bin"}};

  private JsSide js;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
  }

  private File file(String name) {
    return new File(js.context().getFilesDir(), name);
  }

  private String onDisk(String name) throws Exception {
    // ISO-8859-1 maps every byte to exactly one char, so arbitrary ciphertext decodes without loss
    // and a plain substring search works on the raw bytes.
    return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void eachStoreKeepsItsDocumentEncryptedUntilCleared() throws Exception {
    for (String[] store : STORES) {
      assertNull(js.call(store[0] + ".read()"));
      // write resolves with null, just as read does on an empty store.
      assertNull(js.call(store[0] + ".write(\"{\\\"q\\\":\\\"cats\\\"}\")"));
      assertFalse(onDisk(store[1]).contains("cats"));
    }
    // Reading after a host reload shows that the documents outlive it.
    js.host.reload("test");
    for (String[] store : STORES) {
      assertEquals(store[0], "{\"q\":\"cats\"}", js.call(store[0] + ".read()"));
      assertNull(js.call(store[0] + ".clear()"));
      assertFalse(file(store[1]).exists());
      assertNull(js.call(store[0] + ".read()"));
      // Clearing an already cleared store also resolves null, so clear needs no existing file.
      assertNull(js.call(store[0] + ".clear()"));
    }
  }

  @Test
  public void aFileThatNoLongerDecryptsIsDeletedAndReadsAsNull() throws Exception {
    for (String[] store : STORES) {
      // Plain bytes replace the sealed file, so decrypting it fails.
      Files.write(file(store[1]).toPath(), "not sealed with this key".getBytes(StandardCharsets.UTF_8));
      assertNull(store[0], js.call(store[0] + ".read()"));
      assertFalse(file(store[1]).exists());
      // Once the bad file is dropped, the store works again from empty.
      assertNull(js.call(store[0] + ".write(\"again\")"));
      assertEquals("again", js.call(store[0] + ".read()"));
    }
  }

  @Test
  public void whileTheKeyStoreIsUnavailableReadsRejectAndTheFilesStay() throws Exception {
    for (String[] store : STORES) {
      js.call(store[0] + ".write(\"kept\")");
    }
    js.call("NativeSecretStore.set(\"session\", \"s3cret\")");
    // The provider object is kept so it can be put back; between its removal and its return, each
    // store read rejects.
    Provider keyStore = Security.getProvider("AndroidKeyStore");
    Security.removeProvider("AndroidKeyStore");
    for (String[] store : STORES) {
      assertTrue(store[0], js.call(store[0] + ".read()") instanceof JsSide.Rejection);
    }
    assertTrue(js.call("NativeSecretStore.get(\"session\")") instanceof JsSide.Rejection);
    Security.addProvider(keyStore);
    for (String[] store : STORES) {
      // Nothing was deleted while the key store was missing, so the same files decrypt once it is
      // back.
      assertEquals(store[0], "kept", js.call(store[0] + ".read()"));
    }
    assertEquals("s3cret", js.call("NativeSecretStore.get(\"session\")"));
  }

  @Test
  public void secretsAreKeptEncryptedAcrossARestart() throws Exception {
    js.call("NativeSecretStore.set(\"session\", \"s3cret\")");
    js.call("NativeSecretStore.set(\"pin\", \"4711\")");
    // The same raw-bytes search as for the documents shows the secret value is not stored in the
    // clear.
    assertFalse(onDisk("secret_store.bin").contains("s3cret"));
    js.host.reload("test");
    assertEquals("s3cret", js.call("NativeSecretStore.get(\"session\")"));
    // Keys come back in the order they were set.
    assertEquals(Arrays.asList("session", "pin"), ((ReadableArray) js.call("NativeSecretStore.keys()")).toArrayList());
    js.call("NativeSecretStore.remove(\"session\")");
    js.call("NativeSecretStore.remove(\"missing\")");
    assertNull(js.call("NativeSecretStore.get(\"session\")"));
    assertEquals(Arrays.asList("pin"), ((ReadableArray) js.call("NativeSecretStore.keys()")).toArrayList());

    Files.write(file("secret_store.bin").toPath(), "not sealed with this key".getBytes(StandardCharsets.UTF_8));
    // A secret file that no longer decrypts reads as having no keys, and the file is deleted.
    assertEquals(Collections.emptyList(), ((ReadableArray) js.call("NativeSecretStore.keys()")).toArrayList());
    assertFalse(file("secret_store.bin").exists());
  }

  private SharedPreferences legacy() {
    return PreferenceManager.getDefaultSharedPreferences(js.context());
  }

  @Test
  public void legacyStoreIsReadAsTheOldAppLeftItAndCleared() throws Exception {
    // With no legacy values stored, the read resolves with null.
    assertNull(js.call("NativeSecretStore.readLegacyStore()"));
    // tokenmanager_token_last_use is stored but not read, so the result has only four fields.
    legacy().edit().putString("key", "k1").putString("tokens", "t1").putInt("tokenmanager_keycharge", 3)
        .putLong("tokenmanager_first_usage", 1700000000000L).putLong("tokenmanager_token_last_use", 5L).commit();
    JSONObject read = new JSONObject((String) js.call("NativeSecretStore.readLegacyStore()"));
    assertEquals("k1", read.getString("key"));
    assertEquals("t1", read.getString("tokens"));
    // keycharge comes back as a JSON number, so the stored int 3 compares as 3.0.
    assertEquals(3.0, read.getDouble("keycharge"), 0);
    assertEquals(1700000000000L, read.getLong("firstUsage"));
    assertEquals(4, read.length());

    assertNull(js.call("NativeSecretStore.clearLegacyStore()"));
    assertTrue(legacy().getAll().isEmpty());
    assertNull(js.call("NativeSecretStore.readLegacyStore()"));
  }

  @Test
  public void legacyValuesOfOtherTypesOrEmptyOnesAreReadAsTheModuleBuildsThem() throws Exception {
    // Both key and tokens are empty and nothing else is set, so the read is null.
    legacy().edit().putString("key", "").putString("tokens", "").commit();
    assertNull(js.call("NativeSecretStore.readLegacyStore()"));
    legacy().edit().putString("tokens", "t1").putFloat("tokenmanager_keycharge", 0.5f)
        .putLong("tokenmanager_first_usage", 0L).commit();
    // The empty key is now included because tokens has a value. The float keycharge is kept as
    // 0.5, and a firstUsage of 0 is left out.
    assertEquals("{\"key\":\"\",\"tokens\":\"t1\",\"keycharge\":0.5}", js.call("NativeSecretStore.readLegacyStore()"));
    legacy().edit().remove("key").putLong("tokenmanager_keycharge", 7L)
        .putString("tokenmanager_first_usage", "yesterday").commit();
    // The removed key is omitted, a long keycharge is written as 7, and a firstUsage stored as a
    // string is skipped.
    assertEquals("{\"tokens\":\"t1\",\"keycharge\":7}", js.call("NativeSecretStore.readLegacyStore()"));
  }
}
