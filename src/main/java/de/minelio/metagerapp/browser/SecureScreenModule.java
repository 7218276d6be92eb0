package de.minelio.metagerapp.browser;

import com.facebook.react.module.annotations.ReactModule;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import de.minelio.metagerapp.specs.NativeSecureScreenSpec;

import companions.SecureScreenCompanion;

/**
 * Sets or clears `FLAG_SECURE` on the current activity's window, which keeps the
 * window out of screenshots and screen recordings while set. The flag is changed
 * on the UI thread; both calls resolve right away, also when there is no current
 * activity or window.
 *
 * The JS-facing contract is [de.minelio.metagerapp.specs.NativeSecureScreenSpec].
 */
@ReactModule(name = SecureScreenModule.NAME)
public final class SecureScreenModule extends NativeSecureScreenSpec {

	public static final String NAME = "NativeSecureScreen";

	@NonNull
	public static final SecureScreenCompanion Companion = new SecureScreenCompanion();

	public SecureScreenModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public final String getName() {
		return NAME;
	}

	@Override
	public void activate(@NonNull final Promise promise) {
		final Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				// The window is read inside the UI-thread task, so it is the window at the moment
				// the flag is changed.
				final Window window = activity.getWindow();
				if (window != null) {
					window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
			});
		}
		// The promise resolves before the UI thread has applied the flag, so a caller awaiting it
		// cannot assume the window is already secure.
		promise.resolve(null);
	}

	@Override
	public void deactivate(@NonNull final Promise promise) {
		final Activity activity = activity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
				final Window window = activity.getWindow();
				if (window != null) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
			});
		}
		promise.resolve(null);
	}

	@Nullable
	private Activity activity() {
		return getReactApplicationContext().getCurrentActivity();
	}
}
