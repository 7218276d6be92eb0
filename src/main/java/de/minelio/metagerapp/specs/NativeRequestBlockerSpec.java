/*
 * Declares NativeRequestBlocker: thirdPartiesOnPage and blockedOnPage take a URL and answer
 * through a Promise, while updateRules, setPausedSites and setEnabled push configuration from
 * JavaScript and return nothing. pausedSites can be sent alone or together with the other two
 * arrays.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

/**
 * Codegen-style spec for NativeRequestBlocker.
 */
public abstract class NativeRequestBlockerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeRequestBlocker";

  public NativeRequestBlockerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The throws clause lets an implementation leave JSONException uncaught; the declaration itself
   * does not route it to the promise.
   */
  @ReactMethod
  public abstract void thirdPartiesOnPage(String url, Promise promise) throws JSONException;

  @ReactMethod
  public abstract void blockedOnPage(String url, Promise promise);

  /**
   * Each ReadableArray is the JS array as passed; element types are not fixed by this signature,
   * so the subclass must check them.
   */
  @ReactMethod
  public abstract void updateRules(ReadableArray escalated, ReadableArray defaultsExempt, ReadableArray pausedSites);

  @ReactMethod
  public abstract void setPausedSites(ReadableArray pausedSites);

  @ReactMethod
  public abstract void setEnabled(boolean enabled);
}
