package linkpress;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Decoding and signature checks for pressed images, and the file extension of each image type. */
public final class BlobUtils {
	public static final Map<String, String> extensionsByMimeType = new HashMap<>();

	static {
		extensionsByMimeType.put("image/png", "png");
		extensionsByMimeType.put("image/jpeg", "jpg");
		extensionsByMimeType.put("image/gif", "gif");
		extensionsByMimeType.put("image/webp", "webp");
		extensionsByMimeType.put("image/avif", "avif");
		extensionsByMimeType.put("image/bmp", "bmp");
		extensionsByMimeType.put("image/svg+xml", "svg");
	}

	private BlobUtils() {
	}

	/** The bytes of percent-encoded text (other characters as UTF-8); null for a broken escape. */
	public static byte[] percentDecode(final String text) {
		byte[] raw = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] != '%') {
				out.write(raw[i]);
				continue;
			}
			int high = i + 2 < raw.length ? Character.digit(raw[i + 1], 16) : -1;
			int low = i + 2 < raw.length ? Character.digit(raw[i + 2], 16) : -1;
			if (high < 0 || low < 0) {
				return null;
			}
			out.write(high << 4 | low);
			i += 2;
		}
		return out.toByteArray();
	}

	/** Whether the bytes hold these values (0 to 255) from offset on. */
	public static boolean hasBytesAt(final byte[] bytes, final int offset, final int... values) {
		if (offset + values.length > bytes.length) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			if ((bytes[offset + i] & 0xff) != values[i]) {
				return false;
			}
		}
		return true;
	}

	/** Whether the bytes hold this ASCII text from offset on. */
	public static boolean hasAsciiAt(final byte[] bytes, final int offset, final String text) {
		int[] values = new int[text.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = text.charAt(i);
		}
		return hasBytesAt(bytes, offset, values);
	}
}
