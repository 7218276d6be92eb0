package blocking;

/**
 * The page records of one WebView: the one whose main frame was requested but has not started,
 * the one shown, and the one before it. Guarded by the instance's lock.
 */
public final class ViewPages {
	public PageRecord pending;

	public PageRecord current;

	public PageRecord previous;
}
