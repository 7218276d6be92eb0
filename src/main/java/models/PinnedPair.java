package models;

import androidx.annotation.NonNull;

import java.util.Map;

/** A language pair of the pin manifest and its pinned model files, keyed by their part (e.g. "model"). */
public final class PinnedPair {
	@NonNull
	public final String pair;
	@NonNull
	public final String from;
	@NonNull
	public final String to;
	@NonNull
	public final String architecture;
	@NonNull
	public final String version;
	@NonNull
	public final Map<String, PinnedFile> files;

	public PinnedPair(@NonNull final String pair, @NonNull final String from, @NonNull final String to,
			@NonNull final String architecture, @NonNull final String version,
			@NonNull final Map<String, PinnedFile> files) {
		this.pair = pair;
		this.from = from;
		this.to = to;
		this.architecture = architecture;
		this.version = version;
		this.files = files;
	}
}
