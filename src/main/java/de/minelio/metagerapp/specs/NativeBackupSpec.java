/*
 * Declares NativeBackup's four promise-based calls: saveFile takes contents and a suggested name,
 * openFile takes nothing, and encrypt and decrypt each pair a string with a password.
 */
package de.minelio.metagerapp.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Codegen-style spec for NativeBackup.
 */
public abstract class NativeBackupSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeBackup";

  public NativeBackupSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void saveFile(String contents, String suggestedName, Promise promise);

  @ReactMethod
  public abstract void openFile(Promise promise);

  @ReactMethod
  public abstract void encrypt(String plainText, String password, Promise promise);

  /**
   * Nothing in the signatures links encrypt to decrypt; the input format decrypt accepts is fixed
   * by the subclass, not by this contract.
   */
  @ReactMethod
  public abstract void decrypt(String encryptedJson, String password, Promise promise);
}
