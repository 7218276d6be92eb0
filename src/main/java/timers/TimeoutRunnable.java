package timers;

import android.webkit.ValueCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import settling.PromiseSettler;

/** Settles a script evaluation with null when the page did not answer in time. */
public final class TimeoutRunnable implements Runnable {
	private final AtomicBoolean done;

	private final ValueCallback<String> onResult;

	public TimeoutRunnable(final AtomicBoolean done, final int kind, final ValueCallback<String> onResult) {
		this.done = done;
		this.onResult = onResult;
	}

	@Override
	public void run() {
		PromiseSettler.settle(done, onResult, null);
	}
}
