/*
 * Declares NativePageScript with one call, evaluate, which takes a URL, a script string and a
 * timeout and sends its outcome back through a Promise.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativePageScript.
 */
public abstract class NativePageScriptSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativePageScript";

  public NativePageScriptSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * timeoutSeconds is a double, so fractional values such as 1.5 are expressible; how zero or
   * negative values behave is up to the subclass.
   */
  @ReactMethod
  public abstract void evaluate(String url, String script, double timeoutSeconds, Promise promise);
}
