package applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import appstate.LeftAtStore;

/** Stores the time the screen went off, which the app lock's takeLeftAt reads. */
public final class ScreenOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			LeftAtStore.leftAt = System.currentTimeMillis();
		}
	}
}
