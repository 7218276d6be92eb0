/*
 * Hands a WebView script's result to PageScriptModule.runSettle, together with the promise and the
 * settled flag it was built with; the flag is shared, not owned, so whatever else holds it sees
 * the same state.
 */
package callbacks;

import android.webkit.ValueCallback;

import com.facebook.react.bridge.Promise;

import de.minelio.metagerapp.browser.PageScriptModule;

import java.util.concurrent.atomic.AtomicBoolean;

/** Resolves the script evaluation's promise with the result, once. */
public final class SettleCallback implements ValueCallback<String> {
	private final AtomicBoolean settled;

	private final Promise promise;

	public SettleCallback(final AtomicBoolean settled, final int kind, final Promise promise) {
		this.settled = settled;
		this.promise = promise;
	}

	@Override
	public void onReceiveValue(final String result) {
		PageScriptModule.runSettle(settled, promise, result);
	}
}
