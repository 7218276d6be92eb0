// Stand-in for React Native's HeadlessJsTaskEventListener: React Native cannot run here.
package com.facebook.react.jstasks;

public interface HeadlessJsTaskEventListener {
  void onHeadlessJsTaskStart(int taskId);

  void onHeadlessJsTaskFinish(int taskId);
}
