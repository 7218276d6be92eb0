/*
 * Declares NativeLinkContext with start, which gives JavaScript no result, and
 * downloadPressedImage, which takes a numeric id and answers through a Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeLinkContext.
 */
public abstract class NativeLinkContextSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeLinkContext";

  public NativeLinkContextSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void start();

  /**
   * The id arrives as a double because JS numbers cross the bridge that way; convert it before
   * using it as an integer id.
   */
  @ReactMethod
  public abstract void downloadPressedImage(double downloadId, Promise promise);
}
