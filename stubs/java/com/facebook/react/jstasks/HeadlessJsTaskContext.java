// Stand-in for React Native's HeadlessJsTaskContext: no JavaScript runs here, so a started task
// finishes at once (on the UI thread, after startTask has returned its id). Like React Native, it
// refuses a task that is not allowed in the foreground while the app is resumed.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HeadlessJsTaskContext {
  private static final Map<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

  private final ReactContext reactContext;
  private final List<HeadlessJsTaskEventListener> listeners = new CopyOnWriteArrayList<>();
  private int lastTaskId;

  private HeadlessJsTaskContext(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
    return INSTANCES.computeIfAbsent(context, HeadlessJsTaskContext::new);
  }

  public void addTaskEventListener(HeadlessJsTaskEventListener listener) {
    listeners.add(listener);
  }

  public void removeTaskEventListener(HeadlessJsTaskEventListener listener) {
    listeners.remove(listener);
  }

  public synchronized int startTask(HeadlessJsTaskConfig config) {
    if (reactContext.getLifecycleState() == LifecycleState.RESUMED && !config.isAllowedInForeground()) {
      throw new IllegalStateException(
          "Tried to start task " + config.getTaskKey() + " while in foreground, but this is not allowed.");
    }
    int taskId = ++lastTaskId;
    for (HeadlessJsTaskEventListener listener : listeners) {
      listener.onHeadlessJsTaskStart(taskId);
    }
    UiThreadUtil.runOnUiThread(() -> {
      for (HeadlessJsTaskEventListener listener : listeners) {
        listener.onHeadlessJsTaskFinish(taskId);
      }
    });
    return taskId;
  }
}
