package tabs;

import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The tab id each tab WebView was given by the tab hook. */
public final class PageRegistry {
	private static final Map<WebView, String> tabIds = Collections.synchronizedMap(new WeakHashMap<>());

	private PageRegistry() {
	}

	/** Null for a WebView that is no tab's. */
	public static String tabIdOf(final WebView view) {
		return tabIds.get(view);
	}

	static void register(final WebView view, final String tabId) {
		tabIds.put(view, tabId);
	}
}
