/*
 * Gives JavaScript the NativeAppLinkStatus module, whose isEnabled and openSettings take no input
 * and report back only through the Promise, since both return void.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeAppLinkStatus.
 */
public abstract class NativeAppLinkStatusSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAppLinkStatus";

  public NativeAppLinkStatusSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // getName must return the string JS code asks for; the constant keeps this override and any
    // Java references in step.
    return NAME;
  }

  @ReactMethod
  public abstract void isEnabled(Promise promise);

  @ReactMethod
  public abstract void openSettings(Promise promise);
}
