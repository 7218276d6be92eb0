// Stand-in for React Native's JavaOnlyArray, an array kept in a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * toString gives JSON here, while React Native's JavaOnlyArray returns its backing list's
 * toString.
 */
public final class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public void pushString(String value) {
    values.add(value);
  }

  void push(Object value) {
    values.add(value);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : values) {
      list.add(Arguments.plain(value));
    }
    return list;
  }

  /** The array as JSON. */
  @Override
  public String toString() {
    return new JSONArray(toArrayList()).toString();
  }
}
