package models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;

import locks.ModelLock;

/**
 * The pinned translation models: downloads a pair's files from the model host into
 * root/translate-models/pair/version/ and keeps each only when its size and SHA-256 match its pin.
 */
public final class ModelManager {
	/**
	 * The model host's address (a setting): each pair's files lie under pair/version/name. The
	 * real host is not part of this project; tries and tests point this at a local server.
	 */
	@NonNull
	public static volatile String host = "https://translate-models.invalid/";

	@NonNull
	public final Map<String, PinnedPair> pins;
	@NonNull
	private final File root;
	@NonNull
	private final ModelLock lock;

	public ModelManager(@NonNull final File root, @NonNull final Map<String, PinnedPair> pins,
			@NonNull final ModelLock lock) {
		this.root = root;
		this.pins = pins;
		this.lock = lock;
	}

	/**
	 * Fetches the pair's files that are not cached yet. Returns what a Kotlin Result of Unit is on
	 * the JVM: Unit, or the failure that ResultKt.createFailure wraps.
	 */
	@NonNull
	public Object download(@NonNull final String pair) {
		synchronized (this.lock) {
			try {
				final PinnedPair pinned = this.pins.get(pair);
				if (pinned == null) {
					throw new IllegalArgumentException("no pinned hashes for pair '" + pair + "'");
				}
				final File dir = directory(pinned);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("could not create " + dir);
				}
				for (final PinnedFile file : pinned.files.values()) {
					if (!isKept(new File(dir, file.name), file)) {
						fetch(pinned, file, dir);
					}
				}
				return Unit.INSTANCE;
			} catch (final Exception error) {
				return ResultKt.createFailure(error);
			}
		}
	}

	public boolean isCached(@NonNull final String pair) {
		return cachedFiles(pair) != null;
	}

	/** The pair's files by part, or null until all of them are there. */
	@Nullable
	public Map<String, File> cachedFiles(@NonNull final String pair) {
		synchronized (this.lock) {
			final PinnedPair pinned = this.pins.get(pair);
			if (pinned == null) {
				return null;
			}
			final Map<String, File> files = new LinkedHashMap<>();
			for (final Map.Entry<String, PinnedFile> entry : pinned.files.entrySet()) {
				final File file = new File(directory(pinned), entry.getValue().name);
				if (!isKept(file, entry.getValue())) {
					return null;
				}
				files.put(entry.getKey(), file);
			}
			return files;
		}
	}

	@NonNull
	private File directory(@NonNull final PinnedPair pinned) {
		return new File(this.root, "translate-models/" + pinned.pair + "/" + pinned.version);
	}

	/** A file is only ever renamed into place after its check, so its size tells it apart from an older pin's. */
	private static boolean isKept(@NonNull final File file, @NonNull final PinnedFile pin) {
		return file.isFile() && file.length() == pin.size;
	}

	/** Downloads one file beside its place and renames it there when it matches its pin; leaves nothing behind otherwise. */
	private static void fetch(@NonNull final PinnedPair pinned, @NonNull final PinnedFile pin, @NonNull final File dir)
			throws Exception {
		final URL url = new URL(host + pinned.pair + "/" + pinned.version + "/" + pin.name);
		final File part = new File(dir, pin.name + ".part");
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			final int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long size = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[64 * 1024];
				for (int n; (n = in.read(buffer)) != -1; size += n) {
					digest.update(buffer, 0, n);
					out.write(buffer, 0, n);
				}
			}
			final String sha256 = String.format("%064x", new BigInteger(1, digest.digest()));
			if (size != pin.size || !sha256.equalsIgnoreCase(pin.sha256)) {
				throw new IOException(pin.name + " does not match its pin: " + size + " bytes, SHA-256 " + sha256);
			}
			if (!part.renameTo(new File(dir, pin.name))) {
				throw new IOException("could not keep " + pin.name);
			}
		} finally {
			connection.disconnect();
			part.delete();
		}
	}
}
