/*
 * Declares NativeSecretStore with the same get, set, remove and keys calls as NativeAppStore, plus
 * readLegacyStore and clearLegacyStore, which take no arguments; every call answers through a
 * Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeSecretStore.
 */
public abstract class NativeSecretStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeSecretStore";

  public NativeSecretStoreSpec(ReactApplicationContext reactContext) {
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

  @ReactMethod
  public abstract void keys(Promise promise);

  /**
   * Nothing here requires readLegacyStore before clearLegacyStore, so any required order is left
   * to the JavaScript caller.
   */
  @ReactMethod
  public abstract void readLegacyStore(Promise promise);

  @ReactMethod
  public abstract void clearLegacyStore(Promise promise);
}
