package webviews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import tabs.PageRegistry;

/** Finds a tab's WebView in an activity's view tree. */
public final class WebViewRegistry {
	private WebViewRegistry() {
	}

	/** Null without an activity, or when the tab has no WebView in it. */
	public static WebView findWebView(final Activity activity, final String tabId) {
		if (activity == null || activity.getWindow() == null) {
			return null;
		}
		return find(activity.getWindow().getDecorView(), tabId);
	}

	private static WebView find(final View view, final String tabId) {
		if (view instanceof WebView && tabId.equals(PageRegistry.tabIdOf((WebView) view))) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = find(group.getChildAt(i), tabId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
