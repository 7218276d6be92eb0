/*
 * Declares NativeCustomTabActions: openInApp takes a URL plus two JSON strings, while fireAction,
 * fireMenuItem and close also take a URL as their first argument. All four answer through a
 * Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeCustomTabActions.
 */
public abstract class NativeCustomTabActionsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeCustomTabActions";

  public NativeCustomTabActionsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void openInApp(String url, String rowsJson, String themeJson, Promise promise);

  @ReactMethod
  public abstract void fireAction(String url, String actionId, Promise promise);

  /**
   * itemId arrives as a double because JS numbers cross the bridge as doubles; an id of 3 arrives
   * as 3.0 and needs an explicit cast to use as an int.
   */
  @ReactMethod
  public abstract void fireMenuItem(String url, double itemId, String itemLabel, Promise promise);

  @ReactMethod
  public abstract void close(String url, Promise promise);
}
