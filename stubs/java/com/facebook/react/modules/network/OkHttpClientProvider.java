// Stand-in for React Native's OkHttpClientProvider, the holder of the app's one shared OkHttp
// client: React Native cannot run here. Its caller creates the client on first use and sets it.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider {
  private static OkHttpClient client;

  private OkHttpClientProvider() {}

  /** Null until a client is set. */
  public static synchronized OkHttpClient getOkHttpClient() {
    return client;
  }

  public static synchronized void setOkHttpClient(OkHttpClient shared) {
    client = shared;
  }
}
