/*
 * Reads the platform WebView's default user-agent string with the React application context and
 * hands it to JavaScript through a promise. Any Throwable, not only exceptions, is caught, so
 * every call either resolves or rejects.
 */
package de.minelio.metagerapp.browser;

import com.facebook.react.module.annotations.ReactModule;

import android.webkit.WebSettings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import de.minelio.metagerapp.specs.NativeWebViewUserAgentSpec;

import companions.WebViewUserAgentCompanion;

/**
 * Exposes Android WebView's default user agent
 * (`WebSettings.getDefaultUserAgent`) to JavaScript.
 *
 * The contract is [de.minelio.metagerapp.specs.NativeWebViewUserAgentSpec]; the
 * promise is rejected with `user_agent_unavailable` when the value cannot be read.
 */
@ReactModule(name = WebViewUserAgentModule.NAME)
public final class WebViewUserAgentModule extends NativeWebViewUserAgentSpec {

	public static final String NAME = "NativeWebViewUserAgent";

	@NonNull
	public static final WebViewUserAgentCompanion Companion =
		new WebViewUserAgentCompanion();

	public WebViewUserAgentModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public final String getName() {
		return NAME;
	}

	@Override
	public void defaultUserAgent(@NonNull final Promise promise) {
		try {
			// The read runs on the thread that calls the module method; there is no switch to the
			// UI thread here.
			promise.resolve(WebSettings.getDefaultUserAgent(getReactApplicationContext()));
		} catch (final Throwable error) {
			// The caught throwable is passed along as the rejection's cause.
			promise.reject("user_agent_unavailable", error);
		}
	}
}
