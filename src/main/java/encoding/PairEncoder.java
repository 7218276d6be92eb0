package encoding;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Map;

/** Writes the manifest that the native translation core reads: one line `part<TAB>absolute path` a model file. */
public final class PairEncoder {
	private PairEncoder() {
	}

	@NonNull
	public static String encode(@NonNull final Map<String, File> files) {
		final StringBuilder manifest = new StringBuilder();
		for (final Map.Entry<String, File> entry : files.entrySet()) {
			manifest.append(entry.getKey()).append('\t').append(entry.getValue().getAbsolutePath()).append('\n');
		}
		return manifest.toString();
	}
}
