package webview;

import android.webkit.WebView;

import tabs.TabObserver;

/** Decides the permission requests of the tab WebViews. */
public interface PermissionHandler extends TabObserver {
	void decide(WebView view, String origin, String[] kinds, AnswerCallback answer);

	/** The page withdrew its pending requests. */
	void cancel(WebView view);
}
