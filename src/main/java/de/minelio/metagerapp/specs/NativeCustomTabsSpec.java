/*
 * Declares NativeCustomTabs with one call, open, which takes a URL and answers JavaScript through
 * a Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeCustomTabs.
 */
public abstract class NativeCustomTabsSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Must match the name the JS side requests, or the module will not be found.
   */
  public static final String NAME = "NativeCustomTabs";

  public NativeCustomTabsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void open(String url, Promise promise);
}
