package tabs;

import android.webkit.WebView;

/** Hears the page events of the tab WebViews. */
public interface TabObserver {
	void onPageStarted(WebView view, String url);

	/** Called on the WebView's request thread, before the request is answered. */
	void onMainFrameRequest(WebView view, String url);
}
