package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.minelio.metagerapp.browser.PageExportModule;

/** Hears the share sheet's custom actions, which the module passes on to JS. */
public final class ShareActionReceiver extends BroadcastReceiver {
	private final PageExportModule module;

	public ShareActionReceiver(final int kind, final PageExportModule module) {
		this.module = module;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		PageExportModule.runShareAction(module, intent);
	}
}
