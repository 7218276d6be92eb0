// Stand-in for the support-library glue of the WebView APK (the engine's side of androidx.webkit).
// Robolectric's WebView has no APK, so androidx.webkit finds no glue; yet on SDK 33 and later it
// reports algorithmic darkening as supported and then throws when it is used. This glue answers
// for the one WebView APK feature that the app's tab WebViews use, algorithmic darkening, keeping
// the setting per WebSettings, and reports no other feature. The start points the WebView
// factory's class loader at it.
package org.chromium.support_lib_glue;

import android.webkit.WebSettings;

import java.lang.reflect.InvocationHandler;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
  private static final Map<WebSettings, Boolean> darkening = Collections.synchronizedMap(new WeakHashMap<>());

  private SupportLibReflectionUtil() {}

  /** androidx.webkit's entry point: the WebView provider factory's boundary object. */
  public static InvocationHandler createWebViewProviderFactory() {
    InvocationHandler converter = (proxy, method, args) -> {
      if (method.getName().equals("convertSettings")) {
        return settings((WebSettings) args[0]);
      }
      throw new UnsupportedOperationException(method.getName());
    };
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSupportedFeatures":
          return new String[] {"ALGORITHMIC_DARKENING"};
        case "getWebkitToCompatConverter":
          return converter;
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    };
  }

  private static InvocationHandler settings(WebSettings settings) {
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "setAlgorithmicDarkeningAllowed":
          darkening.put(settings, (Boolean) args[0]);
          return null;
        case "isAlgorithmicDarkeningAllowed":
          return darkening.getOrDefault(settings, false);
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    };
  }
}
