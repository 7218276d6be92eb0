// Stand-in for React Native's NoRetryPolicy: React Native cannot run here.
package com.facebook.react.jstasks;

public final class NoRetryPolicy implements HeadlessJsTaskRetryPolicy {
  public static final NoRetryPolicy INSTANCE = new NoRetryPolicy();

  private NoRetryPolicy() {}
}
