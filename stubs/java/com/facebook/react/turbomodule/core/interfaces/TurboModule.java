// Stand-in for React Native's TurboModule marker interface: React Native cannot run here.
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
