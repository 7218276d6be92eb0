// Stand-in for React Native's Arguments: maps and arrays are kept in plain Java collections.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/**
 * createMap and createArray give JavaOnlyMap and JavaOnlyArray here, unlike React Native, which
 * returns native-backed WritableNativeMap and WritableNativeArray.
 */
public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  /** Lists and maps inside become arrays and maps too. */
  public static WritableArray fromList(List<?> list) {
    JavaOnlyArray array = new JavaOnlyArray();
    for (Object value : list) {
      array.push(bridged(value));
    }
    return array;
  }

  public static WritableMap makeNativeMap(Map<String, ?> map) {
    JavaOnlyMap result = new JavaOnlyMap();
    for (Map.Entry<String, ?> entry : map.entrySet()) {
      result.put(entry.getKey(), bridged(entry.getValue()));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Object bridged(Object value) {
    if (value instanceof List) {
      return fromList((List<?>) value);
    }
    if (value instanceof Map) {
      return makeNativeMap((Map<String, ?>) value);
    }
    return value;
  }

  static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof ReadableArray) {
      return ((ReadableArray) value).toArrayList();
    }
    return value;
  }
}
