package linkpress;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/** A long press over an image: its id, the WebView it was in and the image's URL. */
public final class LastPress {
	public final int pressId;

	public final WeakReference<WebView> view;

	public final String url;

	public LastPress(final int pressId, final WeakReference<WebView> view, final String url) {
		this.pressId = pressId;
		this.view = view;
		this.url = url;
	}
}
