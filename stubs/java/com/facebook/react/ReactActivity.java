// Stand-in for React Native's ReactActivity: React Native cannot run here. It starts the host,
// shows an empty root view where React Native would render, and tells the host of its lifecycle
// and activity results.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();

  private ReactHost host() {
    return ((ReactApplication) getApplication()).getReactHost();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new FrameLayout(this));
    host().start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    host().onHostResume(this);
  }

  @Override
  protected void onPause() {
    host().onHostPause(this);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    host().onHostDestroy(this);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    host().onActivityResult(this, requestCode, resultCode, data);
  }
}
