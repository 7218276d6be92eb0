/*
 * Declares the NativeAppLinkClaim bridge module with two calls, label and open, each taking a URL;
 * both return void, so results reach JavaScript only through the Promise argument.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeAppLinkClaim.
 */
public abstract class NativeAppLinkClaimSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up by this exact string, so renaming it breaks every JS caller.
   */
  public static final String NAME = "NativeAppLinkClaim";

  public NativeAppLinkClaimSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void label(String url, Promise promise);

  @ReactMethod
  public abstract void open(String url, Promise promise);
}
