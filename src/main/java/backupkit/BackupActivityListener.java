/*
 * Routes activity results back to BackupModule by request code: the open picker's result goes to
 * finishOpen and the save picker's to finishSave, each with the raw result code and intent. Any
 * other request code is ignored, so results meant for other listeners pass by.
 */
package backupkit;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.BaseActivityEventListener;

import de.minelio.metagerapp.backup.BackupModule;

/** Hands the results of BackupModule's pickers back to it. */
public final class BackupActivityListener extends BaseActivityEventListener {
	/** BackupModule's request codes. */
	private static final int OPEN_REQUEST_CODE = 4344655;
	private static final int SAVE_REQUEST_CODE = 4344659;

	@NonNull
	private final BackupModule module;

	public BackupActivityListener(@NonNull final BackupModule module, final int kind) {
		this.module = module;
	}

	@Override
	public void onActivityResult(final Activity activity, final int requestCode, final int resultCode,
			final Intent data) {
		// These two values must equal the codes BackupModule starts its pickers with, or a
		// picker's result is never routed back to it.
		if (requestCode == OPEN_REQUEST_CODE) {
			this.module.finishOpen(resultCode, data);
		} else if (requestCode == SAVE_REQUEST_CODE) {
			this.module.finishSave(resultCode, data);
		}
	}
}
