/*
 * Locates the search history's file in the app's private files directory and encrypts or decrypts
 * its whole document through KeystoreCipher under a single keystore alias. Callers synchronise on
 * lock for each file access.
 */
package historystore;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import storage.KeystoreCipher;

/** The search history's encrypted file, history_store.bin. */
public final class HistoryFileStore {
	/**
	 * The keystore alias that encrypt and decrypt share; they must keep agreeing on it for a
	 * written file to read back.
	 */
	private static final String KEY_ALIAS = "minelio_history_store";

	@NonNull
	public final File file;
	/** Held around each access to the file. */
	@NonNull
	public final Object lock = new Object();

	public HistoryFileStore(@NonNull final Context context) {
		// Only the path is fixed here; nothing is created or read yet.
		this.file = new File(context.getFilesDir(), "history_store.bin");
	}

	@NonNull
	public static byte[] encrypt(@NonNull final String document) throws GeneralSecurityException, IOException {
		return KeystoreCipher.encrypt(KEY_ALIAS, document);
	}

	@NonNull
	public static String decrypt(@NonNull final byte[] data) throws GeneralSecurityException, IOException {
		return KeystoreCipher.decrypt(KEY_ALIAS, data);
	}
}
