/*
 * Declares the bridge contract for setting one named cookie for a URL. The subclass reports
 * success or failure through the Promise, and the base class fixes the module name used to
 * register it.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Abstract base class for WebViewCookies.
 */
public abstract class NativeWebViewCookiesSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeWebViewCookies";

    public NativeWebViewCookiesSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void setCookie(String url, String name, String value, Promise promise);
}
