package tasks;

import com.facebook.react.bridge.Promise;

import de.minelio.metagerapp.browser.PageExportModule;

/** Opens the share sheet with the text, on the UI thread. */
public final class IndexedRunnable implements Runnable {
	private final PageExportModule module;

	private final Promise promise;

	private final String text;

	public IndexedRunnable(final PageExportModule module, final Promise promise, final String text, final int kind) {
		this.module = module;
		this.promise = promise;
		this.text = text;
	}

	@Override
	public void run() {
		PageExportModule.runShareText(module, promise, text);
	}
}
