// Stand-in for React Native's ReactApplicationContext: React Native cannot run here.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.ReactPackage;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context base) {
    super(base);
  }

  /** Creates and registers the package's modules. */
  public void initializeModules(ReactPackage reactPackage) {
    for (NativeModule module : reactPackage.createNativeModules(this)) {
      register(module);
    }
  }
}
