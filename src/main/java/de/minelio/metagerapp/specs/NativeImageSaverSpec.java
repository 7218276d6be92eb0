/*
 * Declares NativeImageSaver with one promise-based call, saveImage, which takes an image URL and a
 * referrer string.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeImageSaver.
 */
public abstract class NativeImageSaverSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeImageSaver";

  public NativeImageSaverSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Both arguments are plain strings; nothing at this layer parses or checks them, so malformed
   * input reaches the subclass as given.
   */
  @ReactMethod
  public abstract void saveImage(String imageUrl, String referrer, Promise promise);
}
