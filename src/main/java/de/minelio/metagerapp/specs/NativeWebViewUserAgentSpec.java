/*
 * Declares the bridge contract for reading the default WebView user agent. It has one abstract
 * method that resolves the string through a Promise, and a fixed module name for registration.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * TurboModule spec for NativeWebViewUserAgent.
 */
public abstract class NativeWebViewUserAgentSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "NativeWebViewUserAgent";

    public NativeWebViewUserAgentSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void defaultUserAgent(Promise promise);
}
