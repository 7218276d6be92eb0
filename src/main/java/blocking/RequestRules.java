package blocking;

import java.util.Set;

/** The blocklist's host sets (lower-cased); each is replaced as a whole. */
public final class RequestRules {
	public volatile Set<String> blockedAlways;

	public volatile Set<String> blockedThirdPartyOnly;

	/** Overrule both lists. */
	public volatile Set<String> exceptions;
}
