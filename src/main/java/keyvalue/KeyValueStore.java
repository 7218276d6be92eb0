package keyvalue;

import android.content.Context;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's string values by key, kept unencrypted as one JSON object in app_store.json.
 */
public final class KeyValueStore {
	/** Held around a load and the save that follows it. */
	@NonNull
	public final Object lock = new Object();

	@NonNull
	private final File file;

	public KeyValueStore(@NonNull final Context context) {
		this.file = new File(context.getFilesDir(), "app_store.json");
	}

	/** All values; empty when nothing is stored. The map may be changed and saved. */
	@NonNull
	public Map<String, String> load() throws IOException, JSONException {
		final Map<String, String> values = new LinkedHashMap<>();
		if (!this.file.exists()) {
			return values;
		}
		final JSONObject json = new JSONObject(
				new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8));
		for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			values.put(key, json.getString(key));
		}
		return values;
	}

	/** Replaces the stored values; the file is written beside and renamed into place. */
	public void save(@NonNull final Map<String, String> values) throws IOException {
		final File temp = new File(this.file.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(temp)) {
			out.write(new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8));
		}
		if (!temp.renameTo(this.file)) {
			throw new IOException("could not replace " + this.file);
		}
	}
}
