package de.minelio.metagerapp.downloads;

import com.facebook.react.module.annotations.ReactModule;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import de.minelio.metagerapp.specs.NativeDownloadEntryStoreSpec;

import kotlin.io.FilesKt;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.AEADBadTagException;

import downloadstore.DownloadEntryStoreCompanion;
import downloadstore.DownloadListFile;

/**
 * Reads, writes and clears the encrypted MineLio download-entry list. Every
 * operation runs on one background store thread and settles the caller's promise.
 */
@ReactModule(name = DownloadEntryStoreModule.NAME)
public final class DownloadEntryStoreModule extends NativeDownloadEntryStoreSpec {

	public static final String NAME = "NativeDownloadEntryStore";

	@NonNull
	public static final DownloadEntryStoreCompanion Companion =
		new DownloadEntryStoreCompanion();

	private static final String TAG = "MineLioDownloadListStore";
	private static final String ERROR_CODE = "download_list_store";

	@NonNull
	private final DownloadListFile store;

	/**
	 * One thread runs the operations in submission order. The lock additionally guards the file
	 * against any other code holding it.
	 */
	@NonNull
	private final ExecutorService executor = Executors.newSingleThreadExecutor(
		runnable -> new Thread(runnable, TAG)
	);

	public DownloadEntryStoreModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
		store = new DownloadListFile(reactContext);
	}

	@NonNull
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void read(@NonNull final Promise promise) {
		onStoreThread(promise, () -> {
			synchronized (store.lock) {
				if (store.file.exists()) {
					String document = null;
					try {
						document = DownloadListFile.decrypt(FilesKt.readBytes(store.file));
					} catch (final AEADBadTagException | IllegalArgumentException error) {
						// A list that no longer decrypts is discarded and reads start from an empty list.
						Log.w("MineLioDownloadList", "the download list could not be decrypted; starting empty", error);
						// A wrong key or a broken file deletes the list and resolves null, the same
						// result as when no list exists. Any other failure rejects and the list stays.
						store.file.delete();
					}
					return document;
				}
			}
			return null;
		});
	}

	@Override
	public void write(@NonNull final String document, @NonNull final Promise promise) {
		onStoreThread(promise, () -> {
			synchronized (store.lock) {
				// Written to a temporary file first, then moved over the list.
				final File file = new File(store.file.getParentFile(), "download_list_store.bin.tmp");
				FilesKt.writeBytes(file, DownloadListFile.encrypt(document));
				if (!file.renameTo(store.file)) {
					// The temporary file is removed so the next write starts clean. The caller
					// receives this message as the rejection.
					file.delete();
					throw new GeneralSecurityException("the download list could not be replaced");
				}
			}
			return null;
		});
	}

	@Override
	public void clear(@NonNull final Promise promise) {
		onStoreThread(promise, () -> {
			synchronized (store.lock) {
				// The delete result is ignored, so clearing an absent list still resolves.
				store.file.delete();
			}
			return null;
		});
	}

	@Override
	public void invalidate() {
		// Operations already queued still run to completion after shutdown.
		executor.shutdown();
		super.invalidate();
	}

	private void onStoreThread(
		@NonNull final Promise promise,
		@NonNull final StoreOperation operation
	) {
		executor.execute(() -> {
			try {
				final var result = operation.run();
				// Only String results reach JS; any other value resolves null.
				if (result instanceof String) {
					promise.resolve(result);
				} else {
					promise.resolve(null);
				}
			} catch (final Throwable error) {
				Log.w(TAG, "the download list store rejected an operation", error);
				promise.reject(ERROR_CODE, error.getMessage(), error);
			}
		});
	}

	private interface StoreOperation {
		@Nullable
		Object run() throws Throwable;
	}

}
