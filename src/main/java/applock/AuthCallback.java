package applock;

import android.hardware.biometrics.BiometricPrompt;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;

/**
 * Settles the authentication: true on success, false on an error (which includes the user
 * cancelling). A failed attempt leaves the prompt open and settles nothing.
 */
public final class AuthCallback extends BiometricPrompt.AuthenticationCallback {
	@NonNull
	private final Promise promise;

	public AuthCallback(@NonNull final Promise promise) {
		this.promise = promise;
	}

	@Override
	public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
		this.promise.resolve(true);
	}

	@Override
	public void onAuthenticationError(final int errorCode, final CharSequence errString) {
		this.promise.resolve(false);
	}
}
