package storage;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.BaseActivityEventListener;

import de.minelio.metagerapp.bookmarks.BookmarkFileModule;

/** Hands the results of BookmarkFileModule's pickers back to it. */
public final class BookmarkActivityResults extends BaseActivityEventListener {
	/** BookmarkFileModule's request codes. */
	private static final int EXPORT_REQUEST_CODE = 4344645;
	private static final int IMPORT_REQUEST_CODE = 4344649;

	@NonNull
	private final BookmarkFileModule module;

	public BookmarkActivityResults(@NonNull final BookmarkFileModule module) {
		this.module = module;
	}

	@Override
	public void onActivityResult(final Activity activity, final int requestCode, final int resultCode,
			final Intent data) {
		if (requestCode == EXPORT_REQUEST_CODE) {
			this.module.finishExport(resultCode, data);
		} else if (requestCode == IMPORT_REQUEST_CODE) {
			this.module.finishImport(resultCode, data);
		}
	}
}
