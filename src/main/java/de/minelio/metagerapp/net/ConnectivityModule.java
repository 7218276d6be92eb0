/*
 * Exposes the device's internet connectivity to React Native, both as a promise-based query and as
 * a device event. The constructor registers a network callback for networks with the INTERNET
 * capability, and invalidate unregisters it when the module is torn down. The query and report()
 * derive the state the same way, from the active network's capabilities. report() keeps the last
 * emitted value in lastReported, so repeated notifications carrying the same state emit nothing.
 */
package de.minelio.metagerapp.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;

import connectivity.ConnectivityCallback;
import connectivity.ConnectivityModuleCompanion;

import de.minelio.metagerapp.specs.NativeConnectivitySpec;

@ReactModule(name = ConnectivityModule.NAME)
public final class ConnectivityModule extends NativeConnectivitySpec {
	public static final String NAME = "NativeConnectivity";

	/**
	 * The device event: the payload is {@code { online }}, the connectivity the OS currently
	 * reports.
	 */
	public static final String EVENT_CONNECTIVITY = "MineLioConnectivity";

	/**
	 * Null when the system service is unavailable: then no callback is registered and every query
	 * reports offline.
	 */
	@Nullable
	private final ConnectivityManager connectivityManager;

	@NonNull
	private final ConnectivityCallback callback;

	/** The last reported value: the OS may notify of changes that leave it unchanged. */
	private Boolean lastReported;

	@NonNull
	public static final ConnectivityModuleCompanion Companion = new ConnectivityModuleCompanion();

	public ConnectivityModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
		this.connectivityManager =
				getReactApplicationContext().getSystemService(ConnectivityManager.class);
		// Assigned before the early return because a final field must be set on every constructor
		// path.
		this.callback = new ConnectivityCallback(this);
		if (this.connectivityManager == null) {
			return;
		}

		// The request filters on INTERNET only, and VALIDATED is checked later in currentlyOnline,
		// so a network can be announced before it counts as online.
		final NetworkRequest request = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.build();
		this.connectivityManager.registerNetworkCallback(request, this.callback);
	}

	/**
	 * Usable internet: the active network has both INTERNET and VALIDATED.
	 */
	private boolean currentlyOnline() {
		if (this.connectivityManager == null) {
			return false;
		}

		// The active (default) network is checked, not the specific network that triggered a
		// callback.
		final Network network = this.connectivityManager.getActiveNetwork();
		if (network == null) {
			return false;
		}

		final NetworkCapabilities caps = this.connectivityManager.getNetworkCapabilities(network);
		// For example, a network with INTERNET but without VALIDATED yields false here.
		return caps != null
				&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	/**
	 * Reports what the OS reports. The event fires on an actual change only.
	 */
	public final void report() {
		final boolean online = currentlyOnline();
		// lastReported starts as null, and Boolean.valueOf(x).equals(null) is false, so the first
		// call always emits; after that, two calls in a row that both see true emit only once.
		if (Boolean.valueOf(online).equals(this.lastReported)) {
			return;
		}

		// Recorded before emitting, so a failing emit still counts as reported.
		this.lastReported = online;
		final ReactContext reactContext = getReactApplicationContext();
		final WritableMap params = Arguments.createMap();
		params.putBoolean("online", online);
		reactContext.emitDeviceEvent(EVENT_CONNECTIVITY, params);
	}

	@Override
	public void isOnline(@NonNull final Promise promise) {
		// Does not touch lastReported, so a query never suppresses a later event.
		promise.resolve(Boolean.valueOf(currentlyOnline()));
	}

	/**
	 * Unregisters the network callback when the module is torn down.
	 */
	@Override
	public void invalidate() {
		// unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
		// registered, for example on a second invalidate.
		try {
			if (this.connectivityManager != null) {
				this.connectivityManager.unregisterNetworkCallback(this.callback);
			}
		} catch (IllegalArgumentException ignored) {
			// Already unregistered.
		}
		// Runs whether or not the unregister threw.
		super.invalidate();
	}

	@NonNull
	@Override
	public String getName() {
		return NAME;
	}
}
