/*
 * Declares NativeCustomTabsSession with a single promise-based call, reportNavigationEvent, which
 * takes a URL and an event name as plain strings.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeCustomTabsSession.
 */
public abstract class NativeCustomTabsSessionSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeCustomTabsSession";

  public NativeCustomTabsSessionSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * event is an unrestricted String, so any allowed set of values is enforced by the subclass, not
   * by this signature.
   */
  @ReactMethod
  public abstract void reportNavigationEvent(String url, String event, Promise promise);
}
