// Stand-in for a tab's WebView as react-native-webview creates it on a device, and for its engine:
// Robolectric's WebView loads no page and drops the find listener. It keeps the page's URL, the
// find listener, what the app last asked of the find controller and the page's last permission
// request, and plays what the engine does through the WebView's own client, chrome client and
// listeners: requests, page starts, permission requests, find results and touches.
package jsside;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;

import com.facebook.react.bridge.Promise;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class TabView extends WebView {
  private String pageUrl;
  private FindListener findListener;
  private String findAsked = "";
  private PermissionRequest permission;

  TabView(Context context, String url) {
    super(context);
    pageUrl = url;
    getSettings().setJavaScriptEnabled(true); // as react-native-webview does by default
  }

  @Override
  public String getUrl() {
    return pageUrl;
  }

  @Override
  public void setFindListener(FindListener listener) {
    findListener = listener;
  }

  @Override
  public void findAllAsync(String find) {
    findAsked = "findAllAsync(" + JSONObject.quote(find) + ")";
  }

  @Override
  public void findNext(boolean forward) {
    findAsked = "findNext(" + forward + ")";
  }

  @Override
  public void clearMatches() {
    findAsked = "clearMatches()";
  }

  /** The page requests a URL: "network", or the response that the client gave. */
  String request(String url, boolean mainFrame, String referer) throws Exception {
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() {
        return referer == null ? Collections.emptyMap() : Collections.singletonMap("Referer", referer);
      }
    };
    WebResourceResponse response = getWebViewClient().shouldInterceptRequest(this, request);
    int bytes = response == null ? 0 : response.getData().available();
    return response == null ? "network" : bytes == 0 ? "empty response" : "response of " + bytes + " bytes";
  }

  void pageStarted(String url) {
    pageUrl = url;
    getWebViewClient().onPageStarted(this, url, null);
  }

  /** Engine resources, or ["geolocation"] for a location prompt; answer gets what was granted. */
  void askPermission(String origin, List<?> kinds, Promise answer) {
    if (kinds.equals(Collections.singletonList("geolocation"))) {
      permission = null;
      getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
          (asking, allow, retain) -> answer.resolve(allow ? kinds : Collections.emptyList()));
      return;
    }
    permission = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return kinds.toArray(new String[0]); }
      @Override public void grant(String[] resources) { answer.resolve(Arrays.asList(resources)); }
      @Override public void deny() { answer.resolve(Collections.emptyList()); }
    };
    getWebChromeClient().onPermissionRequest(permission);
  }

  void cancelPermission() {
    if (permission == null) {
      getWebChromeClient().onGeolocationPermissionsHidePrompt();
    } else {
      getWebChromeClient().onPermissionRequestCanceled(permission);
    }
  }

  /** False when no find listener is set. */
  boolean findResult(int activeMatch, int matchCount, boolean done) {
    if (findListener != null) {
      findListener.onFindResultReceived(activeMatch, matchCount, done);
    }
    return findListener != null;
  }

  /** A finger on the top of the page moves down by distance px, and is lifted or not. */
  void pull(float distance, boolean released) {
    dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, distance, 0));
    if (released) {
      dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, distance, 0));
    }
  }

  /** The page's URL and what the engine was told: JavaScript, darkening, reloads, find. */
  Map<String, Object> state() {
    shadowOf(Looper.getMainLooper()).idle();
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("url", pageUrl);
    state.put("javascript", getSettings().getJavaScriptEnabled());
    state.put("darkening", WebSettingsCompat.isAlgorithmicDarkeningAllowed(getSettings()));
    state.put("reloads", shadowOf((WebView) this).getReloadInvocations());
    state.put("find", findAsked);
    return state;
  }
}
