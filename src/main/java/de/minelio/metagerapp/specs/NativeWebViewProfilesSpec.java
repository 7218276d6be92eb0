/*
 * Declares the bridge contract for WebView profiles: checking support, listing profiles, creating
 * and deleting them by key, and deleting the data of the default profile or of a keyed one. Every
 * method answers through a Promise, so JavaScript callers get an asynchronous result, and each
 * subclass decides how each call succeeds or fails.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * TurboModule spec for WebViewProfiles.
 */
public abstract class NativeWebViewProfilesSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeWebViewProfiles";

    public NativeWebViewProfilesSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void isSupported(Promise promise);

    @ReactMethod
    public abstract void listProfiles(Promise promise);

    @ReactMethod
    public abstract void createProfile(String key, Promise promise);

    @ReactMethod
    public abstract void deleteProfile(String key, Promise promise);

    @ReactMethod
    public abstract void deleteDefaultData(Promise promise);

    @ReactMethod
    public abstract void deleteData(String key, Promise promise);
}
