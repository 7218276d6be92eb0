/*
 * Declares NativeBookmarkFile with exportFile, taking contents and a suggested name, and
 * importFile, taking nothing; both answer JavaScript solely through the Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeBookmarkFile.
 */
public abstract class NativeBookmarkFileSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeBookmarkFile";

  /**
   * Hands the context to the base module, which keeps it so subclasses can reach the app context
   * later.
   */
  public NativeBookmarkFileSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void exportFile(String contents, String suggestedName, Promise promise);

  @ReactMethod
  public abstract void importFile(Promise promise);
}
