/*
 * Declares NativeExternalBrowser with hasOtherBrowser, which takes no input, and open, which takes
 * a URL; both hand their outcome back through a Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeExternalBrowser.
 */
public abstract class NativeExternalBrowserSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeExternalBrowser";

  public NativeExternalBrowserSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * No ordering is enforced: open does not require a prior hasOtherBrowser call in this contract.
   */
  @ReactMethod
  public abstract void hasOtherBrowser(Promise promise);

  @ReactMethod
  public abstract void open(String url, Promise promise);
}
