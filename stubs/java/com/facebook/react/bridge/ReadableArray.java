// Stand-in for React Native's ReadableArray: React Native cannot run here.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  int size();

  String getString(int index);

  ArrayList<Object> toArrayList();
}
