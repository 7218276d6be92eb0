/*
 * Checks model downloads and translation for language pairs, with files served from a local
 * directory through Host.modelServer. downloadPair fetches a pair's files into
 * translate-models/de-en/1 under the no-backup files directory and checks them against their pins.
 * A pair reads as cached only after a download succeeds, and translatePair requires a cached pair.
 * Failures reject with codes starting with translate_.
 */
package de.minelio.metagerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import jsside.JsSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Model downloads and translation, through the app's start, with a local model host. */
@RunWith(RobolectricTestRunner.class)
public class TranslateModelsTest {
  /**
   * This path is relative to the working directory the tests run in and holds the files served for
   * de-en.
   */
  private static final Path MODELS = Paths.get("examples/models/de-en/1");

  private JsSide js;
  private File pairDir;

  @Before
  public void start() throws Exception {
    js = JsSide.start();
    js.call("Host.modelServer(\"examples/models\")");
    pairDir = new File(js.context().getNoBackupFilesDir(), "translate-models/de-en/1");
  }

  @Test
  public void downloadPairKeepsThePinnedFilesAndMakesThePairCached() throws Exception {
    assertEquals(false, js.call("NativeTranslateModels.isPairCached(\"de-en\")"));
    // downloadPair resolves with null on success.
    assertNull(js.call("NativeTranslateModels.downloadPair(\"de-en\")"));
    assertEquals(true, js.call("NativeTranslateModels.isPairCached(\"de-en\")"));
    // The stored model matches the served one byte for byte.
    assertArrayEquals(Files.readAllBytes(MODELS.resolve("model.deen.bin")),
        Files.readAllBytes(new File(pairDir, "model.deen.bin").toPath()));
  }

  @Test
  public void translatePairAnswersOnlyForADownloadedPinnedPair() throws Exception {
    // fr-it is not a known pair at all, while de-en is known but not yet downloaded; the two codes
    // tell these cases apart.
    assertRejected("translate_unknown_pair", js.call("NativeTranslateModels.translatePair(\"fr-it\", \"Bonjour\")"));
    assertRejected("translate_not_cached", js.call("NativeTranslateModels.translatePair(\"de-en\", \"Guten Morgen\")"));
    js.call("NativeTranslateModels.downloadPair(\"de-en\")");
    // With the files in place, the answer here is the input text itself.
    assertEquals("Guten Morgen", js.call("NativeTranslateModels.translatePair(\"de-en\", \"Guten Morgen\")"));
  }

  @Test
  public void aMismatchOrAServerErrorFailsTheDownloadAndKeepsOnlyVerifiedFiles() throws Exception {
    byte[] vocab = Files.readAllBytes(MODELS.resolve("vocab.deen.spm"));
    // An upper-cased copy of the vocabulary, whose content no longer matches the pinned file.
    byte[] sameSize = new String(vocab, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
    // One byte longer than the pinned file.
    byte[] longer = Arrays.copyOf(vocab, vocab.length + 1);
    // null leaves the vocabulary off the host, so the server answers its request with an error.
    for (byte[] served : Arrays.asList(sameSize, longer, null)) {
      // Each case gets its own host directory, with the correct model file copied in.
      Path host = Files.createTempDirectory(js.context().getCacheDir().toPath(), "host");
      Files.createDirectories(host.resolve("de-en/1"));
      Files.copy(MODELS.resolve("model.deen.bin"), host.resolve("de-en/1/model.deen.bin"));
      if (served != null) {
        Files.write(host.resolve("de-en/1/vocab.deen.spm"), served);
      }
      js.call("Host.modelServer(\"" + host + "\")");
      assertRejected("translate_model_download_failed", js.call("NativeTranslateModels.downloadPair(\"de-en\")"));
      assertEquals(false, js.call("NativeTranslateModels.isPairCached(\"de-en\")"));
      // Only the verified model file stays; the bad or missing vocabulary leaves nothing behind,
      // and the pair stays uncached.
      assertEquals(Arrays.asList("model.deen.bin"), Arrays.asList(pairDir.list()));
    }
  }

  @Test
  public void downloadPairRejectsAPairWithoutPins() throws Exception {
    // fr-it has no pins, so the download has nothing to check against and rejects.
    assertRejected("translate_model_download_failed", js.call("NativeTranslateModels.downloadPair(\"fr-it\")"));
    assertEquals(false, js.call("NativeTranslateModels.isPairCached(\"fr-it\")"));
  }

  /**
   * Casts the outcome, so a call that resolved instead makes the test throw.
   */
  private static void assertRejected(String code, Object outcome) {
    assertEquals(code, ((JsSide.Rejection) outcome).code);
  }
}
