package de.minelio.metagerapp.history;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeHistoryStoreSpec;

import historystore.HistoryCompanion;
import historystore.HistoryFileStore;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

/**
 * Keeps the search history on disk in a single encrypted file.
 *
 * <p>The JS layer never touches the file itself. It hands over one complete document string and
 * receives one back.</p>
 *
 * <p>Everything that touches the disk runs on a single background thread, so the calls can never
 * interleave and the UI thread is never blocked by disk I/O. A file that can no longer be
 * decrypted is deleted, so the store starts empty instead of failing.</p>
 */
@ReactModule(name = HistoryStoreModule.NAME)
public final class HistoryStoreModule extends NativeHistoryStoreSpec {

    public static final String NAME = "NativeHistoryStore";
    public static final HistoryCompanion Companion = new HistoryCompanion();

    private static final String ERROR_CODE = "history_store";
    private static final String TAG = "MineLioHistoryStore";

    private final HistoryFileStore store;
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(HistoryStoreModule::newStoreThread);

    public HistoryStoreModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        this.store = new HistoryFileStore(reactContext);
    }

    private static Thread newStoreThread(Runnable runnable) {
        return new Thread(runnable, TAG);
    }

    /**
     * Deleting a file that does not exist is not an error here, so clearing an empty store still
     * resolves the promise with null.
     */
    private static Unit clearStore(HistoryStoreModule module) {
        HistoryFileStore historyFileStore = module.store;
        synchronized (historyFileStore.lock) {
            historyFileStore.file.delete();
        }
        return Unit.INSTANCE;
    }

    /**
     * Resolves with null both when no file exists and when the file could not be decrypted (a wrong
     * key or a broken file). In the second case the file is deleted, so the next write starts a
     * fresh store.
     */
    private static Object readDocument(HistoryStoreModule module) {
        HistoryFileStore historyFileStore = module.store;
        synchronized (historyFileStore.lock) {
            if (historyFileStore.file.exists()) {
                String document = null;
                try {
                    document = HistoryFileStore.decrypt(FilesKt.readBytes(historyFileStore.file));
                } catch (AEADBadTagException | IllegalArgumentException e) {
                    Log.w(TAG, "the history store could not be decrypted; starting empty", e);
                    historyFileStore.file.delete();
                } catch (Exception e) {
                    // Any other failure, such as an I/O error or the key store being unavailable,
                    // may pass: the read is rejected and the file stays.
                    throw sneakyThrow(e);
                }
                return document;
            }
        }
        return null;
    }

    private static Unit writeDocument(HistoryStoreModule module, String document) {
        try {
            HistoryFileStore historyFileStore = module.store;
            synchronized (historyFileStore.lock) {
                // Write to a temporary file first and only then replace the store with it.
                File tempFile = new File(historyFileStore.file.getParentFile(), "history_store.bin.tmp");
                // Every write uses the same fixed temp name, and holding the lock keeps two writes
                // from using it at the same time.
                FilesKt.writeBytes(tempFile, HistoryFileStore.encrypt(document));
                // If the rename fails, the temp file is removed and the promise is rejected with
                // this exception's message.
                if (!tempFile.renameTo(historyFileStore.file)) {
                    tempFile.delete();
                    throw new GeneralSecurityException("the history store could not be replaced");
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable e) {
            // Checked exceptions from encryption or I/O pass through unwrapped, so
            // runStoreOperation rejects with their own message.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void clear(@NonNull Promise promise) {
        onStoreThread(promise, () -> clearStore(this));
    }

    @Override
    public @NonNull String getName() {
        return NAME;
    }

    @Override
    public void invalidate() {
        // Operations that are already queued still run to completion, but the executor accepts no
        // new ones afterwards.
        executor.shutdown();
        super.invalidate();
    }

    @Override
    public void read(@NonNull Promise promise) {
        onStoreThread(promise, () -> readDocument(this));
    }

    @Override
    public void write(@NonNull String document, @NonNull Promise promise) {
        onStoreThread(promise, () -> writeDocument(this, document));
    }

    private void onStoreThread(Promise promise, Function0<?> storeOperation) {
        executor.execute(() -> runStoreOperation(storeOperation, promise));
    }

    /**
     * Catches every throwable so that each operation settles its promise exactly once and the
     * failure is logged instead of escaping the store thread.
     */
    private static void runStoreOperation(Function0<?> storeOperation, Promise promise) {
        try {
            Object result = storeOperation.invoke();
            // Operations without a result resolve the promise with null.
            if (result instanceof Unit) {
                promise.resolve(null);
                return;
            }
            promise.resolve(result);
        } catch (Throwable e) {
            Log.w(TAG, "the history store rejected an operation", e);
            promise.reject(ERROR_CODE, e.getMessage(), e);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
