/*
 * Declares NativeAppLock, mixing two blocking synchronous calls that return their value straight
 * to JavaScript with a promise-based authenticate and a setHiddenInRecents that gives JS no
 * result.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeAppLock.
 */
public abstract class NativeAppLockSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAppLock";

  public NativeAppLockSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * A blocking synchronous method holds the JS caller until the subclass returns, so the body
   * should be quick.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isAvailable();

  @ReactMethod
  public abstract void authenticate(String title, String reason, Promise promise);

  /**
   * A JS number crosses the bridge as a double; a whole number above 2^53 would not arrive
   * exactly.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double takeLeftAt();

  @ReactMethod
  public abstract void setHiddenInRecents(boolean hidden);
}
