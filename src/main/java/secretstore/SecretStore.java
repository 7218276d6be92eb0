package secretstore;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;

import org.json.JSONException;
import org.json.JSONObject;

import storage.KeystoreCipher;

/**
 * The secrets by key, kept as one JSON object in the encrypted file secret_store.bin. A file that no
 * longer decrypts (a wrong key or a broken file) is deleted, so the store starts empty.
 */
public final class SecretStore {
	private static final String KEY_ALIAS = "minelio_secret_store";
	private static final String TAG = "MineLioSecretStore";

	/** Held around a read and the write that follows it. */
	@NonNull
	public final Object lock = new Object();

	@NonNull
	private final File file;

	public SecretStore(@NonNull final Context context) {
		this.file = new File(context.getFilesDir(), "secret_store.bin");
	}

	/** All entries; empty when nothing is stored. The map may be changed and written back. */
	@NonNull
	public Map<String, String> readAll() {
		final Map<String, String> entries = new LinkedHashMap<>();
		if (!this.file.exists()) {
			return entries;
		}
		try {
			final JSONObject json = new JSONObject(
					KeystoreCipher.decrypt(KEY_ALIAS, Files.readAllBytes(this.file.toPath())));
			for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				final String key = keys.next();
				entries.put(key, json.getString(key));
			}
		} catch (final AEADBadTagException | IllegalArgumentException | JSONException e) {
			Log.w(TAG, "the secret store could not be decrypted; starting empty", e);
			this.file.delete();
			entries.clear();
		} catch (final Exception e) {
			// Any other failure, such as an I/O error or the key store being unavailable, may pass:
			// the file stays.
			throw new IllegalStateException("the secret store could not be read", e);
		}
		return entries;
	}

	/** Replaces the stored entries; the file is written beside and renamed into place. */
	public void writeAll(@NonNull final Map<String, String> entries) {
		final File temp = new File(this.file.getPath() + ".tmp");
		try {
			Files.write(temp.toPath(), KeystoreCipher.encrypt(KEY_ALIAS, new JSONObject(entries).toString()));
		} catch (final Exception e) {
			throw new IllegalStateException("the secret store could not be written", e);
		}
		if (!temp.renameTo(this.file)) {
			temp.delete();
			throw new IllegalStateException("the secret store could not be replaced");
		}
	}
}
