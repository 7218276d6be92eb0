/*
 * Adapts PdfExport's outcome callback to PageExportModule.runSaveDone. When PdfExport.write
 * reports WRITTEN, FAILED or UNAVAILABLE, this forwards that outcome along with everything the
 * save needs to finish: the timeout runnable, the SaveState it shares with that runnable, the
 * output descriptor, the source file, name, promise and group id.
 */
package export;

import android.os.ParcelFileDescriptor;
import android.print.PdfExport;

import com.facebook.react.bridge.Promise;

import de.minelio.metagerapp.browser.PageExportModule;

import internal.SaveState;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Takes the outcome of a PDF write and settles the save. */
public final class OutcomeCallback implements Function1<PdfExport.Outcome, Unit> {
	private final PageExportModule module;

	/**
	 * The same runnable that may settle the save on a timeout; passing it along lets runSaveDone
	 * act on it.
	 */
	private final TimeoutRunnable timeout;

	private final SaveState state;

	private final ParcelFileDescriptor descriptor;

	private final File source;

	private final String fileName;

	private final Promise promise;

	private final String groupId;

	public OutcomeCallback(final PageExportModule module, final TimeoutRunnable timeout, final SaveState state,
			final ParcelFileDescriptor descriptor, final File source, final String fileName, final Promise promise,
			final String groupId) {
		this.module = module;
		this.timeout = timeout;
		this.state = state;
		this.descriptor = descriptor;
		this.source = source;
		this.fileName = fileName;
		this.promise = promise;
		this.groupId = groupId;
	}

	@Override
	public Unit invoke(final PdfExport.Outcome outcome) {
		// The Unit returned by runSaveDone is returned as is, because Function1 needs a result for
		// its Kotlin callers.
		return PageExportModule.runSaveDone(module, timeout, state, descriptor, source, fileName, promise, groupId,
				outcome);
	}
}
