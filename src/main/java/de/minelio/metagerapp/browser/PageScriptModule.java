/*
 * Runs a script in a tab's WebView and resolves the JavaScript promise exactly once, with the
 * result or with null. evaluate truncates the limit, creates the settled flag and moves to the UI
 * thread. evaluateOnUi wraps the promise in a SettleCallback, posts a ten-second timeout and
 * passes the handler, timeout, URL, limit and a second flag named done to the evaluateJavascript
 * result callback. The settled flag guards the promise itself, and done is shared by the timeout,
 * the result callback and the error path.
 */
package de.minelio.metagerapp.browser;

import com.facebook.react.module.annotations.ReactModule;

import kotlin.Unit;

import callbacks.SettleCallback;

import export.JavascriptResultCallback;
import export.PageScriptCompanion;

import settling.PromiseSettler;

import timers.TimeoutRunnable;

import webviews.WebViewRegistry;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;

import de.minelio.metagerapp.specs.NativePageScriptSpec;

import java.util.concurrent.atomic.AtomicBoolean;

@ReactModule(name = PageScriptModule.NAME)
public final class PageScriptModule extends NativePageScriptSpec {

  public static final String NAME = "NativePageScript";
  public static final PageScriptCompanion Companion = new PageScriptCompanion();

  public PageScriptModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Forwards to settle and returns Unit, for callers that expect a Kotlin function result.
   */
  public static Unit runSettle(AtomicBoolean settled, Promise promise, String result) {
    return settleAndReturn(settled, promise, result);
  }

  /**
   * Evaluates a script in the tab's page. Resolves the script's result, or {@code null} when the
   * tab is gone or evaluation fails; never rejects.
   */
  @Override
  public void evaluate(String tabId, String script, double limit, Promise promise) {
    // The JavaScript number is truncated to an int before it is handed to the result callback.
    int resultLimit = (int) limit;
    // Created once per call and shared by every path that can resolve this promise.
    AtomicBoolean settled = new AtomicBoolean(false);
    UiThreadUtil.runOnUiThread(() -> evaluateOnUi(this, tabId, script, resultLimit, settled, promise));
  }

  @Override
  public String getName() {
    return NAME;
  }

  private static final void evaluateOnUi(PageScriptModule module, String tabId, String script, int resultLimit,
      AtomicBoolean settled, Promise promise) {
    // A missing tab settles null at once, without posting a timer.
    WebView webView = WebViewRegistry.findWebView(module.getReactApplicationContext().getCurrentActivity(), tabId);
    if (webView == null) {
      settle(settled, promise, null);
      return;
    }
    SettleCallback onResult = new SettleCallback(settled, 1, promise);
    AtomicBoolean done = new AtomicBoolean(false);
    Handler handler = new Handler(Looper.getMainLooper());
    TimeoutRunnable timeoutRunnable = new TimeoutRunnable(done, 2, onResult);
    // Ten seconds, after which the timeout runnable gets its chance to settle through onResult.
    handler.postDelayed(timeoutRunnable, 10000L);
    // The URL is read before evaluation starts and passed to the result callback.
    String url = webView.getUrl();
    try {
      webView.evaluateJavascript(script, new JavascriptResultCallback(handler, timeoutRunnable, webView, url, resultLimit, done, onResult));
    } catch (Throwable th) {
      // If evaluateJavascript throws, the timer is removed and null is settled through the same
      // done flag.
      handler.removeCallbacks(timeoutRunnable);
      PromiseSettler.settle(done, onResult, null);
    }
  }

  private static final Unit settleAndReturn(AtomicBoolean settled, Promise promise, String result) {
    settle(settled, promise, result);
    return Unit.INSTANCE;
  }

  /**
   * Resolves {@code promise} with {@code result} only the first time it is called.
   */
  private static final void settle(AtomicBoolean settled, Promise promise, String result) {
    // compareAndSet lets only the first caller resolve, even across threads; later results are
    // dropped.
    if (settled.compareAndSet(false, true)) {
      promise.resolve(result);
    }
  }
}
