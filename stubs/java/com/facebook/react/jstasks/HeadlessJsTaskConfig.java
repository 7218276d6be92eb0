// Stand-in for React Native's HeadlessJsTaskConfig: React Native cannot run here.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * Drops data, timeout and retryPolicy, which React Native's config keeps and returns.
 */
public final class HeadlessJsTaskConfig {
  private final String taskKey;
  private final boolean allowedInForeground;

  public HeadlessJsTaskConfig(
      String taskKey,
      WritableMap data,
      long timeout,
      boolean allowedInForeground,
      HeadlessJsTaskRetryPolicy retryPolicy) {
    this.taskKey = taskKey;
    this.allowedInForeground = allowedInForeground;
  }

  public String getTaskKey() {
    return taskKey;
  }

  public boolean isAllowedInForeground() {
    return allowedInForeground;
  }
}
