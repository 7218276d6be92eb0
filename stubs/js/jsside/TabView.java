// Stand-in for a tab's WebView as react-native-webview creates it on a device, and for its engine:
// Robolectric's WebView loads no page, drops the find listener, answers no hit test or focus-node
// request and gives no print adapter. It keeps the page's URL, the find listener, what the app last
// asked of the find controller, the page's last permission request, what is under the finger and
// the page's printable document, and plays what the engine does through the WebView's own client,
// chrome client and listeners: requests, page starts, permission requests, find results, touches,
// long presses and downloads.
package jsside;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.MotionEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;

import com.facebook.react.bridge.Promise;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

final class TabView extends WebView {
  private String pageUrl;
  private FindListener findListener;
  private String findAsked = "";
  private PermissionRequest permission;
  private final Bundle pressed = new Bundle();
  private String document;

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

  /** The engine hands a long press back to the view, which runs its long-click listener. */
  @Override
  public boolean performLongClick() {
    return new PrivateAccess().super_performLongClick();
  }

  /** The engine's answer about the link or image under the finger. */
  @Override
  public void requestFocusNodeHref(Message answer) {
    answer.getData().putAll(pressed);
    answer.sendToTarget();
  }

  /** The engine renders the page for printing: here the document that the host gave the tab. */
  @Override
  public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
    return document == null ? null : new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel,
          LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel,
          WriteResultCallback callback) {
        try (FileOutputStream stream = new FileOutputStream(out.getFileDescriptor())) {
          stream.write(document.getBytes(StandardCharsets.UTF_8));
          callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (IOException e) {
          callback.onWriteFailed(e.getMessage());
        }
      }
    };
  }

  /** The page's printable document, or null: no print adapter, as Robolectric's WebView. */
  void printable(String text) {
    document = text;
  }

  /** The user long-presses a link (url, text) or an image (imageUrl), or both; "" where absent. */
  void longPress(String url, String text, String imageUrl) {
    int type = imageUrl.isEmpty()
        ? url.isEmpty() ? HitTestResult.UNKNOWN_TYPE : HitTestResult.SRC_ANCHOR_TYPE
        : url.isEmpty() ? HitTestResult.IMAGE_TYPE : HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
    shadowOf((WebView) this).setHitTestResult(ShadowWebView.createHitTestResult(type, imageUrl.isEmpty() ? url : imageUrl));
    pressed.putString("url", url);
    pressed.putString("title", text);
    pressed.putString("src", imageUrl);
    performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page starts a download, which the engine hands to the tab's download listener. */
  void download(String url, String contentDisposition, String mimeType) {
    shadowOf((WebView) this).getDownloadListener()
        .onDownloadStart(url, getSettings().getUserAgentString(), contentDisposition, mimeType, -1);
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
