package settling;

import android.webkit.ValueCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/** Hands a result on once: whichever of the page's answer and the timeout comes first. */
public final class PromiseSettler {
	private PromiseSettler() {
	}

	public static void settle(final AtomicBoolean done, final ValueCallback<String> onResult, final String result) {
		if (done.compareAndSet(false, true)) {
			onResult.onReceiveValue(result);
		}
	}
}
