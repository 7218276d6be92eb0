/*
 * Writes one cookie into a WebView cookie store for React Native. setCookie posts its work to the
 * main looper, picks the store, sets and flushes the cookie, then resolves the promise. A named
 * profile's store is used only when a name is given and MULTI_PROFILE is supported. Otherwise,
 * including when the name is null, the default CookieManager receives the cookie.
 */
package de.minelio.metagerapp.safebrowse;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeWebViewCookiesSpec;

import webcookies.WebViewCookiesModuleCompanion;

/**
 * Sets the SafeBrowse cookie, in the named WebView profile's cookie store when profiles are
 * supported, else in the default one.
 */
@ReactModule(name = WebViewCookiesModule.NAME)
public final class WebViewCookiesModule extends NativeWebViewCookiesSpec {
	public static final String NAME = "NativeWebViewCookies";

	private static final String TAG = "MineLioCookies";

	private static final String ERROR_CODE = "webview_cookies";

	/** CookieManager is a WebView object: the calls happen on the main thread. */
	private final Handler main = new Handler(Looper.getMainLooper());

	@NonNull
	public static final WebViewCookiesModuleCompanion Companion = new WebViewCookiesModuleCompanion();

	public WebViewCookiesModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
	}

	@Override
	public void setCookie(
			@NonNull final String url,
			@NonNull final String value,
			@Nullable final String profile,
			@NonNull final Promise promise) {
		this.main.post(() -> {
			try {
				final CookieManager manager;
				// With a name but no MULTI_PROFILE support, the cookie lands in the default store
				// without any error.
				if (profile != null && WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
					// Creates the profile if it does not exist yet.
					manager = ProfileStore.getInstance().getOrCreateProfile(profile).getCookieManager();
				} else {
					manager = CookieManager.getInstance();
				}
				manager.setCookie(url, value);
				// Flushes so the cookie is persisted rather than held only in memory.
				manager.flush();
				promise.resolve(null);
			} catch (final Throwable error) {
				Log.w(TAG, "setting the SafeBrowse cookie failed", error);
				promise.reject(ERROR_CODE, error.getMessage(), error);
			}
		});
	}

	@Override
	@NonNull
	public String getName() {
		return NAME;
	}
}
