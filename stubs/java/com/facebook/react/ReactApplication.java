// Stand-in for React Native's ReactApplication: React Native cannot run here.
package com.facebook.react;

public interface ReactApplication {
  ReactHost getReactHost();
}
