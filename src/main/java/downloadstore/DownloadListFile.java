/*
 * Locates the download list's file in the app's private files directory and encrypts or decrypts
 * its whole document through KeystoreCipher under one keystore alias. Callers synchronise on lock
 * while they read or write the file.
 */
package downloadstore;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import storage.KeystoreCipher;

/** The download list's encrypted file, download_list_store.bin. */
public final class DownloadListFile {
	/**
	 * Both encrypt and decrypt pass this alias, so a file written here reads back only while they
	 * keep using the same one.
	 */
	private static final String KEY_ALIAS = "minelio_download_list_store";

	@NonNull
	public final File file;
	/** Held around each access to the file. */
	@NonNull
	public final Object lock = new Object();

	public DownloadListFile(@NonNull final Context context) {
		// Only the path is fixed here; the file is neither created nor read until a caller does
		// so.
		this.file = new File(context.getFilesDir(), "download_list_store.bin");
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
