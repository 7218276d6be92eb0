package streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

/** Writes a saved file's content: bytes it was given (kind 4), or a copy of a file (kind 5). */
public final class ContentWriter {
	private final int kind;

	private final Object content;

	public ContentWriter(final int kind, final Object content) {
		this.kind = kind;
		this.content = content;
	}

	/** Returns the number of bytes written. */
	public long write(final OutputStream out) throws IOException {
		if (kind == 5) {
			try (InputStream in = new FileInputStream((File) content)) {
				return ByteStreamsKt.copyTo(in, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
			}
		}
		byte[] bytes = (byte[]) content;
		out.write(bytes);
		return bytes.length;
	}
}
