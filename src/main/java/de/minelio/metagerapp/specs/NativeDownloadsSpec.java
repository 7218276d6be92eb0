/*
 * Declares NativeDownloads: start returns nothing to JavaScript, calls keyed by a numeric download
 * id sit beside calls keyed by a content URI string, and every other call answers through a
 * Promise. queryStatus and listAll are declared to throw IOException.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.io.IOException;

/**
 * Codegen-style spec for NativeDownloads.
 */
public abstract class NativeDownloadsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeDownloads";

  public NativeDownloadsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * start has neither a Promise nor a return value, so JS cannot learn whether it succeeded.
   */
  @ReactMethod
  public abstract void start();

  /**
   * downloadId arrives as a double, since JS numbers cross the bridge as doubles; ids up to 2^53
   * convert to long exactly, and larger ones lose precision.
   */
  @ReactMethod
  public abstract void queryStatus(double downloadId, Promise promise) throws IOException;

  /**
   * The throws clause lets an implementation leave IOException uncaught; this declaration does not
   * turn it into a promise rejection.
   */
  @ReactMethod
  public abstract void listAll(Promise promise) throws IOException;

  @ReactMethod
  public abstract void removeDownload(double downloadId, Promise promise);

  @ReactMethod
  public abstract void openFile(double downloadId, Promise promise);

  @ReactMethod
  public abstract void open(Promise promise);

  @ReactMethod
  public abstract void openContentUri(String uriString, Promise promise);

  @ReactMethod
  public abstract void removeContentUri(String uriString, Promise promise);
}
