package export;

import com.facebook.react.bridge.Promise;

import de.minelio.metagerapp.browser.PageExportModule;

/** Prints the tab's page (kind 0) or saves it as a PDF (kind 1), on the UI thread. */
public final class PageExportRunnable implements Runnable {
	private final PageExportModule module;

	private final String tabId;

	private final Promise promise;

	/** The print job's name, or the saved file's title. */
	private final String name;

	private final int kind;

	public PageExportRunnable(final PageExportModule module, final String tabId, final Promise promise,
			final String name, final int kind) {
		this.module = module;
		this.tabId = tabId;
		this.promise = promise;
		this.name = name;
		this.kind = kind;
	}

	@Override
	public void run() {
		if (kind == 0) {
			PageExportModule.runPrint(module, tabId, promise, name);
		} else {
			PageExportModule.runSaveAsPdf(module, tabId, promise, name);
		}
	}
}
