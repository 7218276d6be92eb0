// Stand-in for the app's JavaScript side, which is not part of this project and cannot run here.
// It boots the app under Robolectric as Android would, then plays calls from a text file, one a
// line: `Module.method(json args)` on the module that the app's package created, or
// `Host.action(json args)` for what the device, the WebView engine or the user does. It prints
// each call's outcome and every device event. Run: see README.md.
package jsside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.chooser.ChooserAction;

import androidkeystore.AndroidKeyStoreProvider;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import com.sun.net.httpserver.HttpServer;

import de.minelio.metagerapp.MainActivity;

import java.io.File;
import java.net.URLConnection;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.ModelManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;

import tabs.TabHook;
import tabs.TabObserverRegistry;

import pullrefresh.PullRefreshRegistry;

@RunWith(RobolectricTestRunner.class)
public final class JsSide {
  private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)\\s*");
  private static final String REFILL_WORK = "de.minelio.metagerapp.token_refill";
  private static HttpServer modelServer;
  private static HttpServer pictureServer;

  /** Every device event, as `name payload`. */
  public final List<String> events = new ArrayList<>();

  public ActivityController<MainActivity> activity;
  public ReactHost host;
  private final Map<String, TabView> tabViews = new LinkedHashMap<>();
  private boolean printing;
  private MediaStoreProvider mediaStore;
  private Intent chooser;

  /** A rejected promise. */
  public static final class Rejection {
    public final String code;
    public final String message;

    Rejection(String code, String message) {
      this.code = code;
      this.message = message;
    }

    @Override
    public String toString() {
      return "rejected " + code + ": " + message;
    }
  }

  /** The app as Android starts it: MainApplication from the manifest, MainActivity resumed. */
  public static JsSide start() throws Exception {
    JsSide js = new JsSide();
    AndroidKeyStoreProvider.install();
    installWebViewGlue();
    // A new process has no tab observers or pull target; earlier tests in this JVM leave theirs otherwise.
    TabObserverRegistry.observers.clear();
    PullRefreshRegistry.target = null;
    Configuration.Provider app = (Configuration.Provider) RuntimeEnvironment.getApplication();
    // WorkManager's scheduler is the system's part: its test driver stands in for it.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(), app.getWorkManagerConfiguration());
    // The device's MediaStore, which Robolectric lacks (stubs/js).
    js.mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    js.activity = Robolectric.buildActivity(MainActivity.class).setup();
    js.host = ((ReactApplication) app).getReactHost();
    js.listen();
    return js;
  }

  /** The WebView engine's class loader, where androidx.webkit looks for its glue (stubs/). */
  private static void installWebViewGlue() {
    SupportLibReflectionUtil.reset();
    WebViewFactoryProvider engine = ReflectionHelpers.callStaticMethod(WebView.class, "getFactory");
    ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", Proxy.newProxyInstance(
        JsSide.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
        (proxy, method, args) -> method.getName().equals("getWebViewClassLoader")
            ? JsSide.class.getClassLoader() : method.invoke(engine, args)));
  }

  public ReactContext context() {
    return host.getCurrentReactContext();
  }

  /** Hears the current context's device events (again after a reload). */
  public void listen() {
    context().setDeviceEventListener((name, payload) -> {
      String event = name + " " + String.valueOf(payload);
      events.add(event);
      if (printing) {
        System.out.println("  event " + event);
      }
    });
  }

  /** Plays the calls file named by -Dcalls; a line ending in `&` does not wait for its answer. */
  @Test
  public void play() throws Exception {
    JsSide js = start();
    js.printing = true;
    Map<String, Answer> waiting = new LinkedHashMap<>();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      if (line.trim().endsWith("&")) {
        waiting.put(line, js.begin(line.trim().replaceFirst("&$", "")));
        continue;
      }
      System.out.println("  " + shown(js.begin(line).await()));
      for (Iterator<Map.Entry<String, Answer>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<String, Answer> entry = it.next();
        if (entry.getValue().settled) {
          System.out.println("  answer to " + entry.getKey() + " " + shown(entry.getValue().outcome));
          it.remove();
        }
      }
    }
  }

  private static String shown(Object outcome) throws Exception {
    return outcome instanceof Rejection ? outcome.toString() : "= " + format(outcome);
  }

  /** Makes one call and waits for its answer: the resolved value, a Rejection or the return value. */
  public Object call(String line) throws Exception {
    return begin(line).await();
  }

  /** Makes one call; its Answer settles when the module answers. */
  public Answer begin(String line) throws Exception {
    Matcher m = CALL.matcher(line.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("not a call: " + line);
    }
    List<Object> args = plain(new JSONArray("[" + m.group(3) + "]"));
    Answer answer = new Answer();
    if (m.group(1).equals("Host")) {
      Object outcome = host(m.group(2), args);
      if (outcome instanceof Answer) {
        return (Answer) outcome;
      }
      answer.resolve(outcome);
      return answer;
    }
    NativeModule module = context().getNativeModule(m.group(1));
    if (module == null) {
      throw new IllegalArgumentException("no module " + m.group(1));
    }
    for (Method method : module.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      boolean async = types.length > 0 && types[types.length - 1] == Promise.class;
      if (!method.getName().equals(m.group(2)) || types.length - (async ? 1 : 0) != args.size()) {
        continue;
      }
      Object[] values = new Object[types.length];
      for (int i = 0; i < args.size(); i++) {
        values[i] = convert(args.get(i), types[i]);
      }
      if (async) {
        values[types.length - 1] = answer;
      }
      try {
        Object returned = method.invoke(module, values);
        if (!async) {
          answer.resolve(returned);
        }
      } catch (InvocationTargetException e) {
        throw (Exception) e.getCause();
      }
      return answer;
    }
    throw new IllegalArgumentException("no method " + m.group(2) + " with " + args.size() + " arguments");
  }

  /** What the device, the system or the user does. */
  private Object host(String action, List<Object> args) throws Exception {
    Activity current = activity.get();
    switch (action) {
      case "network": // (online) the device's network comes or goes
        setNetwork((Boolean) args.get(0));
        return null;
      case "screenOff":
        current.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        return null;
      case "secureDevice": // (secure) the device has a screen lock or none
        shadowOf(current.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure((Boolean) args.get(0));
        return null;
      case "authenticate": // (success) the user in the system's authentication prompt
        idle();
        if ((Boolean) args.get(0)) {
          ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
          ShadowBiometricPrompt.cancelCurrentSession();
        }
        return null;
      case "background":
        activity.pause().stop();
        return null;
      case "foreground":
        activity.restart().resume();
        return null;
      case "secureWindow": // whether MainActivity's window is kept out of screenshots
        return (current.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
      case "refillWork": // the state of the scheduled refill
        List<WorkInfo> infos = WorkManager.getInstance(current).getWorkInfosForUniqueWork(REFILL_WORK).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState().toString();
      case "runRefill": // the system runs the scheduled refill now
        return runRefill();
      case "modelServer": // (folder) the model host serves the folder's files; the app's setting points at it
        return modelServer((String) args.get(0));
      case "pickFile": // (path) the user in the open system picker chooses this file
        return answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File((String) args.get(0)))));
      case "cancelPicker": // the user backs out of the open system picker
        return answerPicker(Activity.RESULT_CANCELED, null);
      case "oldAppPreferences": // ({name: value}) what the old app left in its default preferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(current).edit();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) args.get(0)).entrySet()) {
          String name = (String) entry.getKey();
          if (entry.getValue() instanceof String) {
            editor.putString(name, (String) entry.getValue());
          } else if (entry.getValue() instanceof Double) { // a fraction: stored as float
            editor.putFloat(name, ((Double) entry.getValue()).floatValue());
          } else {
            editor.putLong(name, ((Number) entry.getValue()).longValue());
          }
        }
        return editor.commit();
      case "openTab": // (tab, url, profile) the JS side's WebView component opens a tab, in the profile if one is named
        TabView opened = new TabView(current, (String) args.get(1));
        if (args.size() > 2) {
          WebViewCompat.setProfile(opened, (String) args.get(2));
        }
        ((ViewGroup) ((ViewGroup) current.findViewById(android.R.id.content)).getChildAt(0)).addView(opened);
        TabHook.attach(opened, (String) args.get(0));
        tabViews.put((String) args.get(0), opened);
        return null;
      case "cookies": // (url, profile) what the profile's cookie store (null: the default one) holds for the URL
        if (args.get(1) == null) {
          return CookieManager.getInstance().getCookie((String) args.get(0));
        }
        Profile profile = ProfileStore.getInstance().getProfile((String) args.get(1));
        return profile == null ? null : profile.getCookieManager().getCookie((String) args.get(0));
      case "request": // (tab, url, mainFrame, referer) the tab's page loads a URL
        return tab(args).request((String) args.get(1), (Boolean) args.get(2), (String) args.get(3));
      case "pageStart": // (tab, url) a page starts loading in the tab
        tab(args).pageStarted((String) args.get(1));
        return tab(args).state();
      case "permission": // (tab, origin, kinds) the page asks for permissions; settles with the grant
        Answer granted = new Answer();
        tab(args).askPermission((String) args.get(1), (List<?>) args.get(2), granted);
        return granted;
      case "cancelPermission": // (tab) the page withdraws its permission request
        tab(args).cancelPermission();
        return null;
      case "scriptAnswer": // (tab, json) the page answers the script last evaluated in the tab
        shadowOf((WebView) tab(args)).getLastEvaluatedJavascriptCallback().onReceiveValue((String) args.get(1));
        return null;
      case "findResult": // (tab, activeMatch, matchCount, done) the engine's find result
        return tab(args).findResult((Integer) args.get(1), (Integer) args.get(2), (Boolean) args.get(3));
      case "pull": // (tab, distance px, released) the user drags the page down from its top
        tab(args).pull(((Number) args.get(1)).floatValue(), (Boolean) args.get(2));
        return tab(args).state();
      case "tab": // (tab) what the tab's engine was told
        return tab(args).state();
      case "longPress": // (tab, url, text, imageUrl) the user long-presses a link or image in the tab
        tab(args).longPress((String) args.get(1), (String) args.get(2), (String) args.get(3));
        return null;
      case "download": // (tab, url, contentDisposition, mimeType) the tab's page starts a download
        tab(args).download((String) args.get(1), (String) args.get(2), (String) args.get(3));
        return null;
      case "downloads": // what DownloadManager was asked to download, and where to
        return downloads();
      case "printable": // (tab, text) the tab's engine renders the page for printing as text
        tab(args).printable((String) args.get(1));
        return null;
      case "shareTargets": // (["package/.Activity", ...]) the activities on the device that take shared text
        for (Object target : (List<?>) args.get(0)) {
          ResolveInfo info = new ResolveInfo();
          info.activityInfo = new ActivityInfo();
          info.activityInfo.packageName = ComponentName.unflattenFromString((String) target).getPackageName();
          info.activityInfo.name = ComponentName.unflattenFromString((String) target).getClassName();
          shadowOf(current.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        return null;
      case "chooser": // the share sheet that opened last: its text, left-out targets and actions
        return chooser();
      case "shareAction": // (label) the user takes the share sheet's action with that label
        chooser();
        for (Parcelable offered : chooser.getParcelableArrayExtra(Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS)) {
          if (((ChooserAction) offered).getLabel().toString().equals(args.get(0))) {
            ((ChooserAction) offered).getAction().send();
          }
        }
        idle();
        return null;
      case "media": // the entries of the device's MediaStore
        idle();
        return mediaStore.list();
      case "pictureServer": // (folder, port) a web server on 127.0.0.1 (port 0: any free one) serves the folder's files; its address
        pictureServer = serve(pictureServer, (String) args.get(0), (Integer) args.get(1));
        return "http://127.0.0.1:" + pictureServer.getAddress().getPort() + "/";
      case "elapse": // (ms) time passes
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(((Number) args.get(0)).longValue()));
        return null;
      default:
        throw new IllegalArgumentException("no host action " + action);
    }
  }

  /** The tab's WebView, once what is due on the main thread has run. */
  private TabView tab(List<Object> args) {
    idle();
    TabView view = tabViews.get((String) args.get(0));
    if (view == null) {
      throw new IllegalArgumentException("no tab " + args.get(0));
    }
    return view;
  }

  private void setNetwork(boolean online) {
    ConnectivityManager manager = activity.get().getSystemService(ConnectivityManager.class);
    if (online) {
      NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
      shadowOf(manager).setActiveNetworkInfo(info);
      NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    } else {
      shadowOf(manager).setActiveNetworkInfo(null);
    }
    for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
      if (online) {
        callback.onAvailable(manager.getActiveNetwork());
      } else {
        callback.onLost(org.robolectric.shadows.ShadowNetwork.newInstance(0));
      }
    }
  }

  /** The result of the picker that the current activity started last goes back to that activity. */
  private Object answerPicker(int resultCode, Intent data) {
    ShadowActivity shadow = shadowOf(activity.get());
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    if (picker == null) {
      throw new IllegalStateException("no picker is open");
    }
    shadow.callOnActivityResult(picker.requestCode, resultCode, data);
    return null;
  }

  private String runRefill() throws Exception {
    WorkManager manager = WorkManager.getInstance(activity.get());
    List<WorkInfo> infos = manager.getWorkInfosForUniqueWork(REFILL_WORK).get();
    if (infos.isEmpty()) {
      return null;
    }
    UUID id = infos.get(infos.size() - 1).getId();
    // The worker waits for the main thread, so the system runs it from another one.
    Future<?> run = Executors.newSingleThreadExecutor().submit(() -> {
      WorkManagerTestInitHelper.getTestDriver(activity.get()).setAllConstraintsMet(id);
      WorkManagerTestInitHelper.getTestDriver(activity.get()).setInitialDelayMet(id);
    });
    WorkInfo info = manager.getWorkInfoById(id).get();
    while (!run.isDone() || !info.getState().isFinished()
        && (info.getState() != WorkInfo.State.ENQUEUED || info.getRunAttemptCount() == 0)) {
      idle();
      Thread.sleep(5);
      info = manager.getWorkInfoById(id).get();
    }
    run.get();
    return info.getState().toString();
  }

  /** A local HTTP server on 127.0.0.1 in place of the model host (one at a time). */
  private static String modelServer(String folder) throws Exception {
    modelServer = serve(modelServer, folder, 0);
    ModelManager.host = "http://127.0.0.1:" + modelServer.getAddress().getPort() + "/";
    return ModelManager.host;
  }

  /** A local HTTP server on 127.0.0.1 serving the folder's files, in place of the one before. */
  private static HttpServer serve(HttpServer before, String folder, int port) throws Exception {
    if (before != null) {
      before.stop(0);
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      Path file = Paths.get(folder, exchange.getRequestURI().getPath());
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
      String type = URLConnection.guessContentTypeFromName(file.toString());
      if (body != null && type != null) {
        exchange.getResponseHeaders().set("Content-Type", type);
      }
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  /** Each download that DownloadManager was given: its URL and its destination. */
  private List<String> downloads() {
    ShadowDownloadManager manager = shadowOf(activity.get().getSystemService(DownloadManager.class));
    List<String> downloads = new ArrayList<>();
    for (long id = 0; downloads.size() < manager.getRequestCount(); id++) {
      DownloadManager.Request request = manager.getRequest(id);
      if (request != null) {
        downloads.add(shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
      }
    }
    return downloads;
  }

  /** The share sheet that the activity started last, as the user sees it. */
  private Map<String, Object> chooser() {
    idle();
    for (Intent next; (next = shadowOf(activity.get()).getNextStartedActivity()) != null; ) {
      chooser = next;
    }
    Map<String, Object> shown = new LinkedHashMap<>();
    if (chooser == null) {
      return shown;
    }
    Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    shown.put("action", chooser.getAction());
    shown.put("text", shared.getStringExtra(Intent.EXTRA_TEXT));
    shown.put("title", shared.getStringExtra(Intent.EXTRA_TITLE));
    List<String> excluded = new ArrayList<>();
    Parcelable[] components = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS);
    for (Parcelable component : components == null ? new Parcelable[0] : components) {
      excluded.add(((ComponentName) component).flattenToShortString());
    }
    shown.put("leftOut", excluded);
    List<String> actions = new ArrayList<>();
    Parcelable[] custom = chooser.getParcelableArrayExtra(Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS);
    for (Parcelable action : custom == null ? new Parcelable[0] : custom) {
      actions.add(((ChooserAction) action).getLabel().toString());
    }
    shown.put("actions", actions);
    return shown;
  }

  /** Runs what is due on the main thread. */
  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The JS side's promise: it keeps the module's answer. */
  public final class Answer implements Promise {
    private volatile Object outcome;
    private volatile boolean settled;

    public Object await() throws InterruptedException {
      long end = System.currentTimeMillis() + 10_000;
      while (!settled && System.currentTimeMillis() < end) {
        idle();
        Thread.sleep(2);
      }
      idle();
      return settled ? outcome : new Rejection("pending", "no answer within 10 s");
    }

    private void settle(Object value) {
      if (settled) {
        throw new IllegalStateException("settled twice");
      }
      outcome = value;
      settled = true;
    }

    @Override
    public void resolve(Object value) {
      settle(value);
    }

    @Override
    public void reject(String code, String message) {
      settle(new Rejection(code, message));
    }

    @Override
    public void reject(String code, Throwable throwable) {
      settle(new Rejection(code, throwable.getMessage()));
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      settle(new Rejection(code, message));
    }
  }

  private static Object convert(Object value, Class<?> type) {
    if (value == null) {
      return null;
    }
    if (type == double.class || type == Double.class) {
      return ((Number) value).doubleValue();
    }
    if (type == int.class || type == Integer.class) {
      return ((Number) value).intValue();
    }
    if (type == ReadableArray.class) {
      return Arguments.fromList((List<?>) value);
    }
    if (type == ReadableMap.class) {
      @SuppressWarnings("unchecked")
      Map<String, ?> map = (Map<String, ?>) value;
      return Arguments.makeNativeMap(map);
    }
    return value;
  }

  private static List<Object> plain(JSONArray array) throws Exception {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(plain(array.get(i)));
    }
    return list;
  }

  private static Object plain(Object value) throws Exception {
    if (value instanceof JSONArray) {
      return plain((JSONArray) value);
    }
    if (value instanceof JSONObject) {
      Map<String, Object> map = new LinkedHashMap<>();
      JSONObject object = (JSONObject) value;
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(object.get(key)));
      }
      return map;
    }
    return value == JSONObject.NULL ? null : value;
  }

  static String format(Object value) throws Exception {
    if (value instanceof Number) {
      return JSONObject.numberToString((Number) value);
    }
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }
}
