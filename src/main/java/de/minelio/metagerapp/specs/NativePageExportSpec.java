/*
 * Declares NativePageExport with four promise-based calls: shareText and shareWithActions take
 * text, saveAsPdf and print take an HTML string plus a name, and only shareWithActions accepts a
 * structured JS object.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativePageExport.
 */
public abstract class NativePageExportSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativePageExport";

  public NativePageExportSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void shareText(String text, Promise promise);

  /**
   * textActionsEnabled is a JS number arriving as a double, not a boolean, and theme is a
   * ReadableMap holding the JS object's keys for the subclass to read.
   */
  @ReactMethod
  public abstract void shareWithActions(String text, String url, double textActionsEnabled, ReadableMap theme, Promise promise);

  @ReactMethod
  public abstract void saveAsPdf(String html, String defaultFileName, Promise promise);

  @ReactMethod
  public abstract void print(String html, String jobName, Promise promise);
}
