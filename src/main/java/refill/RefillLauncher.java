/*
 * Hands a TokenRefillWorker a React context and the alarm string, which may be null. It uses the
 * context the host already has, or the first one the host initialises after this starts it.
 */
package refill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.bridge.ReactContext;

import de.minelio.metagerapp.schedule.TokenRefillWorker;

/**
 * Starts the background refill in the host's React context, starting the host first when it has
 * none yet.
 */
public final class RefillLauncher implements Runnable {
	@NonNull
	private final ReactHost host;

	@NonNull
	private final TokenRefillWorker worker;

	@Nullable
	private final String alarm;

	public RefillLauncher(
			@NonNull final ReactHost host,
			@NonNull final TokenRefillWorker worker,
			@Nullable final String alarm,
			final int kind) {
		this.host = host;
		this.worker = worker;
		this.alarm = alarm;
	}

	@Override
	public void run() {
		final ReactContext context = this.host.getCurrentReactContext();
		if (context != null) {
			this.worker.startBackgroundRefill(context, this.alarm);
			return;
		}
		this.host.addReactInstanceEventListener(new ReactInstanceEventListener() {
			@Override
			public void onReactContextInitialized(@NonNull final ReactContext initialized) {
				// Removed before the refill starts, so a later initialisation of the same host
				// does not start the refill a second time.
				RefillLauncher.this.host.removeReactInstanceEventListener(this);
				RefillLauncher.this.worker.startBackgroundRefill(initialized, RefillLauncher.this.alarm);
			}
		});
		// Called only after the listener is added, so an initialisation that completes during
		// start is still heard.
		this.host.start();
	}
}
