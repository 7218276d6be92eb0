/*
 * Manages translation model files for language pairs and runs translations through the native
 * engine. Pin data is read from a bundled JSON asset into a map of pairs, each with its expected
 * files, and handed to a ModelManager rooted in the no-backup files directory. Download,
 * cache-check and translation requests all queue on one worker thread and settle their Promise
 * from there, so they never run at the same time. A translation first checks device support, pin
 * presence and cache state, then loads the native library and sizes an output buffer from the
 * input length.
 */
package de.minelio.metagerapp.translate;

import models.ModelManager;
import models.PinnedFile;
import models.PinnedPair;

import locks.ModelLock;

import encoding.PairEncoder;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeTranslateModelsSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translation model downloads and translation for language pairs.
 *
 * Model files are pinned by name, SHA-256 and size in the bundled
 * translate-models-pins.json asset.
 */
@ReactModule(name = TranslateModelsModule.NAME)
public final class TranslateModelsModule extends NativeTranslateModelsSpec {
    public static final String NAME = "NativeTranslateModels";

    /**
     * Rejection code for failures in downloadPair and isPairCached. translatePair uses its own
     * codes.
     */
    private static final String ERROR_CODE = "translate_model_download_failed";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        return new Thread(r, "MineLioTranslateModels");
    });

    /**
     * The manager is built on the first getValue. Only executor tasks call getManager, so the
     * asset is parsed on the worker thread and only once a request needs it.
     */
    private final Lazy<ModelManager> managerLazy;

    private ModelManager getManager() {
        return this.managerLazy.getValue();
    }

    public TranslateModelsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.managerLazy = LazyKt.lazy(() -> this.createManager());
    }

    /** Builds the manager from the bundled pin manifest. */
    private ModelManager createManager() {
        // Model files live under the no-backup directory, which Android leaves out of automatic
        // backups.
        File modelsRoot = getReactApplicationContext().getNoBackupFilesDir();

        // LinkedHashMap keeps pairs in the asset's order. A repeated pair name replaces the
        // earlier entry and keeps its position.
        Map<String, PinnedPair> pins = new LinkedHashMap<>();
        try (
            InputStream stream = getReactApplicationContext()
                .getAssets()
                .open("translate-models-pins.json");
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader)
        ) {
            // The whole asset is joined into one string because JSONObject parses complete text
            // only.
            String jsonText = bufferedReader.lines().collect(Collectors.joining("\n"));
            JSONObject document = new JSONObject(jsonText);
            JSONArray pairArray = document.getJSONArray("pairs");
            for (int i = 0; i < pairArray.length(); i++) {
                JSONObject pairObject = pairArray.getJSONObject(i);
                JSONObject filesObject = pairObject.getJSONObject("files");
                Map<String, PinnedFile> files = new LinkedHashMap<>();
                // Each key under files maps to an object with name, sha256 and size. getString or
                // getLong throws if any of these is missing, which fails the whole manifest.
                Iterator<String> fileNames = filesObject.keys();
                while (fileNames.hasNext()) {
                    String fileName = fileNames.next();
                    JSONObject fileObject = filesObject.getJSONObject(fileName);
                    files.put(fileName, new PinnedFile(
                        fileObject.getString("name"),
                        fileObject.getString("sha256"),
                        fileObject.getLong("size")
                    ));
                }
                String pairName = pairObject.getString("pair");
                PinnedPair pair = new PinnedPair(
                    pairName,
                    pairObject.getString("from"),
                    pairObject.getString("to"),
                    pairObject.getString("architecture"),
                    pairObject.getString("version"),
                    files
                );
                pins.put(pairName, pair);
            }
        } catch (Throwable error) {
            // rethrow never returns. It lets a checked IOException or JSONException escape this
            // method undeclared, and the failure then reaches the catch block of whichever bridge
            // method asked for the manager.
            throw rethrow(error);
        }

        return new ModelManager(modelsRoot, pins, new ModelLock());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void downloadPair(String pair, Promise promise) {
        this.executor.execute(() -> {
            try {
                // download returns a kotlin.Result seen here as Object. Only a Result.Failure
                // carries an exception, and any other value counts as success.
                Object result = getManager().download(pair);
                Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (failure == null) {
                    promise.resolve(null);
                } else {
                    promise.reject(
                        ERROR_CODE,
                        failure.getMessage(),
                        failure
                    );
                }
            } catch (Throwable error) {
                // This catches errors thrown by download itself or while building the manager,
                // such as a malformed pin asset.
                promise.reject(ERROR_CODE, error.getMessage(), error);
            }
        });
    }

    @Override
    public void isPairCached(String pair, Promise promise) {
        this.executor.execute(() -> {
            try {
                promise.resolve(getManager().isCached(pair));
            } catch (Throwable error) {
                promise.reject(ERROR_CODE, error.getMessage(), error);
            }
        });
    }

    private static final String ERROR_NOT_CACHED = "translate_not_cached";
    private static final String ERROR_UNKNOWN_PAIR = "translate_unknown_pair";
    private static final String ERROR_TRANSLATE_FAILED = "translate_failed";
    private static final String ERROR_UNSUPPORTED_DEVICE = "translate_unsupported_device";

    @Override
    public void translatePair(String pair, String source, Promise promise) {
        this.executor.execute(() -> {
            try {
                // An unsupported device is rejected before the native
                // library is loaded (see TranslateEngine.isSupported).
                if (!TranslateEngine.isSupported) {
                    // The device check runs before getManager, so an unsupported device never
                    // parses the pin asset.
                    promise.reject(
                        ERROR_UNSUPPORTED_DEVICE,
                        "translation needs a 64-bit device on API 28 or newer"
                    );
                    return;
                }
                ModelManager manager = getManager();
                // A pair missing from the pin asset is rejected before any cache lookup.
                if (!manager.pins.containsKey(pair)) {
                    promise.reject(ERROR_UNKNOWN_PAIR, "no pinned hashes for pair '" + pair + "'");
                    return;
                }
                Map<String, File> files = manager.cachedFiles(pair);
                // A null file map from cachedFiles is treated as a pair that has not been
                // downloaded.
                if (files == null) {
                    promise.reject(ERROR_NOT_CACHED, "pair '" + pair + "' is not downloaded yet");
                    return;
                }
                // The native library is loaded on first use; a missing or
                // broken library becomes a rejection instead of a crash.
                Throwable loadError = null;
                try {
                    // Calling this on every translation is harmless: once the library is loaded,
                    // later loads of the same library do nothing.
                    System.loadLibrary("metagertranslate");
                } catch (UnsatisfiedLinkError error) {
                    loadError = error;
                }
                if (loadError != null) {
                    promise.reject(
                        ERROR_UNSUPPORTED_DEVICE,
                        loadError.getMessage(),
                        loadError
                    );
                    return;
                }
                // PairEncoder turns the cached file map into the manifest string that the native
                // call takes.
                String manifest = PairEncoder.encode(files);
                // Output capacity: three times the UTF-8 source size plus
                // 4096 bytes, capped at 8 MiB.
                byte[] sourceBytes = source.getBytes(StandardCharsets.UTF_8);
                // Long arithmetic avoids int overflow before the cap. For example, a 1,000-byte
                // source gives 4096 + 3000 = 7096 bytes. Sources of 2,794,838 bytes or more hit
                // the cap, because (8388608 - 4096) / 3 is about 2,794,837.
                long wanted = 4096L + 3L * sourceBytes.length;
                // After the min, the value fits in an int, so the cast cannot overflow.
                int maxOutput = (int) Math.min(wanted, 8L * 1024 * 1024);
                String translated = TranslateEngine.instance.nativeTranslateOneShot(
                    manifest, source, maxOutput);
                promise.resolve(translated);
            } catch (Throwable error) {
                // Any exception from encoding or the native call rejects with translate_failed,
                // which keeps it apart from the download error code.
                promise.reject(ERROR_TRANSLATE_FAILED, error.getMessage(), error);
            }
        });
    }

    @Override
    public void invalidate() {
        // Tasks already queued still run after shutdown, but no new task is accepted.
        this.executor.shutdown();
        super.invalidate();
    }

    @SuppressWarnings("unchecked") // the unchecked-exception throw idiom: the type is erased by javac and rethrown as-is
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
