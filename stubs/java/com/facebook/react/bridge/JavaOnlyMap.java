// Stand-in for React Native's JavaOnlyMap, a map kept in a plain Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * toString gives a JSON object, with null values written as JSON null, while React Native's
 * JavaOnlyMap returns its backing map's toString.
 */
public final class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public void putNull(String key) {
    values.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    values.put(key, value);
  }

  void put(String key, Object value) {
    values.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      map.put(entry.getKey(), Arguments.plain(entry.getValue()));
    }
    return map;
  }

  /** The map as JSON, null values included. */
  @Override
  public String toString() {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : toHashMap().entrySet()) {
        json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : JSONObject.wrap(entry.getValue()));
      }
    } catch (org.json.JSONException e) {
      throw new IllegalStateException(e);
    }
    return json.toString();
  }
}
