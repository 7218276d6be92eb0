/*
 * Carries what a timed-out PDF save needs and, when run, passes all of it to
 * PageExportModule.runSaveTimeout. That includes the cancellation signal that PdfExport.write
 * hands to the adapter's layout and write, and the SaveState also given to OutcomeCallback, so the
 * timeout and the write's outcome see the same finished flag.
 */
package export;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.facebook.react.bridge.Promise;

import de.minelio.metagerapp.browser.PageExportModule;

import internal.SaveState;

import java.io.File;

/** Cancels a PDF save that did not finish in time and settles it as failed. */
public final class TimeoutRunnable implements Runnable {
	private final CancellationSignal cancellation;

	private final SaveState state;

	private final ParcelFileDescriptor descriptor;

	private final PageExportModule module;

	private final File source;

	private final String fileName;

	private final Promise promise;

	private final String groupId;

	/**
	 * The constructor only stores its arguments; nothing is cancelled or settled until run is
	 * called.
	 */
	public TimeoutRunnable(final CancellationSignal cancellation, final SaveState state,
			final ParcelFileDescriptor descriptor, final PageExportModule module, final File source,
			final String fileName, final Promise promise, final String groupId) {
		this.cancellation = cancellation;
		this.state = state;
		this.descriptor = descriptor;
		this.module = module;
		this.source = source;
		this.fileName = fileName;
		this.promise = promise;
		this.groupId = groupId;
	}

	@Override
	public void run() {
		// SaveState is meant for the main thread only, so this runnable is meant to run there too.
		PageExportModule.runSaveTimeout(cancellation, state, descriptor, module, source, fileName, promise, groupId);
	}
}
