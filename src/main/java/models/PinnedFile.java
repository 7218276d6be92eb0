package models;

import androidx.annotation.NonNull;

/** One model file as the pin manifest names it: its file name on the model host, SHA-256 (hex) and size. */
public final class PinnedFile {
	@NonNull
	public final String name;
	@NonNull
	public final String sha256;
	public final long size;

	public PinnedFile(@NonNull final String name, @NonNull final String sha256, final long size) {
		this.name = name;
		this.sha256 = sha256;
		this.size = size;
	}
}
