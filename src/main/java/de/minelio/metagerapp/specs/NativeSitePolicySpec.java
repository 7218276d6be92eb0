/*
 * Declares NativeSitePolicy, three calls that return void and take no Promise, so JavaScript
 * pushes settings in and gets no confirmation back.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeSitePolicy.
 */
public abstract class NativeSitePolicySpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeSitePolicy";

  public NativeSitePolicySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setJavascriptBlockedSites(ReadableArray sites);

  @ReactMethod
  public abstract void setDarkenPages(boolean enabled);

  /**
   * id arrives as a double, the bridge's type for JS numbers, so an integer id like 42 comes
   * through as 42.0; granted is the JS array as passed.
   */
  @ReactMethod
  public abstract void answerPermission(double id, ReadableArray granted);
}
