/*
 * Declares NativeDefaultBrowser with four promise-based calls (isDefault, canRequest, request,
 * openSettings), none taking an argument besides the Promise, so results and failures reach
 * JavaScript only when the subclass settles it.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeDefaultBrowser.
 */
public abstract class NativeDefaultBrowserSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeDefaultBrowser";

  public NativeDefaultBrowserSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void isDefault(Promise promise);

  @ReactMethod
  public abstract void canRequest(Promise promise);

  /**
   * No ordering is enforced here: request may be called without calling canRequest first.
   */
  @ReactMethod
  public abstract void request(Promise promise);

  @ReactMethod
  public abstract void openSettings(Promise promise);
}
