package de.minelio.metagerapp.bookmarks;

import kotlin.Unit;

import com.facebook.react.module.annotations.ReactModule;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import de.minelio.metagerapp.specs.NativeBookmarkStoreSpec;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;

import storage.BookmarkStoreCompanion;
import storage.EncryptedBookmarkStore;

/**
 * Exposes the encrypted bookmark store to the JS side.
 *
 * Every operation hops onto one background thread, so operations run one
 * after another and never block the calling thread.
 *
 * The document passes through as a string.
 */
@ReactModule(name = BookmarkStoreModule.NAME)
public final class BookmarkStoreModule extends NativeBookmarkStoreSpec {

    public static final String NAME = "NativeBookmarkStore";

    public static final BookmarkStoreCompanion Companion = new BookmarkStoreCompanion();

    private static final String TAG = "MineLioBookmarkStore";
    private static final String ERROR_CODE = "bookmark_store";

    private final EncryptedBookmarkStore store;
    private final ExecutorService executor;

    public BookmarkStoreModule(ReactApplicationContext reactContext) {
        super(reactContext);
        store = new EncryptedBookmarkStore(reactContext);
        executor = Executors.newSingleThreadExecutor(BookmarkStoreModule::createStoreThread);
    }

    private static Thread createStoreThread(Runnable task) {
        return new Thread(task, TAG);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * write and clear return Unit.INSTANCE, so they resolve null. Other results resolve as they are.
     */
    private void onStoreThread(Promise promise, kotlin.jvm.functions.Function0<?> operation) {
        // The one thread runs operations in the order they were submitted.
        executor.execute(() -> {
            try {
                Object result = operation.invoke();
                if (result instanceof Unit) {
                    promise.resolve(null);
                } else {
                    promise.resolve(result);
                }
            } catch (Throwable e) {
                // Every failure reaches JS as a rejection of this one
                // operation.
                Log.w(TAG, "the bookmark store rejected an operation", e);
                promise.reject(ERROR_CODE, e.getMessage(), e);
            }
        });
    }

	@Override
	public void read(Promise promise) {
        onStoreThread(promise, () -> {
            // Existence check and read happen under one hold of the lock.
            synchronized (store.lock) {
                if (!store.file.exists()) {
                    // A missing file resolves null, the same as after an unreadable one is
                    // deleted.
                    return null;
                }
                try {
                    return EncryptedBookmarkStore.decrypt(kotlin.io.FilesKt.readBytes(store.file));
                } catch (AEADBadTagException | IllegalArgumentException e) {
                    // Wrong key or a broken file: it is deleted so the store
                    // starts empty.
                    Log.w(TAG, "the bookmark store could not be decrypted; starting empty", e);
                    // noinspection ResultOfMethodCallIgnored
                    store.file.delete();
                    return null;
                } catch (Exception e) {
                    // Any other failure, such as an I/O error or the key store being unavailable,
                    // may pass: the read is rejected and the file stays.
                    throw sneakyThrow(e);
                }
            }
        });
	}

	@Override
	public void write(String document, Promise promise) {
        onStoreThread(promise, () -> {
            try {
                synchronized (store.lock) {
                    // Written beside the store and renamed over it, so a failed
                    // write leaves the previous file in place.
                    File file = new File(store.file.getParentFile(), "bookmarks_store.bin.tmp");
                    kotlin.io.FilesKt.writeBytes(file, EncryptedBookmarkStore.encrypt(document));
                    // renameTo reports failure by returning false. The temp file is removed and
                    // the throw turns into a rejection.
                    if (!file.renameTo(store.file)) {
                        file.delete();
                        throw new GeneralSecurityException("the bookmark store could not be replaced");
                    }
                }
                return Unit.INSTANCE;
            } catch (Throwable thrown) {
                // Rethrown unchanged, so the catch in onStoreThread rejects with the original
                // exception.
                throw sneakyThrow(thrown);
            }
        });
	}

	@Override
	public void clear(Promise promise) {
        onStoreThread(promise, () -> {
            synchronized (store.lock) {
                store.file.delete();
            }
            return Unit.INSTANCE;
        });
	}

	@Override
	public void invalidate() {
        // Queued operations still run. Operations submitted afterwards are refused by the
        // executor.
        executor.shutdown();
        super.invalidate();
	}

    // Rethrows a checked exception unchanged from a lambda that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
