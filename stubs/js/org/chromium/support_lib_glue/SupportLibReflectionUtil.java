// Stand-in for the support-library glue of the WebView APK (the engine's side of androidx.webkit).
// Robolectric's WebView has no APK, so androidx.webkit finds no glue; yet on SDK 33 and later it
// reports algorithmic darkening as supported and then throws when it is used. This glue answers
// for the WebView APK features that the app's code uses: algorithmic darkening, kept per
// WebSettings, and profiles (MULTI_PROFILE): names, each with its own cookie store (Robolectric's)
// and web storage, and the profile each WebView is put in; androidx.webkit asks for the engine's
// own process (MULTI_PROCESS_QUERY) before it serves profiles. It reports no other feature. The start
// points the WebView factory's class loader at it and calls reset() as a new process would begin.
package org.chromium.support_lib_glue;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
  private static final String DEFAULT_PROFILE = "Default";
  private static final Map<WebSettings, Boolean> darkening = Collections.synchronizedMap(new WeakHashMap<>());
  /** The profiles by name, each a cookie store and web storage; null for the default profile's. */
  private static final Map<String, Object[]> profiles = new LinkedHashMap<>();
  private static final Map<WebView, String> profileOfView = new WeakHashMap<>();
  /** The profiles that a WebView has been put in since the process began. */
  private static final Set<String> inUse = new HashSet<>();

  private SupportLibReflectionUtil() {}

  /** A new process: only the default profile, and no WebView put in a profile. */
  public static void reset() {
    profiles.clear();
    profiles.put(DEFAULT_PROFILE, null);
    profileOfView.clear();
    inUse.clear();
  }

  /** androidx.webkit's entry point: the WebView provider factory's boundary object. */
  public static InvocationHandler createWebViewProviderFactory() {
    InvocationHandler converter = (proxy, method, args) -> {
      if (method.getName().equals("convertSettings")) {
        return settings((WebSettings) args[0]);
      }
      throw new UnsupportedOperationException(method.getName());
    };
    InvocationHandler statics = (proxy, method, args) -> {
      if (method.getName().equals("isMultiProcessEnabled")) {
        return true;
      }
      throw new UnsupportedOperationException(method.getName());
    };
    InvocationHandler store = (proxy, method, args) -> {
      switch (method.getName()) {
        case "getOrCreateProfile":
          create((String) args[0]);
          return profile((String) args[0]);
        case "getProfile":
          return profiles.containsKey(args[0]) ? profile((String) args[0]) : null;
        case "getAllProfileNames":
          return new ArrayList<>(profiles.keySet());
        case "deleteProfile":
          if (DEFAULT_PROFILE.equals(args[0])) {
            throw new IllegalArgumentException("the default profile cannot be deleted");
          }
          if (inUse.contains(args[0])) {
            throw new IllegalStateException("profile " + args[0] + " is in use");
          }
          return profiles.remove(args[0]) != null;
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    };
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSupportedFeatures":
          // androidx.webkit serves profiles only where the engine runs in its own process.
          return new String[] {"ALGORITHMIC_DARKENING", "MULTI_PROFILE", "MULTI_PROCESS_QUERY"};
        case "getStatics":
          return statics;
        case "getWebkitToCompatConverter":
          return converter;
        case "getProfileStore":
          return store;
        case "createWebView":
          return webView((WebView) args[0]);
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

  private static InvocationHandler profile(String name) {
    Object[] own = profiles.get(name);
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "getName":
          return name;
        case "getCookieManager":
          return own == null ? CookieManager.getInstance() : own[0];
        case "getWebStorage":
          return own == null ? WebStorage.getInstance() : own[1];
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    };
  }

  private static InvocationHandler webView(WebView view) {
    return (proxy, method, args) -> {
      switch (method.getName()) {
        case "setProfile":
          create((String) args[0]);
          profileOfView.put(view, (String) args[0]);
          inUse.add((String) args[0]);
          return null;
        case "getProfile":
          return profile(profileOfView.getOrDefault(view, DEFAULT_PROFILE));
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    };
  }

  /** A profile of that name, created with its own stores unless it is there. */
  private static void create(String name) {
    if (!profiles.containsKey(name)) {
      profiles.put(name, new Object[] {new RoboCookieManager(), new WebStorage()});
    }
  }
}
