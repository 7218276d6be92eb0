package domains;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

/** Host name helpers of the site lists. */
public final class Utils {
	private Utils() {
	}

	/** The host and each of its parent domains, longest first: a.b.com, b.com, com. */
	public static List<String> domainSuffixes(final String host) {
		List<String> suffixes = new ArrayList<>();
		String rest = host;
		while (!rest.isEmpty()) {
			suffixes.add(rest);
			int dot = rest.indexOf('.');
			if (dot < 0) {
				break;
			}
			rest = rest.substring(dot + 1);
		}
		return suffixes;
	}

	/** Whether the two hosts belong to different registrable domains (by the public suffix list). */
	public static boolean isThirdParty(final String host, final String pageHost) {
		return !registrableDomain(host).equals(registrableDomain(pageHost));
	}

	/** The host itself where it has none, such as an IP address or localhost. */
	private static String registrableDomain(final String host) {
		String lower = host.toLowerCase(Locale.ROOT);
		HttpUrl url = HttpUrl.parse("http://" + lower + "/");
		String domain = url == null ? null : url.topPrivateDomain();
		return domain == null ? lower : domain;
	}
}
