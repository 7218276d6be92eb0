package blocking;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.facebook.react.bridge.ReadableArray;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/** The request blocker's Kotlin companion object. */
public final class RequestBlockerCompanion {
	/** The array's hosts, lower-cased; null entries are skipped. */
	public static HashSet<String> toHostSet(final RequestBlockerCompanion companion, final ReadableArray array) {
		HashSet<String> hosts = new HashSet<>(array.size());
		for (int i = 0; i < array.size(); i++) {
			String host = array.getString(i);
			if (host != null) {
				hosts.add(host.toLowerCase(Locale.ROOT));
			}
		}
		return hosts;
	}

	/** The host of the page that made the request: its Referer, else its Origin; null if neither. */
	public static String hostOf(final RequestBlockerCompanion companion, final WebResourceRequest request) {
		Map<String, String> headers = request.getRequestHeaders();
		if (headers == null) {
			return null;
		}
		String host = null;
		for (String name : new String[] {"Referer", "Origin"}) {
			String value = header(headers, name);
			host = value == null ? null : Uri.parse(value).getHost();
			if (host != null) {
				break;
			}
		}
		return host == null ? null : host.toLowerCase(Locale.ROOT);
	}

	/** Header names are case-insensitive. */
	private static String header(final Map<String, String> headers, final String name) {
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}
}
