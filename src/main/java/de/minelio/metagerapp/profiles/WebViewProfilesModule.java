/*
 * Bridges WebView multi-profile management to React Native. Each exported method posts its body to
 * the main looper through onMainThread, which settles the caller's promise. A body returns either
 * a result value, Unit.INSTANCE for "no value" (resolved as null), or PENDING when it settles the
 * promise itself from a completion callback. Any throwable from a body is logged and becomes a
 * rejection with code webview_profiles. Profiles come from the shared ProfileStore; creating a
 * profile, or wiping the data of a name that does not exist, brings that profile into existence.
 */
package de.minelio.metagerapp.profiles;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.annotation.NonNull;
import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;

import de.minelio.metagerapp.specs.NativeWebViewProfilesSpec;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import webprofiles.WebViewProfilesModuleCompanion;

/**
 * Lists, creates and deletes WebView profiles and wipes their browsing data.
 */
@ReactModule(name = WebViewProfilesModule.NAME)
public final class WebViewProfilesModule extends NativeWebViewProfilesSpec {
	/**
	 * The name of WebView's default profile.
	 */
	public static final String DEFAULT_PROFILE = "Default";

	public static final String NAME = "NativeWebViewProfiles";

	private static final String TAG = "MineLioProfiles";

	private static final String ERROR_CODE = "webview_profiles";

	@NonNull
	public static final WebViewProfilesModuleCompanion Companion = new WebViewProfilesModuleCompanion();

	/**
	 * Returned by an operation that resolves the promise itself, asynchronously.
	 */
	private static final Object PENDING = new Object();

	/**
	 * Every body is posted to this one main-looper handler, so calls run in the order they were
	 * posted.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());

	public WebViewProfilesModule(@NonNull final ReactApplicationContext reactContext) {
		super(reactContext);
	}

	/**
	 * The profile methods touch WebView, so they run on the main thread; the promise is resolved
	 * with the body's result unless the body returned {@link #PENDING}.
	 */
	private void onMainThread(@NonNull final Promise promise, @NonNull final Function0<Object> body) {
		// Returns at once; the promise settles later on the main thread.
		this.main.post(() -> {
			try {
				final Object result = body.invoke();
				// PENDING is a plain Object whose equals is identity, so only the sentinel itself
				// matches.
				if (Intrinsics.areEqual(result, PENDING)) {
					return;
				}

				if (result instanceof Unit) { // NOPMD The unit means "no value"
					promise.resolve(null);
					return;
				}

				promise.resolve(result);
			} catch (final Throwable error) {
				Log.w(TAG, "a profile operation failed", error);
				promise.reject(ERROR_CODE, error.getMessage(), error);
			}
		});
	}

	@Override
	public void isSupported(@NonNull final Promise promise) {
		// Resolves with a boolean.
		onMainThread(promise, () -> WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE));
	}

	@Override
	public void listProfiles(@NonNull final Promise promise) {
		// ProfileStore errors thrown here, for example when profiles are unsupported, reach the
		// caller as a rejection.
		onMainThread(promise, () -> {
			final WritableArray names = Arguments.createArray();
			for (final String profileName : ProfileStore.getInstance().getAllProfileNames()) {
				names.pushString(profileName);
			}
			return names;
		});
	}

	@Override
	public void createProfile(@NonNull final String name, @NonNull final Promise promise) {
		onMainThread(promise, () -> {
			// getOrCreateProfile returns an existing profile unchanged, so creating the same name
			// twice resolves the same way.
			ProfileStore.getInstance().getOrCreateProfile(name);
			return Unit.INSTANCE;
		});
	}

	@Override
	public void deleteProfile(@NonNull final String name, @NonNull final Promise promise) {
		onMainThread(promise, () -> {
			boolean deleted;
			try {
				// An IllegalStateException resolves false instead of rejecting; any other
				// exception falls through to onMainThread's rejection.
				deleted = ProfileStore.getInstance().deleteProfile(name);
			} catch (final IllegalStateException inUse) {
				Log.i(TAG, "profile \"" + name + "\" is in use this session; its data is gone, the record is not");
				deleted = false;
			}
			return deleted;
		});
	}

	/**
	 * Drops one profile's data. Without DELETE_BROWSING_DATA, the cookies and the web storage are
	 * removed and the HTTP cache stays.
	 */
	@Override
	public void deleteData(@NonNull final String name, @NonNull final Promise promise) {
		onMainThread(promise, () -> {
			// Wiping an unknown name creates an empty profile as a side effect.
			final Profile profile = ProfileStore.getInstance().getOrCreateProfile(name);
			if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
				// The promise is resolved from the completion callback, which is why the body
				// returns PENDING.
				WebStorageCompat.deleteBrowsingData(profile.getWebStorage(), () -> promise.resolve(null));
			} else {
				Log.w(TAG, "DELETE_BROWSING_DATA unsupported; the HTTP cache of \"" + name + "\" survives");
				// Storage deletion is chained in the cookie callback so it runs after cookie
				// removal; the promise at the next step does not wait for either.
				profile.getCookieManager().removeAllCookies(
						removed -> profile.getWebStorage().deleteAllData());
				promise.resolve(null);
			}
			// Tells onMainThread not to resolve; both branches already resolve the promise
			// themselves.
			return PENDING;
		});
	}

	/** Wipes the default profile's data. */
	@Override
	public void deleteDefaultData(@NonNull final Promise promise) {
		onMainThread(promise, () -> {
			if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
				// The default profile's storage comes from WebStorage.getInstance, not from
				// ProfileStore.
				WebStorageCompat.deleteBrowsingData(WebStorage.getInstance(), () -> promise.resolve(null));
			} else {
				CookieManager.getInstance().removeAllCookies(
						removed -> WebStorage.getInstance().deleteAllData());
				promise.resolve(null);
			}
			return PENDING;
		});
	}

	@NonNull
	@Override
	public String getName() {
		return NAME;
	}

}
