package export;

/** A file saved into the shared storage: its name, type, size, download id (where one is given) and URI. */
public final class SavedFile {
	public final String fileName;

	public final String mimeType;

	public final long totalBytes;

	public final Long downloadId;

	public final String contentUri;

	public SavedFile(final String fileName, final String mimeType, final long totalBytes, final Long downloadId,
			final String contentUri) {
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.totalBytes = totalBytes;
		this.downloadId = downloadId;
		this.contentUri = contentUri;
	}
}
