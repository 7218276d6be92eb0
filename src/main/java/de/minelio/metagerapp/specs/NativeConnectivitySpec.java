/*
 * Declares NativeConnectivity with one asynchronous query, isOnline, whose answer reaches
 * JavaScript only when the subclass resolves or rejects the Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeConnectivity.
 */
public abstract class NativeConnectivitySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeConnectivity";

  public NativeConnectivitySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Not a blocking synchronous method, so the JS caller must await the promise rather than read a
   * return value.
   */
  @ReactMethod
  public abstract void isOnline(Promise promise);
}
