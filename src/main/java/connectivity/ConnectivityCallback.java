package connectivity;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import de.minelio.metagerapp.net.ConnectivityModule;

/**
 * Has the module report whenever a network comes, goes or changes its capabilities; the module
 * emits only on an actual change.
 */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
	@NonNull
	private final ConnectivityModule module;

	public ConnectivityCallback(@NonNull final ConnectivityModule module) {
		this.module = module;
	}

	@Override
	public void onAvailable(@NonNull final Network network) {
		this.module.report();
	}

	@Override
	public void onLost(@NonNull final Network network) {
		this.module.report();
	}

	@Override
	public void onCapabilitiesChanged(
			@NonNull final Network network,
			@NonNull final NetworkCapabilities capabilities) {
		this.module.report();
	}
}
