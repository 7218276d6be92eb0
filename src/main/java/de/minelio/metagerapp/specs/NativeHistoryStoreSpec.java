/*
 * Declares NativeHistoryStore with read, write and clear, the serialized-string store shape shared
 * with the bookmark and download-entry specs; each call reports only through its Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeHistoryStore.
 */
public abstract class NativeHistoryStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Must equal the name JavaScript requests; each store spec uses its own name, so they resolve to
   * separate modules.
   */
  public static final String NAME = "NativeHistoryStore";

  public NativeHistoryStoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void read(Promise promise);

  @ReactMethod
  public abstract void write(String serialized, Promise promise);

  @ReactMethod
  public abstract void clear(Promise promise);
}
