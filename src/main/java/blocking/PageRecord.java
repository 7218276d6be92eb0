package blocking;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** What the requests of one page load did: the hosts seen (host → blocked) and the blocks. */
public final class PageRecord {
	/** The page's host, lower-cased; null for a URL without one. */
	public final String host;

	public final ConcurrentHashMap<String, Boolean> hosts = new ConcurrentHashMap<>();

	public final AtomicInteger blockedCount = new AtomicInteger();

	/** Set when a page started that this record does not describe. */
	public volatile boolean stale;

	public PageRecord(final String host) {
		this.host = host;
	}
}
