package blocking;

import android.webkit.WebView;

import de.minelio.metagerapp.blocklist.RequestBlockerModule;

import tabs.TabObserver;

/** Moves a WebView's page records along as its pages start. */
public final class PageObserver implements TabObserver {
	private final RequestBlockerModule module;

	public PageObserver(final RequestBlockerModule module) {
		this.module = module;
	}

	@Override
	public void onPageStarted(final WebView view, final String url) {
		ViewPages pages = module.pagesOf(view);
		synchronized (pages) {
			if (pages.pending != null) {
				pages.previous = pages.current;
				pages.current = pages.pending;
				pages.pending = null;
			} else if (pages.current != null) {
				// A page started without a main-frame request of its own (such as one from the
				// back-forward cache): the record no longer describes the page shown.
				pages.current.stale = true;
			}
		}
	}

	@Override
	public void onMainFrameRequest(final WebView view, final String url) {
	}
}
