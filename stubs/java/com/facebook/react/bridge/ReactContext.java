// Stand-in for React Native's ReactContext: React Native cannot run here. It keeps the current
// activity and the modules, hands activity results to the listeners and device events to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.common.LifecycleState;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Keeps no lifecycle event listeners: onHostResume, onHostPause and onHostDestroy only set the
 * current activity and state, whereas React Native's ReactContext also tells its
 * LifecycleEventListeners.
 */
public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private boolean active = true;
  private BiConsumer<String, Object> deviceEvents = (name, payload) -> {};

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public NativeModule getNativeModule(String moduleName) {
    return modules.get(moduleName);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.remove(listener);
  }

  /** Starts through the current activity; without one nothing can show it (ActivityNotFoundException). */
  public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      throw new ActivityNotFoundException("no current activity");
    }
    activity.startActivityForResult(intent, code, bundle);
    return true;
  }

  /**
   * Device events go to the BiConsumer set by setDeviceEventListener, which does nothing until one
   * is set, not to a JavaScript module as in React Native.
   */
  public void emitDeviceEvent(String eventName, Object args) {
    deviceEvents.accept(eventName, args);
  }

  /** Where device events go: the JS side's listener. */
  public void setDeviceEventListener(BiConsumer<String, Object> listener) {
    deviceEvents = listener;
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    lifecycleState = LifecycleState.RESUMED;
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
  }

  public void onHostDestroy() {
    currentActivity = new WeakReference<>(null);
    lifecycleState = LifecycleState.BEFORE_CREATE;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  void register(NativeModule module) {
    modules.put(module.getName(), module);
  }

  /** Tears the modules down; the context is inactive afterwards. */
  public void destroy() {
    active = false;
    for (NativeModule module : modules.values()) {
      module.invalidate();
    }
  }
}
