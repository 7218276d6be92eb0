/*
 * Declares NativeSecureScreen with activate and deactivate, each taking only a Promise, so
 * JavaScript learns the outcome asynchronously.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeSecureScreen.
 */
public abstract class NativeSecureScreenSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeSecureScreen";

  public NativeSecureScreenSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void activate(Promise promise);

  /**
   * No pairing is enforced here: deactivate can be called without a prior activate, and this
   * contract does not reject repeated calls.
   */
  @ReactMethod
  public abstract void deactivate(Promise promise);
}
