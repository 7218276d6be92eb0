/*
 * Declares NativePageTools, four calls that take no Promise and return void, so JavaScript gets no
 * result or error back from any of them. Three take a URL first; setPullToRefresh takes only a
 * flag.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativePageTools.
 */
public abstract class NativePageToolsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativePageTools";

  public NativePageToolsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * With no Promise, a failure here cannot be reported to the JS caller.
   */
  @ReactMethod
  public abstract void find(String url, String query);

  @ReactMethod
  public abstract void findNext(String url, boolean forward);

  @ReactMethod
  public abstract void clear(String url);

  @ReactMethod
  public abstract void setPullToRefresh(boolean enabled);
}
