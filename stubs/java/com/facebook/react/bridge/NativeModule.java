// Stand-in for React Native's NativeModule: React Native cannot run here.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
