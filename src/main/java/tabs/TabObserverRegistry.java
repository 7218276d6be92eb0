package tabs;

import android.webkit.WebView;

import java.util.concurrent.CopyOnWriteArrayList;

/** Passes each page event of a tab WebView to every registered observer. */
public final class TabObserverRegistry implements TabObserver {
	public static final TabObserverRegistry INSTANCE = new TabObserverRegistry();

	public static final CopyOnWriteArrayList<TabObserver> observers = new CopyOnWriteArrayList<>();

	private TabObserverRegistry() {
	}

	@Override
	public void onPageStarted(final WebView view, final String url) {
		for (TabObserver observer : observers) {
			observer.onPageStarted(view, url);
		}
	}

	@Override
	public void onMainFrameRequest(final WebView view, final String url) {
		for (TabObserver observer : observers) {
			observer.onMainFrameRequest(view, url);
		}
	}
}
