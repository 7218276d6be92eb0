package export;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Makes a page's title or host usable as a file name. */
public final class FileNames {
	/** Characters that file systems or MediaStore refuse in a name. */
	public static final Set<Character> refusedCharacters = new HashSet<>(
			Arrays.asList('/', '\\', ':', '*', '?', '"', '<', '>', '|'));

	private FileNames() {
	}

	/** Each refused or control character becomes '_'. */
	public static String sanitize(final String name) {
		StringBuilder sanitized = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sanitized.append(refusedCharacters.contains(c) || Character.isISOControl(c) ? '_' : c);
		}
		return sanitized.toString();
	}
}
