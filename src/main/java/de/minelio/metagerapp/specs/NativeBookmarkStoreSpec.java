/*
 * Declares NativeBookmarkStore with read, write and clear; write takes one serialized string, so
 * JavaScript does any encoding before the call, and read's result returns through the Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeBookmarkStore.
 */
public abstract class NativeBookmarkStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeBookmarkStore";

  public NativeBookmarkStoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void read(Promise promise);

  /**
   * One String per call means the whole payload crosses the bridge at once; this contract has no
   * partial update.
   */
  @ReactMethod
  public abstract void write(String serialized, Promise promise);

  @ReactMethod
  public abstract void clear(Promise promise);
}
