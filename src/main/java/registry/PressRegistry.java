package registry;

import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.util.WeakHashMap;

/** Where the tab WebViews report long presses, and each tab WebView's download listener. */
public final class PressRegistry {
	/** Receives a long press on a link or image; the strings are empty where absent. */
	public interface PressReporter {
		void report(WebView view, String url, String text, String imageUrl);
	}

	public static volatile PressReporter pressReporter;

	/** Guarded by its own lock. */
	public static final WeakHashMap<WebView, DownloadListener> downloadListeners = new WeakHashMap<>();

	private PressRegistry() {
	}
}
