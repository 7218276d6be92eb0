// Stand-in for React Native's HeadlessJsTaskRetryPolicy: React Native cannot run here.
package com.facebook.react.jstasks;

public interface HeadlessJsTaskRetryPolicy {}
