package export;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import settling.PromiseSettler;

/**
 * Takes the page's answer to an evaluated script: drops the timeout and settles the answer, or
 * null when the page navigated meanwhile or the answer is longer than the limit.
 */
public final class JavascriptResultCallback implements ValueCallback<String> {
	private final Handler handler;

	private final Runnable timeout;

	private final WebView view;

	/** The page's URL when the script was sent. */
	private final String url;

	private final int limit;

	private final AtomicBoolean done;

	private final ValueCallback<String> onResult;

	public JavascriptResultCallback(
			final Handler handler,
			final Runnable timeout,
			final WebView view,
			final String url,
			final int limit,
			final AtomicBoolean done,
			final ValueCallback<String> onResult) {
		this.handler = handler;
		this.timeout = timeout;
		this.view = view;
		this.url = url;
		this.limit = limit;
		this.done = done;
		this.onResult = onResult;
	}

	@Override
	public void onReceiveValue(final String value) {
		handler.removeCallbacks(timeout);
		boolean usable = Objects.equals(view.getUrl(), url) && (value == null || value.length() <= limit);
		PromiseSettler.settle(done, onResult, usable ? value : null);
	}
}
