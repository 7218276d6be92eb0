/*
 * Exposes NativeAppStore to JavaScript as a string-keyed set of calls (get, set, remove, keys),
 * all answering through a Promise rather than a return value.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeAppStore.
 */
public abstract class NativeAppStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAppStore";

  public NativeAppStoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void get(String key, Promise promise);

  @ReactMethod
  public abstract void set(String key, String value, Promise promise);

  @ReactMethod
  public abstract void remove(String key, Promise promise);

  /**
   * keys needs no key argument; its result can reach JS only by resolving the promise.
   */
  @ReactMethod
  public abstract void keys(Promise promise);
}
