// Stand-in for React Native's ReactHost: React Native and its JavaScript runtime cannot run here.
// It creates the React context with the app's packages' modules, and passes the current activity
// and its results to it; no JavaScript bundle is loaded.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private ReactApplicationContext reactContext;
  private Activity resumedActivity;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  public synchronized ReactContext getCurrentReactContext() {
    return reactContext;
  }

  /** Creates the context and its modules once, then tells the listeners. */
  public void start() {
    ReactApplicationContext created;
    synchronized (this) {
      if (reactContext != null) {
        return;
      }
      created = new ReactApplicationContext(context);
      for (ReactPackage reactPackage : packages) {
        created.initializeModules(reactPackage);
      }
      if (resumedActivity != null) {
        created.onHostResume(resumedActivity);
      }
      reactContext = created;
    }
    for (ReactInstanceEventListener listener : listeners) {
      listener.onReactContextInitialized(created);
    }
  }

  /** Tears down the modules and starts afresh, as a reload of the app's JavaScript does. */
  public void reload(String reason) {
    synchronized (this) {
      if (reactContext != null) {
        reactContext.destroy();
        reactContext = null;
      }
    }
    start();
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  public synchronized void onHostResume(Activity activity) {
    resumedActivity = activity;
    if (reactContext != null) {
      reactContext.onHostResume(activity);
    }
  }

  public synchronized void onHostPause(Activity activity) {
    resumedActivity = null;
    if (reactContext != null) {
      reactContext.onHostPause();
    }
  }

  public synchronized void onHostDestroy(Activity activity) {
    if (reactContext != null) {
      reactContext.onHostDestroy();
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    ReactContext current = getCurrentReactContext();
    if (current != null) {
      current.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
