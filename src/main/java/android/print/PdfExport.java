package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs a print adapter's layout and write into a file, without the print system's dialog. It lives in
 * android.print because the adapter's result callbacks can only be made from this package.
 */
public final class PdfExport {
	public static final PdfExport INSTANCE = new PdfExport();

	public enum Outcome {
		/** There was no adapter. */
		UNAVAILABLE,
		/** The layout or the write failed or was cancelled. */
		FAILED,
		WRITTEN
	}

	private PdfExport() {
	}

	/** Calls back once with the outcome; the descriptor stays open. */
	public void write(final PrintDocumentAdapter adapter, final PrintAttributes attributes,
			final ParcelFileDescriptor descriptor, final CancellationSignal cancellation,
			final Function1<? super Outcome, Unit> callback) {
		if (adapter == null) {
			callback.invoke(Outcome.UNAVAILABLE);
			return;
		}
		PrintDocumentAdapter.WriteResultCallback written = new PrintDocumentAdapter.WriteResultCallback() {
			@Override
			public void onWriteFinished(final PageRange[] pages) {
				finish(adapter, callback, Outcome.WRITTEN);
			}

			@Override
			public void onWriteFailed(final CharSequence error) {
				finish(adapter, callback, Outcome.FAILED);
			}

			@Override
			public void onWriteCancelled() {
				finish(adapter, callback, Outcome.FAILED);
			}
		};
		adapter.onStart();
		adapter.onLayout(null, attributes, cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(final PrintDocumentInfo info, final boolean changed) {
				adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, descriptor, cancellation, written);
			}

			@Override
			public void onLayoutFailed(final CharSequence error) {
				finish(adapter, callback, Outcome.FAILED);
			}

			@Override
			public void onLayoutCancelled() {
				finish(adapter, callback, Outcome.FAILED);
			}
		}, null);
	}

	private static void finish(final PrintDocumentAdapter adapter, final Function1<? super Outcome, Unit> callback,
			final Outcome outcome) {
		adapter.onFinish();
		callback.invoke(outcome);
	}
}
